/*
 * Static helpers shared across the app: debug logging under a single tag, a switch to sticky
 * immersive full-screen mode, a bounded random integer, and string constants used as keys,
 * including the intent extras read by MyNotifAlarmReceiver.
 */
package com.ixberen.grandpa;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.Random;

public final class MyUtils {
	private static final String s_tag = "TWP";

	public static final void Log(String message) {
		Log.d(s_tag, message);
	}

	/**
	 * Hides the status and navigation bars in sticky immersive mode, so they come back only for a
	 * moment after a swipe from the edge.
	 */
	public static final void GoImmersive(Activity activity) {
		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
	
    private static final Random s_rand = new Random();
    /**
     * Returns a value in [begin, end): begin 3 and end 7 give 3 to 6. If end is not greater than
     * begin, nextInt throws IllegalArgumentException.
     */
    public static final int Rand(int begin, int end) {
    	return s_rand.nextInt(end - begin) + begin;
    }
    
    // notification
    public static final int s_alarmNotificationTag = 1978;
    /**
     * Extra keys for the alarm intent and the launch intent. MyNotifAlarmReceiver reads the
     * strings and the title, and it sets the launch flag on the intent it opens.
     */
    public static final String s_paramLaunchByNotification = "MY_PARAM_LAUNCH_BY_NOTIFICATION";
    public static final String s_paramNotificationStrings = "MY_PARAM_NOTIFICATION_STRINGS";
    public static final String s_paramNotificationTitle = "MY_PARAM_NOTIFICATION_TITLE";
    
    // twitter share
    public static final String s_twitterTokenKey = "MY_TWITTER_TOKEN_KEY";
    public static final String s_twitterTokenSecretKey = "MY_TWITTER_TOKEN_SECRET_KEY";
}
