// Stand-in for GreenDroid's QuickActionGrid: the quick actions in a grid.
package greendroid.widget;

import android.content.Context;

public class QuickActionGrid extends QuickActionWidget {
    public QuickActionGrid(Context context) {
        super(context);
    }
}
