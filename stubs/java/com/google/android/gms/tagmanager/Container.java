/*
 * Stand-in for Google Tag Manager's Container (com.google.android.gms.tagmanager): the values of
 * a container, read by key.
 */
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public final class Container {
    private final JSONObject m_values;

    Container(JSONObject values) {
        m_values = values;
    }

    /** Returns null where the container has no such key. */
    public String getString(String key) {
        return m_values.optString(key, null);
    }
}
