/*
 * Plays Android's print spooler for tests. queue records a job's info and document and returns a
 * PrintJob built over this client. The service then fetches the job's data through
 * writePrintJobData and reports its states through setPrintJobState. The maps are concurrent
 * because the service's print thread writes states while the test thread reads them.
 */
package support;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Does Android's print spooler's part for a print service: it holds each job's info and
 * document, and takes the states the service gives the job.
 */
public final class Spooler extends IPrintServiceClient.Stub {
    /**
     * The spooler's own copy of each job's info, whose state is the truth the tests check.
     */
    final Map<PrintJobId, PrintJobInfo> infos = new ConcurrentHashMap<>();
    final Map<PrintJobId, File> documents = new ConcurrentHashMap<>();
    /**
     * Holds the last non-null reason given for each job.
     */
    final Map<PrintJobId, String> errors = new ConcurrentHashMap<>();

    public PrintJob queue(Context context, PrinterId printer, File document, int copies, PageRange[] pages, PrintAttributes.MediaSize media) throws Exception {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(document.getName());
        info.setPrinterId(printer);
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(copies);
        info.setPages(pages);
        // The attributes match what the service's capabilities offer by default: 203 dpi,
        // monochrome and no margins, with only the paper size chosen by the caller.
        info.setAttributes(new PrintAttributes.Builder()
                .setMediaSize(media)
                .setResolution(new PrintAttributes.Resolution("203x203", "203x203", 203, 203))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build());
        info.setDocumentInfo(new PrintDocumentInfo.Builder(document.getName()).build());
        infos.put(info.getId(), info);
        documents.put(info.getId(), document);
        // The service gets a PrintJob over a copy, so it can never change the stored info except
        // through this client.
        return job(context, info);
    }

    /** A PrintJob of its own for a queued job, as Android hands one to each call to the service. */
    public PrintJob job(Context context, PrintJobInfo info) throws Exception {
        // PrintJob has no public constructor, so it is built by reflection with this spooler as
        // its client.
        Constructor<PrintJob> constructor = PrintJob.class.getDeclaredConstructor(Context.class, PrintJobInfo.class, IPrintServiceClient.class);
        constructor.setAccessible(true);
        return constructor.newInstance(context, new PrintJobInfo(info), this);
    }

    /**
     * Throws a NullPointerException for a job this spooler never queued.
     */
    public int state(PrintJob job) {
        return infos.get(job.getId()).getState();
    }

    public String error(PrintJob job) {
        return errors.get(job.getId());
    }

    /**
     * True once the job has reached one of the three end states; queued and started count as still
     * running.
     */
    public boolean ended(PrintJob job) {
        int state = state(job);
        return state == PrintJobInfo.STATE_COMPLETED || state == PrintJobInfo.STATE_FAILED || state == PrintJobInfo.STATE_CANCELED;
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId id) {
        // Hands back a copy, just as the PrintJob gets one, so a caller cannot change the stored
        // info.
        return new PrintJobInfo(infos.get(id));
    }

    @Override
    public boolean setPrintJobState(PrintJobId id, int state, String error) {
        infos.get(id).setState(state);
        // A null reason keeps any reason stored earlier.
        if (error != null) {
            errors.put(id, error);
        }
        return true;
    }

    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
        // Writes the whole document into the descriptor the service opened; a missing or
        // unreadable document is rethrown as IllegalStateException on the calling thread.
        try {
            FileOutputStream out = new FileOutputStream(fd.getFileDescriptor());
            out.write(Files.readAllBytes(documents.get(id).toPath()));
            out.flush();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public java.util.List<PrintJobInfo> getPrintJobInfos() {
        // A snapshot list, so later queueing does not change what the caller iterates.
        return new java.util.ArrayList<>(infos.values());
    }

    @Override
    public boolean setPrintJobTag(PrintJobId id, String tag) {
        // Tags are not kept, and the call reports that it was not applied.
        return false;
    }

    @Override
    public void setProgress(PrintJobId id, float progress) {
    }

    @Override
    public void setStatus(PrintJobId id, CharSequence status) {
    }

    @Override
    public void setStatusRes(PrintJobId id, int res, CharSequence packageName) {
    }

    @Override
    public void onPrintersAdded(android.content.pm.ParceledListSlice printers) {
    }

    @Override
    public void onPrintersRemoved(android.content.pm.ParceledListSlice printers) {
    }

    @Override
    public void onCustomPrinterIconLoaded(PrinterId printerId, android.graphics.drawable.Icon icon) {
    }
}
