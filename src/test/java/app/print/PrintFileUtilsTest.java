/*
 * Drives PrintFileUtils.printFile from a real NavigationActivity against the test printer and
 * checks what reaches the printer. Each test installs the test printer, builds the activity and
 * prints through the print helper. It then reads either the final progress dialog message or the
 * rasters and trailing command bytes the printer received. The shared connector is disconnected
 * after every test, so the next test starts without a port.
 */
package app.print;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.cpprintservice.MainUI.NavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.function.Consumer;

import connector.ConnectorHolder;
import printsetup.SettingsStore;
import support.PrintDialogs;
import support.TestFiles;
import support.TestPrinter;

/** The file-printing pipeline behind the image, PDF and shared-file screens. */
@RunWith(RobolectricTestRunner.class)
public class PrintFileUtilsTest {
    NavigationActivity activity;

    @Before
    public void open() {
        TestPrinter.install();
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
    }

    @After
    public void close() {
        ConnectorHolder.connector.disconnectPrinter();
    }

    /**
     * Prints file with settings loaded for its path and then adjusted by change, and returns the
     * text the progress dialog ends with.
     */
    String print(File file, Consumer<PrintSettings> change) {
        PrintSettings settings = SettingsStore.createPrintJob(activity, file.getPath());
        change.accept(settings);
        PrintFileUtils.printFile(activity, ConnectorHolder.connector, TestPrinter.device(), settings, null);
        return PrintDialogs.finish(PrintDialogs.latest());
    }

    @Test
    public void errorsAreReportedInTheDialog() throws Exception {
        File image = TestFiles.png(new File(activity.getFilesDir(), "a.png"), 20, 20, new Rect(0, 0, 10, 10));
        // With Bluetooth off the connect fails, and the message names the test printer's address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("Failed to connect printer..." + TestPrinter.ADDRESS, print(image, s -> { }));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The printer is connected but does not answer, so the status or resolution query fails
        // before any file is read.
        AutoReplyPrint.Printer.answersQueries = false;
        assertEquals("Failed to read printer status or resolution", print(image, s -> { }));

        AutoReplyPrint.Printer.answersQueries = true;
        assertEquals("Failed to read file", print(new File(activity.getFilesDir(), "missing.png"), s -> { }));
        File text = new File(activity.getFilesDir(), "notes.txt");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not an image");
        }
        // A missing file and a text file both fail when read. Across all four failures nothing is
        // printed.
        assertEquals("Failed to read file", print(text, s -> { }));
        assertEquals(0, TestPrinter.rasters().size());
    }

    @Test
    public void middleAndLastPageOptionsFollowEachPage() throws Exception {
        File pdf = TestFiles.pdf(new File(activity.getFilesDir(), "two.pdf"), 200, 100, new float[]{0, 0, 200, 50}, new float[]{0, 0, 200, 50});
        SettingsStore.putInt(activity, "PrintOption", "MiddlePagePrintFinishedFeed", 10);
        SettingsStore.putInt(activity, "PrintOption", "MiddlePagePrintFinishedCut", 2);
        SettingsStore.putInt(activity, "PrintOption", "LastPagePrintFinishedFeed", 5);
        SettingsStore.putInt(activity, "PrintOption", "LastPagePrintFinishedCut", 1);
        // Two pages print as two rasters: the middle-page options follow the first, and the
        // last-page options follow the second.
        print(pdf, s -> { });

        List<TestPrinter.Raster> rasters = TestPrinter.rasters();
        assertEquals(2, rasters.size());
        // Feed settings come out multiplied by 8, so 10 gives 80 and 5 gives 40. Cut setting 2
        // gives byte 0x01, and cut setting 1 gives 0x00.
        assertTrue(rasters.get(0).followedBy(0x1B, 0x4A, 80, 0x1D, 0x56, 0x01));
        assertTrue(rasters.get(1).followedBy(0x1B, 0x4A, 40, 0x1D, 0x56, 0x00));
    }

    @Test
    public void gapAndMarkPaperKeepTheTopMarginAndMarkPaperFindsTheMark() throws Exception {
        File image = TestFiles.png(new File(activity.getFilesDir(), "band.png"), 200, 100, new Rect(0, 40, 200, 60));
        // Indexed by paper type 1 to 3; slot 0 is unused.
        int[] heights = new int[4];
        for (int paperType = 1; paperType <= 3; paperType++) {
            // Reset on each pass so that get(0) below is the raster for this paper type.
            AutoReplyPrint.Printer.reset();
            SettingsStore.putInt(activity, "PrintOption", "PaperType", paperType);
            print(image, s -> s.marginRect = new RectF(0, 0, 1, 1));
            TestPrinter.Raster raster = TestPrinter.rasters().get(0);
            heights[paperType] = raster.height;
            // Only paper type 3 ends its raster with 0x1D 0x0C.
            assertEquals(paperType == 3, raster.followedBy(0x1D, 0x0C));
        }
        // 20 rows of black, or 60 with the white above them, at 384 / 200 dots a pixel
        assertEquals(38, heights[1], 1);
        // A factor of 1.92 turns 60 rows into 115.2 and 20 rows into 38.4, hence the tolerance of
        // 1. The 40 white rows below the band never count.
        assertEquals(115, heights[2], 1);
        assertEquals(115, heights[3], 1);
    }
}
