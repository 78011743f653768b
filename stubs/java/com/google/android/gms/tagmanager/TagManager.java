/*
 * Stand-in for Google Tag Manager's TagManager (com.google.android.gms.tagmanager). There is no
 * Tag Manager server here, so a load always answers with the default container that the app ships
 * as a raw resource (a JSON object of key to value), with a success status.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public final class TagManager {
    static final String s_tag = "TagManager";

    private final Context m_context;
    private final DataLayer m_dataLayer = new DataLayer();

    private TagManager(Context context) {
        m_context = context.getApplicationContext();
    }

    public static TagManager getInstance(Context context) {
        // Gives a new instance, with its own DataLayer, on every call, where the real getInstance
        // always gives one shared instance.
        return new TagManager(context);
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        Log.i(s_tag, "verbose logging " + enabled);
    }

    public DataLayer getDataLayer() {
        return m_dataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        Log.i(s_tag, "load container " + containerId + " from its default");
        Status status;
        JSONObject values;
        try {
            final InputStream in = m_context.getResources().openRawResource(defaultContainerResourceId);
            try {
                values = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } finally {
                in.close();
            }
            status = new Status(Status.SUCCESS);
        } catch (Exception e) {
            Log.i(s_tag, "default container unreadable: " + e);
            values = new JSONObject();
            status = new Status(8);
        }
        return new PendingResult<ContainerHolder>(new ContainerHolder(status, new Container(values)));
    }
}
