/*
 * Runs MyPrintService end to end against the Bluetooth LE printer that TestPrinter plays, with
 * Spooler standing in for Android's print spooler. A job flows from queue() into onPrintJobQueued,
 * then through the job manager's print thread, which connects, renders and sends GS v 0 rasters.
 * heights() then reads those rasters back from the printer's received bytes. The tests rely on a
 * strict order: install the printer before the service starts, and wait for the print thread to
 * stop before the next job or the teardown. Otherwise a link or a job from one step leaks into the
 * next.
 */
package com.bratatix.cpprintservice.PrintService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.util.Size;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.printing.CaPrinterDiscoverySession;
import connector.ConnectorHolder;
import printsetup.PaperSizes;
import printsetup.SettingsStore;
import support.Spooler;
import support.TestFiles;
import support.TestPrinter;

@RunWith(RobolectricTestRunner.class)
public class MyPrintServiceTest {
    MyPrintService service;
    Spooler spooler = new Spooler();
    PrinterId printer;

    @Before
    public void create() {
        // The printer must be in place before the service is set up, and this also drops any link
        // left by an earlier test.
        TestPrinter.install();
        service = Robolectric.setupService(MyPrintService.class);
        // The printer id's local part is the device's uid string, the same form the discovery test
        // decodes back into an address.
        printer = service.generatePrinterId(CAPrinterDevice.toUidString(TestPrinter.device()));
    }

    @After
    public void close() {
        // Waits for the worker to go idle before disconnecting; disconnecting under a running job
        // would turn its outcome into a failure that belongs to no test.
        TestPrinter.waitFor(() -> !service.jobManager.printThread.running);
        ConnectorHolder.connector.disconnectPrinter();
    }

    /**
     * Builds a PDF of 100x100 point pages, one page per height, each with a black band the full
     * width of the page starting at the top; for example, 10 gives a 100x10 point band.
     */
    File bands(String name, int... heights) throws Exception {
        float[][] pages = new float[heights.length][];
        for (int i = 0; i < heights.length; i++) {
            pages[i] = new float[]{0, 0, 100, heights[i]};
        }
        return TestFiles.pdf(new File(service.getFilesDir(), name), 100, 100, pages);
    }

    /**
     * Every job is queued for 48x100 mm paper, which is why each raster is 384 dots wide; the
     * service is told of the job just as the spooler would tell it.
     */
    PrintJob queue(File document, int copies, PageRange[] pages) throws Exception {
        PrintJob job = spooler.queue(service, printer, document, copies, pages, PaperSizes.createMediaSize(48, 100));
        service.onPrintJobQueued(job);
        return job;
    }

    /**
     * Collects the height of every raster the printer got, and fails if any raster is not 384 dots
     * wide.
     */
    List<Integer> heights() {
        List<Integer> heights = new ArrayList<>();
        for (TestPrinter.Raster raster : TestPrinter.rasters()) {
            assertEquals(384, raster.width);
            heights.add(raster.height);
        }
        return heights;
    }

    @Test
    public void discoveryListsTheConnectedPrinterFirstThenEachFoundOnce() {
        // Connecting first makes this printer the current one, which discovery must list ahead of
        // any scanned printer.
        TestPrinter.connect();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(other).setName("Other");
        CaPrinterDiscoverySession session = (CaPrinterDiscoverySession) service.onCreatePrinterDiscoverySession();
        session.onStartPrinterDiscovery(new ArrayList<>());
        // Advertising before the service has started its LE scan would reach no callback, so the
        // test waits until a scan callback is registered.
        TestPrinter.waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        TestPrinter.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TestPrinter.ADDRESS));
        TestPrinter.advertise(other);
        TestPrinter.waitFor(() -> session.getPrinters().size() == 2);
        // The second advertisement of the other device must not add a third entry; waitFor with a
        // condition that is always true just runs the main looper, so any update it posts lands
        // before the count is checked.
        TestPrinter.advertise(other);
        TestPrinter.waitFor(() -> true);

        List<PrinterInfo> printers = session.getPrinters();
        assertEquals(2, printers.size());
        assertEquals(printer, printers.get(0).getId());
        assertEquals(TestPrinter.NAME, printers.get(0).getName());
        assertEquals("Other", printers.get(1).getName());
        assertEquals("AA:BB:CC:DD:EE:FF", CAPrinterDevice.fromUidString(printers.get(1).getId().getLocalId()).port_address);

        // Tracking the printer fills in its status and capabilities on the entry already listed,
        // without adding a new one.
        session.onStartPrinterStateTracking(printer);
        PrinterInfo tracked = session.getPrinters().get(0);
        assertEquals(PrinterInfo.STATUS_IDLE, tracked.getStatus());
        assertNotNull(tracked.getCapabilities());

        session.onStopPrinterDiscovery();
        // Stopping discovery is asynchronous, so the test waits until the scan has ended.
        TestPrinter.waitFor(() -> !session.discover.isDiscovering());
    }

    @Test
    public void capabilitiesOfferStoredThenFixedSizesAndTheLastPrintedAsDefault() {
        // Stored sizes come first in stored order, here 58x40 then 20x10, followed by the fixed
        // 40x20.
        SettingsStore.setCustomPaperSizes(service, Arrays.asList(new Size(58, 40), new Size(20, 10)));
        CaPrinterDiscoverySession session = (CaPrinterDiscoverySession) service.onCreatePrinterDiscoverySession();
        PrinterCapabilitiesInfo capabilities = session.buildCapabilities(printer);
        List<PrintAttributes.MediaSize> sizes = capabilities.getMediaSizes();
        assertEquals(PaperSizes.createMediaSize(58, 40).getId(), sizes.get(0).getId());
        assertEquals(PaperSizes.createMediaSize(20, 10).getId(), sizes.get(1).getId());
        assertEquals(PaperSizes.createMediaSize(40, 20).getId(), sizes.get(2).getId());
        // With no remembered size, the default is 48x100.
        assertEquals(PaperSizes.createMediaSize(48, 100).getId(), capabilities.getDefaults().getMediaSize().getId());
        assertEquals(203, capabilities.getDefaults().getResolution().getHorizontalDpi());
        assertEquals(2, capabilities.getResolutions().size());
        assertEquals(300, capabilities.getResolutions().get(1).getHorizontalDpi());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, capabilities.getColorModes());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, capabilities.getDefaults().getColorMode());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, capabilities.getMinMargins());

        // A remembered size that is among the offered sizes becomes the default; "w:1 h:1" is not
        // offered, so the default falls back to 48x100.
        SettingsStore.putString(service, "PrintService", "LastMediaSize", PaperSizes.createMediaSize(20, 10).getId());
        assertEquals(PaperSizes.createMediaSize(20, 10).getId(), session.buildCapabilities(printer).getDefaults().getMediaSize().getId());
        SettingsStore.putString(service, "PrintService", "LastMediaSize", "w:1 h:1");
        assertEquals(PaperSizes.createMediaSize(48, 100).getId(), session.buildCapabilities(printer).getDefaults().getMediaSize().getId());
    }

    @Test
    public void aQueuedJobIsPrintedWithItsCopiesAndPages() throws Exception {
        // Two copies of pages 0 and 2: a band of 10 points, then a band of 30 points.
        PrintJob job = queue(bands("job.pdf", 10, 20, 30), 2, new PageRange[]{new PageRange(0, 0), new PageRange(2, 2)});
        TestPrinter.waitFor(() -> spooler.ended(job));
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.state(job));
        // content bounds over all pages are 30 points high; each page keeps its own band
        assertEquals(4, heights().size());
        // 384 dots across a 100-point page gives 3.84 dots per point, so 10 points come to 38 dots
        // and 30 points to 115; the order 38, 115, 38 shows the copies are collated.
        assertEquals(38, heights().get(0), 1);
        assertEquals(115, heights().get(1), 1);
        assertEquals(38, heights().get(2), 1);
        assertTrue(new File(SettingsStore.getCacheDirectory(service), "PrintDocument.pdf").isFile());
        assertEquals(PaperSizes.createMediaSize(48, 100).getId(), SettingsStore.getString2(service, "PrintService", "LastMediaSize", ""));
        // After a job ends, the service leaves no printer connected.
        assertFalse(ConnectorHolder.connector.isCurrentConnectedPrinter());

        // The printer's received bytes are cleared so that the count of 2 covers only the second
        // job; null page ranges print every page.
        AutoReplyPrint.Printer.reset();
        PrintJob all = queue(bands("all.pdf", 10, 20), 1, null);
        TestPrinter.waitFor(() -> spooler.ended(all));
        assertEquals(2, heights().size());
    }

    @Test
    public void aJobFailsWithTheReason() throws Exception {
        File document = bands("job.pdf", 10);
        // With Bluetooth off the connect fails, and the job fails with the printer's name and
        // address in the reason.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PrintJob offline = queue(document, 1, null);
        TestPrinter.waitFor(() -> spooler.ended(offline));
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.state(offline));
        assertEquals("Failed connect " + TestPrinter.NAME + " " + TestPrinter.ADDRESS, spooler.error(offline));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The next job must not start while the worker is still winding down from the failed one.
        TestPrinter.waitFor(() -> !service.jobManager.printThread.running);
        // The printer now reports an error status, and the job is failed with that status.
        AutoReplyPrint.Printer.setErrorStatus(AutoReplyPrint.CP_PrinterStatus.ERROR_NOPAPER);
        PrintJob noPaper = queue(document, 1, null);
        TestPrinter.waitFor(() -> spooler.ended(noPaper));
        assertEquals("PrinterStatus: 0x4[NOPAPER]", spooler.error(noPaper));

        // Clears the error status and waits for the worker before queueing a file that is not a
        // PDF.
        AutoReplyPrint.Printer.setErrorStatus(0);
        TestPrinter.waitFor(() -> !service.jobManager.printThread.running);
        File text = new File(service.getFilesDir(), "notes.pdf");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a PDF");
        }
        PrintJob unreadable = queue(text, 1, null);
        TestPrinter.waitFor(() -> spooler.ended(unreadable));
        assertEquals("Unable to retrive print page size", spooler.error(unreadable));
        // None of the three jobs sent a raster.
        assertEquals(0, TestPrinter.rasters().size());
    }

    @Test
    public void jobsQueueInOrderOnceEachAndACancelledOneIsDropped() throws Exception {
        PrintJob first;
        PrintJob second;
        PrintJob dropped;
        // Holding the job manager's lock keeps the worker from taking any job, so all three stay
        // pending while the test looks at them.
        service.jobManager.lock.lock();
        try {
            first = queue(bands("first.pdf", 10), 1, null);
            // Queueing the first job a second time must not add it again, so three pending jobs
            // means three distinct ones.
            service.onPrintJobQueued(first);
            second = queue(bands("second.pdf", 20), 1, null);
            dropped = queue(bands("dropped.pdf", 30), 1, null);
            assertEquals(3, service.jobManager.pendingJobs.size());
            // Cancelling a job that is still waiting takes it out of the pending list and marks it
            // cancelled at once.
            service.onRequestCancelPrintJob(dropped);
            assertEquals(2, service.jobManager.pendingJobs.size());
        } finally {
            service.jobManager.lock.unlock();
        }
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.state(dropped));
        TestPrinter.waitFor(() -> spooler.ended(first) && spooler.ended(second) && !service.jobManager.printThread.running);
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.state(first));
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.state(second));
        // Only the first and second jobs reached the printer, in queue order: 10 points gives 38
        // dots and 20 points gives 77.
        assertEquals(2, heights().size());
        assertEquals(38, heights().get(0), 1);
        assertEquals(77, heights().get(1), 1);
    }

    /** Returns once the worker has taken a job and waits for the main thread to read it. */
    void waitUntilTaken() throws InterruptedException {
        // Polls every 5 ms until the worker holds a job. After 10 s it returns without failing,
        // and the caller's assertions decide the outcome.
        long start = System.currentTimeMillis();
        while (service.jobManager.printThread.currentJob == null && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(5);
        }
    }

    @Test
    public void cancellingTheJobBeingPrintedStopsIt() throws Exception {
        PrintJob job = queue(bands("job.pdf", 10, 20), 1, null);
        waitUntilTaken();
        // The cancel arrives while the job is being printed, and no raster reaches the printer.
        service.onRequestCancelPrintJob(job);
        TestPrinter.waitFor(() -> !service.jobManager.printThread.running);
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.state(job));
        assertEquals(0, TestPrinter.rasters().size());
    }

    @Test
    public void cancellingAWaitingJobLeavesTheOneBeingPrinted() throws Exception {
        PrintJob printing = queue(bands("printing.pdf", 10), 1, null);
        waitUntilTaken();
        PrintJob waiting = queue(bands("waiting.pdf", 20), 1, null);
        // The cancel is made on a fresh PrintJob built from the spooler's copy of the job info, as
        // Android hands a new object to each call, so the service has to match the waiting job by
        // its id.
        service.onRequestCancelPrintJob(spooler.job(service, spooler.getPrintJobInfo(waiting.getId())));
        // The waiting job is gone from the pending list, while the job already taken goes on to
        // complete.
        assertTrue(service.jobManager.pendingJobs.isEmpty());
        TestPrinter.waitFor(() -> spooler.ended(printing) && !service.jobManager.printThread.running);
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.state(printing));
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.state(waiting));
        assertEquals(1, heights().size());
    }
}
