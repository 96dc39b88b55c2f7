/*
 * Drives the Images plug-in through Robolectric: each test starts Unity's activity and the
 * plug-in, then plays the gallery, the camera app or a sharing app by answering the requests
 * Images starts, and checks the message Unity receives in the log and the size or pixels of the
 * saved image. Each test works in its own temporary folder, and path is where Images is asked to
 * save.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The gallery, camera and shared image flows, as Unity and the device drive them. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /**
     * A new folder per test, deleted afterwards, holds both the source images and the output.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity unity;
    private ShadowActivity unityShadow;
    private String path;

    @Before
    public void startUnityAndImages() {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        unityShadow = shadowOf(unity);
        Images.InitiatePlugin("MonkeyTools", false);
        // Idling runs the queued fragment attach, so requests made by Images show up on Unity's
        // activity shadow.
        shadowOf(Looper.getMainLooper()).idle();
        path = new File(folder.getRoot(), "image.jpg").getAbsolutePath();
    }

    /**
     * Writes a solid blue JPEG and closes the stream, so callers pass a fresh stream and the bytes
     * are complete before any result is delivered.
     */
    private static void writeImage(OutputStream output, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        output.close();
    }

    private Uri image(int width, int height) throws IOException {
        File file = folder.newFile();
        writeImage(new FileOutputStream(file), width, height);
        return Uri.fromFile(file);
    }

    /**
     * Idles first so a message already posted would be in the log; true means Unity got nothing.
     */
    private static boolean noUnityMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty();
    }

    /** The device has a camera app; returns the request Images made after asking for a photo. */
    private Intent askCamera() throws Exception {
        // Registers a camera activity that answers image capture in the default category, so the
        // capture intent resolves; 512 is the largest side asked for.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(unity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(unity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        Images.instance.GetImageFromCamera(path, 512);
        ShadowActivity.IntentForResult request = unityShadow.getNextStartedActivityForResult();
        // null when Images started nothing.
        return request == null ? null : request.intent;
    }

    @Test
    public void galleryImageIsScaledToTheMaximumAndSent() throws Exception {
        Images.instance.GetImageFromGallery(path, 1024);
        Intent pick = unityShadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // 3000 x 1500: the longer side 3000 becomes 1024 and the other 1500 * 1024 / 3000 = 512.
        unityShadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image(3000, 1500)));

        assertEquals("MonkeyTools.OnImageReceived(" + path + ")", Example.unityMessage(1));
        assertEquals("1024 x 512", Example.size(path));
    }

    @Test
    public void cancelledPickSendsNothing() throws Exception {
        Images.instance.GetImageFromGallery(path, 1024);
        Intent pick = unityShadow.getNextStartedActivityForResult().intent;

        // The result still carries an image, so the test shows a cancelled result is ignored
        // whatever its data.
        unityShadow.receiveResult(pick, Activity.RESULT_CANCELED, new Intent().setData(image(300, 200)));

        assertTrue(noUnityMessage());
        assertFalse(new File(path).exists());
    }

    @Test
    public void cameraPhotoIsScaledAndSent() throws Exception {
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent takePicture = askCamera();
        Uri output = takePicture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a content URI to write into, not a file URI.
        assertEquals("content", output.getScheme());

        // Acting as the camera: 1000 x 2000 has 2000 as its longer side, so with the 512 cap the
        // saved image is 256 x 512.
        writeImage(unity.getContentResolver().openOutputStream(output), 1000, 2000);
        unityShadow.receiveResult(takePicture, Activity.RESULT_OK, null);

        assertEquals("MonkeyTools.OnImageReceived(" + path + ")", Example.unityMessage(1));
        assertEquals("256 x 512", Example.size(path));
    }

    @Test
    public void cameraPhotoIsTurnedByItsExifOrientation() throws Exception {
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent takePicture = askCamera();
        // Taken upright, stored on its side: the left half, red, is the photo's top.
        Bitmap photo = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(0, 0, 1000, 1000, red);
        // The photo written through the output URI is expected at path, since the EXIF tag is then
        // set on the file at path.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, unity.getContentResolver().openOutputStream(takePicture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        unityShadow.receiveResult(takePicture, Activity.RESULT_OK, null);

        assertEquals("MonkeyTools.OnImageReceived(" + path + ")", Example.unityMessage(1));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // Turned by 90 degrees the 2000 x 1000 photo is 1000 x 2000, then scaled to 256 x 512.
        assertEquals("256 x 512", saved.getWidth() + " x " + saved.getHeight());
        // Turning clockwise puts the red left half on top: (128, 64) lies in the top half and
        // (128, 448) in the bottom half of the 512 high image.
        assertTrue(Color.red(saved.getPixel(128, 64)) > 200 && Color.blue(saved.getPixel(128, 448)) > 200);
    }

    @Test
    public void cameraWithoutPhotoSendsNoBitmapReceived() throws Exception {
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent takePicture = askCamera();

        // Success is reported but nothing was written to the output URI.
        unityShadow.receiveResult(takePicture, Activity.RESULT_OK, null);

        assertEquals("MonkeyTools.OnImageReceived(NOBITMAPRECEIVED)", Example.unityMessage(1));
    }

    @Test
    public void cameraWithoutPermissionAsksAndStartsOnlyWhenGranted() throws Exception {
        // Without the camera permission the first request is Robolectric's record of a permission
        // request, not a capture.
        Intent request = askCamera();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        Intent denied = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});
        // Denied: a toast is expected and no capture request may follow.
        unityShadow.receiveResult(request, Activity.RESULT_OK, denied);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertNull(unityShadow.getNextStartedActivityForResult());

        // Asking again; the permission is granted before the result arrives, so the granted result
        // matches the application's permission state.
        request = askCamera();
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent granted = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        unityShadow.receiveResult(request, Activity.RESULT_OK, granted);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, unityShadow.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void sharedImageIsFittedSavedAndSentToUnity() throws Exception {
        // No size comes from Unity here, yet a 3000 x 1500 share is still saved as 1024 x 512.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image(3000, 1500));
        Activity receiver = Robolectric.buildActivity(ImageIntentReceiver.class, send).setup().get();

        // The receiver starts Unity's activity and saves SharedImage.jpg in its files folder.
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
        String saved = new File(receiver.getFilesDir(), "SharedImage.jpg").getAbsolutePath();
        assertEquals("MonkeyTools.OnImageReceived(" + saved + ")", Example.unityMessage(1));
        assertEquals("1024 x 512", Example.size(saved));
    }

    @Test
    public void sharedStreamThatIsNoImageSendsNoValidImageReceived() throws Exception {
        // A text file sent under an image type cannot be decoded, so Unity is told
        // NOVALIDIMAGERECEIVED instead of a path.
        File text = folder.newFile();
        java.nio.file.Files.writeString(text.toPath(), "no image");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text));
        Robolectric.buildActivity(ImageIntentReceiver.class, send).setup();

        assertEquals("MonkeyTools.OnImageReceived(NOVALIDIMAGERECEIVED)", Example.unityMessage(1));
    }

    @Test
    public void intentThatIsNotSendIsIgnored() throws Exception {
        // Same type and stream as a share, but ACTION_VIEW: nothing is started and no message is
        // sent.
        Intent view = new Intent(Intent.ACTION_VIEW).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image(300, 200));
        Activity receiver = Robolectric.buildActivity(ImageIntentReceiver.class, view).setup().get();

        assertNull(shadowOf(receiver).getNextStartedActivity());
        assertTrue(noUnityMessage());
    }

    @Test
    public void resizeCapsTheLongerSideAndLeavesSmallerImages() {
        Bitmap small = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // 800 x 600 already fits 1024, so the same bitmap object comes back, not a copy.
        assertSame(small, ImageIntentReceiver.ResizeToFitSquareTexture(small, 1024));

        // 1000 x 3000: the height becomes 1024 and the width 1000 * 1024 / 3000 = 341.3, giving
        // 341.
        Bitmap tall = ImageIntentReceiver.ResizeToFitSquareTexture(Bitmap.createBitmap(1000, 3000, Bitmap.Config.ARGB_8888), 1024);
        assertEquals(341, tall.getWidth());
        assertEquals(1024, tall.getHeight());
    }

    @Test
    public void rotateBitmapSwapsTheSidesAt90Degrees() {
        // 300 x 100 turned by 90 degrees is 100 x 300.
        Bitmap turned = Images.RotateBitmap(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888), 90);
        assertEquals(100, turned.getWidth());
        assertEquals(300, turned.getHeight());
    }
}
