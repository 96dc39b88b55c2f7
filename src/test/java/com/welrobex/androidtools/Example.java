/*
 * Runs every plug-in once, end to end, under Robolectric on the image named by -Dimage, playing
 * Unity's side and the device's side in turn, and prints what Unity receives and what is saved
 * instead of asserting. All flows share one Unity activity and one growing log of Unity messages,
 * so they run in order and each reads its message by count. The static helpers size, unityMessage
 * and waitFor are reused by the other tests.
 */
package com.welrobex.androidtools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.startup.InitializationProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.welrobex.androidtools.shadows.ShadowPrintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The README's start: does Unity's part, and the device's, for each plug-in on the image given with
 * -Dimage, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Without -Dimage the path is the empty string, which names no file, so the check below
        // stops the run before any plug-in starts.
        File image = new File(System.getProperty("image", ""));
        if (!image.isFile())
            throw new IllegalArgumentException("Give an image file: -Dimage=<file>");

        // Android starts the app's providers with its process; Unity then starts its activity.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.welrobex.androidtools.androidx-startup");
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        Images.InitiatePlugin("MonkeyTools", false);
        LocalNotifications.InitiatePlugin("MonkeyTools", false);
        Printing.InitiatePlugin("MonkeyTools", false);
        // The fragments are attached through work queued on the main looper; idling runs it, so
        // the isAdded checks below read the attached state.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Images started: " + Images.isInitialized + ", attached: " + Images.instance.isAdded());
        System.out.println("LocalNotifications started, attached: " + LocalNotifications.instance.isAdded());
        System.out.println("Printing started, attached: " + Printing.instance.isAdded());

        File out = new File("target/example");
        out.mkdirs();
        ShadowActivity unityShadow = shadowOf(unity);

        // Gallery: the user picks the given image.
        String galleryPath = new File(out, "gallery.jpg").getAbsolutePath();
        // 1024 caps the longer side of the saved image; ImagesTest shows a 3000 x 1500 pick saved
        // as 1024 x 512.
        Images.instance.GetImageFromGallery(galleryPath, 1024);
        // The request Images started is taken off the shadow's queue and answered with the same
        // intent, so the result reaches that request.
        Intent pick = unityShadow.getNextStartedActivityForResult().intent;
        unityShadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        System.out.println("Gallery: Unity got " + unityMessage(1) + ", saved " + size(galleryPath));

        // Camera: the permission is granted, and the device's camera takes the given image.
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(unity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(unity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        String cameraPath = new File(out, "camera.jpg").getAbsolutePath();
        Images.instance.GetImageFromCamera(cameraPath, 512);
        Intent takePicture = unityShadow.getNextStartedActivityForResult().intent;
        // The test acts as the camera app: it writes the image's bytes to the output URI Images
        // put in the request, then reports success with no data.
        Uri photo = takePicture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream output = unity.getContentResolver().openOutputStream(photo)) {
            Files.copy(image.toPath(), output);
        }
        unityShadow.receiveResult(takePicture, Activity.RESULT_OK, null);
        System.out.println("Camera: Unity got " + unityMessage(2) + ", saved " + size(cameraPath));

        // Shared image: another app sends the given image.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        // Built with the share intent as its start intent, the receiver starts Unity's activity,
        // whose class name is read here.
        Activity receiver = Robolectric.buildActivity(ImageIntentReceiver.class, send).setup().get();
        String launched = shadowOf(receiver).getNextStartedActivity().getComponent().getClassName();
        String sharedPath = new File(receiver.getFilesDir(), "SharedImage.jpg").getAbsolutePath();
        // This is Unity's third message, after the gallery and camera ones, so unityMessage counts
        // up to 3.
        System.out.println("Shared image: launched " + launched + ", Unity got " + unityMessage(3) + ", saved " + size(sharedPath));

        // Local notification, shown after two seconds, with the given image as its large icon.
        LocalNotifications.instance.SetScheduledLocalNotification(2, 7, "daily", "bonus", "reward",
                "game", "Game", "News of the game", "Your cars are ready", "Come back and race",
                "Your cars are ready: come back and race for today's bonus.", image.getAbsolutePath(),
                NotificationManager.IMPORTANCE_HIGH);
        ShadowNotificationManager notifications = shadowOf(unity.getSystemService(NotificationManager.class));
        // The notification appears only after the scheduled work runs, so the looper is advanced
        // in steps until one is posted or ten seconds pass.
        waitFor(() -> notifications.size() > 0);
        Notification shown = notifications.getAllNotifications().get(0);
        System.out.println("Notification shown: channel " + shown.getChannelId()
                + ", title " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ", text " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));

        // The user taps it: the system sends its content intent.
        shown.contentIntent.send();
        // Sending the content intent queues a broadcast; idling the main looper delivers it, so
        // the click is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Notification clicked: id " + LocalNotifications.GetNotificationId()
                + ", return value " + LocalNotifications.GetNotificationReturnValue());
        LocalNotifications.ClearReceivedNotificationData();

        // Printing, on the paper size given with -Dsize (A4, LETTER, or anything else for automatic).
        Printing.instance.PrintImage(image.getAbsolutePath(), "example", System.getProperty("size", "auto"));
        File pdf = new File(ShadowPrintManager.folder(), "example.pdf");
        System.out.println("Printed: " + (pdf.isFile() ? pdf.getAbsolutePath() : "nothing"));
    }

    static String size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth + " x " + options.outHeight;
    }

    /** Runs the main looper until Unity has received count messages, and returns the last one. */
    static String unityMessage(int count) throws InterruptedException {
        // The Unity log grows for the whole run, so count is the total number of messages expected
        // so far, and the last of them is at index count - 1.
        waitFor(() -> ShadowLog.getLogsForTag(UnityPlayer.TAG).size() >= count);
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).get(count - 1).msg;
    }

    /** Runs the main looper, for at most ten seconds of real time, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each of at most 100 rounds advances the looper's clock by 100 ms and sleeps 100 ms of
        // real time so other threads get a turn; if done never holds it returns quietly and the
        // caller's next step fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
