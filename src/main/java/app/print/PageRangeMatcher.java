/*
 * Works out which pages a print job's PageRange list selects, and measures PDFs for rendering. The
 * size helpers open a MuPdfRenderer, read the first page's bounds at the renderer's integer zoom,
 * and destroy the document in a finally. getPdfContentRect then renders every selected page at
 * that first-page size through PdfPageBitmaps and merges their inked areas found by margin
 * detection. renderPdfPage scales one page to a given width. Every call reopens the file by its
 * path, so no renderer outlives a call.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.print.PageRange;
import android.util.Size;

import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.RectI;

/**
 * Page-range tests and the PDF page measures that DocumentRenderer needs. PDF sizes are pixels at
 * MuPdfRenderer's resolution, the page size that MuPdfRenderer.renderPage draws at zoom 1.
 */
public class PageRangeMatcher {
    /**
     * Page indexes are zero-based and both ends of a PageRange are included; ALL_PAGES covers every
     * page.
     */
    public static boolean matches(int pageIndex, PageRange[] ranges) {
        // Null ranges select nothing. For example, ranges [2,4] and [7,7] select pages 2, 3, 4 and
        // 7, and null entries in the array are skipped.
        if (ranges == null) {
            return false;
        }
        for (PageRange range : ranges) {
            if (range != null && pageIndex >= range.getStart() && pageIndex <= range.getEnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Size of the first page.
     */
    public static Size getPdfPageSize(String path) {
        MuPdfRenderer renderer = new MuPdfRenderer(path);
        try {
            return firstPageSize(renderer);
        } finally {
            renderer.document.destroy();
        }
    }

    private static Size firstPageSize(MuPdfRenderer renderer) {
        // With resolution 160 the zoom is 2, so a 595 by 842 point page measures 1190 by 1684.
        renderer.gotoPage(0);
        float zoom = renderer.resolution / 72;
        RectI bounds = new RectI(renderer.page.getBounds().transform(new Matrix(zoom, zoom)));
        return new Size(bounds.x1 - bounds.x0, bounds.y1 - bounds.y0);
    }

    /**
     * Union of the non-white areas of the pages in ranges, each rendered at the first page's
     * size. Returns null when cancelled or when no page is in the ranges.
     */
    public static Rect getPdfContentRect(String path, PageRange[] ranges, CancelFlag cancel) {
        MuPdfRenderer renderer = new MuPdfRenderer(path);
        Size size;
        int pageCount;
        // The renderer only supplies the size and page count, and it is destroyed before the loop,
        // since each page is rendered again from the path.
        try {
            size = firstPageSize(renderer);
            pageCount = renderer.pageCount;
        } finally {
            renderer.document.destroy();
        }
        // Each page is drawn whole into a bitmap of the first page's size. Pages of other sizes
        // are therefore stretched to it, and all the rects share one coordinate space.
        Rect full = new Rect(0, 0, size.getWidth(), size.getHeight());
        Rect content = null;
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            // Cancellation is checked once per page, before any rendering, and it throws away the
            // union built so far.
            if (cancel != null && cancel.canceled) {
                return null;
            }
            if (!matches(pageIndex, ranges)) {
                continue;
            }
            Bitmap bitmap = PdfPageBitmaps.renderPageBitmap(path, pageIndex, size, full);
            // A page that fails to render adds nothing; if every selected page fails, the result
            // stays null.
            if (bitmap == null) {
                continue;
            }
            BitmapUtils.Margins margins = BitmapUtils.detectMargins(bitmap);
            // The margins become an inset rect: a 1190-wide page with left margin 100 and right
            // margin 90 gives x from 100 to 1100.
            Rect pageContent = new Rect(margins.left, margins.top, bitmap.getWidth() - margins.right, bitmap.getHeight() - margins.bottom);
            if (content == null) {
                content = pageContent;
            } else {
                // union enlarges content in place to cover both rects; the first page's rect
                // serves as the accumulator.
                content.union(pageContent);
            }
        }
        return content;
    }

    /**
     * The page scaled to width, keeping its aspect ratio.
     */
    public static Bitmap renderPdfPage(String path, int index, int width) {
        Size size = getPdfPageSize(path);
        // Computed in double and rounded: a 1190 by 1684 page at width 384 gives 1684 × 384 / 1190
        // = 543.4, so the height is 543.
        int height = (int) Math.round((double) size.getHeight() * width / size.getWidth());
        return PdfPageBitmaps.renderPageBitmap(path, index, new Size(width, height), new Rect(0, 0, width, height));
    }
}
