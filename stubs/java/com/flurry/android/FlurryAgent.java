/*
 * Stand-in for Flurry Analytics' FlurryAgent (com.flurry.android): sessions and events are only
 * logged, under the tag "Flurry", as "event NAME {key=value}".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String s_tag = "Flurry";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.i(s_tag, "init " + apiKey);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(s_tag, "session started");
    }

    public static void onEndSession(Context context) {
        Log.i(s_tag, "session ended");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(s_tag, "event " + eventId + " " + parameters);
    }
}
