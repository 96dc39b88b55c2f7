/*
 * Lets Unity pick an image from the gallery or take one with the camera. The image is reduced to a
 * size limit, turned upright, saved as a JPEG at a path the caller chooses, and the path is
 * reported back to Unity. InitiatePlugin must run first: it creates the single static instance,
 * adds it as a fragment to Unity's current activity and sets isInitialized. GetImageFromGallery
 * and GetImageFromCamera store the path and size limit in fields, then start another activity.
 * onActivityResult reads those fields when that activity returns. The camera route first checks
 * the camera permission, and onRequestPermissionsResult re-enters it once permission is granted.
 * Results reach Unity through StartUnityWithMessage as the path or "NOBITMAPRECEIVED".
 */
package com.welrobex.androidtools;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Images extends Fragment {
    public final static String TAG = "UnityMonkeysImages";
    public final static String LOGGINGPREFIX = "Images: ";
    /**
     * Set by InitiatePlugin. Both polling threads, here and in ImageIntentReceiver, wait for it
     * before sending anything to Unity.
     */
    public static boolean isInitialized = false;
    public static boolean debug = false;

    /**
     * These three distinct codes let onActivityResult and onRequestPermissionsResult tell the
     * gallery, camera and permission replies apart.
     */
    private static final int CAMERA_REQUEST_CODE = 234;
    private static final int GALLERY_REQUEST_CODE = 123;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 456;
    /**
     * Set from InitiatePlugin's pluginName. Only SendUnityMessage uses it; image results go to the
     * fixed "MonkeyTools" object.
     */
    String gameObjectName;
    /**
     * Assigned in onCreate from getActivity, so it is null until the fragment has been created.
     */
    private Activity globalContext;
    /**
     * filePath and maxImageSize are written by each Get call and read when the result arrives. A
     * second request made before the first returns overwrites them.
     */
    private String filePath;
    private int maxImageSize;


    public static Images instance = null;
    public static Context context;

    /**
     * UnityPlayer.currentActivity must already be set. commit schedules the transaction, so
     * onCreate, which sets globalContext and context, runs later, while isInitialized becomes true
     * at once.
     */
    public static void InitiatePlugin(String pluginName, boolean debugMode) {
        debug = debugMode;
        PrintLog("Start images activity (fragment)");
        PrintLog("Start images activity Set plugin name: " + pluginName);

        instance = new Images(); // instance initialization
        instance.gameObjectName = pluginName;

        // Add fragment to an Activity
        UnityPlayer.currentActivity.getFragmentManager()
            .beginTransaction()
            .add(instance, TAG)
            .commit();

        isInitialized = true;
    }

    public static void PrintLog(String message) {
        if (debug == true) {
            Log.i(TAG, LOGGINGPREFIX + message);
        }

    }

    /**
     * Scales the image down so its longer side is at most size, keeping the aspect ratio and never
     * enlarging. Example: 1920x1080 with size 1024 gives a factor of 1.875 and a result of
     * 1024x576. Any other case returns the input unchanged.
     */
    private static Bitmap ResizeToMaxSize(Bitmap srcImg, int size) {
        PrintLog("Start resizing");
        if (size > 0 && srcImg != null) {
            PrintLog("Get image data");

            int width = srcImg.getWidth();
            int height = srcImg.getHeight();

            if (width > 0 && height > 0) {
                PrintLog("Minimum widht/height are ok");
                if ((width > size) || (height > size)) {
                    PrintLog("Too large, let's resize it...");

                    float resizeFactor;
                    if (width > height) {
                        resizeFactor = ((float) width) / size;
                    } else {
                        resizeFactor = ((float) height) / size;
                    }

                    PrintLog("Resizefactor: " + resizeFactor);

                    width = (int) Math.floor(width / resizeFactor);
                    height = (int) Math.floor(height / resizeFactor);

                    return Bitmap.createScaledBitmap(srcImg, width, height, true);
                }
            }
        }
        PrintLog("Nothing to do... no resizing..");
        return srcImg;

    }

    /**
     * The largest power of two by which an image of width x height can be subsampled on decode
     * while its longer side stays at least size, so a large photo is never held in memory at full
     * resolution before it is scaled. 1 when size is 0 or less.
     */
    public static int SampleSize(int width, int height, int size) {
        int sampleSize = 1;
        // Integer division is used. Example: 4000x3000 with size 1024. 4000/2 = 2000 is at least
        // 1024, so the sample size doubles to 2. 4000/4 = 1000 is below 1024, so it stops at 2.
        while (size > 0 && Math.max(width, height) / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Rotates about the origin and creates a new, filtered bitmap. A 90 or 270 degree turn swaps
     * the width and the height.
     */
    public static Bitmap RotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
            bitmap.getHeight(), matrix, true);
    }


    /**
     * Toast functionality
     *
     * @param message
     */
    private void ShowToast(String message) {
        Toast toast = Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);//Set the position for toast here
        toast.show();
    }

    /**
     * Starts the app's launch activity through this fragment, then waits on a new thread for
     * Unity. Delivery happens on globalContext's UI thread, so globalContext must be set. The send
     * is skipped when the object name, the method or the message is null or empty, or when no
     * Unity activity exists. Send errors are only logged.
     */
    private void StartUnityWithMessage(final String gameObjectName, final String methodName, final String messageToSend) {
        PrintLog("***** Start UNITY.....");

        PrintLog("***** Message to send....." + messageToSend);

        if (messageToSend == null || messageToSend.isEmpty()) {
            //Do nothing...
        }

        String packageName = globalContext.getPackageName();

        Intent launchIntent = globalContext.getPackageManager().getLaunchIntentForPackage(packageName);
        startActivity(launchIntent);

        new Thread(new Runnable() {
            public void run() {
                Log.i(TAG, "Waiting till unity player is ready..");
                while (true) {
                    if (UnityPlayer.currentActivity != null && isInitialized) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                        Log.i(TAG, "Unity player is still NOT ready.......");
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());

                    }
                    Log.i(TAG, "Unity player is ready....");
                }


                // Allow sending Unity messages from non-Unity threads.
                globalContext.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i(TAG, "Unity is ready, sending event: " + gameObjectName + "." + methodName + "(" + messageToSend + ")");
                        if (gameObjectName == null || gameObjectName.isEmpty()) {
                            //Do nothing...
                            return;
                        }

                        if (methodName == null || methodName.isEmpty()) {
                            //Do nothing...
                            return;
                        }

                        if (messageToSend == null || messageToSend.isEmpty()) {
                            //Do nothing...
                            return;
                        }
                        if (UnityPlayer.currentActivity == null) return;
                        try {
                            UnityPlayer.UnitySendMessage(gameObjectName, methodName, messageToSend);
                        } catch (Exception e) {
                            Log.i(TAG, "Error starting Unity. " + e.getMessage());
                        }
                    }
                });
            }
        }).start();

    }


    /**
     * Creates an empty file at path; it is a no-op if the file already exists. Exceptions are only
     * logged. Because the File object is assigned before createNewFile, the method returns a
     * non-null File even when creation fails. It returns null only if constructing the File threw.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private File createImageFile(String path) throws IOException {
        // Create an image file name
        PrintLog("Creating Temp Image: " + path);

        File image = null;
        try {
            image = new File(path);
            image.createNewFile();
        } catch (Exception ex) {
            PrintLog("ERROR CREATING FILE: " + filePath);
        }

        if (image != null) {
            PrintLog("File created: " + image.getAbsolutePath());
        }
        return image;
    }

    /**
     * Reads the MediaStore ORIENTATION column for a gallery URI through Unity's activity. It
     * returns -1 when no row exists or the query fails. The cursor is closed in every case.
     */
    private int getRotationFromGallery(Uri imageUri) {
        String[] projection = new String[]{MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = null;
        int orientation = -1;
        try {
            cursor = UnityPlayer.currentActivity.getContentResolver().query(imageUri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int orientationColumnIndex = cursor.getColumnIndex(projection[0]);
                orientation = cursor.getInt(orientationColumnIndex);
            }
        } catch (Exception e) {

            PrintLog("Error getRotationFromGallery: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return orientation;
    }

    // The turn in degrees that the EXIF orientation of a camera's file asks for; 0 when there is none.
    private int getRotationFromExif(String path) {
        try {
            // Flip orientations, ORIENTATION_NORMAL and a missing tag all fall through to 0. An
            // IOException, for example on an unreadable file, also yields 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            PrintLog("Error getRotationFromExif: " + e.getMessage());
        }
        return 0;
    }

    // Always checks the camera permission, whatever is passed in
    private boolean permissionAvailable(String permission) {
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermission(String permission, int requestCode) {
        PrintLog("Request Permission " + permission);
        requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Overwrites the file at filePath with a 90-quality JPEG. Write errors are printed but not
     * reported back to Unity; the file is closed either way.
     */
    private void saveToInternalStorage(Bitmap bitmapImage, String filePath) {

        if (bitmapImage != null && filePath != null && !filePath.isEmpty()) {
            PrintLog("saving.... file...." + filePath);
            PrintLog("HEIGHT: " + bitmapImage.getHeight());
            PrintLog("WIDTH: " + bitmapImage.getWidth());

            // FileOutputStream truncates any existing file. try-with-resources closes the stream
            // after the flush, including when compress throws.
            try (FileOutputStream fos = new FileOutputStream(new File(filePath))) {
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                fos.flush();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            PrintLog("Saving ERROR: Bitmap is NULL or filePath is empty");
        }

    }

    /**
     * Works only on API 23 and above. When permission is granted and a camera app resolves, the
     * camera is told to write the full photo straight into filePath. Otherwise permission is
     * requested, and the capture resumes from onRequestPermissionsResult with the stored fields.
     * If no camera app handles the intent, nothing is started and Unity gets no message.
     */
    public void GetImageFromCamera(String filePath, int maxImageSize) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PrintLog("Get image from Camera: Path: " + filePath);
            PrintLog("Get image from Camera: MaxWidth: " + maxImageSize);
            this.filePath = filePath;
            this.maxImageSize = maxImageSize;

            if (permissionAvailable(Manifest.permission.CAMERA)) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager()) != null) {

                    PrintLog("Image yes, packagemanager ready..");

                    // Create the File where the photo should go
                    File photoFile = null;
                    // Continue only if the File was successfully created
                    try {
                        photoFile = createImageFile(filePath);
                    } catch (IOException ex) {
                        PrintLog("Image temp file not created!..");
                        return;
                    }
                    PrintLog("Image temp file created?.." + (photoFile != null));

                    //Start taking the photo
                    if (photoFile != null) {
                        PrintLog("Image.. start the CAMERA!");

                        // The authority must match a FileProvider declared by the app as package
                        // name plus ".provider", and its configured paths must cover photoFile.
                        Uri photoURI = FileProvider.getUriForFile(UnityPlayer.currentActivity, context.getPackageName() + ".provider", photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // These grants let the camera app write to, and read, the content URI it
                        // is given.
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        this.startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);

                    }

                }
            } else {
                PrintLog("No permission. Let's try to get the permission");

                requestPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST_CODE);
            }
        } else {
            ShowToast("You will need SDK 23 or higher...");
        }
    }

    /**
     * Opens a picker limited to JPEG and PNG images. The choice returns to onActivityResult with
     * GALLERY_REQUEST_CODE. No permission is checked on this route.
     */
    public void GetImageFromGallery(String filePath, int maxImageSize) {

        PrintLog("Get image from Gallery: Path: " + filePath);
        PrintLog("Get image from Gallery: MaxWidth: " + maxImageSize);
        this.filePath = filePath;
        this.maxImageSize = maxImageSize;

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);

    }

    /**
     * Sending the messages
     *
     * @param functionName
     * @param message
     */
    void SendUnityMessage(String functionName, String message) {
        // Targets the plugin name given to InitiatePlugin, not the "MonkeyTools" object that image
        // results use.
        Log.i(TAG, "UnityMonkeysImagesSendUnityMessage(`" + gameObjectName + "`,`" + functionName + "`, `" + message + "`)");
        UnityPlayer.UnitySendMessage(gameObjectName, functionName, message);
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick or capture sends Unity nothing. The gallery
     * branch rotates by the MediaStore orientation, while the camera branch rotates by the file's
     * EXIF orientation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        PrintLog("Received activityresult.. " + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_REQUEST_CODE) {

                PrintLog("Received image from gallery... ready for processing.");
                try {
                    Uri uri = data.getData();
                    // A result without a URI returns without notifying Unity.
                    if (uri == null) return;
                    // Decodes at the largest sample size that still leaves maxImageSize to scale
                    // from, so a very large image is never held at full resolution.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // The bounds pass reads its stream to the end, so a second stream is opened
                    // for the pixel decode. Each stream is closed by its own try block.
                    try (InputStream bounds = globalContext.getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(bounds, null, options);
                    }
                    // If the bounds could not be read, outWidth and outHeight are -1. The loop
                    // condition is then false for any positive size, so the sample size stays 1.
                    options.inSampleSize = SampleSize(options.outWidth, options.outHeight, maxImageSize);
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap;
                    try (InputStream stream = globalContext.getContentResolver().openInputStream(uri)) {
                        bitmap = BitmapFactory.decodeStream(stream, null, options);
                    }
                    // A failed decode returns here without any message to Unity.
                    if (bitmap == null) return;

                    bitmap = ResizeToMaxSize(bitmap, maxImageSize);

                    int orientation = getRotationFromGallery(uri);
                    PrintLog("Image orientation contentresolver: " + orientation);

                    //If the icon is rotated, rotate it here.
                    if (orientation > 0) {
                        bitmap = RotateBitmap(bitmap, orientation);
                    }

                    //Save the image
                    saveToInternalStorage(bitmap, filePath);

                    //Show the ready message
                    StartUnityWithMessage("MonkeyTools", "OnImageReceived", filePath);

                } catch (IOException e) {
                    e.printStackTrace();
                    StartUnityWithMessage("MonkeyTools", "OnImageReceived", "NOBITMAPRECEIVED");
                }
            } else if (requestCode == CAMERA_REQUEST_CODE) {

                PrintLog("Received image from camera... ready for processing.");

                try {
                    PrintLog("Received image from camera... try to get image: " + filePath);
                    // Decodes at the largest sample size that still leaves maxImageSize to scale
                    // from, so a full-resolution photo is never held in memory.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // This reads the photo the camera wrote to filePath through EXTRA_OUTPUT.
                    BitmapFactory.decodeFile(filePath, options);
                    options.inSampleSize = SampleSize(options.outWidth, options.outHeight, maxImageSize);
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);


                    if (bitmap != null) {
                        PrintLog("HEIGHT: " + bitmap.getHeight());
                        PrintLog("WIDTH: " + bitmap.getWidth());

                        //Saving and resizing bitmap
                        PrintLog("Saving bitmap to gallery");

                        // Example: a 4032x3024 photo with maxImageSize 1024. The sample size is 2,
                        // so it decodes at 2016x1512. The factor 2016/1024 = 1.96875 then scales
                        // it to 1024x768.
                        Bitmap scaledBitmap = ResizeToMaxSize(bitmap, maxImageSize);
                        // A camera that records the orientation in EXIF rather than turning the
                        // pixels needs the turn here, before the file and its EXIF are replaced.
                        int orientation = getRotationFromExif(filePath);
                        if (orientation > 0) {
                            scaledBitmap = RotateBitmap(scaledBitmap, orientation);
                        }
                        saveToInternalStorage(scaledBitmap, filePath);

                    } else {
                        PrintLog("Received image from camera... ERROR. No Bitmap received!");
                        StartUnityWithMessage("MonkeyTools", "OnImageReceived", "NOBITMAPRECEIVED");
                        return;
                    }

                    //Send the message that the image is ready for realtime processing
                    StartUnityWithMessage("MonkeyTools", "OnImageReceived", filePath);


                } catch (Exception ex) {
                    PrintLog("ERROR PROCESSING IMAGE: " + ex.getMessage());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across activity recreation preserves filePath and maxImageSize
        // while the camera or picker is open.
        setRetainInstance(true);
        globalContext = getActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // context is set only on API 23 and above. GetImageFromCamera checks the same level
            // before permissionAvailable reads it.
            context = getContext();
        }

        PrintLog("Images activity created");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Camera permission granted. Start camera.
                    Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();

                    GetImageFromCamera(filePath, maxImageSize);

                } else {
                    Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
