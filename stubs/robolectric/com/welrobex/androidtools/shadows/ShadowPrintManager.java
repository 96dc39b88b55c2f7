package com.welrobex.androidtools.shadows;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for Android's print spooler, which Robolectric has not got: print runs the adapter as
 * the system's Save as PDF does and saves the job as jobName.pdf in the folder that the system
 * property print.folder names (target/prints by default). A job whose write fails leaves no file;
 * one whose write neither finishes nor fails would hang the spooler, and throws instead.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    public static File folder() {
        return new File(System.getProperty("print.folder", "target/prints"));
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        File pdf = new File(folder(), printJobName + ".pdf");
        folder().mkdirs();
        boolean[] done = new boolean[3];
        // Unlike Android, whose print only opens the print dialog, the adapter runs here at once
        // on the calling thread.
        documentAdapter.onStart();
        documentAdapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                done[0] = true;
            }
        }, new Bundle());
        if (done[0]) {
            try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(pdf,
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                done[1] = true;
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                done[2] = true;
                            }
                        });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        documentAdapter.onFinish();
        if (!done[1])
            pdf.delete();
        if (done[0] && !done[1] && !done[2])
            throw new IllegalStateException("The print job hangs: onWrite neither finished nor failed");
        // Always null, unlike Android's PrintJob.
        return null;
    }
}
