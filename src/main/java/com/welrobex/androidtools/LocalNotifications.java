/*
 * Schedules, cancels and reports local notifications for Unity through WorkManager. InitiatePlugin
 * adds a retained, headless fragment to the current Unity activity, and its onCreate stores the
 * application context in globalContext. The scheduling and cancelling calls need that context;
 * without it they only log and return. SetScheduledLocalNotification packs the notification fields
 * into input Data that LocalNotificationWorker reads when the delay expires. The click result sits
 * in static fields that callers set, read and clear.
 */
package com.welrobex.androidtools;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

public class LocalNotifications extends Fragment {
    public static final String TAG = "UnityMonkeysNotif";
    public static final String LOGGINGPREFIX = "Notification: ";
    /**
     * Controls only PrintLog; the click-result setter logs through Log.d whatever its value.
     */
    public static boolean debug = false;
    /**
     * Stays null until onCreate has run, and each WorkManager call checks it first.
     */
    public static Context globalContext;
    String gameObjectName;
    public static LocalNotifications instance;
    /**
     * Both the scheduled Data and the tap intent extras are keyed by these strings, so the writing
     * and reading sides must use the same constant.
     */
    public static final String KEY_NOTIFICATION_TYPE = "NotificationType";
    public static final String KEY_NOTIFICATION_RETURN_VALUE = "NotificationTypeValue";
    public static final String KEY_NOTIFICATION_ID = "NotificationId";
    public static final String KEY_NOTIFICATION_TITLE = "NotificationTitle";
    public static final String KEY_NOTIFICATION_DESC = "NotificationDesc";
    public static final String KEY_NOTIFICATION_LONGDESC = "NotificationLongDesc";
    public static final String KEY_NOTIFICATION_CHANNEL_ID = "ChannelId";
    public static final String KEY_NOTIFICATION_CHANNEL_NAME = "ChannelName";
    public static final String KEY_NOTIFICATION_CHANNEL_DESCRIPTION = "ChannelDesc";
    public static final String KEY_NOTIFICATION_IMPORTANCE = "NotificationImportance";
    public static final String KEY_NOTIFICATION_LARGEICON = "NotificationLargeIcon";

    /**
     * -1 together with a null return value is the state ClearReceivedNotificationData restores,
     * marking that no click result is held.
     */
    public static int notificationId = -1;
    public static String notificationReturnValue;

    // static callable functions
    public static void InitiatePlugin(String gameObject, boolean debugMode) {
        // set monitoring
        debug = debugMode;
        PrintLog("Start LocalNotification activity (fragment)");

        // call fragment to start monitoring lifecycle (including onCreate)
        instance = new LocalNotifications();
        instance.gameObjectName = gameObject;
        // commit() only schedules the transaction, so onCreate, and with it globalContext, comes
        // later on the main thread; a scheduling call made right after this can still find
        // globalContext null.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
    }

    public static void RemoveAllNotifications()
    {
         if(globalContext == null)
        {
            PrintLog("globalContext null: not removed all notifications");
            return;
        }
    
        // Cancels all unfinished work of the app's WorkManager, not just notification work, and
        // leaves notifications already on screen in place.
        WorkManager.getInstance(globalContext).cancelAllWork();
    }

    public static void RemoveNotificationsWithTag(String tag)
    {
        if(globalContext == null)
        {
            PrintLog("globalContext null: not removed:"+tag);
            return;
        }
        // Only pending work enqueued with this tag through SetScheduledLocalNotification is
        // cancelled.
        WorkManager.getInstance(globalContext).cancelAllWorkByTag(tag);
    }

    public static void SetLocalNotificationClickResult(int _notificationId, String returnValue)
    {
        android.util.Log.d(TAG, "Set Click result: returnValue: "+returnValue);
        // Overwrites any result not yet read, so only the latest one is kept.
        notificationId = _notificationId;
        notificationReturnValue = returnValue;
    }

    public static void ClearReceivedNotificationData()
    {
        notificationId = -1;
        notificationReturnValue = null;
    }

    public static int GetNotificationId()
    {
        return notificationId;
    }

    public static String GetNotificationReturnValue()
    {
        return notificationReturnValue;
    }

    // dynamic functions
    public void SetScheduledLocalNotification(int delayInSeconds, int _notificationId, String tag, String returnValue, 
        String type, String channelId, String channelName, String channelDescription, 
        String notificationTitle, String notificationDescription, String notificationLongDescription, 
        String largeIconPath, int importance )
    {
        if(debug)
        {
            PrintLog("Input CHANNEL_ID: "+channelId);
            PrintLog("Delay in seconds: "+delayInSeconds);
            PrintLog("Notification TAG: "+tag);
            PrintLog("Notification ID: "+_notificationId);
            PrintLog("Notification Title: "+notificationTitle);
            PrintLog("Notification Desc: "+notificationLongDescription);
            PrintLog("Notification ReturnValue: "+returnValue);
            PrintLog("Notification Importance: "+importance);
        }

        // setup notification parameters to pass
        Data notificationParams = new Data.Builder()
                .putString(KEY_NOTIFICATION_CHANNEL_ID, channelId)
                .putString(KEY_NOTIFICATION_CHANNEL_NAME, channelName)
                .putString(KEY_NOTIFICATION_CHANNEL_DESCRIPTION, channelDescription)
                .putString(KEY_NOTIFICATION_TYPE, type)
                .putString(KEY_NOTIFICATION_RETURN_VALUE, returnValue)
                .putString(KEY_NOTIFICATION_TITLE, notificationTitle)
                .putString(KEY_NOTIFICATION_DESC, notificationDescription)
                .putString(KEY_NOTIFICATION_LONGDESC, notificationLongDescription)
                .putInt(KEY_NOTIFICATION_ID, _notificationId)
                .putString(KEY_NOTIFICATION_LARGEICON, largeIconPath)
                .putInt(KEY_NOTIFICATION_IMPORTANCE, importance)
                .build();
        // schedule notification
        OneTimeWorkRequest notificationWork =
                new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                        .setInputData(notificationParams)
                        .setInitialDelay(delayInSeconds, TimeUnit.SECONDS)
                        .addTag(tag)
                        .build();

        // The request is already built here, but with no context nothing is enqueued and the only
        // trace is the debug log.
        if(globalContext == null)
        {
            PrintLog("globalContext null: notifications not set");
            return;
        }
        WorkManager.getInstance(globalContext).enqueue(notificationWork);
    }

    // private functions
    private static void PrintLog(String message)
    {
        if (debug)
        {
            Log.d(TAG, LOGGINGPREFIX + message);
        } 
    }

    // activity override functions
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment, and its gameObjectName, across configuration changes of the
        // activity.
        this.setRetainInstance(true);

        // get context for all functions
        if(UnityPlayer.currentActivity!=null)
            globalContext = UnityPlayer.currentActivity.getApplicationContext();
		PrintLog("LocalNotification activity created");
    }   

}
