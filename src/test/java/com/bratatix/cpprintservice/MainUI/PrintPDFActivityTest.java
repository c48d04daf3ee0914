/*
 * Robolectric tests for the PDF screen: document picking, page preview and paging, and the
 * optional crop box with its persistence, and printing driven by the page range, copy count and
 * rotation. PDFs are generated through TestFiles as 100-point-wide pages whose black rectangles
 * are listed as x, y, width, height. Printing always goes through printedHeights, which clicks
 * Print, confirms the dialog and returns the height of every raster that the TestPrinter double
 * recorded. All rasters are 384 dots wide, so each expected height is the black content's height
 * scaled by 384 over its width. Between print runs, Printer.reset clears what the previous job
 * recorded.
 */
package com.bratatix.cpprintservice.MainUI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.bratatix.cpprintservice.R;
import com.bratatix.editprint.common.dslabel.DSItemTextV1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import connector.ConnectorHolder;
import printsetup.SettingsStore;
import support.PrintDialogs;
import support.TestFiles;
import support.TestPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintPDFActivityTest {
    /**
     * Kept so the crop test can destroy this activity and check what a fresh one restores.
     */
    ActivityController<PrintPDFActivity> controller;
    PrintPDFActivity activity;

    @Before
    public void open() {
        TestPrinter.install();
        controller = Robolectric.buildActivity(PrintPDFActivity.class).setup();
        activity = controller.get();
        // The condition is already true, so this only lets the work that waitFor runs finish
        // before the test begins.
        TestPrinter.waitFor(() -> true);
    }

    @After
    public void close() {
        ConnectorHolder.connector.disconnectPrinter();
    }

    /** Picks the file in the document picker that Select opens. */
    void select(File file) {
        activity.selectFileButton.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Pages of 100 x 100 points, each black across its top 10, 20, ... points. */
    File bands(int pages) throws Exception {
        // Page i is black down to 10 × (i + 1) points, so pages of different heights of content
        // can be told apart by raster height.
        float[][] blacks = new float[pages][];
        for (int i = 0; i < pages; i++) {
            blacks[i] = new float[]{0, 0, 100, 10 * (i + 1)};
        }
        return TestFiles.pdf(new File(activity.getFilesDir(), "picked/bands.pdf"), 100, 100, blacks);
    }

    List<Integer> printedHeights(String range, String copies) {
        // Each raster's height is returned in print order, which lets callers check both which
        // pages were printed and how often each one was printed.
        activity.printButton.performClick();
        PrintDialogs.finish(PrintDialogs.confirm(range, copies, 8));
        List<Integer> heights = new ArrayList<>();
        for (TestPrinter.Raster raster : TestPrinter.rasters()) {
            assertEquals(384, raster.width);
            heights.add(raster.height);
        }
        return heights;
    }

    /**
     * The list's text is used as the failure message, and the delta of 1 allows for dots lost or
     * gained in rounding.
     */
    static void assertHeights(List<Integer> heights, int... expected) {
        assertEquals(heights.toString(), expected.length, heights.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(heights.toString(), expected[i], heights.get(i), 1);
        }
    }

    void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, which the box and handle listeners accept for
        // both ACTION_DOWN and ACTION_MOVE.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void selectShowsTheFirstPageAndPagesStopAtTheEnds() throws Exception {
        select(bands(3));
        assertTrue(new File(SettingsStore.getCacheDirectory(activity), "bands.pdf").isFile());
        assertEquals("1/3", activity.pageIndicator.getText().toString());
        assertEquals(1, activity.pageView.backgroundType);
        // The page is rendered 1080 pixels wide for 100 points, which is 10.8 pixels per point.
        // The first page's black ends at 10 points, which is 108 pixels, so y 100 is black and y
        // 120 is transparent.
        assertEquals(1080, activity.pageView.backgroundBitmap.getWidth());
        // the first page is black down to 10 of its 100 points
        assertEquals(0xFF000000, activity.pageView.backgroundBitmap.getPixel(540, 100));
        assertEquals(0, activity.pageView.backgroundBitmap.getPixel(540, 120));

        // Paging clamps at both ends: Prev on page 1 stays put, and three Nexts on a three-page
        // file stop at 3/3, where black reaches 30 points, or 324 pixels.
        activity.prevButton.performClick();
        assertEquals("1/3", activity.pageIndicator.getText().toString());
        activity.nextButton.performClick();
        activity.nextButton.performClick();
        activity.nextButton.performClick();
        assertEquals("3/3", activity.pageIndicator.getText().toString());
        assertEquals(0xFF000000, activity.pageView.backgroundBitmap.getPixel(540, 300));
        activity.prevButton.performClick();
        assertEquals("2/3", activity.pageIndicator.getText().toString());
    }

    @Test
    public void theLayoutListenerSizesThePageToThePreviewAtScaleOne() {
        // The usable preview width is the label view's width minus the vertical ruler, converted
        // from pixels to millimetres through the page view's dpi.
        double width = (activity.labelView.getWidth() - activity.labelView.verticalRuler.getRight()) / activity.pageView.dpi * 25.4;
        assertTrue(activity.labelView.getWidth() > 0);
        assertEquals(1.0, activity.pageView.scale, 0);
        assertEquals(width, activity.pageView.pageWidthMm, 1e-9);
    }

    @Test
    public void cropShowsAPrintAreaBoxThatMovesAndResizesAndIsKept() {
        activity.cropCheckBox.performClick();
        assertEquals(View.VISIBLE, activity.printAreaBox.getVisibility());
        // When cropping is first turned on, the box covers half the page's width and half its
        // height.
        assertEquals(activity.pageView.pageWidthMm / 2, activity.printAreaBox.width, 1e-9);
        assertEquals(activity.pageView.pageHeightMm / 2, activity.printAreaBox.height, 1e-9);

        // Touch movement is converted to millimetres through the preview dpi and the page scale.
        double mmPerPixel = 25.4 / activity.pageView.dpi / activity.pageView.scale;
        touch(activity.printAreaBox, MotionEvent.ACTION_DOWN, 10, 10);
        touch(activity.printAreaBox, MotionEvent.ACTION_MOVE, 30, 20);
        // Dragging from (10, 10) to (30, 20) moves the box by 20 pixels to the right and 10 pixels
        // down.
        assertEquals(20 * mmPerPixel, activity.printAreaBox.marginLeft, 1e-9);
        assertEquals(10 * mmPerPixel, activity.printAreaBox.marginTop, 1e-9);
        touch(activity.printAreaBox, MotionEvent.ACTION_MOVE, 5000, 20);
        // A drag far past the edge is clamped so that the box's right edge lands one pixel at page
        // dpi short of the page width.
        assertEquals(activity.pageView.pageWidthMm - 25.4 / activity.pageView.dpi,
                activity.printAreaBox.marginLeft + activity.printAreaBox.width, 1e-9);

        double width = activity.printAreaBox.width;
        double height = activity.printAreaBox.height;
        touch(activity.handleStartView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(activity.handleStartView, MotionEvent.ACTION_MOVE, 90, 100);
        // Dragging the start handle 10 pixels toward smaller x narrows the box by that many
        // pixels, while the end handle dragged 10 pixels down makes it taller.
        assertEquals(width - 10 * mmPerPixel, activity.printAreaBox.width, 1e-9);
        touch(activity.handleEndView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(activity.handleEndView, MotionEvent.ACTION_MOVE, 100, 110);
        assertEquals(height + 10 * mmPerPixel, activity.printAreaBox.height, 1e-9);

        activity.rotate90Button.setChecked(true);
        double left = activity.printAreaBox.marginLeft;
        // The crop state, the box geometry and the 90° rotation must all survive destroying the
        // activity and opening a new one. The looser tolerance allows for small differences once
        // the values are stored and read back.
        controller.pause().stop().destroy();
        PrintPDFActivity reopened = Robolectric.buildActivity(PrintPDFActivity.class).setup().get();
        assertTrue(reopened.cropCheckBox.isChecked());
        assertEquals(View.VISIBLE, reopened.printAreaBox.getVisibility());
        assertEquals(left, reopened.printAreaBox.marginLeft, 1e-5);
        assertEquals(height + 10 * mmPerPixel, reopened.printAreaBox.height, 1e-5);
        assertEquals(90, reopened.getPrintRotation());

        reopened.cropCheckBox.performClick();
        assertEquals(View.INVISIBLE, reopened.printAreaBox.getVisibility());
    }

    @Test
    public void printWithoutASelectedPrinterOffersToConnect() {
        activity.printButton.performClick();
        assertEquals("No printer selected", shadowOf(PrintDialogs.latest()).getTitle().toString());
    }

    @Test
    public void theDialogShowsTheWholeRangeOneCopyAndTheStoredDensity() throws Exception {
        TestPrinter.select();
        SettingsStore.setPrintDensity(activity, 4);
        select(bands(3));
        activity.printButton.performClick();
        View dialog = PrintDialogs.view(PrintDialogs.latest());
        // Defaults are the whole page range and one copy. A stored density of 4 selects spinner
        // position 5.
        assertEquals("1-3", ((EditText) dialog.findViewById(R.id.print_range)).getText().toString());
        assertEquals("1", ((EditText) dialog.findViewById(R.id.print_num)).getText().toString());
        assertEquals(5, ((Spinner) dialog.findViewById(R.id.print_density_spinner)).getSelectedItemPosition());

        // When the stored selection names a PNG instead of a PDF, the dialog hides its print
        // button.
        SettingsStore.putString(activity, "PrintPDFActivity", "SelectedFile", "photo.png");
        activity.printButton.performClick();
        assertEquals(View.GONE, PrintDialogs.view(PrintDialogs.latest()).findViewById(R.id.print_btn).getVisibility());
    }

    @Test
    public void typedRangesChooseThePagesAndCopiesRepeatThem() throws Exception {
        TestPrinter.select();
        select(bands(4));
        // bands of 10 to 40 points at 384 dots per 100 points; each page is repeated for its copies
        assertHeights(printedHeights("1-2，4", "2"), 38, 38, 77, 77, 154, 154);
        // A full-width dash still makes range 1 to 2. A zero page, a reversed or open-ended range,
        // or text that is not a number all fall back to the whole file, where page 3 gives 115.
        for (String range : new String[]{"1－2", "0", "5-2", "3-", "a"}) {
            com.bratatix.autoreplyprint.AutoReplyPrint.Printer.reset();
            if (range.equals("1－2")) {
                assertHeights(printedHeights(range, "1"), 38, 77);
            } else {
                assertHeights(printedHeights(range, "1"), 38, 77, 115, 154);
            }
        }
    }

    @Test
    public void rotationTurnsThePrintedPage() throws Exception {
        TestPrinter.select();
        select(TestFiles.pdf(new File(activity.getFilesDir(), "picked/wide.pdf"), 200, 100, new float[]{0, 0, 200, 100}));
        // The all-black 200 x 100 page prints at 100 × 384 / 200 = 192 dots. Turned 90°, its
        // 100-point side spans the paper, giving 200 × 384 / 100 = 768.
        assertHeights(printedHeights(null, "1"), 192);
        com.bratatix.autoreplyprint.AutoReplyPrint.Printer.reset();
        activity.rotate90Button.setChecked(true);
        assertHeights(printedHeights(null, "1"), 768);
    }

    @Test
    public void cropPrintsOnlyThePartUnderTheBox() throws Exception {
        TestPrinter.select();
        // left half black, and a small square in the right half
        select(TestFiles.pdf(new File(activity.getFilesDir(), "picked/halves.pdf"), 200, 100, new float[]{0, 0, 100, 100, 140, 40, 20, 20}));
        activity.cropCheckBox.performClick();
        // The box is placed directly in millimetres to cover the left half of the page at full
        // height.
        activity.printAreaBox.marginLeft = 0;
        activity.printAreaBox.marginTop = 0;
        activity.printAreaBox.width = activity.pageView.pageWidthMm / 2;
        activity.printAreaBox.height = activity.pageView.pageHeightMm;
        printedHeights(null, "1");
        TestPrinter.Raster left = TestPrinter.rasters().get(0);
        assertEquals(left.width * left.height, left.blackDots(), left.width * 2);

        com.bratatix.autoreplyprint.AutoReplyPrint.Printer.reset();
        activity.printAreaBox.marginLeft = activity.pageView.pageWidthMm / 2;
        printedHeights(null, "1");
        TestPrinter.Raster right = TestPrinter.rasters().get(0);
        // the 20-point square, trimmed above and below, across the 100-point half
        assertEquals(0.2, right.blackDots() / (double) (right.width * right.height), 0.03);
    }

    @Test
    public void aTextItemLaysOutAtItsWidthInDots() {
        // Uses a text item on its own, with the activity only as its context.
        DSItemTextV1 text = new DSItemTextV1(activity);
        text.dpi = 203;
        text.width = 10;
        text.computeSize();
        // 10 mm at 203 dpi is 79.9 dots
        assertEquals(80, text.textLayout.getWidth());
        assertEquals(10, text.width, 0);
    }
}
