// Stand-in for GreenDroid's quick action grid (one-letter name as the app calls it).
package greendroid.widget;

import android.content.Context;

public class k extends n {
    public k(Context context) {
        super(context);
    }
}
