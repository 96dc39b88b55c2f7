/*
 * Prints an image file for Unity through the Android print framework. PrintImage checks the SDK
 * level, maps the paper-size text to a MediaSize or leaves it open, and decodes the file into a
 * mutable bitmap. PrintImageToPrinter then picks a paper size by country when none was given and
 * starts a job with an ImagePrintAdapter. The adapter lays out one page in onLayout and, in
 * onWrite, draws the bitmap centred and scaled to fit, then writes the PDF. InitiatePlugin must
 * run first, since it creates instance and sets the game object name for Unity messages.
 */
package com.welrobex.androidtools;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class Printing extends Fragment {
    public static final String TAG = "UnityMonkeysPrinting";
    public static final String LOGGINGPREFIX = "Printing: ";
    public static boolean debug = false;
    public static Context context;
    String gameObjectName;
    public static Printing instance;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public class ImagePrintAdapter extends PrintDocumentAdapter {

        private Context mContext;
        private Bitmap mBitmap;
        private PrintedPdfDocument mDocument;

        public ImagePrintAdapter(Context context, Bitmap bitmap) {
            PrintLog("ImagePrintAdapter initalized");
            mContext = context;
            mBitmap = bitmap;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, android.os.CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {

            PrintLog("ImagePrintAdapter setup layout and create PDF");
            // Create a new PdfDocument with the requested page attributes
            mDocument = new PrintedPdfDocument(mContext, newAttributes);

            // Respond to cancellation request
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            PrintDocumentInfo.Builder builder = new PrintDocumentInfo
                            .Builder("print_output.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(1);

            // One page is reported whatever the attributes, and true tells the framework the
            // layout changed so it requests a new write.
            callback.onLayoutFinished(builder.build(), true);
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, android.os.CancellationSignal cancellationSignal, WriteResultCallback callback) {
            PrintLog("ImagePrintAdapter add PDF page");

            // Page 0 is the only page this adapter writes, so pageRanges plays no part.
            PdfDocument.Page page = mDocument.startPage(0);
            PrintLog("Page Height: "+page.getInfo().getPageHeight());
            PrintLog("Page Width: "+page.getInfo().getPageWidth());

            // Check for an empty bitmap in case the image could not be loaded
            if(mBitmap != null && mBitmap.getWidth() != 0 && mBitmap.getHeight() != 0)
            {
                Canvas imageCanvas = new Canvas(mBitmap);

                Rect imageSize = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

                Canvas pageCanvas = page.getCanvas();
                pageCanvas.setDensity(150);

                float pageWidth = pageCanvas.getWidth();
                float pageHeight = pageCanvas.getHeight(); 

                // The smaller ratio fits the whole image while keeping its aspect ratio, enlarging
                // small images too; for a 612 by 792 page canvas and a 1200 by 800 image, scale is
                // min(0.51, 0.99) = 0.51, drawing it 612 by 408.
                float scale = Math.min(
                            pageWidth / imageSize.width(),
                            pageHeight / imageSize.height());
                            
                PrintLog("Page scale: "+scale);

                // These edges centre the scaled image: in that example left is 0, top 396 - 204 =
                // 192, right 612 and bottom 600, leaving equal blank bands above and below.
                float left = (pageWidth / 2) - ((imageSize.width() * scale) / 2);
                float top = (pageHeight / 2) - ((imageSize.height() * scale) / 2);
                float right = (pageWidth / 2) + ((imageSize.width() * scale) / 2);
                float bottom = (pageHeight / 2) + ((imageSize.height() * scale) / 2);
                RectF imageMargin = new RectF(left, top, right, bottom);
                PrintLog("Page margins: "+imageMargin);
                
                PrintLog("Add bitmap to PDF");
                // Drawing the full source rect into imageMargin performs the scaling.
                pageCanvas.drawBitmap(mBitmap, imageSize, imageMargin, null);
                
                mDocument.finishPage(page);

                // The page is finished before writeTo; the finally block closes and drops the
                // document whether or not writing succeeded, so another onWrite needs a new
                // onLayout first.
                try {
                    mDocument.writeTo(new FileOutputStream(
                            destination.getFileDescriptor()));
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                } finally {
                    mDocument.close();
                    mDocument = null;
                }

                // Signal the print framework the document is complete
                callback.onWriteFinished(new PageRange[] { new PageRange(0, 0) });
            }
            else // if the image is missing or empty
            {
                // The started page is finished and the job is told that it failed.
                Log.e(TAG, LOGGINGPREFIX+"Print onWrite Bitmap empty");
                mDocument.finishPage(page);
                mDocument.close();
                mDocument = null;
                callback.onWriteFailed("Print onWrite Bitmap empty");
            }
        }

    }

    
    /**
     * gameObjectName is null until InitiatePlugin sets it.
     */
    void SendUnityMessage(String methodName, String message)
    {
        Log.i(TAG, "UnityMonkeysPrintingSendUnityMessage(`"+methodName+"`, `"+message+"`)");
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, message);
    }

    // static callable functions
    public static void InitiatePlugin(String gameObject, boolean debugMode) {
        // set monitoring
        debug = debugMode;
        PrintLog("Start printing activity (fragment)");

        // call fragment to start monitoring lifecycle (including onCreate)
        instance = new Printing();
        instance.gameObjectName = gameObject;
        // commit() only schedules the transaction, so onCreate runs later on the main thread.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
    }

    // dynamic functions
    private void ShowToast(String message) {
        Toast toast = Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private MediaSize GetUserPaperSize()
    {
        // The network provider country wins; only when it is neither US nor CA is the locale's
        // country checked, so a US or CA network gives Letter under any locale.
        String countryCode = DeviceInfo.instance.GetTelephoneNetworkProviderCountry();

        if("US".equals(countryCode) || "CA".equals(countryCode)) {
            return PrintAttributes.MediaSize.NA_LETTER;
        }
        else
        {
            countryCode = Locale.getDefault().getCountry();
            // Upper-casing lets a lower-case locale country still match; any other country,
            // including an empty one, ends at A4.
            if(countryCode != null)
                countryCode = countryCode.toUpperCase();
            if("US".equals(countryCode) || "CA".equals(countryCode)) {
                return PrintAttributes.MediaSize.NA_LETTER;
            }
            if("840".equals(countryCode) || "124".equals(countryCode)) { // numeric country codes for US and CA
                return PrintAttributes.MediaSize.NA_LETTER;
            }
            else
            {
                return PrintAttributes.MediaSize.ISO_A4;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void PrintImageToPrinter(Activity activity, Bitmap bitmap, String jobName, MediaSize mediaSize) {
        // get print manager
        PrintLog("Initialize printmanager");
        PrintManager printManager = (PrintManager) activity
                .getSystemService(Context.PRINT_SERVICE);

        // determine paper size
        PrintLog("Determine media (paper) size");
        // PrintImage passes null for "auto" or any unrecognised text, so the size is resolved from
        // the user's country here.
        if(mediaSize == null)
            mediaSize = GetUserPaperSize();
        PrintLog("Media/papersize set to: " + mediaSize.toString());

        // set preferences
        PrintAttributes.Builder printBuilder = new PrintAttributes.Builder();
        printBuilder = printBuilder.setMediaSize(mediaSize);
        // These are only the initial attributes; changes the user makes in the print dialog reach
        // the adapter as new attributes in onLayout.
        printBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        // start printing
        PrintLog("Initiate printing the bitmap");
        printManager.print(jobName, new ImagePrintAdapter(context, bitmap), printBuilder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void PrintImage(String filepath, String jobName, String mediaSize) {

        // check SDK level
        if(DeviceInfo.DeviceSDK()<Build.VERSION_CODES.M)
        {
            PrintLog("SDK 23 or higher needed for printing (Android 6)");
            ShowToast("SDK 23 or higher needed for printing (Android 6)");
            return;
        }

		PrintLog(String.format("Printing filepath: %s",filepath));

        if(jobName == null || jobName.isEmpty())
           jobName = "PrintJob_UnityMonkeysPrinting";
        if(mediaSize==null)
            mediaSize = "auto";
        MediaSize mediaSizePaper = null;
        // Matching ignores case, so "a4" and "Letter" both work; any other value leaves
        // mediaSizePaper null, meaning a pick by country.
        switch (mediaSize.toUpperCase())
        {
            case "A4":
                mediaSizePaper = PrintAttributes.MediaSize.ISO_A4;
                break;
            case "LETTER":
                mediaSizePaper = PrintAttributes.MediaSize.NA_LETTER;
                break;
        }

        // decode the image file into a mutable bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decode fails to null for a missing or unreadable file, and the adapter then reports
        // the write as failed.
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filepath, options);

        // build a print job with desired params
        PrintImageToPrinter( UnityPlayer.currentActivity, bitmap, jobName, mediaSizePaper);
    }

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
        this.setRetainInstance(true);
		PrintLog("Printing activity created");
    }

}
