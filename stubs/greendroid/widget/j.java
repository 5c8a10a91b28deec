// Stand-in for GreenDroid's quick action (one-letter name as the app calls it): an icon and a label.
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class j {
    public final Drawable icon;
    public final CharSequence label;

    public j(Context context, int iconRes, CharSequence label) {
        this.icon = context.getDrawable(iconRes);
        this.label = label;
    }
}
