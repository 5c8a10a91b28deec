// Stand-in for the Google Analytics tracker (not served by any registry): sends and keeps
// nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Starts nothing; the real tracker dispatches hits every dispatchSeconds.
     */
    public void startNewSession(String accountId, int dispatchSeconds, Context context) {
    }

    /** Tracks a page view. */
    public void trackPageView(String page) {
    }

    /** Stops the session. */
    public void stopSession() {
    }
}
