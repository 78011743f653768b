/*
 * Stand-in for the Adjust SDK's Adjust (com.adjust.sdk): resumes, pauses and tracked events are
 * only logged, under the tag "Adjust".
 */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public final class Adjust {
    private static final String s_tag = "Adjust";

    private Adjust() {
    }

    public static void onResume(Context context) {
        Log.i(s_tag, "resumed");
    }

    public static void onPause() {
        Log.i(s_tag, "paused");
    }

    public static void trackEvent(String eventToken) {
        Log.i(s_tag, "event " + eventToken);
    }
}
