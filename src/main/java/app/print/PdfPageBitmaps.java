/*
 * Renders one PDF page through MuPdfRenderer into an ARGB_8888 bitmap of the requested size and
 * crops sourceRect out of it, clipped to the bitmap's bounds. Afterwards it destroys the
 * renderer's display list, page and document while holding the renderer's lock, nulling each
 * field. Errors are printed and leave the result null.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Size;

public class PdfPageBitmaps {

    /**
     * pageIndex is zero-based, checked against pageCount. Returns null when the index is out of
     * range, the size is missing or not positive, sourceRect is null or degenerate, or the clipped
     * region is empty.
     */
    public static Bitmap renderPageBitmap(String filePath, int pageIndex, Size expectBitmapSize, Rect sourceRect) {
        Bitmap bitmap = null;
        MuPdfRenderer renderer = null;
        try {
            renderer = new MuPdfRenderer(filePath);
            int totalPageCount = renderer.pageCount;
            if ((pageIndex >= 0 && pageIndex < totalPageCount) && expectBitmapSize != null && expectBitmapSize.getWidth() > 0 && expectBitmapSize.getHeight() > 0) {
                Bitmap origBitmap = Bitmap.createBitmap(expectBitmapSize.getWidth(), expectBitmapSize.getHeight(), Bitmap.Config.ARGB_8888);
                if (origBitmap != null) {
                    int totalWidth = expectBitmapSize.getWidth();
                    int totalHeight = expectBitmapSize.getHeight();
                    // The full requested size and zero offsets are passed, so sourceRect is read
                    // in the rendered bitmap's pixel space.
                    renderer.renderPage(origBitmap, pageIndex, totalWidth, totalHeight, 0, 0, null);
                    if (sourceRect != null &&
                            sourceRect.left >= 0 && sourceRect.top >= 0 && sourceRect.width() > 0 && sourceRect.height() > 0
                    ) {
                        int left = sourceRect.left;
                        int top = sourceRect.top;
                        int width = sourceRect.width();
                        int height = sourceRect.height();
                        // Only the size is clipped, never the origin: with a bitmap width of 400,
                        // left 350 and width 100, width becomes 50.
                        if (left + width > origBitmap.getWidth()) {
                            //left处于安全位置，width超过上限
                            //max width=bitmap.getWidth()-left
                            width = origBitmap.getWidth() - left;
                        }
                        if (top + height > origBitmap.getHeight()) {
                            //top处于安全位置，height超过上限
                            //max height=bitmap.getHeight()-top
                            height = origBitmap.getHeight() - top;
                        }

                        if (left >= 0 && left < origBitmap.getWidth() &&
                                top >= 0 && top < origBitmap.getHeight() &&
                                width > 0 && height > 0) {

                            bitmap = Bitmap.createBitmap(origBitmap, left, top, width, height);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // If the renderer was never constructed there is nothing to release, so the method
            // returns early. Otherwise it falls through to the cleanup.
            if (renderer == null)
                return bitmap;
        }

        try {
            // Releases the display list, then the page, then the document, nulling each field so
            // later use of the renderer sees them gone.
            synchronized (renderer) {
                if (renderer.displayList != null)
                    renderer.displayList.destroy();
                renderer.displayList = null;
                if (renderer.page != null)
                    renderer.page.destroy();
                renderer.page = null;
                if (renderer.document != null)
                    renderer.document.destroy();
                renderer.document = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }


        return bitmap;
    }

}
