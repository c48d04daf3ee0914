/*
 * Checks the share and open-with entry points. Each filter activity must finish itself and start
 * NavigationActivity. That screen then either copies the shared file into the cache directory and
 * prints it, reports that no printer is selected, or opens the PDF or image screen with the file
 * selected. The share helper runs both activities in turn, passing the started intent on.
 */
package com.bratatix.cpprintservice.IntentFilterActivitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.bratatix.cpprintservice.MainUI.NavigationActivity;
import com.bratatix.cpprintservice.MainUI.PrintImageActivity;
import com.bratatix.cpprintservice.MainUI.PrintPDFActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;

import connector.ConnectorHolder;
import printsetup.SettingsStore;
import support.PrintDialogs;
import support.TestFiles;
import support.TestPrinter;

@RunWith(RobolectricTestRunner.class)
public class SharedFileTest {
    File image;

    @Before
    public void files() throws Exception {
        TestPrinter.install();
        // A 100 by 60 image under shared/ whose content lies from 10,10 to 90,50; a later test
        // writes its PDF beside it.
        image = TestFiles.png(new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared/receipt.png"), 100, 60, new Rect(10, 10, 90, 50));
    }

    @After
    public void close() {
        ConnectorHolder.connector.disconnectPrinter();
    }

    /** Runs the share activity and the main screen that it starts. */
    NavigationActivity share(Class<? extends Activity> filter, Intent intent) {
        Activity shared = Robolectric.buildActivity(filter, intent).setup().get();
        // The filter activity must be finishing and must have started NavigationActivity, whose
        // intent is then used to build that screen.
        assertTrue(shared.isFinishing());
        Intent next = shadowOf(shared).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
    }

    @Test
    public void aSharedFileIsSavedAndPrintedOnce() {
        // Selecting the test printer first lets the shared file print straight away instead of
        // asking for a printer.
        TestPrinter.select();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        NavigationActivity main = share(PrintFileIntentFilterActivity.class, send);
        // The file is copied into the cache directory under its own name.
        assertTrue(new File(SettingsStore.getCacheDirectory(main), "receipt.png").isFile());
        AlertDialog progress = PrintDialogs.latest();
        PrintDialogs.finish(progress);
        assertEquals(1, TestPrinter.rasters().size());

        // A fresh main screen with no intent shows no new dialog and prints nothing, so the share
        // is handled only once.
        Robolectric.buildActivity(NavigationActivity.class).setup();
        assertSame(progress, PrintDialogs.latest());
        assertEquals(1, TestPrinter.rasters().size());
    }

    @Test
    public void aSharedFileWithNoSelectedPrinterOffersToConnect() {
        // Here the file uri is in the intent data rather than in EXTRA_STREAM, and the share still
        // reaches the no-printer dialog.
        share(PrintFileIntentFilterActivity.class, new Intent(Intent.ACTION_SEND).setData(Uri.fromFile(image)));
        assertEquals("No printer selected", shadowOf(PrintDialogs.latest()).getTitle().toString());
        assertEquals(0, TestPrinter.rasters().size());
    }

    @Test
    public void anOpenedFileGoesToThePdfOrTheImageScreen() throws Exception {
        // The upper-case .PDF extension still routes to the PDF screen, and the stored selection
        // is the bare file name.
        File pdf = TestFiles.pdf(new File(image.getParentFile(), "doc.PDF"), 100, 100, new float[]{0, 0, 50, 50});
        NavigationActivity main = share(OpenFileIntentFilterActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
        assertEquals(PrintPDFActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("doc.PDF", SettingsStore.getString2(main, "PrintPDFActivity", "SelectedFile", ""));

        main = share(OpenFileIntentFilterActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(image), "image/png"));
        assertEquals(PrintImageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("receipt.png", SettingsStore.getString2(main, "PrintImageActivity", "SelectedFile", ""));
    }

    /** A provider's one-row answer to the name query. */
    static class NameCursor extends BaseCursor {
        /**
         * Set by close, so the test can check that the query's cursor was released.
         */
        boolean closed;

        /**
         * Every query sees one row whose first column holds the name receipt.png.
         */
        @Override public boolean moveToFirst() { return true; }
        @Override public int getColumnIndex(String column) { return 0; }
        @Override public String getString(int column) { return "receipt.png"; }
        @Override public void close() { closed = true; }
    }

    @Test
    public void aSharedContentUriIsSavedWholeUnderItsName() throws Exception {
        Uri uri = Uri.parse("content://com.example.files/42");
        byte[] bytes = Files.readAllBytes(image.toPath());
        // The image bytes are split in half, so each inner stream holds one part and the saved
        // file must join both parts.
        int half = bytes.length / 2;
        // a stream that tells only of its first part as available, as pipes do
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new SequenceInputStream(
                new ByteArrayInputStream(bytes, 0, half), new ByteArrayInputStream(bytes, half, bytes.length - half)));
        NameCursor cursor = new NameCursor();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
        // The uri has no file name in it, so the saved name can only come from the cursor.
        NavigationActivity main = share(PrintFileIntentFilterActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        assertArrayEquals(bytes, Files.readAllBytes(new File(SettingsStore.getCacheDirectory(main), "receipt.png").toPath()));
        // The cursor must be closed once the name has been read.
        assertTrue(cursor.closed);
    }
}
