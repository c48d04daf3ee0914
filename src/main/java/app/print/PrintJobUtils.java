/*
 * Renders the selected pages of a document file to bitmaps and sends them to a printer through the
 * AutoReplyPrint connector, returning a PrintResult with a success flag and a message. printJob
 * first makes sure the connector is attached to the requested device's port, reusing an open
 * matching connection and reconnecting otherwise, then reads printer status and resolution to work
 * out widths in dots. It measures the page, can find one shared content rectangle across all
 * pages, and can scale the page so that content spans the print width. Each selected page is
 * rendered, trimmed to the printable width and its blank margins, saved as a PNG, then printed
 * with a status check before each print and after a failed one. The CancelFlag is polled during
 * bounds detection, before each page and before each copy.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.print.PageRange;
import android.util.Log;
import android.util.Size;

import app.LogHolder;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.NZPrivate;
import com.bratatix.autoreplyprint.caprint.CAPrintCommon;
import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.caprint.CAPrinterResolution;
import com.bratatix.autoreplyprint.caprint.CAPrinterStatus;

import java.util.Locale;

import static app.LogHolder.logger;

/**
 * PrintJobUtils
 */
public class PrintJobUtils {
    /**
     * Outcome of printJob; on a printer error the message is the printer status text rather than a
     * fixed phrase.
     */
    public static class PrintResult {
        public boolean success = false;
        public String message = "";
        public PrintResult(boolean success, String message){
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Prints the selected pages to printerDevice, reconnecting when needed, and leaves the
     * connection open on return. The first failure or cancellation ends the job. A non-positive
     * printSettings.maxPrintableWidth is overwritten in the caller's object.
     */
    public static PrintResult printJob(CAPrinterConnector connector, CAPrinterDevice printerDevice, PrintSettings printSettings, CancelFlag canceller) {
        logger.log("PrintJobUtils printJobWithoutDisconnect started");
        // Every argument is required, and so are filePath and pageRanges below; each missing one
        // ends the job before anything touches the printer.
        if(connector == null ||  printerDevice == null || printSettings == null || canceller == null) {
            logger.log("PrintJobUtils printJobWithoutDisconnect Invalid Parameters");
            return new PrintResult(false, "Invalid Parameters");
        }
        String documentPath = printSettings.filePath;
        android.print.PageRange[] pageRanges = printSettings.pageRanges;

        if(documentPath == null || pageRanges == null) {
            logger.log("PrintJobUtils printJobWithoutDisconnect Invalid Parameters");
            return new PrintResult(false, "Invalid Parameters");
        }

        NZPrivate.INSTANCE.CP_Pos_SetExitQueryCmd(connector.getCurrentPrinterHandle(), 0);

        if(connector.isCurrentConnectedPrinter()){
            // An open connection to a different port is closed so the connect step below targets
            // printerDevice instead.
            if(!CAPrinterDevice.isPortEqual(connector.getCurrentPrinterDevice(), printerDevice))
            {
                logger.log("PrintJobUtils printJobWithoutDisconnect disconnectPrinter started");
                connector.disconnectPrinter();
                logger.log("PrintJobUtils printJobWithoutDisconnect disconnectPrinter finished");
            }
        }
        // Also drops a handle whose port no longer reports a valid connection, so a stale link is
        // reopened rather than reused.
        if(!AutoReplyPrint.INSTANCE.CP_Port_IsConnectionValid(connector.getCurrentPrinterHandle())){
            logger.log("PrintJobUtils printJobWithoutDisconnect disconnectPrinter started");
            connector.disconnectPrinter();
            logger.log("PrintJobUtils printJobWithoutDisconnect disconnectPrinter finished");
        }
        if(!connector.isCurrentConnectedPrinter()){
            logger.log("PrintJobUtils printJobWithoutDisconnect connectPrinterSync started");
            // Success is judged by re-checking isCurrentConnectedPrinter afterwards, not by
            // anything returned from the connect call.
            connector.connectPrinterSync(printerDevice);
            logger.log("PrintJobUtils printJobWithoutDisconnect connectPrinterSync finished");
            if(!connector.isCurrentConnectedPrinter()){
                logger.log("PrintJobUtils printJobWithoutDisconnect connectPrinterSync failed");
                return new PrintResult(false, "Failed connect "+printerDevice.printer_name+" "+printerDevice.port_address);
            }
        }
        //获取打印机状态信息
        CAPrinterStatus printer_status = CAPrintCommon.getPrinterStatus(connector);

        //获取打印机分辨率信息
        CAPrinterResolution printer_resolution = CAPrintCommon.getPrinterResolution(connector);

        //是否获取了打印机的信息
        if (printer_status == null || printer_resolution == null)
        {
            logger.log("PrintJobUtils printJobWithoutDisconnect Unable to retrive printer info");
            return new PrintResult(false, "Unable to retrive printer info");
        }

        //读取可打印的纸张宽度，单位为点
        {
            //未设置时按打印机的纸宽计算
            if (printSettings.maxPrintableWidth <= 0) {
                // For example, 48 mm at 8 dots/mm gives 384 dots. The value is written into the
                // caller's printSettings, so a reused settings object keeps it for later jobs.
                printSettings.maxPrintableWidth = printer_resolution.getWidthMM() * printer_resolution.getDotsPerMM();
            }
        }
        Log.v("PrintJobUtils", "printJob: maxPrintableWidth "+printSettings.maxPrintableWidth);

        if(printSettings.maxPrintableWidth <= 0 )
        {
            // Fallback for when the printer reports a zero width or zero resolution.
            printSettings.maxPrintableWidth = 384;
            android.util.Log.w("PrintJobUtils", "printJob: maxPrintableWidth <= 0, default to 384.");
        }

        //打印机的分辨率为每 mm 点
        int mm2dots = printer_resolution.getDotsPerMM();

        // paperWidth is the requested print width in millimetres.
        double printWidthMM = printSettings.paperWidth;
        //计算出要打印的纸宽度对应的点数
        int printWidthDots = (int) Math.round(printWidthMM * mm2dots);
        // Rounded to dots, e.g. 72 mm at 8 dots/mm gives 576. A zero or negative paperWidth falls
        // back to the full printable width.
        if(printWidthDots <= 0) {
            // Without this fallback a paperWidth of 0 would make the scale below zero and collapse
            // the page.
            printWidthDots = printSettings.maxPrintableWidth;
        }

        android.util.Log.v("PrintJobUtils", String.format(Locale.CHINA, "printJob: paperWidthMM:%.2f paperWidthPX:%d", printWidthMM, printWidthDots));

        //读取文件总的页数， 如果出错，会返回 0 页
        logger.log("PrintJobUtils printJobWithoutDisconnect retrive print page size started");
        int pageCount = DocumentRenderer.getPageCount(documentPath);

        //读取文件的页面大小
        Size pageSize = DocumentRenderer.getFileSize(documentPath);

        // Zero pages or an empty page size aborts before any rendering is done.
        if(pageCount <=0 || pageSize.getWidth() <=0 || pageSize.getHeight() <=0)
        {
            logger.log("PrintJobUtils printJobWithoutDisconnect Unable to retrive print page size");
            return new PrintResult(false, "Unable to retrive print page size");
        }
        logger.log("PrintJobUtils printJobWithoutDisconnect retrive print page size finished");

        //先设置要打印的区域为整页
        Rect contentRect = new Rect(0, 0, pageSize.getWidth(), pageSize.getHeight());
        //是否检测页面内容区域
        if (printSettings.autoClip)
        {
            // autoClip turns on content detection. Bounds come from ALL_PAGES, not just the
            // selected ranges, so every page gets the same crop.
            logger.log("PrintJobUtils printJobWithoutDisconnect retrive print content rect started");
            //读取文件所有页面的内容区域
            contentRect = DocumentRenderer.getPageBounds(documentPath, new android.print.PageRange[] { android.print.PageRange.ALL_PAGES }, canceller);
            logger.log("PrintJobUtils printJobWithoutDisconnect retrive print content rect finished");
            // getPageBounds is given the CancelFlag, so a cancel during bounds detection is
            // reported as Canceled and not as a bad content rect.
            if(canceller.canceled)
            {
                logger.log("PrintJobUtils printJobWithoutDisconnect Canceled");
                return new PrintResult(false, "Canceled");
            }
        }

        // Also ends the job when autoClip finds no content, for example on an all-blank document.
        if(contentRect.width() <=0 || contentRect.height() <=0)
        {
            logger.log("PrintJobUtils printJobWithoutDisconnect Unable to retrive print content rect");
            return new PrintResult(false, "Unable to retrive print content rect");
        }

        android.util.Log.v("PrintJobUtils", "printJob: pageSize:" + pageSize.toString() + " contentRect:" + String.format(Locale.CHINA, "%d,%d %dx%d", contentRect.left, contentRect.top, contentRect.width(), contentRect.height()));

        // Scales the whole page so the content rectangle is exactly printWidthDots wide. For
        // example, 576 dots over content 1152 px wide gives 0.5, so a 1240x1754 page becomes
        // 620x877 and the content rect is halved with it. Without this option the page renders at
        // its own size and is only trimmed later.
        if (printSettings.stripLRMargins)
        {
            //打印的纸宽度对应的点数，除以内容区域的宽度，得到缩放比例
            double scaleRate = (double) printWidthDots / (double) contentRect.width();
            pageSize = new Size((int) Math.round(pageSize.getWidth() * scaleRate), (int) Math.round(pageSize.getHeight() * scaleRate));

            // Each edge is rounded on its own, so the scaled content width can differ from
            // printWidthDots by a dot.
            contentRect = new Rect(
                    (int) Math.round(contentRect.left * scaleRate),
                    (int) Math.round(contentRect.top * scaleRate),
                    (int) Math.round(contentRect.right * scaleRate),
                    (int) Math.round(contentRect.bottom * scaleRate)
            );
            android.util.Log.v("PrintJobUtils", "printJob: scaledPageSize:" + pageSize.toString() + " scaledContentRect:" + String.format(Locale.CHINA, "%d,%d %dx%d", contentRect.left, contentRect.top, contentRect.width(), contentRect.height()));
        }

        // The whole selection prints once per copy. Within a copy, each page prints pageCopies
        // times in a row.
        for (int totalCopiesIndex = 0; totalCopiesIndex < printSettings.copies; totalCopiesIndex++) {
            // All pages are walked and filtered by range, so a cancel is also noticed on pages
            // that are skipped.
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                logger.log("PrintJobUtils printJobWithoutDisconnect totalCopiesIndex:%d pageIndex:%d", totalCopiesIndex, pageIndex);
                if(canceller.canceled)
                {
                    logger.log("PrintJobUtils printJobWithoutDisconnect Canceled");
                    return new PrintResult(false, "Canceled");
                }
                //当前页是否在当前打印范围
                if(!PageRangeMatcher.matches(pageIndex, printSettings.pageRanges)) {
                    //当前页不在打印范围
                    continue;
                }
                //读取页面图片,如果出错则为NULL。
                Bitmap pageBitmap = DocumentRenderer.renderFile(documentPath, pageIndex, pageSize, contentRect, 0);

                if (pageBitmap != null) {
                    // Trims the excess width evenly from both sides to keep the content centred.
                    // For example, 601 px against a 384-dot limit gives 217, cut as 108 on the
                    // left and 109 on the right.
                    if(pageBitmap.getWidth() > printSettings.maxPrintableWidth && printSettings.maxPrintableWidth > 0){
                        int total_inset = pageBitmap.getWidth() - printSettings.maxPrintableWidth;
                        int inset = total_inset / 2;
                        pageBitmap = BitmapUtils.cropByInsets(pageBitmap, inset, total_inset - inset, 0, 0);
                    }
                }

                if(pageBitmap != null){
                    boolean cropTop = true;
                    boolean cropBottom = true;
                    // Gap and mark paper keep the white space above the content; on other paper
                    // it is cropped. The white space below is always cropped.
                    switch (printSettings.paperType){
                        case CAPrintCommon.CAPaperTypeGapPaper:
                        case CAPrintCommon.CAPaperTypeMarkPaper:
                            cropTop = false;
                            break;
                    }
                    pageBitmap = BitmapUtils.cropMargins(pageBitmap,false, false, cropTop, cropBottom);
                }

                if(pageBitmap != null){
                    // The file name depends only on pageIndex, so every copy and every later job
                    // writes to the same path for that page.
                    BitmapUtils.saveBitmapAsPng(pageBitmap ,printSettings.cacheDirectory+"/printJob."+pageIndex+".png");
                }

                // A null from rendering or cropping, or an empty bitmap, ends the whole job rather
                // than skipping the page.
                if (pageBitmap == null || pageBitmap.getWidth() <= 0 || pageBitmap.getHeight() <= 0)
                {
                    logger.log("PrintJobUtils printJobWithoutDisconnect Unable to retrive print bitmap");
                    return new PrintResult(false, "Unable to retrive print bitmap");
                }
                android.util.Log.v("PrintJobUtils", "printJob: "+String.format(Locale.CHINA, "bitmap(%d/%d) %dx%d", pageIndex + 1, pageCount, pageBitmap.getWidth(), pageBitmap.getHeight()));

                // pageCopies is the per-page copy count. A value of zero or less prints nothing and
                // still reports success.
                for (int pageCopiesIndex = 0; pageCopiesIndex < printSettings.pageCopies; pageCopiesIndex++) {
                    logger.log("PrintJobUtils printJobWithoutDisconnect pageCopiesIndex:%d", pageCopiesIndex);
                    // Checked before every copy, so a cancel takes effect between two prints of
                    // the same page.
                    if(canceller.canceled)
                    {
                        logger.log("PrintJobUtils printJobWithoutDisconnect Canceled");
                        return new PrintResult(false, "Canceled");
                    }
                    // Status is read before each print so that a disconnect or printer error stops
                    // the job before more data is sent.
                    CAPrinterStatus print_paper_status = CAPrintCommon.getPrinterStatus(connector);
                    //返回 NULL 代表打印机断开了连接
                    if (print_paper_status == null)
                    {
                        logger.log("PrintJobUtils printJobWithoutDisconnect Disconnected");
                        return new PrintResult(false, "Disconnected");
                    }
                    else if(print_paper_status.ERROR_OCCURED()) {
                        logger.log("PrintJobUtils printJobWithoutDisconnect ERROR_OCCURED "+print_paper_status.toString());
                        return new PrintResult(false, print_paper_status.toString());
                    }

                    // Non-final prints take the middle-page feed, cut and wait settings.
                    int feedAfterPrint = printSettings.middlePageFeed;
                    int cutAfterPrint = printSettings.middlePageCut;
                    boolean waitForResult = printSettings.middlePageWaitFinished;

                    //最后一页的份数特殊处理
                    if(totalCopiesIndex == printSettings.copies -1
                            && pageCopiesIndex == printSettings.pageCopies -1
                            && DocumentRenderer.isPageSelected(pageIndex, pageCount, printSettings.pageRanges)
                    ) {
                        // Used only for the final copy of the final pass on a page for which
                        // isPageSelected holds; every earlier print takes the middle-page values.
                        feedAfterPrint = printSettings.lastPageFeed;
                        cutAfterPrint = printSettings.lastPageCut;
                        waitForResult = printSettings.lastPageWaitFinished;
                    }
                    //是否使用黑标定位
                    final int setIsUseBlackLabelPositioning = 0;
                    // A waited print may block for up to 180000 ms (three minutes); otherwise a
                    // timeout of 0 is passed.
                    int timeout = waitForResult ?  3 * 60 * 1000 : 0;

                    //打印位图到打印机
                    logger.log("PrintJobUtils printJobWithoutDisconnect printBitmap started");
                    // Black-label positioning is always passed as false, because the constant
                    // above is 0.
                    boolean print_paper_ok = CAPrintCommon.printBitmap(connector, pageBitmap, printSettings.binarizationMethod, printSettings.compressionLevel, printSettings.paperType, printSettings.printAlignment, printSettings.printSpeed, printSettings.printDensity, setIsUseBlackLabelPositioning == 1, feedAfterPrint, cutAfterPrint, timeout);
                    logger.log("PrintJobUtils printJobWithoutDisconnect printBitmap "+((print_paper_ok ? "success" : "failed")));
                    // A failed print ends the job only if the re-read status shows a disconnect or
                    // an error; otherwise the loop continues with the next copy or page.
                    if (!print_paper_ok) {
                        //打印位图失败，重新读一次打印机状态
                        print_paper_status = CAPrintCommon.getPrinterStatus(connector);
                        if (print_paper_status == null)
                        {
                            logger.log("PrintJobUtils printJobWithoutDisconnect Disconnected");
                            return new PrintResult(false, "Disconnected");
                        }
                        else if(print_paper_status.ERROR_OCCURED()) {
                            logger.log("PrintJobUtils printJobWithoutDisconnect ERROR_OCCURED "+print_paper_status.toString());
                            return new PrintResult(false, print_paper_status.toString());
                        }
                    }
                }
            }
        }
        LogHolder.logger.log("PrintJobUtils printJobWithoutDisconnect finished success");
        // Reached only after every copy has been printed; the connection is left open for the
        // caller.
        return new PrintResult(true, "Print Success");
    }
}
