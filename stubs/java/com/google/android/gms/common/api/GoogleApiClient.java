/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api): the
 * sign-in to Google Play Games. There is no account service here, so connect() signs in unless a
 * test's own call to refuseSignIn(true) has made it refuse. The answer comes on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GoogleApiClient {
    private static final String s_tag = "GoogleApiClient";

    /**
     * The real interface has onConnected and onConnectionSuspended; failure goes to
     * OnConnectionFailedListener with a ConnectionResult, not a Status as here.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionFailed(Status status);
    }

    private static boolean s_refuse;

    /** Only for a test: makes the following sign-ins fail, or succeed again. */
    public static void refuseSignIn(boolean refuse) {
        s_refuse = refuse;
    }

    private final ConnectionCallbacks m_callbacks;
    private boolean m_connected;

    public GoogleApiClient(ConnectionCallbacks callbacks) {
        m_callbacks = callbacks;
    }

    public void connect() {
        Log.i(s_tag, "connect");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (s_refuse) {
                    Log.i(s_tag, "sign-in refused");
                    m_callbacks.onConnectionFailed(new Status(Status.SIGN_IN_REQUIRED));
                } else {
                    Log.i(s_tag, "signed in");
                    m_connected = true;
                    m_callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        Log.i(s_tag, "disconnect");
        m_connected = false;
    }

    public boolean isConnected() {
        return m_connected;
    }
}
