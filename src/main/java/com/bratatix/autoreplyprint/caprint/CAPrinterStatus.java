/*
 * Wraps the two raw status words the printer returns. The named checks delegate to the library's
 * CP_PrinterStatus, and toString lists the named errors that are set.
 */
package com.bratatix.autoreplyprint.caprint;

import com.bratatix.autoreplyprint.AutoReplyPrint;

import java.util.Locale;

/**
 * The printer's error and info status words, decoded by the printer library's CP_PrinterStatus.
 */
public class CAPrinterStatus {
    private final long error_status;
    private final AutoReplyPrint.CP_PrinterStatus status;

    public CAPrinterStatus(long error_status, long info_status) {
        this.error_status = error_status;
        this.status = new AutoReplyPrint.CP_PrinterStatus(error_status, info_status);
    }

    public long errorStatus() {
        return error_status;
    }

    public boolean ERROR_OCCURED() {
        // Any non-zero bit counts, including bits with no named check, so this can be true while
        // every named check is false.
        return error_status != 0;
    }

    public boolean ERROR_COVERUP() {
        return status.ERROR_COVERUP();
    }

    public boolean ERROR_NOPAPER() {
        return status.ERROR_NOPAPER();
    }

    public boolean ERROR_MARKER() {
        return status.ERROR_MARKER();
    }

    public boolean INFO_LABELMODE() {
        return status.INFO_LABELMODE();
    }

    @Override
    public String toString() {
        // The error word is printed in upper-case hex, followed by one bracketed tag for each
        // named error that is set.
        String text = String.format(Locale.CHINA, "PrinterStatus: 0x%X", error_status);
        if (ERROR_COVERUP()) text += "[COVERUP]";
        if (ERROR_NOPAPER()) text += "[NOPAPER]";
        if (ERROR_MARKER()) text += "[MARKER]";
        return text;
    }
}
