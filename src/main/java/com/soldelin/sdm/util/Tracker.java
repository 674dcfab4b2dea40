package com.soldelin.sdm.util;

import android.util.Log;

/**
 * Stand-in for the analytics service: the app's events are only written to the log, because
 * analytics is an outside service that is not part of this build. Safe from any thread.
 */
public class Tracker {

    public static void trackEvent(String category, String action) {
        Log.d("Tracker", category + ": " + action);
    }
}
