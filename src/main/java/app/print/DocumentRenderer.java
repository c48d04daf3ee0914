/*
 * Turns a file path into printable content. Names ending in .pdf (in any letter case) are treated
 * as PDF documents, and every other file is treated as an image. Each public method first checks
 * that the path is an existing regular file, then branches on the extension to a PDF helper or an
 * image helper. Every Throwable is caught, so callers get a fallback value (null, 0, 1, an empty
 * Rect or a 0x0 Size) instead of an exception. The methods share no state and can be called in any
 * order.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.util.Size;

import java.io.File;
import java.util.Locale;

public class DocumentRenderer {
    /**
     * 加载indexPage页的图片
     *
     * @param path      路径
     * @param index     第几页（用于pdf）
     * @param size      分辨率
     * @param clip      裁剪区域
     * @param rotation  旋转参数 (0 表示不旋转)
     * @return          加载的图片, 失败返回 null
     */
    public static Bitmap renderFile(String path, int index, Size size, Rect clip, int rotation) {
        // Stays null if the file is missing, if decoding yields nothing or if any step throws,
        // because the catch below falls through to return it.
        Bitmap bitmap = null;
        try {
            File fileCheck = new File(path);
            if (!fileCheck.exists() || !fileCheck.isFile()) {
                return null;
            }
            if (fileCheck.getName().toLowerCase(Locale.CHINA).endsWith(".pdf")) {
                bitmap = PdfPageBitmaps.renderPageBitmap(path, index, size, clip);
            } else {
                bitmap = BitmapFileUtils.loadScaledBitmap(path, size, clip);
            }
            // Rotation is applied after loading and clipping, so clip refers to the unrotated
            // source.
            if (rotation != 0) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, rotation);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 获取总页数
     *
     * @param path  路径
     * @return              总页数
     */
    public static int getPageCount(String path) {
        // Non-PDF files count as a single page, and so does a missing file or an error in this
        // first block.
        int count = 1;
        try {
            File fileCheck = new File(path);
            if (!fileCheck.exists() || !fileCheck.isFile()) {
                return count;
            }
            if (!fileCheck.getName().toLowerCase(Locale.CHINA).endsWith(".pdf")) {
                return count;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return count;
        }

        // From here on the file is a PDF, so failure to open or parse it reports 0 pages rather
        // than 1.
        count = 0;
        try {
            File fileCheck = new File(path);
            if (!fileCheck.exists() || !fileCheck.isFile()) {
                return count;
            }
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            if (fileDescriptor != null) {
                // Open the rendererd; the descriptor is closed even when the renderer fails
                try {
                    PdfRenderer renderer = new PdfRenderer(fileDescriptor);
                    count = renderer.getPageCount();
                    renderer.close();
                } finally {
                    fileDescriptor.close();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * 加载指定页数的原始图片 (宽度超过 1080 时缩放到 1080)
     *
     * @param path          路径
     * @param index         第几页（用于pdf）
     * @return              加载的图片
     */
    public static Bitmap loadBitmap(String path, int index) {
        Bitmap bitmap = null;
        try {
            File fileCheck = new File(path);
            if (!fileCheck.exists() || !fileCheck.isFile()) {
                return null;
            }
            if (fileCheck.getName().toLowerCase(Locale.CHINA).endsWith(".pdf")) {
                // PDF pages are rendered by the helper, which is handed the same 1080 limit used
                // for images below.
                bitmap = PageRangeMatcher.renderPdfPage(path, index, 1080);
            } else {
                bitmap = BitmapFactory.decodeFile(path);
                // Images wider than 1080 px are shrunk, and narrower ones keep their decoded size.
                if (bitmap != null && bitmap.getWidth() > 1080) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // The same factor scales both axes to keep the aspect ratio, e.g. 2160x1440
                    // gives 0.5 and a 1080x720 result.
                    float scaleWidth = ((float) 1080) / width;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleWidth);
                    // createBitmap applies the matrix to the full source area, and the false flag
                    // turns off filtering while scaling.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 获取文件的打印区域
     *
     * @param path              路径
     * @param range             页面范围
     * @param cancel            取消标志
     * @return                  文件的打印区域
     */
    public static Rect getPageBounds(String path, PageRange[] range, CancelFlag cancel) {
        Rect clip = null;
        try {
            File fileCheck = new File(path);
            if (!fileCheck.exists() || !fileCheck.isFile()) {
                // A missing file yields an empty Rect, never null.
                return new Rect(0, 0, 0, 0);
            }
            if (fileCheck.getName().toLowerCase(Locale.CHINA).endsWith(".pdf")) {
                clip = PageRangeMatcher.getPdfContentRect(path, range, cancel);
            } else {
                clip = BitmapFileUtils.getContentRect(path);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Helper results of null and caught exceptions also become an empty Rect, so callers never
        // receive null.
        if (clip == null) {
            clip = new Rect(0, 0, 0, 0);
        }
        return clip;
    }

    /**
     * 获取文件的宽高
     *
     * @param path          路径
     * @return              文件的宽高 (image单位: px)
     */
    public static Size getFileSize(String path) {
        // A missing file or a thrown error leaves this 0x0 default in place.
        Size size = new Size(0, 0);
        try {
            File fileCheck = new File(path);
            if (!fileCheck.exists() || !fileCheck.isFile()) {
                return size;
            }
            if (fileCheck.getName().toLowerCase(Locale.CHINA).endsWith(".pdf")) {
                size = PageRangeMatcher.getPdfPageSize(path);
            } else {
                size = getImageFileSize(path); //默认图像的情况
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return size;
    }

    /**
     * 获取图片的宽高
     *
     * @param path          路径
     * @return              图片的实际宽高 (单位: px)
     */
    private static Size getImageFileSize(String path) {
        Size size = new Size(0, 0);
        try {
            File fileCheck = new File(path);
            if (!fileCheck.exists() || !fileCheck.isFile()) {
                return size;
            }
            // The whole image is decoded just to read its width and height, and a decode that
            // returns null leaves 0x0.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                size = new Size(bitmap.getWidth(), bitmap.getHeight());
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return size;
    }

    /**
     * 检查页面是否为页面范围列表中选中的最后一页
     *
     * @param index             页码 (0 开始)
     * @param pageCount         总页数
     * @param ranges            页面范围列表
     * @return                  true是选中的最后一页, false不是
     */
    public static boolean isPageSelected(int index, int pageCount, PageRange[] ranges) {
        // Scans from the last page downward, so the first page that matches the ranges is the
        // highest selected one. For example, with 5 pages and a range of 0 to 2, only index 2
        // returns true.
        for (int i = pageCount - 1; i >= 0; -- i) {
            if (!PageRangeMatcher.matches(i, ranges)) {
                continue;
            }
            return index == i;
        }
        // Reached when no page matches or when pageCount is 0 or less.
        return false;
    }
}
