/*
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads): a full-screen ad.
 * There is no ad server here: a load fills at once while the device has a network, and fails with
 * a network error without one. show() shows the ad, which the user then closes. The listener hears
 * each on the main thread. Each step is logged under "Ads".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private static final String s_tag = "Ads";
    private static final int s_networkError = 2;

    private final Context m_context;
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    private String m_adUnitId;
    private AdListener m_listener;
    private boolean m_loaded;

    public InterstitialAd(Context context) {
        m_context = context;
    }

    public void setAdUnitId(String adUnitId) {
        m_adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        m_listener = listener;
    }

    /**
     * Fills synchronously and never checks that an ad unit id was set, where the real loadAd
     * throws IllegalStateException without one and reports a fill later through onAdLoaded.
     */
    public void loadAd(AdRequest request) {
        final NetworkInfo network = ((ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (null == network || !network.isConnected()) {
            Log.i(s_tag, "interstitial failed to load: no network");
            m_handler.post(new Runnable() {
                public void run() {
                    if (null != m_listener) {
                        m_listener.onAdFailedToLoad(s_networkError);
                    }
                }
            });
            return;
        }
        Log.i(s_tag, "interstitial loaded for " + m_adUnitId);
        m_loaded = true;
    }

    public boolean isLoaded() {
        return m_loaded;
    }

    /**
     * Shows even when nothing is loaded, unlike the real show(), which then does nothing.
     */
    public void show() {
        Log.i(s_tag, "interstitial shown");
        m_loaded = false;
        m_handler.post(new Runnable() {
            public void run() {
                Log.i(s_tag, "interstitial closed");
                if (null != m_listener) {
                    m_listener.onAdClosed();
                }
            }
        });
    }
}
