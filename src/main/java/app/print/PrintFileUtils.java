/*
 * Prints a document file on a connected printer from a background thread while a modal dialog
 * shows progress and offers a cancel button. printFile checks its inputs, builds the dialog and
 * starts a worker thread. The worker calls preparePrintPages to connect and work out page
 * geometry, then renders each selected page with renderPage and sends it through waitAndPrintPage,
 * which waits for an error-free printer status before printing. A CancelFlag shared with the
 * button is checked during the page-bounds scan and the readiness wait. Text and dialog updates
 * from the worker go through helpers that post to the UI thread.
 */
package app.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.print.PageRange;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.NZPrivate;
import com.bratatix.autoreplyprint.caprint.CAPrintCommon;
import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.caprint.CAPrinterResolution;
import com.bratatix.autoreplyprint.caprint.CAPrinterStatus;
import com.bratatix.cpprintservice.R;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

import java.util.Locale;

public class PrintFileUtils {
    private static final String TAG = "PrintFileUtils";

    /**
     * Geometry built once by preparePrintPages and read for every page: pageCount is the file's
     * page total, and pageSize and contentRect go to DocumentRenderer.renderFile, already scaled
     * to the paper width when stripLRMargins is set.
     */
    public static final class PrintPlan {
        public int pageCount = 0;
        public Size pageSize = null;
        public Rect contentRect = null;

        public PrintPlan(int pageCount, Size pageSize, Rect contentRect) {
            this.pageCount = pageCount;
            this.pageSize = pageSize;
            this.contentRect = contentRect;
        }
    }

    /**
     * Returns at once and does the work on a new thread, but it creates views and shows the dialog
     * directly, so it must be called on the UI thread. A null activity is only logged because
     * nothing can be shown without it; other bad inputs produce a toast. The listener is called
     * only after every page copy has printed.
     */
    static public void printFile(final Activity context, final CAPrinterConnector connector, final CAPrinterDevice printerDevice, final PrintSettings settings, final PrintSuccessListener OnPrintSuccessListener) {
        boolean paramOK = true;
        if (context == null) {
            Log.w(TAG, "printFile: null activity");
            paramOK = false;
        } else if (connector == null || printerDevice == null || settings == null || settings.filePath == null || settings.filePath.isEmpty()) {
            context.runOnUiThread(new ToastResRunnable(context, R.string.message_invalid_params));
            paramOK = false;
        }
        if (!paramOK) {
            return;
        }


        ProgressBar progressBar = new ProgressBar(context);
        final TextView textView = new TextView(context);
        textView.setTextSize(20f);
        textView.setTextColor(Color.BLACK);
        final Button btnCancel = new Button(context);
        btnCancel.setText(R.string.menu_cancel);
        // Written by the button on the UI thread and read by the worker; nothing in this job
        // clears it once it is set.
        final CancelFlag cancelFlag = new CancelFlag();
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelFlag.canceled = true;
                NZPrivate.INSTANCE.CP_Pos_SetExitQueryCmd(connector.getCurrentPrinterHandle(), 1);
            }
        });
        // Passes 0 before the job starts; the cancel button passes 1 on the same call.
        NZPrivate.INSTANCE.CP_Pos_SetExitQueryCmd(connector.getCurrentPrinterHandle(), 0);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding is 16dp converted to pixels, while vertical padding is 16 raw pixels.
        linearLayout.setPadding(PrintUtils.dpToPixels(context, 16f), 16, PrintUtils.dpToPixels(context, 16f), 16);
        linearLayout.addView(textView);
        linearLayout.addView(progressBar);
        linearLayout.addView(btnCancel);

        // Not cancelable, so back presses and outside taps leave it open. The cancel button only
        // raises the flag, and the dialog closes the next time the worker checks that flag and
        // gives up.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(linearLayout).setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();

        Thread printFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setTextViewResText(context, textView, R.string.message_printing_loading);
                    // A null plan means the reason is already in textView, and sleepThenDismiss
                    // keeps it readable for two seconds.
                    final PrintPlan printPlan = preparePrintPages(context, connector, printerDevice, settings, cancelFlag, textView);
                    if (printPlan == null) {
                        sleepThenDismiss(context, dialog);
                        return;
                    }
                    setTextViewResText(context, textView, R.string.message_printing_processing);
                    // Copies are the outer loop, so output comes out collated. Each page is
                    // rendered again for every copy. A pageCopies of 0 or less sends nothing for
                    // the page.
                    for (int sn = 0; sn < settings.copies; sn++) {
                        for (int pageIndex = 0; pageIndex < printPlan.pageCount; pageIndex++) {
                            // Pages outside settings.pageRanges are skipped before rendering, so
                            // unselected pages cost no render time.
                            if (!PageRangeMatcher.matches(pageIndex, settings.pageRanges)) {
                                continue;
                            }
                            // Locale.CHINA is a fixed locale, so the digits do not depend on the
                            // device locale. Numbering is 1-based: index 0 of 5 shows "[1/5]".
                            // With pageCopies > 1 the second pass shows "[1/5].2".
                            final String pageProgress = String.format(Locale.CHINA, "[%d/%d]", pageIndex + 1, printPlan.pageCount);
                            // One rendered bitmap serves all pageCopies of this page within the
                            // current copy pass.
                            final Bitmap bitmap = renderPage(context, settings, printPlan, pageIndex, textView, pageProgress + " ");
                            if (bitmap == null) {
                                sleepThenDismiss(context, dialog);
                                return;
                            }
                            for (int pageCopyIndex = 0; pageCopyIndex < settings.pageCopies; pageCopyIndex++) {
                                // With pageCopies 3, page 2 of 5 shows "[2/5].1", "[2/5].2" and
                                // "[2/5].3"; with pageCopies 1 it shows plain "[2/5]".
                                String pageCopyProgress = settings.pageCopies > 1 ? pageProgress + "." + (pageCopyIndex + 1) : pageProgress;

                                //resolve feedAfterPrint cutAfterPrint waitForResult
                                int feedAfterPrint = settings.middlePageFeed;
                                int cutAfterPrint = settings.middlePageCut;
                                boolean waitForResult = settings.middlePageWaitFinished;
                                // True only for the last copy and the last page copy, and only
                                // when DocumentRenderer.isPageSelected also returns true. Only
                                // that print takes the last-page feed, cut and wait settings.
                                boolean isLastPrint = sn == settings.copies - 1 && pageCopyIndex == settings.pageCopies - 1 && DocumentRenderer.isPageSelected(pageIndex, printPlan.pageCount, settings.pageRanges);
                                if (isLastPrint) {
                                    feedAfterPrint = settings.lastPageFeed;
                                    cutAfterPrint = settings.lastPageCut;
                                    waitForResult = settings.lastPageWaitFinished;
                                }
                                //print bitmap
                                boolean printOK = waitAndPrintPage(context, connector, settings, cancelFlag, bitmap, feedAfterPrint, cutAfterPrint, waitForResult, textView, pageCopyProgress + " ");
                                // A single failed page copy abandons the whole job, and the
                                // remaining pages and copies are not sent.
                                if (!printOK) {
                                    sleepThenDismiss(context, dialog);
                                    return;
                                }
                            }

                        }
                    }
                    // Reached only when every selected page copy in every copy pass printed.
                    dismissDialog(context, dialog);
                    callOnPrintSuccessListenerOnUiThread(context, OnPrintSuccessListener);
                } catch (Throwable e) {
                    // Catches errors as well as exceptions, so the dialog still closes and the
                    // text is shown as a toast instead of the thread dying with the dialog stuck
                    // open.
                    dismissDialog(context, dialog);
                    toastMessage(context, e.toString());
                }
            }
        });
        printFileThread.start();
    }

    /**
     * Handed to callOnPrintSuccessListenerOnUiThread once the whole job has printed.
     */
    public interface PrintSuccessListener {
        void finish();
    }

    /**
     * Can be called from the worker: the text is set inside runOnUiThread, and exceptions raised
     * there are printed rather than thrown.
     */
    public static void setTextViewText(final Activity context, final TextView textView, final String text) {
        if (textView == null) {
            Log.w(TAG, "setTextViewText: null textView");
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    textView.setText(text);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Works like setTextViewText but takes a string resource id, which setText resolves on the UI
     * thread.
     */
    public static void setTextViewResText(final Activity context, final TextView textView, final int resId) {
        if (context == null) {
            Log.w(TAG, "setTextViewText: null activity");
            return;
        }
        if (textView == null) {
            Log.w(TAG, "setTextViewText: null textView");
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    textView.setText(resId);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Blocks the caller for two seconds so the failure text stays readable before the dialog
     * closes. It is meant for the worker thread, because on the UI thread it would freeze the
     * screen.
     */
    public static void sleepThenDismiss(final Activity context, final Dialog dialog) {
        try {
            Thread.sleep(2 * 1000);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        dismissDialog(context, dialog);
    }


    /**
     * Wraps the listener in FinishRunnable and posts it to the UI thread; a null activity or a
     * null listener is only logged.
     */
    static void callOnPrintSuccessListenerOnUiThread(Activity context, final PrintSuccessListener OnPrintSuccessListener) {
        if (context == null) {
            Log.w(TAG, "callOnPrintSuccessListenerOnUiThread: null activity");
            return;
        }
        if (OnPrintSuccessListener == null) {
            Log.w(TAG, "callOnPrintSuccessListenerOnUiThread: null listener");
            return;
        }
        context.runOnUiThread(new FinishRunnable(OnPrintSuccessListener));
    }

    /**
     * Posts a short toast with the given text to the UI thread.
     */
    static void toastMessage(Activity context, String msg) {
        if (context == null) {
            Log.w(TAG, "toastMessage: null activity");
            return;
        }
        context.runOnUiThread(new ToastMessageRunnable(context, msg));
    }

    /**
     * Posts dismiss to the UI thread, so it returns before the dialog has actually closed.
     * Exceptions from dismiss are printed.
     */
    public static void dismissDialog(Activity context, final Dialog dialog) {
        if (context == null) {
            Log.w(TAG, "dismissDialog: null activity");
            return;
        }
        if (dialog == null) {
            Log.w(TAG, "dismissDialog: null dialog");
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns null after writing the reason into textView. It may overwrite
     * settings.maxPrintableWidth.
     * The connection must be valid before status, resolution or the file is read.
     */
    public static PrintPlan preparePrintPages(Activity context, CAPrinterConnector connector, CAPrinterDevice printerDevice, PrintSettings settings, CancelFlag cancelFlag, TextView textView) {
        //check connection firsrt
        if (connector.isCurrentConnectedPrinter() && !CAPrinterDevice.isPortEqual(connector.getCurrentPrinterDevice(), printerDevice)) {
            // A connection to a different port is dropped so the requested device can be connected
            // below.
            connector.disconnectPrinter();
        }
        // A handle whose connection is no longer valid is also dropped, so the next check
        // reconnects.
        if (!AutoReplyPrint.INSTANCE.CP_Port_IsConnectionValid(connector.getCurrentPrinterHandle())) {
            connector.disconnectPrinter();
        }
        if (!connector.isCurrentConnectedPrinter()) {
            setTextViewText(context, textView, context.getString(R.string.message_connecting_printer_device) + printerDevice.port_address);
            // Blocks until the attempt finishes; success is judged afterwards by
            // isCurrentConnectedPrinter.
            connector.connectPrinterSync(printerDevice);
            if (!connector.isCurrentConnectedPrinter()) {
                setTextViewText(context, textView, context.getString(R.string.message_connected_printer_failed) + "..." + printerDevice.port_address);
                return null;
            }
        }
        CAPrinterStatus caPrinterStatus = CAPrintCommon.getPrinterStatus(connector);
        CAPrinterResolution caPrinterResolution = CAPrintCommon.getPrinterResolution(connector);
        //checkPrinterStatus
        if (caPrinterStatus == null || caPrinterResolution == null) {
            setTextViewResText(context, textView, R.string.message_error_get_printer_status);
            return null;
        }
        //resolve paperWidthPx
        if (settings.maxPrintableWidth <= 0) {
            // Filled in only when the caller left it at 0 or less. For example, 48 mm at 8 dots
            // per mm gives 384.
            settings.maxPrintableWidth = caPrinterResolution.getWidthMM() * caPrinterResolution.getDotsPerMM();
        }
        Log.v(TAG, "printFile: maxPrintableWidth " + settings.maxPrintableWidth);
        if (settings.maxPrintableWidth <= 0) {
            // Fallback for when the printer reports 0 for either width or dots per mm.
            settings.maxPrintableWidth = 384;
            Log.w(TAG, "printFile: maxPrintableWidth <= 0, default to 384.");
        }
        // Rounded product of paperWidth and dots per mm, e.g. 58 × 8 = 464. A result of 0 or less
        // falls back to maxPrintableWidth.
        int paperWidthPX = (int) Math.round(settings.paperWidth * caPrinterResolution.getDotsPerMM());
        if (paperWidthPX <= 0) {
            paperWidthPX = settings.maxPrintableWidth;
        }
        Log.v(TAG, String.format(Locale.CHINA, "printFile: paperWidthMM:%.2f paperWidthPX:%d", settings.paperWidth, paperWidthPX));


        setTextViewResText(context, textView, R.string.message_reading_file);
        //获取文件总页数，文件尺寸
        int pageCount = DocumentRenderer.getPageCount(settings.filePath);
        // One size for the whole file; every page is rendered against it.
        Size pageSize = DocumentRenderer.getFileSize(settings.filePath);
        // A file with no pages or a zero page dimension ends the job here.
        if (pageCount <= 0 || pageSize.getWidth() <= 0 || pageSize.getHeight() <= 0) {
            setTextViewResText(context, textView, R.string.message_failed_read_file);
            return null;
        }

        // Without margins or autoClip, the full page is kept.
        Rect contentRect = new Rect(0, 0, pageSize.getWidth(), pageSize.getHeight());
        if (settings.marginRect != null) {
            // Each edge is a fraction of the page size. A pair outside 0 to 1, or reversed, is
            // ignored, and that axis keeps the full page. For example, left 0.1 and right 0.9 on a
            // 600-wide page give left 60 and width 480.
            RectF marginRect = settings.marginRect;
            //手动设置结果区域
            int left = 0;
            int width = pageSize.getWidth();
            int top = 0;
            int height = pageSize.getHeight();
            if (marginRect.left >= 0 && marginRect.right <= 1 && marginRect.left <= marginRect.right) {
                //左右边距有效
                left = Math.round(marginRect.left * pageSize.getWidth());
                width = Math.round((marginRect.right - marginRect.left) * pageSize.getWidth());
            }
            if (marginRect.top >= 0 && marginRect.bottom <= 1 && marginRect.top <= marginRect.bottom) {
                //上下边距有效
                top = Math.round(marginRect.top * pageSize.getHeight());
                height = Math.round((marginRect.bottom - marginRect.top) * pageSize.getHeight());
            }
            contentRect = new Rect(left, top, left + width, top + height);
        } else if (settings.autoClip) {
            // Works out content bounds across all pages and receives cancelFlag; the flag is
            // checked right after the call returns.
            contentRect = DocumentRenderer.getPageBounds(settings.filePath, new PageRange[]{PageRange.ALL_PAGES}, cancelFlag);
            if (cancelFlag.canceled) {
                setTextViewResText(context, textView, R.string.message_canceled);
                return null;
            }
        }
        // Catches an empty area from either path, for example margins with left equal to right.
        if (contentRect.width() <= 0 || contentRect.height() <= 0) {
            setTextViewResText(context, textView, R.string.message_failed_read_file);
            return null;
        }

        Log.v(TAG, "printFile: pageSize:" + pageSize.toString() + " contentRect:" + String.format(Locale.CHINA, "%d,%d %dx%d", contentRect.left, contentRect.top, contentRect.width(), contentRect.height()));
        // Scales page and content so that the content width becomes paperWidthPX; with rotation 90
        // or 270 the content height becomes the printed width instead. For example, content 600
        // wide on 384 px of paper gives a scale of 0.64, so a 600x900 page becomes 384x576.
        if (settings.stripLRMargins) {
            double scaleX = paperWidthPX / (double) contentRect.width();
            if (settings.rotation == 90 || settings.rotation == 270) {
                scaleX = paperWidthPX / (double) contentRect.height();
            }
            pageSize = new Size((int) Math.round(pageSize.getWidth() * scaleX), (int) Math.round(pageSize.getHeight() * scaleX));
            // Each edge is rounded on its own, so the scaled width can differ by one pixel from
            // the width scaled directly.
            contentRect = new Rect(
                    (int) Math.round(contentRect.left * scaleX),
                    (int) Math.round(contentRect.top * scaleX),
                    (int) Math.round(contentRect.right * scaleX),
                    (int) Math.round(contentRect.bottom * scaleX)
            );
            Log.v(TAG, "printFile: scaledPageSize:" + pageSize.toString() + " scaledContentRect:" + String.format(Locale.CHINA, "%d,%d %dx%d", contentRect.left, contentRect.top, contentRect.width(), contentRect.height()));
        }
        return new PrintPlan(pageCount, pageSize, contentRect);
    }

    /**
     * Renders one page with the plan's geometry and rotation, trims it to maxPrintableWidth, crops
     * margins and writes a PNG copy to cacheDirectory. On a null or empty result it writes the
     * reason into textView and returns null.
     */
    public static Bitmap renderPage(Activity context, PrintSettings settings, PrintPlan printPlan, int pageIndex, TextView textView, String logPrefix) {
        Bitmap bitmap = DocumentRenderer.renderFile(settings.filePath, pageIndex,
                printPlan.pageSize, printPlan.contentRect, settings.rotation);
        // Crops the excess equally from both sides to center the content; an odd excess puts the
        // extra column on the right. A width of 391 with maxPrintableWidth 384 crops 3 on the left
        // and 4 on the right.
        if (bitmap != null && bitmap.getWidth() > settings.maxPrintableWidth && settings.maxPrintableWidth > 0) {
            int left = (bitmap.getWidth() - settings.maxPrintableWidth) / 2;
            int right = bitmap.getWidth() - settings.maxPrintableWidth - left;
            bitmap = BitmapUtils.cropByInsets(bitmap, left, right, 0, 0);
        }
        if (bitmap != null) {
            // The third flag is false for gap and mark paper and true for every other paper type.
            bitmap = BitmapUtils.cropMargins(bitmap, false, false,
                    settings.paperType != CAPrintCommon.CAPaperTypeGapPaper && settings.paperType != CAPrintCommon.CAPaperTypeMarkPaper, true);
        }
        if (bitmap != null) {
            // The file name holds only the page index, so every copy pass writes the same name for
            // the same page.
            BitmapUtils.saveBitmapAsPng(bitmap, "" + settings.cacheDirectory + "/printFile." + pageIndex + ".png");
        }
        // Also catches a crop that left zero width or height.
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            ResourceTextView.appendResourceToView(context, R.string.message_failed_read_file, new StringBuilder(logPrefix), context, textView);
            return null;
        }
        Log.v(TAG, "printFile: " + String.format(Locale.CHINA, "bitmap(%d/%d) %dx%d", pageIndex + 1, printPlan.pageCount, bitmap.getWidth(), bitmap.getHeight()));
        return bitmap;
    }

    /**
     * Returns false only when the readiness wait gives up, through cancel, a closed port, an
     * invalid connection or a failed status query. A failed print or a failed result query loops
     * back to waiting and sends the same bitmap again, repeating until it succeeds or the wait
     * gives up.
     */
    public static boolean waitAndPrintPage(Activity context, CAPrinterConnector connector, PrintSettings settings, CancelFlag cancelFlag, Bitmap bitmap, int feedAfterPrint, int cutAfterPrint, boolean waitForResult, TextView textView, String logPrefix) {
        // a failed print starts over with waiting for the printer
        while (true) {
            //等待ready,然后打印
            Pointer printerHandle = connector.getCurrentPrinterHandle();
            boolean ready = false;
            // The error text is rebuilt only when the printer's status counter changes, so a
            // lasting error is not redrawn on every 1 ms poll. The counter restarts at 0 on each
            // attempt.
            long lastPrinterStatusCounter = 0;
            LongByReference statusErrorCode = new LongByReference();
            LongByReference statusAdvanceCode = new LongByReference();
            LongByReference statusCounter = new LongByReference();
            do {
                // The checks run in this order on each poll; the first one that fails breaks out
                // with ready still false.
                if (cancelFlag.canceled) {
                    ResourceTextView.appendResourceToView(context, R.string.message_printing_canceled, new StringBuilder(logPrefix), context, textView);
                    break;
                } else if (!AutoReplyPrint.INSTANCE.CP_Port_IsOpened(printerHandle)) {
                    ResourceTextView.appendResourceToView(context, R.string.message_port_is_closed, new StringBuilder(logPrefix), context, textView);
                    break;
                } else if (!AutoReplyPrint.INSTANCE.CP_Port_IsConnectionValid(printerHandle)) {
                    ResourceTextView.appendResourceToView(context, R.string.message_invalid_connection, new StringBuilder(logPrefix), context, textView);
                    break;
                } else if (!AutoReplyPrint.INSTANCE.CP_Printer_GetPrinterStatusInfo(printerHandle, statusErrorCode, statusAdvanceCode, statusCounter)) {
                    ResourceTextView.appendResourceToView(context, R.string.error_get_printer_status_info, new StringBuilder(logPrefix), context, textView);
                    break;
                } else {
                    if (statusCounter.getValue() != lastPrinterStatusCounter) {
                        long errorCode = statusErrorCode.getValue();
                        long advanceCode = statusAdvanceCode.getValue();
                        lastPrinterStatusCounter = statusCounter.getValue();
                        // The text is logPrefix, the error-code label and the code in hex,
                        // followed by one bracketed name for each error the status reports. For
                        // example, an errorCode of 20 shows as ": 0x14".
                        if (statusErrorCode.getValue() != 0) {
                            String errorCodeText = logPrefix;
                            errorCodeText += context.getString(R.string.printing_error_code);
                            errorCodeText += String.format(Locale.CHINA, ": 0x%X", errorCode);
                            if (errorCode != 0) {
                                AutoReplyPrint.CP_PrinterStatus cpPrinterStatus = new AutoReplyPrint.CP_PrinterStatus(errorCode, 0L);
                                if (cpPrinterStatus.ERROR_CUTTER()) {
                                    errorCodeText = ResourceText.appendResourceString(context, R.string.error_cutter, new StringBuilder(errorCodeText).append("["), "]");
                                }
                                if (cpPrinterStatus.ERROR_FLASH()) {
                                    errorCodeText = ResourceText.appendResourceString(context, R.string.error_flash, new StringBuilder(errorCodeText).append("["), "]");
                                }
                                if (cpPrinterStatus.ERROR_NOPAPER()) {
                                    errorCodeText = ResourceText.appendResourceString(context, R.string.error_nopaper, new StringBuilder(errorCodeText).append("["), "]");
                                }
                                if (cpPrinterStatus.ERROR_VOLTAGE()) {
                                    errorCodeText = ResourceText.appendResourceString(context, R.string.error_voltage, new StringBuilder(errorCodeText).append("["), "]");
                                }
                                if (cpPrinterStatus.ERROR_MARKER()) {
                                    errorCodeText = ResourceText.appendResourceString(context, R.string.error_marker, new StringBuilder(errorCodeText).append("["), "]");
                                }
                                if (cpPrinterStatus.ERROR_ENGINE()) {
                                    errorCodeText = ResourceText.appendResourceString(context, R.string.error_engine, new StringBuilder(errorCodeText).append("["), "]");
                                }
                                if (cpPrinterStatus.ERROR_OVERHEAT()) {
                                    errorCodeText = ResourceText.appendResourceString(context, R.string.error_overheat, new StringBuilder(errorCodeText).append("["), "]");
                                }
                                if (cpPrinterStatus.ERROR_COVERUP()) {
                                    errorCodeText = ResourceText.appendResourceString(context, R.string.error_coverup, new StringBuilder(errorCodeText).append("["), "]");
                                }
                                if (cpPrinterStatus.ERROR_MOTOR()) {
                                    errorCodeText = ResourceText.appendResourceString(context, R.string.error_motor, new StringBuilder(errorCodeText).append("["), "]");
                                }
                            }
                            setTextViewText(context, textView, errorCodeText);
                        }
                    }
                    // Ready only when the latest query reports error code 0. Otherwise the loop
                    // sleeps 1 ms and polls again, so a printer that stays in error keeps it
                    // running until cancel or a connection failure.
                    if (statusErrorCode.getValue() == 0) {
                        ready = true;
                    } else {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } while (!ready);

            if (!ready) {
                return false;
            }
            ResourceTextView.appendResourceToView(context, R.string.message_printing_job, new StringBuilder(logPrefix), context, textView);
            // Feed and cut come from the caller, which uses the last-page values only for the
            // final print.
            boolean printOK = CAPrintCommon.printBitmap(connector, bitmap, settings.binarizationMethod, settings.compressionLevel, settings.paperType, settings.printAlignment, settings.printSpeed, settings.printDensity, false, feedAfterPrint, cutAfterPrint, 0);
            if (printOK) {
                ResourceTextView.appendResourceToView(context, R.string.message_printing_job_ok, new StringBuilder(logPrefix), context, textView);
                if (waitForResult) {
                    ResourceTextView.appendResourceToView(context, R.string.message_printing_query_result, new StringBuilder(logPrefix), context, textView);
                    // Blocks for the printer's result up to the 180 * 1000 timeout; a false result
                    // is treated like a failed print.
                    printOK = AutoReplyPrint.INSTANCE.CP_Pos_QueryPrintResult(connector.getCurrentPrinterHandle(), 180 * 1000);
                    if (printOK) {
                        ResourceTextView.appendResourceToView(context, R.string.message_printing_success, new StringBuilder(logPrefix), context, textView);
                    } else {
                        ResourceTextView.appendResourceToView(context, R.string.message_printing_error, new StringBuilder(logPrefix), context, textView);
                    }
                }
            } else {
                ResourceTextView.appendResourceToView(context, R.string.message_printing_job_error, new StringBuilder(logPrefix), context, textView);
            }
            if (printOK) {
                return true;
            }
        }
    }
}
