// Stand-in for GreenDroid's GDActivity (no registry serves GreenDroid): own code written from
// the app's calls. A screen with an action bar on top and the content below it.
package greendroid.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

public class GDActivity extends Activity {
    public static final String TITLE_EXTRA = "greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE";
    private ActionBar bar;
    private FrameLayout content;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ensureLayout();
    }

    private void ensureLayout() {
        if (bar != null) return;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        bar = new ActionBar(this);
        content = new FrameLayout(this);
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        super.setContentView(root);
        String title = getIntent() == null ? null : getIntent().getStringExtra(TITLE_EXTRA);
        bar.setTitle(title != null ? title : getTitle());
    }

    /** The GreenDroid action bar (Activity.getActionBar() is the platform's). */
    public ActionBar getGDActionBar() {
        ensureLayout();
        return bar;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (bar != null) bar.setTitle(title);
    }

    @Override
    public void setContentView(int layout) {
        ensureLayout();
        content.removeAllViews();
        getLayoutInflater().inflate(layout, content);
    }

    @Override
    public void setContentView(View view) {
        ensureLayout();
        content.removeAllViews();
        content.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    public void setActionBarContentView(int layout) {
        setContentView(layout);
    }

    public void setActionBarContentView(View view) {
        setContentView(view);
    }

    public ActionBarItem addActionBarItem(ActionBarItem.Type type) {
        return addActionBarItem(getGDActionBar().newActionBarItem(NormalActionBarItem.class).setDrawable(type.icon));
    }

    /** Adds the item as a button; a click calls onHandleActionBarItemClick with its position. */
    public ActionBarItem addActionBarItem(ActionBarItem item) {
        final int position = getGDActionBar().addItem(item);
        item.getItemView().setOnClickListener(v -> onHandleActionBarItemClick(item, position));
        return item;
    }

    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        return false;
    }
}
