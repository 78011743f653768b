/*
 * Runs the Twitter sign-in screen to its end and checks its outcome. Success saves the token and
 * secret in the default preferences and finishes with result 1; failure finishes RESULT_CANCELED
 * and saves nothing. NoKeyActivity causes the failure by making the consumer key string read as
 * empty while every other resource stays the same.
 */
package com.ixberen.grandpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TwitterTest extends GameTestBase {
    /** The same screen in a build whose Twitter consumer key is empty. */
    public static class NoKeyActivity extends MyTwitterOAuthActivity {
        /**
         * Built on the first getResources call and reused after that, so all lookups go through
         * one wrapper.
         */
        private Resources m_resources;

        @Override
        public Resources getResources() {
            if (null == m_resources) {
                final Resources real = super.getResources();
                // The wrapper shares the real assets, metrics and configuration. Only
                // getString(int) is overridden, and only for the consumer key id.
                m_resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return R.string.twitter_consumer_key == id ? "" : super.getString(id);
                    }
                };
            }
            return m_resources;
        }
    }

    @Test
    public void approvedSignInStoresTheTokenPairAndFinishesWithOne() {
        final Activity screen = Robolectric.buildActivity(MyTwitterOAuthActivity.class).setup().get();
        idle();
        assertTrue(screen.isFinishing());
        // 1 is Activity.RESULT_FIRST_USER, not RESULT_OK (which is -1).
        assertEquals(1, shadowOf(screen).getResultCode());
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        // The token is digits, a hyphen and lowercase hex; the secret is lowercase hex alone.
        assertTrue(pref.getString(MyUtils.s_twitterTokenKey, "").matches("\\d+-[0-9a-f]+"));
        assertTrue(pref.getString(MyUtils.s_twitterTokenSecretKey, "").matches("[0-9a-f]+"));
    }

    @Test
    public void failedSignInFinishesCancelledAndStoresNothing() {
        final Activity screen = Robolectric.buildActivity(NoKeyActivity.class).setup().get();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // A null default tells "never stored" apart from a stored empty string.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString(MyUtils.s_twitterTokenKey, null));
    }
}
