// Stand-in for the Millennial Media SDK entry point (not served by any registry): does nothing.
package com.millennialmedia.android;

import android.content.Context;

public final class MMSDK {
    private MMSDK() {
    }

    /**
     * Empty; the real call initializes the SDK.
     */
    public static void initialize(Context context) {
    }
}
