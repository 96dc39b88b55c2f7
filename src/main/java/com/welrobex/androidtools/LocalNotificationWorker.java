/*
 * Shows one local notification when WorkManager runs this worker, built entirely from the input
 * Data that LocalNotifications stores under its KEY_ constants. doWork hands that input to
 * DisplayNotification. DisplayNotification clears the app's current notifications, creates the
 * channel on API 26 and up, and builds a tap intent aimed at LocalNotificationActionReceiver. It
 * then adds an optional large icon read from a file path and posts the result. No state is kept
 * between runs.
 */
package com.welrobex.androidtools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * WorkManager creates this worker through the two-argument constructor, so that signature has to
 * stay as it is.
 */
public class LocalNotificationWorker extends Worker {
    public static String TAG = "NotifyWorker";

    public LocalNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Posts the notification through the worker's application context, so it is shown also when
     * the game has no activity, or no process, at the time the work runs.
     */
    private void DisplayNotification(Data inputData) {
        Context context = getApplicationContext();

        // remove previous notifications
        Log.d(TAG, "Remove previous notifications");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll clears every notification the app currently shows, not only ones from this
        // worker, before the new one is posted.
        notificationManager.cancelAll();// TODO: make optional?

        // Channels exist only from API 26; on those versions the channel's importance,
        // IMPORTANCE_DEFAULT when none was passed, decides how intrusive the notification is.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            Log.d(TAG, "Create notificationChannel");
            NotificationChannel channel = new NotificationChannel(inputData.getString(LocalNotifications.KEY_NOTIFICATION_CHANNEL_ID),
                    inputData.getString(LocalNotifications.KEY_NOTIFICATION_CHANNEL_NAME),
                    inputData.getInt(LocalNotifications.KEY_NOTIFICATION_IMPORTANCE, NotificationManager.IMPORTANCE_DEFAULT));
            channel.setDescription(inputData.getString(LocalNotifications.KEY_NOTIFICATION_CHANNEL_DESCRIPTION));
            notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // add notification
        Log.d(TAG, "Add notification: "+ inputData.getInt(LocalNotifications.KEY_NOTIFICATION_ID, 0));

        // The extras carry type, return value and id to the receiver; a missing id arrives there
        // as -1, while the notify call below falls back to 0.
        Intent intent = new Intent(context, LocalNotificationActionReceiver.class);
        intent.putExtra(LocalNotifications.KEY_NOTIFICATION_TYPE, inputData.getString(LocalNotifications.KEY_NOTIFICATION_TYPE));
        intent.putExtra(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE, inputData.getString(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE));
        intent.putExtra(LocalNotifications.KEY_NOTIFICATION_ID, inputData.getInt(LocalNotifications.KEY_NOTIFICATION_ID, -1));
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, hence the split; both branches use request code
        // 0 with FLAG_CANCEL_CURRENT, so each new notification replaces the earlier pending intent
        // with one holding the current extras.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getBroadcast( context, 0, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_CANCEL_CURRENT);
        else
            pendingIntent = PendingIntent.getBroadcast( context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // setAutoCancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, inputData.getString(LocalNotifications.KEY_NOTIFICATION_CHANNEL_ID))
                .setSmallIcon(R.drawable.notificationpalettewhite)
                .setContentTitle(inputData.getString(LocalNotifications.KEY_NOTIFICATION_TITLE))
                .setContentText(inputData.getString(LocalNotifications.KEY_NOTIFICATION_DESC))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(inputData.getString(LocalNotifications.KEY_NOTIFICATION_LONGDESC)))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Below API 26 there are no channels, so importance becomes a builder priority;
        // IMPORTANCE_UNSPECIFIED and IMPORTANCE_NONE both map to the lowest priority, and any
        // other unlisted value keeps the builder's default.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) // below SDK 26
        {
            switch (inputData.getInt(LocalNotifications.KEY_NOTIFICATION_IMPORTANCE, NotificationManager.IMPORTANCE_DEFAULT))
            {
                case NotificationManager.IMPORTANCE_UNSPECIFIED:
                case NotificationManager.IMPORTANCE_NONE:
                case NotificationManager.IMPORTANCE_MIN:
                    builder.setPriority(NotificationCompat.PRIORITY_MIN);
                    break;
                case NotificationManager.IMPORTANCE_LOW:
                    builder.setPriority(NotificationCompat.PRIORITY_LOW);
                    break;
                case NotificationManager.IMPORTANCE_DEFAULT:
                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    break;
                case NotificationManager.IMPORTANCE_HIGH:
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    break;
                case NotificationManager.IMPORTANCE_MAX:
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    break;
            }
        }

        // A null or empty path skips the large icon, and a file that cannot be opened or decoded
        // leaves the notification without one instead of failing the work.
        String imagePath=inputData.getString(LocalNotifications.KEY_NOTIFICATION_LARGEICON);
        if(imagePath!=null && !imagePath.isEmpty())
        {        
            File imgFile = new  File(imagePath);
            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (FileInputStream stream = new FileInputStream(imgFile)) {
                bitmap = BitmapFactory.decodeStream(stream,null,options);
            } catch (IOException e) {
                e.printStackTrace();
            }
    
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Posting under an id replaces any notification still shown with that id.
        notificationManagerCompat.notify(inputData.getInt(LocalNotifications.KEY_NOTIFICATION_ID, 0), builder.build());
        Log.d(TAG, "Notication activated: "+inputData.getString(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE));        
    }

    @Override
    @NonNull
    public Result doWork() {

        DisplayNotification(getInputData());
        // Reaching this point always reports success, so WorkManager does not retry the run.
        return Result.success();
    }
}
