/*
 * A Robolectric test that opens the main, image and PDF screens together and checks the status
 * line that each one shows as the shared printer connection and the printer's error status change.
 * The three screens word the same state differently: offline is "disconnected", "no response" and
 * "offline", and out of paper is "no paper" on two screens and "paper out" on the PDF screen. When
 * several error flags are set, each screen shows one error, and the cases here fix which error
 * wins.
 */
package com.bratatix.cpprintservice.MainUI;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.cpprintservice.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import connector.ConnectorHolder;
import support.TestPrinter;

/** The status line of the main, image and PDF screens follows the connection and the printer. */
@RunWith(RobolectricTestRunner.class)
public class StatusLineTest {
    /**
     * All three screens stay open at once, so a single printer change must reach every one of
     * them.
     */
    Activity main, image, pdf;

    @Before
    public void open() {
        TestPrinter.install();
        main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        image = Robolectric.buildActivity(PrintImageActivity.class).setup().get();
        pdf = Robolectric.buildActivity(PrintPDFActivity.class).setup().get();
    }

    @After
    public void close() {
        ConnectorHolder.connector.disconnectPrinter();
    }

    void assertLines(String mainLine, String imageLine, String pdfLine) {
        // Lets the pending status updates reach the views before any of them is read.
        TestPrinter.waitFor(() -> true);
        assertEquals(mainLine, ((TextView) main.findViewById(R.id.statusText)).getText().toString());
        assertEquals(imageLine, ((TextView) image.findViewById(R.id.printImageStatusText)).getText().toString());
        assertEquals(pdfLine, ((TextView) pdf.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void linesFollowConnectionAndPrinterErrors() {
        assertLines("disconnected", "no response", "offline");

        TestPrinter.connect();
        assertLines("connected", "online", "online");

        // With the cover open and the paper out together, every screen reports only the cover.
        AutoReplyPrint.Printer.setErrorStatus(AutoReplyPrint.CP_PrinterStatus.ERROR_COVERUP | AutoReplyPrint.CP_PrinterStatus.ERROR_NOPAPER);
        assertLines("connected cover open", "cover open", "cover open");

        // No paper takes precedence over the marker error.
        AutoReplyPrint.Printer.setErrorStatus(AutoReplyPrint.CP_PrinterStatus.ERROR_NOPAPER | AutoReplyPrint.CP_PrinterStatus.ERROR_MARKER);
        assertLines("connected no paper", "no paper", "paper out");

        AutoReplyPrint.Printer.setErrorStatus(AutoReplyPrint.CP_PrinterStatus.ERROR_MARKER);
        assertLines("connected marker error", "marker error", "marker error");

        // This status matches none of the named errors above, and every line shows the raw value
        // in hex.
        AutoReplyPrint.Printer.setErrorStatus(0x1A);
        assertLines("connected ERR:0x1A", "ERR:0x1A", "ERR:0x1A");

        // Disconnecting brings all three lines back to their offline wording.
        ConnectorHolder.connector.disconnectPrinter();
        assertLines("disconnected", "no response", "offline");
    }
}
