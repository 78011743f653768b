package com.ixberen.grandpa;

import android.util.Log;

import java.util.Random;

/**
 * Shared log helper, random helper and intent and preference keys.
 */
public final class MyUtils {
	private static final String s_tag = "TWP";

	public static final void Log(String num) {
		Log.d(s_tag, num);
	}
	
    private static final Random s_rand = new Random();
    /**
     * Returns a value from begin inclusive to end exclusive, e.g. Rand(2, 5) gives 2, 3 or 4. end
     * must exceed begin, or nextInt throws.
     */
    public static final int Rand(int begin, int end) {
    	return s_rand.nextInt(end - begin) + begin;
    }
    
    // notification
    public static final int s_alarmNotificationTag = 1978;
    /**
     * These keys must match between whoever schedules the alarm, MyNotifAlarmReceiver and the
     * launched activity.
     */
    public static final String s_paramLaunchByNotification = "MY_PARAM_LAUNCH_BY_NOTIFICATION";
    public static final String s_paramNotificationStrings = "MY_PARAM_NOTIFICATION_STRINGS";
    public static final String s_paramNotificationTitle = "MY_PARAM_NOTIFICATION_TITLE";
    
    // twitter share
    public static final String s_twitterTokenKey = "MY_TWITTER_TOKEN_KEY";
    public static final String s_twitterTokenSecretKey = "MY_TWITTER_TOKEN_SECRET_KEY";
}
