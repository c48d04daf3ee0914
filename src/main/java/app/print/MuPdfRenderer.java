/*
 * Opens a document through MuPDF and draws single pages into Android bitmaps. The constructor
 * opens and lays out the document and counts its pages. renderPage moves to the requested page
 * through gotoPage, builds that page's display list once, and replays it into the bitmap through a
 * scaling matrix. The current Page and DisplayList are shared state: gotoPage frees both whenever
 * the page changes, so a cached display list always belongs to the loaded page. Callers own
 * document and must destroy it when they are done.
 */
package app.print;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.fitz.DisplayList;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.NativeDevice;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.RectI;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;

/**
 * Holds one opened document plus a cached page and display list. The synchronized methods
 * serialize use of that shared state.
 */
public class MuPdfRenderer {
    public int pageCount = -1;
    public int currentPage;
    public int resolution;
    public Document document;
    public Page page;
    public DisplayList displayList;

    public MuPdfRenderer(String filePath) {
        document = Document.openDocument(filePath);
        //relayout the document
        document.layout(312, 504, 10);

        pageCount = document.countPages();
        resolution = 160;
        // When the document has pages, -1 equals no clamped index, so the first gotoPage always
        // loads one.
        currentPage = -1;
    }

    /**
     * Draws page so that it fills totalWidth by totalHeight pixels. pageLeft and pageTop are the
     * bitmap's origin in that full-size rendering, so a bitmap smaller than the page receives just
     * that patch. Repeated calls for the same page reuse the cached display list.
     */
    public synchronized void renderPage(Bitmap bitmap, int page, int totalWidth, int totalHeight, int pageLeft, int pageTop, Cookie cookie) {
        gotoPage(page);

        if (displayList == null)
            displayList = this.page.toDisplayList();
        // Integer division: 160/72 is 2, not 2.22. The scale applied below rescales to totalWidth
        // x totalHeight anyway.
        float zoom = resolution / 72;
        Matrix ctm = new Matrix(zoom, zoom);
        RectI bbox = new RectI(this.page.getBounds().transform(ctm));
        // The page is stretched per axis to fill the target. For a 612x792pt page at zoom 2, the
        // bbox is 1224x1584, and totalWidth 612 gives xScale 0.5.
        float xScale = (float) totalWidth / (float) (bbox.x1 - bbox.x0);
        float yScale = (float) totalHeight / (float) (bbox.y1 - bbox.y0);
        // Combines with the zoom, so page points map straight to target pixels; with the numbers
        // above, 2 times 0.5 gives 1 pixel per point across.
        ctm.scale(xScale, yScale);

        NativeDevice dev = new AndroidDrawDevice(bitmap, pageLeft, pageTop);
        // The finally closes and destroys the native draw device on every path, including when
        // running the list throws.
        try {
            this.displayList.run(dev, ctm, null);
        } finally {
            dev.close();
            dev.destroy();
        }
    }

    /**
     * Clamps page into [0, pageCount-1]. On a change, the old page and display list are released,
     * and renderPage rebuilds the list lazily.
     */
    public final synchronized void gotoPage(int page) {
        // Example: with 5 pages, 9 becomes 4 and -3 becomes 0. Asking for the page that is already
        // current keeps the cached page and list.
        if (page > pageCount - 1)
            page = pageCount - 1;
        else if (page < 0)
            page = 0;
        if (page != currentPage) {
            currentPage = page;
            if (this.page != null)
                this.page.destroy();
            this.page = null;
            if (displayList != null)
                displayList.destroy();
            displayList = null;
            this.page = document.loadPage(page);
        }
    }
}
