/*
 * Robolectric tests for the screen that picks, rotates and prints a single image. Each test builds
 * the activity against the TestPrinter double, and setup writes a 200 x 100 PNG that is white
 * except for a black 100 x 40 rectangle. Setup also clicks Select and keeps the pick intent, so a
 * test can feed a result back through choose. Selection copies the picked file into the settings
 * cache directory, and rotation and printing both read that copy. The printer connection is shared
 * through ConnectorHolder, so every test ends by disconnecting it.
 */
package com.bratatix.cpprintservice.MainUI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.cpprintservice.PrintActivity.ConnectPrinterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import connector.ConnectorHolder;
import printsetup.SettingsStore;
import support.PrintDialogs;
import support.TestFiles;
import support.TestPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintImageActivityTest {
    PrintImageActivity activity;
    File picked;
    Intent pick;

    /**
     * Setup order matters: the printer double is installed before the activity exists, and the
     * Select click must come before the next started activity is read.
     */
    @Before
    public void open() throws Exception {
        TestPrinter.install();
        activity = Robolectric.buildActivity(PrintImageActivity.class).setup().get();
        // The rectangle spans x 50 to 150 and y 20 to 60, which gives the 100 x 40 black content
        // that the print test measures.
        picked = TestFiles.png(new File(activity.getFilesDir(), "picked/photo.png"), 200, 100, new Rect(50, 20, 150, 60));
        activity.selectButton.performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @After
    public void close() {
        ConnectorHolder.connector.disconnectPrinter();
    }

    /**
     * Delivers a result for the pick intent that Select started, as the gallery would, with the
     * file's Uri as data.
     */
    void choose(File file) {
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * The copy that selection makes, named after the picked file.
     */
    File cached() {
        return new File(SettingsStore.getCacheDirectory(activity), "photo.png");
    }

    Bitmap shown() {
        return ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
    }

    @Test
    public void selectCopiesThePickedImageAndShowsIt() {
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        choose(picked);
        assertTrue(cached().isFile());
        assertEquals(200, shown().getWidth());

        // A result with no data, followed by a file that does not exist, must leave the earlier
        // choice both stored and displayed.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        choose(new File(activity.getFilesDir(), "picked/missing.png"));
        assertEquals("photo.png", SettingsStore.getString2(activity, "PrintImageActivity", "SelectedFile", ""));
        assertEquals(200, shown().getWidth());
    }

    @Test
    public void rotateTurnsTheStoredImageAQuarterEachPress() {
        choose(picked);
        activity.rotateButton.performClick();
        // Decoded from the cached file, which shows that rotation rewrites the stored copy as well
        // as changing the preview; 200 x 100 becomes 100 x 200, and a second press restores width
        // 200.
        Bitmap once = BitmapFactory.decodeFile(cached().getPath());
        assertEquals(100, once.getWidth());
        assertEquals(200, once.getHeight());
        assertEquals(100, shown().getWidth());
        activity.rotateButton.performClick();
        assertEquals(200, BitmapFactory.decodeFile(cached().getPath()).getWidth());
    }

    @Test
    public void printWithoutASelectedPrinterOffersToConnect() {
        choose(picked);
        activity.printButton.performClick();
        AlertDialog dialog = PrintDialogs.latest();
        assertEquals("No printer selected", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPrinter.waitFor(() -> true);
        assertEquals(ConnectPrinterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void printSendsOneRasterOfTheImageContentPerCopy() {
        choose(picked);
        TestPrinter.select();
        activity.printButton.performClick();
        // The test passes 3 to confirm and afterwards expects stored density 2. The finish text is
        // cut to its last word because the greedy ".* " removes everything up to the final space.
        AlertDialog progress = PrintDialogs.confirm(null, "2", 3);
        assertEquals("printed", PrintDialogs.finish(progress).replaceAll(".* ", ""));

        List<TestPrinter.Raster> rasters = TestPrinter.rasters();
        assertEquals(2, rasters.size());
        for (TestPrinter.Raster raster : rasters) {
            // the 100 x 40 black content, trimmed of its white margins, fills the 48 mm printer
            assertEquals(384, raster.width);
            // The height follows the width scaling: 40 × 384 / 100 = 153.6, and the delta of 1
            // absorbs the rounding.
            assertEquals(154, raster.height, 1);
            // A nearly all-black raster, allowing up to two rows of white dots at the trimmed
            // edges.
            assertEquals(raster.width * raster.height, raster.blackDots(), raster.width * 2);
        }
        assertEquals(2, SettingsStore.getPrintDensity(activity));
        // The density chosen in the dialog must also reach the printer as this byte sequence.
        assertTrue(TestPrinter.indexOf(0x1D, 0x28, 0x4B, 0x02, 0x00, 0x31, 2) >= 0);
    }

    @Test
    public void cancelInTheProgressDialogStopsTheJob() {
        choose(picked);
        TestPrinter.select();
        // With the cover-open error set before printing starts, the job waits on the printer, and
        // the test can cancel it while the progress text reports the error.
        AutoReplyPrint.Printer.setErrorStatus(AutoReplyPrint.CP_PrinterStatus.ERROR_COVERUP);
        activity.printButton.performClick();
        AlertDialog progress = PrintDialogs.confirm(null, "1", 8);
        TestPrinter.waitFor(() -> PrintDialogs.progressText(progress).contains("Printer error: 0x20[cover open]"));
        PrintDialogs.progressCancel(progress).performClick();
        assertTrue(PrintDialogs.finish(progress).endsWith("printing canceled"));
        // Cancelling before any page went out leaves no raster recorded.
        assertEquals(0, TestPrinter.rasters().size());
    }
}
