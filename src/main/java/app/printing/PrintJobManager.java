/*
 * Prints queued Android print jobs one after another on a worker thread. Jobs wait in pendingJobs,
 * which is read and changed under lock; the worker's run loop takes the oldest job and has the
 * handler's thread read the job's settings and copy its PDF to the cache directory. It waits for
 * that step, then sends the file to PrintJobUtils.printJob with the connector from
 * ConnectorHolder. The result is posted back to the handler to complete or fail the job, and the
 * loop ends once the queue is empty, clearing running.
 */
package app.printing;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.util.Log;

import app.LogHolder;
import app.print.CancelFlag;
import app.print.PrintJobUtils;
import app.print.PrintSettings;

import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.cpprintservice.PrintService.MyPrintService;

import connector.ConnectorHolder;
import printsetup.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class PrintJobManager {
    public MyPrintService printService = null;

    public Handler handler = null;
    /**
     * Guards pendingJobs; the worker touches the list only while holding it.
     */
    public ReentrantLock lock = new ReentrantLock();

    public List<PendingPrintJob> pendingJobs = new ArrayList<PendingPrintJob>();
    public PrintThreadRunnable printThread = new PrintThreadRunnable();

    /**
     * Pairs a queued PrintJob with its own CancelFlag, which is handed to PrintJobUtils.printJob
     * when the job runs.
     */
    public class PendingPrintJob {
        public PrintJob printJob;
        public CancelFlag cancelFlag;

        public PendingPrintJob(PrintJob printJob) {
            this.printJob = printJob;
            this.cancelFlag = new CancelFlag();
        }
    }

    public class PrintThreadRunnable implements Runnable {
        /**
         * Set false by run just before it returns; volatile so the change is visible across
         * threads.
         */
        public volatile boolean running = false;
        /**
         * The job being printed, or null once the queue is empty; volatile so other threads see it
         * without taking the lock.
         */
        public volatile PendingPrintJob currentJob = null;

        /**
         * Hand-off between the handler's thread, which fills these fields, and the worker, which
         * reads them once done turns true.
         */
        public class PrintJobData {
            public PrintJobInfo jobInfo = null;
            public PrinterId printerId = null;
            public CAPrinterDevice printerDevice = null;

            public int copies = 0;
            public int pageCopies = 0;
            public PageRange[] pageRanges = null;

            public PrintAttributes attributes = null;
            public PrintAttributes.Resolution resolution = null;
            public PrintAttributes.MediaSize mediaSize = null;
            /**
             * Paper width in millimetres, rounded to a whole number; it stays 0 if the media size
             * or the resolution was missing.
             */
            public double widthMm = 0;

            public String filePath = null;
            public volatile boolean done = false;
        }

        @Override
        public void run() {
            Log.d("MyPrintJobManager", "MyPrintThreadRunnable Started");
            while (true) {
                PendingPrintJob pendingPrintJob = null;
                lock.lock();
                // Takes the oldest job first, so jobs print in the order they were queued.
                if (!pendingJobs.isEmpty()) {
                    pendingPrintJob = pendingJobs.get(0);
                    pendingJobs.remove(0);
                }
                lock.unlock();

                currentJob = pendingPrintJob;

                if (currentJob != null) {
                    final PrintJob printJob = currentJob.printJob;
                    final PrintJobData data = new PrintJobData();
                    data.done = false;
                    // job details are read on the handler's thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception leaves the later fields at their defaults, but done is
                            // still set below, so the worker never waits forever.
                            try {
                                data.jobInfo = printJob.getInfo();
                                data.printerId = data.jobInfo.getPrinterId();
                                data.printerDevice = CAPrinterDevice.fromUidString(data.printerId.getLocalId());
                                data.copies = data.jobInfo.getCopies();
                                if (data.copies < 1) {
                                    data.copies = 1;
                                }
                                data.pageCopies = 1;
                                data.pageRanges = data.jobInfo.getPages();
                                // A null page list means the whole document is printed.
                                if (data.pageRanges == null)
                                    data.pageRanges = new PageRange[]{PageRange.ALL_PAGES};

                                data.attributes = data.jobInfo.getAttributes();
                                data.resolution = data.attributes.getResolution();
                                data.mediaSize = data.attributes.getMediaSize();

                                //save current paper size for next print
                                if (data.mediaSize != null)
                                    SettingsStore.putString(printService.getApplicationContext(), "PrintService", "LastMediaSize", data.mediaSize.getId());

                                // Example: 1890 mils is 1.89 in, times 25.4 is 48.006, rounded to
                                // 48.
                                if (data.resolution != null && data.mediaSize != null) {
                                    data.widthMm = Math.round(data.mediaSize.getWidthMils() / 1000.0 * 25.4);
                                }

                                PrintDocument document = printJob.getDocument();
                                // The same cache path is used for every job, and
                                // copyDocumentToFile deletes any earlier file first. If the copy
                                // fails, filePath stays null and that null is what reaches
                                // PrintJobUtils.
                                String filePath = SettingsStore.getCacheDirectory(printService.getApplicationContext()) + "/PrintDocument.pdf";
                                if (copyDocumentToFile(document, filePath)) {
                                    data.filePath = filePath;
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                            data.done = true;
                        }
                    });

                    // Polls every millisecond until the posted task finishes; done is volatile, so
                    // the worker sees the write made on the handler's thread.
                    while (data.done == false) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }

                    CAPrinterConnector connector = ConnectorHolder.connector;
                    // Settings start from SettingsStore.createPrintJob and then take this job's
                    // file, copies, pages and width; the binarization method is 2 when nothing is
                    // stored.
                    PrintSettings settings = SettingsStore.createPrintJob(printService, null);
                    settings.filePath = data.filePath;
                    settings.binarizationMethod = SettingsStore.getInt2(printService, "PrintOption", "DriverFileImageBinaryzationMethod", 2);
                    settings.copies = data.copies;
                    settings.pageCopies = data.pageCopies;
                    settings.pageRanges = data.pageRanges;
                    settings.paperWidth = data.widthMm;
                    PrintJobUtils.PrintResult printResult;
                    try {
                        printResult = PrintJobUtils.printJob(connector, data.printerDevice, settings, currentJob.cancelFlag);
                        // The printer is disconnected after every job, whether it printed or
                        // threw, so the connection is not kept between jobs.
                        if (connector != null) {
                            connector.disconnectPrinter();
                        }
                    } catch (Throwable ex) {
                        LogHolder.logger.log("PrintJobUtils printJob error " + ex.toString());
                        // A thrown error becomes a failed result carrying the exception text,
                        // which ends up as the job's fail message.
                        printResult = new PrintJobUtils.PrintResult(false, ex.toString());
                        if (connector != null) {
                            connector.disconnectPrinter();
                        }
                    }
                    final boolean success = printResult.success;
                    final String message = printResult.message;
                    // complete and fail are called through the handler, the same thread that read
                    // the job's info.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                printJob.complete();
                            } else {
                                printJob.fail(message);
                            }
                        }
                    });
                } else {
                    break;
                }
            }
            running = false;
            Log.d("MyPrintJobManager", "MyPrintThreadRunnable Finished");
        }

        /**
         * Copies the document's data descriptor to outputFileName in 1024-byte chunks, returning
         * true only after the whole stream is written; an IOException gives false. Closing the
         * AutoCloseInputStream in finally also closes the descriptor.
         */
        public boolean copyDocumentToFile(PrintDocument document, String outputFileName) {
            File outputFile = new File(outputFileName);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            File dir = outputFile.getParentFile();
            // Creates the cache directory on first use.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            FileInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(document.getData());
            byte[] buffer = new byte[1024];
            try (FileOutputStream output = new FileOutputStream(outputFile)) {
                int length;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((length = input.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                output.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }
}
