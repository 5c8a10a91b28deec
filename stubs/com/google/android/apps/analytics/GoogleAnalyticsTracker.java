// Stand-in for the Google Analytics tracker (not served by any registry): sends nothing, only
// records the session's account and the events logged in it.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
    private final List<String> events = new ArrayList<>();
    private String account;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void startNewSession(String accountId, int dispatchSeconds, Context context) {
        account = accountId;
        events.clear();
    }

    /** Records an event in the current session. */
    public synchronized void a(String event) {
        if (account != null) events.add(event);
    }

    /** Stops the session. */
    public synchronized void d() {
        account = null;
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
