/*
 * Prints red test images through the Printing plug-in and opens the saved PDF with PDFBox to check
 * its page size and where the image lies. The saved PDFs are found in the folder given by
 * print.folder before each test, named after the print name; the default locale is saved and
 * restored because a test changes it.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/** Printing an image on one page, as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity unity;
    private final Locale locale = Locale.getDefault();

    @Before
    public void startUnityAndPrinting() {
        System.setProperty("print.folder", folder.getRoot().getAbsolutePath());
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Printing.InitiatePlugin("MonkeyTools", false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Prints a red image of the given size and returns the saved PDF. */
    private File print(String size, int width, int height) throws Exception {
        File image = folder.newFile();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
        // The size doubles as the print name, so A4 is saved as A4.pdf and each call in a test
        // gets its own file.
        Printing.instance.PrintImage(image.getAbsolutePath(), size, size);
        return new File(folder.getRoot(), size + ".pdf");
    }

    private static PDRectangle pageSize(File pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            // Each print must give exactly one page.
            assertEquals(1, document.getNumberOfPages());
            return document.getPage(0).getMediaBox();
        }
    }

    private static boolean red(BufferedImage page, int x, int y) {
        // Alpha is masked off and only pure red counts.
        return (page.getRGB(x, y) & 0xffffff) == 0xff0000;
    }

    @Test
    public void imageIsCentredAndFittedOnTheGivenPaper() throws Exception {
        File a4 = print("A4", 200, 100);
        // Page sizes are compared within half a point: A4 is about 595 x 841 and letter 612 x 792.
        assertEquals(595, pageSize(a4).getWidth(), 0.5);
        assertEquals(841, pageSize(a4).getHeight(), 0.5);
        try (PDDocument document = Loader.loadPDF(a4)) {
            // 200 x 100 fitted to the width: 595 x 297.5 points, from 271.75 to 569.25 down.
            BufferedImage page = new PDFRenderer(document).renderImage(0);
            // The page renders at one pixel per point, so x and y are points: the first two lie
            // just inside the image's corners, the third at its centre, and the next line tests
            // just above and below it.
            assertEquals(true, red(page, 3, 276) && red(page, 591, 566) && red(page, 297, 420));
            assertEquals(false, red(page, 297, 268) || red(page, 297, 574));
        }

        File letter = print("LETTER", 200, 100);
        assertEquals(612, pageSize(letter).getWidth(), 0.5);
        assertEquals(792, pageSize(letter).getHeight(), 0.5);
    }

    @Test
    public void automaticPaperFollowsTheNetworkCountryBeforeTheLocale() throws Exception {
        TelephonyManager telephony = unity.getSystemService(TelephonyManager.class);
        Locale.setDefault(Locale.GERMANY);
        shadowOf(telephony).setNetworkCountryIso("us");
        // A US network country gives letter paper even with a German locale.
        assertEquals(792, pageSize(print("auto", 20, 10)).getHeight(), 0.5);

        shadowOf(telephony).setNetworkCountryIso("");
        Locale.setDefault(Locale.CANADA);
        // With no network country the locale decides: Canada gives letter, the UK gives A4; auto,
        // automatic and other all select the automatic size.
        assertEquals(792, pageSize(print("automatic", 20, 10)).getHeight(), 0.5);

        Locale.setDefault(Locale.UK);
        assertEquals(841, pageSize(print("other", 20, 10)).getHeight(), 0.5);
    }

    @Test
    public void missingImageWritesNoPage() {
        // A missing image must neither throw nor leave a PDF behind.
        Printing.instance.PrintImage(new File(folder.getRoot(), "missing.png").getAbsolutePath(), "missing", "A4");

        assertFalse(new File(folder.getRoot(), "missing.pdf").exists());
    }
}
