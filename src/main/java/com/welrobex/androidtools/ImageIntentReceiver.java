package com.welrobex.androidtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.loader.content.CursorLoader;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageIntentReceiver extends Activity {

    private final static String LOG_TAG = "UnityMonkeyTools";
    final String gameObjectName = "MonkeyTools";
    final String methodName = "OnImageReceived";
    /**
     * Holds the result of onCreate's decode. It is null when that decode failed or no image intent
     * arrived.
     */
    private Bitmap bitmap;
    private int maxSize = 2048;
    private int minSize = 1024;
    private String filename = "SharedImage.jpg";
    private final String messageFailed = "NOVALIDIMAGERECEIVED";
    private Uri imageUri;

    /**
     * Chooses the target longest side from the default display's pixel size. It returns 2048 when
     * either side exceeds 1023 and 1024 otherwise. For example, 1080x2340 gives 2048 and 800x480
     * gives 1024. ReceiveIntentViaContentResolver calls it twice: once to pick the sample size and
     * once to pick the resize target.
     */
    private int GetMaxSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Logger("Display width: " + metrics.widthPixels);
        Logger("Display height: " + metrics.heightPixels);

        if (metrics.heightPixels > 1023 || metrics.widthPixels > 1023)
            return maxSize;
        else
            return minSize;
    }

    private static void Logger(String message) {
        if (Images.debug) {
            Log.i(LOG_TAG, message);
        }
    }

    /**
     * Reads the shared stream through ShareCompat from this activity's own intent. It returns null
     * when the stream cannot be opened, when either bound is 0, or when the type is not image/.
     * Any exception is logged, and the method then returns whatever bitmap had been assigned by
     * that point, which may be null.
     */
    private Bitmap ReceiveIntentViaContentResolver(Intent intent) {
        Logger("ReceiveIntentViaContentResolver");
        Bitmap bitmap = null;
        try {
            Uri uri = ShareCompat.IntentReader.from(this).getStream(); // uri is your image file uri
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) {
                Logger("inputstream == null");
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decoder fills outWidth, outHeight and outMimeType
            // without allocating pixels. Reading the bounds consumes the stream, so the stream is
            // closed here and reopened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            Logger("IMAGE OUTWIDTH: " + options.outWidth);
            Logger("IMAGE OUTHEIGHT: " + options.outHeight);
            Logger("IMAGE MIMETYPE: " + options.outMimeType);

            //If there is no height or width, the file is wrong
            if (options.outHeight == 0 || options.outWidth == 0 || options.outMimeType.contains("image/") == false) {
                Logger("IMAGE HAS NO WIDTH OR HEIGHT");
                return null;
            }

            Uri uri2 = ShareCompat.IntentReader.from(this).getStream(); // uri is your image file uri
            InputStream is2 = getContentResolver().openInputStream(uri2);
            // Decodes at the largest sample size that still leaves the display class's size to
            // scale from, so a large photo is never held at full resolution.
            options.inSampleSize = Images.SampleSize(options.outWidth, options.outHeight, GetMaxSize());
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(is2, null, options);
            is2.close();

            if (bitmap == null) {
                Logger("bitmap == null");
                return bitmap;
            }

            Logger("INTENT IMAGE HEIGHT: " + bitmap.getHeight());
            Logger("INTENT WIDTH: " + bitmap.getWidth());

            // Example: a 4000x3000 image with target 2048. 4000/2 = 2000 is below 2048, so the
            // sample size stays 1 and the full 4000x3000 image is decoded. The resize factor is
            // 4000/2048 = 1.953125, which scales the image to 2048x1536.
            bitmap = ResizeToFitSquareTexture(bitmap, GetMaxSize());

            // The orientation is -1 when the provider has no ORIENTATION row, so only a positive
            // angle triggers a rotation.
            int orientation = getRotationFromGallery(uri2);
            Logger("Image orientation contentresolver: " + orientation);

            if (orientation > 0) {
                bitmap = Images.RotateBitmap(bitmap, orientation);
            }

        } catch (Exception e) {
            Logger("IT WENT WRONG USING SHARECOMPAT: " + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Scales the image down so its longer side equals size while keeping the aspect ratio. It
     * never enlarges. It returns the input unchanged when size is 0 or less, when the input is
     * null, when either side is 0, or when the image already fits.
     */
    public static Bitmap ResizeToFitSquareTexture(Bitmap srcImg, int size) {
        Logger("Start resizing");
        if (size > 0 && srcImg != null) {
            Logger("Get image data");

            int width = srcImg.getWidth();
            int height = srcImg.getHeight();

            if (width > 0 && height > 0) {
                Logger("Minimum widht/height are ok");
                if ((width > size) || (height > size)) {
                    Logger("Too large, let's resize it...");

                    float resizeFactor;
                    if (width > height) {
                        resizeFactor = ((float) width) / size;
                    } else {
                        resizeFactor = ((float) height) / size;
                    }

                    Logger("Resizefactor: " + resizeFactor);

                    // Flooring can drop one pixel from a side that does not divide evenly. For
                    // example, 3001x2000 with size 1024 gives a factor of about 2.9307 and a
                    // height of 682.
                    width = (int) Math.floor(width / resizeFactor);
                    height = (int) Math.floor(height / resizeFactor);

                    return Bitmap.createScaledBitmap(srcImg, width, height, true);
                }
            }
        }
        Logger("Nothing to do... no resizing..");
        return srcImg;

    }

    /**
     * Calling startActivity with the app's launch intent brings the Unity activity to the front.
     * Unity can receive messages only after that activity exists and the plugin fragment is
     * registered, so delivery waits on a separate thread.
     */
    private void StartUnityWithMessage(final String messageToSend) {
        Logger("Start UNITY.....");

        Logger("Message to send....." + messageToSend);

        final Context context = getApplicationContext();

        String packagename = context.getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packagename);
        startActivity(launchIntent);

        new Thread(new Runnable() {
            public void run() {
                Log.i(LOG_TAG, "Waiting till unity player is ready..");
                while (true) {
                    // Both conditions are required. UnityPlayer.currentActivity is set once the
                    // Unity activity runs, and Images.isInitialized becomes true only after
                    // Images.InitiatePlugin has been called.
                    if (UnityPlayer.currentActivity != null && Images.isInitialized) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                        Log.i(LOG_TAG, "Unity player is still NOT ready.......");
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                    Log.i(LOG_TAG, "Unity player is ready....");
                }

                // Allow sending Unity messages from non-Unity threads.
                runOnUiThread(new Runnable() {
                    public void run() {

                        Log.i(LOG_TAG, "Unity is ready, sending event: " + gameObjectName + "." + methodName + "(" + messageToSend + ")");

                        // Sends to the fixed gameObjectName and methodName fields. The message is
                        // either the saved file path, "ERROR-SAVING" or messageFailed.
                        UnityPlayer.UnitySendMessage(gameObjectName, methodName, messageToSend);
                    }
                });
            }
        }).start();

    }

    /**
     * Looks up the MediaStore DATA column for uri and returns the first row's value. It returns
     * null when the cursor is null or when any step throws. The selection arguments are passed
     * through but never given to the query.
     */
    private String getDataColumn(Context context, Uri uri, String selection,
                                 String[] selectionArgs) {
        String realPath = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            CursorLoader loader = new CursorLoader(context, uri, proj, null, null, null);
            Cursor cursor = loader.loadInBackground();

            if (cursor != null) {
                int column_index =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Read the path from the first row
                cursor.moveToFirst();

                realPath = cursor.getString(column_index);
            }
        } catch (Exception e) {
            Log.e("IMAGERECEIVER", "ERROR GETTING REALPATH");
        }
        return realPath;
    }

    /**
     * Reads the MediaStore ORIENTATION column for the URI. It returns -1 when no row exists or the
     * query fails. The cursor is closed in every case.
     */
    private int getRotationFromGallery(Uri imageUri) {
        String[] projection = new String[]{MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = null;
        int orientation = -1;
        try {
            cursor = getContentResolver().query(imageUri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int orientationColumnIndex = cursor.getColumnIndex(projection[0]);
                orientation = cursor.getInt(orientationColumnIndex);
            }
        } catch (Exception e) {

            Logger("Error getRotationFromGallery: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return orientation;
    }

    /**
     * Writes a 90-quality JPEG to the private file named by filename, replacing the previous share
     * each time. It returns the file's absolute path, or "ERROR-SAVING" when the bitmap is null or
     * the write throws.
     */
    private String saveToInternalStorage(Bitmap bitmapImage) {

        if (bitmapImage != null) {
            Logger("saving.... file...." + getFilesDir().getAbsolutePath());
            Logger("HEIGHT: " + bitmapImage.getHeight());
            Logger("WIDTH: " + bitmapImage.getWidth());

            try (FileOutputStream fos = openFileOutput(filename, MODE_PRIVATE)) {
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                //Return the file with full path
                return getFilesDir().getAbsolutePath() + "/" + filename;

            } catch (Exception e) {
                e.printStackTrace();
                Logger("Saving " + filename + " file failed...");
            }
        }
        return "ERROR-SAVING";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger("Starting Receiving Intent OnCreate");
        Logger("CYCLE: OnCreate");

        // Get intent, action and MIME type
        Intent intent = getIntent();

        String action = intent.getAction();
        String type = intent.getType();
        // Any other action or type falls through, so this launch sends nothing to Unity.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Logger("ACTION SEND INITIATED");
            if (type.startsWith("image/")) {
                Logger("Image is being shared via intent");

                bitmap = ReceiveIntentViaContentResolver(intent); //Process the intent

                if (bitmap == null) {
                    StartUnityWithMessage(messageFailed);
                } else {
                    // A failed save still goes through this branch, so Unity receives
                    // "ERROR-SAVING" in place of a path.
                    StartUnityWithMessage(saveToInternalStorage(bitmap));
                }

            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger("CYCLE: OnStart");
        setVisible(true);
    }

}
