// Stand-in for GreenDroid's QuickAction: an icon and a label.
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class QuickAction {
    public final Drawable icon;
    public final CharSequence label;

    public QuickAction(Context context, int iconRes, CharSequence label) {
        this.icon = context.getDrawable(iconRes);
        this.label = label;
    }
}
