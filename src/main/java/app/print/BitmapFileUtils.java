/*
 * Decodes an image file and either measures its non-white content box or scales the image to a
 * requested size and cuts a region out of it. getContentRect decodes the file and passes the
 * bitmap to BitmapUtils.detectMargins, then turns the four margin counts into a Rect.
 * loadScaledBitmap resizes the decoded bitmap with a scale matrix, then clips sourceRect to the
 * scaled bounds before cropping. Both catch any throwable and report failure only through their
 * return value: an empty rect or null.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;

import java.io.File;

public class BitmapFileUtils {

    /**
     * Margins are subtracted from the far edges, so a 100x50 image with left 10, top 2, right 5
     * and bottom 3 gives Rect(10, 2, 95, 47).
     */
    public static Rect getContentRect(String bmpFilePath) {
        Rect rect = null;
        try {
            File file = new File(bmpFilePath);
            if (file.exists() && file.isFile()) {
                Bitmap origBitmap = BitmapFactory.decodeFile(bmpFilePath);
                if (origBitmap != null) {
                    BitmapUtils.Margins margins = BitmapUtils.detectMargins(origBitmap);
                    rect = new Rect(margins.left, margins.top, origBitmap.getWidth() - margins.right, origBitmap.getHeight() - margins.bottom);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // A missing file, an undecodable file or a thrown error all end here with Rect(0, 0, 0, 0)
        // rather than null.
        if (rect == null) {
            rect = new Rect(0, 0, 0, 0);
        }
        return rect;
    }

    /**
     * sourceRect is read in the coordinates of the scaled bitmap, not the file's own pixels.
     * Returns null when the file is missing or undecodable, when sourceRect is null or degenerate,
     * or when the clipped region is empty.
     */
    public static Bitmap loadScaledBitmap(String bmpFilePath, Size expectBitmapSize, Rect sourceRect) {
        Bitmap BM = null;
        try {
            File file = new File(bmpFilePath);
            if (file.exists() && file.isFile()) {
                Bitmap origBitmap = BitmapFactory.decodeFile(bmpFilePath);
                if (origBitmap != null) {
                    int originBitmapWidth = origBitmap.getWidth();
                    int originBitmapHeight = origBitmap.getHeight();
                    // X and Y are scaled independently, so aspect ratio is not kept: 200x100
                    // scaled to 400x400 uses 2.0 and 4.0. A zero requested width gives scale 0,
                    // createBitmap then throws, and the catch below leaves the result null.
                    float scaleX = (float) expectBitmapSize.getWidth() / originBitmapWidth;
                    float scaleY = (float) expectBitmapSize.getHeight() / originBitmapHeight;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleX, scaleY);
                    origBitmap = Bitmap.createBitmap(origBitmap, 0, 0, originBitmapWidth, originBitmapHeight, matrix, false);
                }
                if (origBitmap != null) {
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

                        // A left or top beyond the bitmap makes the clipped width or height zero
                        // or negative, so that case is rejected here instead of reaching
                        // createBitmap.
                        if (left >= 0 && left < origBitmap.getWidth() &&
                                top >= 0 && top < origBitmap.getHeight() &&
                                width > 0 && height > 0) {

                            BM = Bitmap.createBitmap(origBitmap, left, top, width, height);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return BM;
    }

}
