/*
 * Runs discovery, waits for the advertised printer to be listed, then stops the scan and takes the
 * first entry. The job is queued through Spooler using the system properties. Empty -Dpages passes
 * null ranges, so every page is printed. The run waits for a terminal state and reports it along
 * with the raster and byte counts read back from the printer.
 */
package examples;

import android.bluetooth.BluetoothAdapter;
import android.print.PageRange;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.cpprintservice.PrintService.MyPrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.print.PrintUtils;
import printsetup.PaperSizes;
import support.Spooler;
import support.TestPrinter;

/**
 * Does the print spooler's part for MyPrintService: finds a BLE printer (played by Robolectric's
 * Bluetooth shadows), queues the PDF given as -Dpdf with -Dcopies, -Dpages and -Dmedia=WxH (mm)
 * to it and prints the job's end state.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceExample {
    @Test
    public void print() throws Exception {
        File pdf = new File(System.getProperty("pdf", "src/test/resources/receipt.pdf"));
        int copies = Integer.parseInt(System.getProperty("copies", "1"));
        String pages = System.getProperty("pages", "");
        // "48x100" splits into width 48 and height 100 in mm; a value without "x" leaves one
        // element and fails at media[1].
        String[] media = System.getProperty("media", "48x100").split("x");

        TestPrinter.install();
        MyPrintService service = Robolectric.setupService(MyPrintService.class);
        PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
        session.onStartPrinterDiscovery(new ArrayList<>());
        // Advertising only reaches a running scan, so this waits for the scan callback first.
        TestPrinter.waitFor(() -> !org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        TestPrinter.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TestPrinter.ADDRESS));
        TestPrinter.waitFor(() -> !session.getPrinters().isEmpty());
        session.onStopPrinterDiscovery();
        PrinterInfo printer = session.getPrinters().get(0);
        System.out.println("Printer found: " + printer.getName() + " " + printer.getDescription());

        Spooler spooler = new Spooler();
        // PrintUtils.parsePageRanges turns the text into ranges; null means every page, as
        // MyPrintService reads it.
        PageRange[] ranges = pages.isEmpty() ? null : PrintUtils.parsePageRanges(pages);
        PrintJob job = spooler.queue(service, printer.getId(), pdf, copies, ranges,
                PaperSizes.createMediaSize(Integer.parseInt(media[0]), Integer.parseInt(media[1])));
        service.onPrintJobQueued(job);
        TestPrinter.waitFor(() -> spooler.ended(job));

        int state = spooler.state(job);
        // ended() has already held, so any state other than completed or failed is cancelled.
        String name = state == PrintJobInfo.STATE_COMPLETED ? "completed" : state == PrintJobInfo.STATE_FAILED ? "failed: " + spooler.error(job) : "cancelled";
        List<TestPrinter.Raster> rasters = TestPrinter.rasters();
        System.out.println("Job " + pdf.getName() + ": " + name + ", " + rasters.size() + " page(s) printed, "
                + AutoReplyPrint.Printer.received().length + " bytes sent to the printer");
    }
}
