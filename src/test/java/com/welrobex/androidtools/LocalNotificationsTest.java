/*
 * Tests local notifications with WorkManager running inside Robolectric: each test clears the
 * static androidx.startup and WorkManager instances, starts them again through the startup
 * provider, builds Unity's activity and starts the plug-in. Notifications are scheduled with a
 * delay of 1, and the tests advance the looper until the shadow notification manager shows one,
 * then check its content, cancellation by tag and the recorded click.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** Scheduling, cancelling and clicking local notifications, as Unity and the system drive them. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity unity;
    private ShadowNotificationManager notifications;

    @Before
    public void startUnityAndNotifications() {
        // androidx.startup and WorkManager keep their instances in static fields, which outlive
        // each test's application: each test starts them anew, as a new process does.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        // The provider runs the app's startup initializers, so WorkManager is set up before the
        // plug-in schedules work.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.welrobex.androidtools.androidx-startup");
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        LocalNotifications.InitiatePlugin("MonkeyTools", false);
        shadowOf(Looper.getMainLooper()).idle();
        notifications = shadowOf(unity.getSystemService(NotificationManager.class));
    }

    /**
     * Delay 1 with the given id and tag; bonus is the return value read after a click and game is
     * the channel id.
     */
    private void schedule(int id, String tag, String largeIconPath) {
        LocalNotifications.instance.SetScheduledLocalNotification(1, id, tag, "bonus", "reward",
                "game", "Game", "News of the game", "Title", "Text", "Long text", largeIconPath,
                NotificationManager.IMPORTANCE_HIGH);
    }

    private WorkInfo.State state(String tag) throws Exception {
        // get() waits for WorkManager's answer; the state of the first work with the tag is
        // returned, and an unknown tag throws on get(0).
        return WorkManager.getInstance(unity).getWorkInfosByTag(tag).get().get(0).getState();
    }

    @Test
    public void scheduledNotificationIsPostedWithItsTexts() throws Exception {
        File icon = folder.newFile();
        // A 64 x 64 PNG serves as the large icon.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(icon));
        schedule(7, "daily", icon.getAbsolutePath());
        Example.waitFor(() -> notifications.size() > 0);

        Notification shown = notifications.getNotification(7);
        assertEquals("game", shown.getChannelId());
        // The channel is expected to exist with the importance passed to the schedule call.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, unity.getSystemService(NotificationManager.class).getNotificationChannel("game").getImportance());
        assertEquals("Title", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Long text", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.notificationpalettewhite, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
    }

    @Test
    public void notificationIsPostedWhenTheGameHasNoActivity() throws Exception {
        // An empty large icon path still gives a notification.
        schedule(7, "daily", "");
        // The player has left the game and its process has ended before the work runs.
        UnityPlayer.currentActivity = null;
        Example.waitFor(() -> notifications.size() > 0);

        assertNotNull(notifications.getNotification(7));
    }

    @Test
    public void removedNotificationsAreNotPosted() throws Exception {
        schedule(1, "daily", "");
        schedule(2, "weekly", "");
        LocalNotifications.RemoveNotificationsWithTag("daily");
        // Waiting stops at the first posted notification; weekly is expected, while daily's work
        // must read CANCELLED and post nothing.
        Example.waitFor(() -> notifications.size() > 0);

        assertEquals(WorkInfo.State.CANCELLED, state("daily"));
        assertNotNull(notifications.getNotification(2));
        assertNull(notifications.getNotification(1));

        schedule(3, "monthly", "");
        // Removing all notifications cancels work that has not run yet, as the state of monthly
        // shows.
        LocalNotifications.RemoveAllNotifications();
        assertEquals(WorkInfo.State.CANCELLED, state("monthly"));
    }

    @Test
    public void clickIsRecordedUntilCleared() throws Exception {
        schedule(7, "daily", "");
        Example.waitFor(() -> notifications.size() > 0);

        notifications.getNotification(7).contentIntent.send();
        // Sending the content intent queues a broadcast, which the idle delivers before the click
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, LocalNotifications.GetNotificationId());
        assertEquals("bonus", LocalNotifications.GetNotificationReturnValue());

        LocalNotifications.ClearReceivedNotificationData();
        // Clearing resets the id to -1 and the return value to null.
        assertEquals(-1, LocalNotifications.GetNotificationId());
        assertNull(LocalNotifications.GetNotificationReturnValue());
    }
}
