package com.ixberen.grandpa;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.neovisionaries.android.twitter.TwitterOAuthView;

import twitter4j.auth.AccessToken;

/**
 * Runs the Twitter OAuth flow in a full-screen view and finishes once it succeeds or fails.
 */
public class MyTwitterOAuthActivity extends Activity
{
    private TwitterOAuthView m_view;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // TwitterOAuthView.
        m_view = new TwitterOAuthView(this);
        m_view.setDebugEnabled( true );
        // Show the WebView for the Twitter Site for OAuth.
        setContentView(m_view);

        // Start the authentication.
        m_view.start(
                getString(R.string.twitter_consumer_key),
                getString(R.string.twitter_consumer_secret),
                getString(R.string.twitter_callback_url),
                true,
                new TwitterOAuthView.Listener() {

            /**
             * The authentication was successfully finished.
             * Upon completion of the authentication, a pair of
             * "Access Token" and "Access Token Secret"  is issued.
             */
            @Override
            public void onSuccess(TwitterOAuthView view, AccessToken accessToken) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( MyTwitterOAuthActivity.this);
                SharedPreferences.Editor ed = pref.edit();
                // Readers of the saved token must use these same keys in the default preferences.
                ed.putString(MyUtils.s_twitterTokenKey, accessToken.getToken());
                ed.putString(MyUtils.s_twitterTokenSecretKey, accessToken.getTokenSecret());
                // commit() writes synchronously, so the token pair is stored before finish()
                // returns to the caller.
                ed.commit();

                // RESULT_FIRST_USER (1), not RESULT_OK (-1); callers must test for it, while
                // failure gives RESULT_CANCELED (0).
                setResult(RESULT_FIRST_USER);
                finish();
            }


            /**
             * The authentication failed.
             */
            @Override
            public void onFailure(TwitterOAuthView view, TwitterOAuthView.Result result) {
                MyUtils.Log("TW Failed due to " + result);

                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }
}
