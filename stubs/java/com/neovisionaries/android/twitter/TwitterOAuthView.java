/*
 * Stand-in for TwitterOAuthView (com.neovisionaries.android.twitter), the WebView that shows
 * Twitter's sign-in page. That page can't be had here: start() answers, on the main thread, as a
 * user who approves, with a new random access token pair, and fails when the consumer key or
 * secret is empty.
 */
package com.neovisionaries.android.twitter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.security.SecureRandom;

import twitter4j.auth.AccessToken;

public class TwitterOAuthView extends WebView {
    private static final String s_tag = "TwitterOAuthView";

    public enum Result {
        SUCCESS,
        CANCELLATION,
        REQUEST_TOKEN_ERROR,
        AUTHORIZATION_ERROR,
        ACCESS_TOKEN_ERROR
    }

    public interface Listener {
        void onSuccess(TwitterOAuthView view, AccessToken accessToken);
        void onFailure(TwitterOAuthView view, Result result);
    }

    private final SecureRandom m_random = new SecureRandom();
    private boolean m_debug;

    public TwitterOAuthView(Context context) {
        super(context);
    }

    public void setDebugEnabled(boolean enabled) {
        m_debug = enabled;
    }

    /**
     * Shows nothing in the WebView and uses callbackUrl only in the debug log, and
     * dummyCallbackUrl is ignored.
     */
    public void start(final String consumerKey, final String consumerSecret, String callbackUrl,
            boolean dummyCallbackUrl, final Listener listener) {
        if (m_debug) {
            Log.d(s_tag, "start, callback " + callbackUrl);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (consumerKey.isEmpty() || consumerSecret.isEmpty()) {
                    listener.onFailure(TwitterOAuthView.this, Result.REQUEST_TOKEN_ERROR);
                } else {
                    // A token starts with the user's numeric id and a dash.
                    final String token = (m_random.nextInt(Integer.MAX_VALUE) + 1) + "-" + randomHex();
                    listener.onSuccess(TwitterOAuthView.this, new AccessToken(token, randomHex()));
                }
            }
        });
    }

    private String randomHex() {
        return Long.toHexString(m_random.nextLong()) + Long.toHexString(m_random.nextLong());
    }
}
