/*
 * Writes test documents. png draws one black rectangle on a white bitmap. pdf builds one page per
 * array of rectangles and turns each top-down rectangle into PDF's bottom-up coordinates. Both
 * create the parent directory first, so a file with no parent directory fails.
 */
package support;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Documents to print: white pages with black rectangles. */
public final class TestFiles {
    public static File png(File file, int width, int height, Rect black) throws IOException {
        // getParentFile is null for a bare file name, and that case throws here.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // A rectangle outside the bitmap is clipped, so the image may have no black at all.
        canvas.drawRect(black, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** One page per array of rectangles {x, y, width, height, ...} in points, on width x height point pages. */
    public static File pdf(File file, float width, float height, float[]... blacks) throws IOException {
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (float[] black : blacks) {
                PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // Sets black fill for every rectangle on the page.
                    content.setNonStrokingColor(0f, 0f, 0f);
                    // PDF y grows upwards; the rectangle is given from the top.
                    for (int i = 0; i + 3 < black.length; i += 4) {
                        // For a band {0, 0, 100, 10} on a 100-point page, the bottom edge is 100 -
                        // 0 - 10 = 90, so the band covers the top 10 points.
                        content.addRect(black[i], height - black[i + 1] - black[i + 3], black[i + 2], black[i + 3]);
                    }
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }
}
