// Stand-in for GreenDroid's ActionBar: own code written from the app's calls. A row with the
// home button (id gd_action_bar_home_item), the title and the added items' buttons.
package greendroid.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitix.craigslistfree.R;

public class ActionBar extends LinearLayout {
    private final TextView title;
    private int items;

    public ActionBar(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFF2B2B2B);
        // The home button gets no click listener, whereas GreenDroid's bar reports home clicks to
        // its listener as the home item.
        ImageButton home = new ImageButton(context);
        home.setId(R.id.gd_action_bar_home_item);
        addView(home);
        title = new TextView(context);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(12, 0, 12, 0);
        title.setSingleLine();
        addView(title, new LayoutParams(0, -2, 1f));
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public CharSequence getTitle() {
        return title.getText();
    }

    public <T extends ActionBarItem> T newActionBarItem(Class<T> cls) {
        try {
            T item = cls.getDeclaredConstructor().newInstance();
            item.context = getContext();
            return item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName(), e);
        }
    }

    /** Puts the item's button on the bar and returns its position in adding order. */
    public int addItem(ActionBarItem item) {
        addView(item.getItemView());
        return items++;
    }
}
