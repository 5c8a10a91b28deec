// Stand-in for GreenDroid's ActionBarItem: own code written from the app's calls. An action
// bar button: setDrawable sets its icon, getItemView returns its view.
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.lorvitix.craigslistfree.R;

public class ActionBarItem {
    /**
     * Only four types, with the app's drawables; GreenDroid's enum has many more, drawn from its
     * own resources.
     */
    public enum Type {
        Compose(R.drawable.gd_action_bar_compose), Star(R.drawable.staron32),
        List(R.drawable.gd_action_bar_list), Export(R.drawable.share);

        public final int icon;

        Type(int icon) {
            this.icon = icon;
        }
    }

    Context context;
    private Drawable icon;
    private ImageButton view;

    public ActionBarItem setDrawable(int drawable) {
        return setDrawable(context.getDrawable(drawable));
    }

    public ActionBarItem setDrawable(Drawable drawable) {
        icon = drawable;
        if (view != null) view.setImageDrawable(drawable);
        return this;
    }

    public View getItemView() {
        if (view == null) {
            view = new ImageButton(context);
            view.setImageDrawable(icon);
        }
        return view;
    }
}
