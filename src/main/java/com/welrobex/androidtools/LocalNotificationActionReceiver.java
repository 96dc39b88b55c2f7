package com.welrobex.androidtools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast of a clicked notification posted by LocalNotificationWorker and records
 * it for the game, which polls LocalNotifications.GetNotificationId().
 */
public class LocalNotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // With no id extra the id is -1, and with no return value extra it is null. These are the
        // same values ClearReceivedNotificationData leaves.
        LocalNotifications.SetLocalNotificationClickResult(
                intent.getIntExtra(LocalNotifications.KEY_NOTIFICATION_ID, -1),
                intent.getStringExtra(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE));
    }
}
