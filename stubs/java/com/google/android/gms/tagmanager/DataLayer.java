/*
 * Stand-in for Google Tag Manager's DataLayer (com.google.android.gms.tagmanager): pushed events
 * go nowhere but the log, under the tag "TagManager".
 */
package com.google.android.gms.tagmanager;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class DataLayer {
    DataLayer() {
    }

    /** Builds a map from key, value, key, value, ... */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        final Map<String, Object> map = new HashMap<String, Object>();
        // Drops an unpaired last key and stringifies keys, where the real mapOf throws
        // IllegalArgumentException instead.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public void pushEvent(String eventName, Map<String, Object> update) {
        Log.i(TagManager.s_tag, "event " + eventName + " " + update);
    }
}
