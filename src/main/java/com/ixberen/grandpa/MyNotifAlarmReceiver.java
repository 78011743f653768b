/*
 * Shows one local notification each time the alarm broadcast arrives, cycling through the message
 * strings carried in the intent. The index of the last message shown is saved in the default
 * shared preferences, so consecutive alarms rotate through the list, even across process restarts.
 * Tapping the notification opens the launch activity for the store build named by the proj_type
 * resource and marks the launch as coming from a notification.
 */
package com.ixberen.grandpa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import junit.framework.Assert;

public class MyNotifAlarmReceiver extends BroadcastReceiver {
    private static final String s_notifIndexKey = "NOTIF_INDEX_LAST";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String[] notifStrings = intent.getStringArrayExtra(MyUtils.s_paramNotificationStrings);
        String notifTitle = intent.getStringExtra(MyUtils.s_paramNotificationTitle);
        // A missing strings extra throws on length, and an empty array makes the modulo below
        // throw ArithmeticException.
        int num = notifStrings.length;
        
        // update index of notification being used
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int indexOfNotif = pref.getInt(s_notifIndexKey, -1);
        // Starting from -1 means the first alarm shows index 0; with 3 strings the sequence is 0,
        // 1, 2, 0. commit writes the index synchronously before the notification is built.
        indexOfNotif = (indexOfNotif + 1) % num;
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(s_notifIndexKey, indexOfNotif);
        ed.commit();
        
        // prepare notification
        Intent notificationIntent = new Intent();
        
        String activityName;
        String projType = context.getString(R.string.proj_type);
        // "amazon" and "asb" share the Amazon activity, and any other value is asserted to be
        // "samsung".
        if( projType.equals("google") ){
            activityName = "com.ixberen.grandpa.CheckDataActivity";
        }
        else if( projType.equals("amazon")){
            activityName = "com.ixberen.grandpa.MyNativeActivityAmazon";
        }
        else if( projType.equals("asb")){
            activityName = "com.ixberen.grandpa.MyNativeActivityAmazon";
        }
        else{
            Assert.assertTrue( projType.equals("samsung"));
            activityName = "com.ixberen.grandpa.MyNativeActivitySamsung";
        }
        notificationIntent.setComponent(new ComponentName(context, activityName));

        // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP brings an
        // existing instance forward instead of stacking a new one.
        notificationIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | 
            Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra(MyUtils.s_paramLaunchByNotification, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 0, notificationIntent, 0);
        
        // show notification
        NotificationManager notificationManager = 
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        nb.setSmallIcon(R.drawable.ic_launcher);
        nb.setContentTitle(notifTitle);
        nb.setContentText(notifStrings[indexOfNotif]);
        nb.setContentIntent(pendingIntent);
        
        Notification ntf = nb.build();
        // Plain assignment replaces any flags the builder set, leaving only auto-cancel, so the
        // notification is dismissed when tapped.
        ntf.flags = Notification.FLAG_AUTO_CANCEL;
        ntf.icon = R.drawable.notif_icon;
        // The message index doubles as the notification id, so each message has its own slot and
        // showing an index again replaces that slot's earlier notification.
        notificationManager.notify(indexOfNotif, ntf);
    }
}
