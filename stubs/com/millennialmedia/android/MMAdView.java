// Stand-in for Millennial Media's ad banner: a plain placeholder banner usable in XML layouts;
// no ad network is called.
package com.millennialmedia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MMAdView extends TextView {
    public MMAdView(Context context) {
        this(context, null);
    }

    public MMAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setBackgroundColor(0xFFDDDDDD);
        setTextColor(0xFF555555);
        setText("Ad");
    }

    public void setMMRequest(MMRequest request) {
    }

    /** Shows the placeholder banner. */
    public void getAd() {
        // Only relabels the banner; the real view requests an ad from Millennial Media.
        setText("Advertisement");
    }
}
