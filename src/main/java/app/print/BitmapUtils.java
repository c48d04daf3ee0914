/*
 * Finds the pure-white border of a bitmap and crops, rotates and saves bitmaps. detectMargins
 * converts every pixel to an 8-bit gray value, compositing transparency over white. It then counts
 * fully white rows from the bottom and top and fully white columns from the right and left.
 * cropMargins and BitmapFileUtils.getContentRect consume these counts. The crop helpers funnel
 * into cropToRect, which, like rotateBitmap and saveBitmapAsPng, catches any throwable and returns
 * null or false instead of throwing.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    /**
     * Border thicknesses in pixels; right and bottom are counts measured from the far edge, not
     * coordinates.
     */
    public static class Margins {
        public int left, top, right, bottom;

        public Margins(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    // 裁剪 Bitmap 的辅助方法
    public static Margins detectMargins(Bitmap origBitmap) {
        // One gray byte per pixel in row-major order with a stride equal to the width; it stays
        // null if conversion fails, and then all four margins come back as zero.
        byte[] bitmapGrayData = null;
        try {
            // 将 Bitmap 转换为黑白图像
            int bitmapPixels = origBitmap.getWidth() * origBitmap.getHeight();
            int[] pixelData = new int[bitmapPixels];
            origBitmap.getPixels(pixelData, 0, origBitmap.getWidth(), 0, 0, origBitmap.getWidth(), origBitmap.getHeight());
            bitmapGrayData = new byte[bitmapPixels];

            // 获取像素并转换为灰度
            for (int i = 0; i < bitmapPixels; i++) {
                int pixel = pixelData[i];

                // 将ARGB统一转换为RGB
                double alpha = ((pixel >> 24) & 0xFF) / 255.0;
                // alpha now holds transparency: 0 for an opaque pixel and 1 for a fully
                // transparent one.
                alpha = 1.0 - alpha;

                // 提取灰度值的简单方法
                bitmapGrayData[i] = (byte) Math.round(0.114 * (pixel & 0xFF) + (0.587 * ((pixel >> 8) & 0xFF) + 0.299 * ((pixel >> 16) & 0xFF)));
                // 根据透明度计算最终灰度值
                bitmapGrayData[i] = (byte) Math.round(255 * alpha + (bitmapGrayData[i] & 0xFF) * (1 - alpha));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            bitmapGrayData = null;
        }

        try {
            if (bitmapGrayData != null) {
                int width = origBitmap.getWidth();
                int height = origBitmap.getHeight();
                int yuvPitch = origBitmap.getWidth();

                // Counts rows from the bottom until the first row holding any pixel that is not
                // exactly 255.
                int row_start_bottom = height - 1;
                int row_count_bottom = 0;
                for (int y = row_start_bottom; y >= 0; --y) {
                    if (!isRowUniform(bitmapGrayData, y * width + 0, yuvPitch, (byte) 0xFF)) {
                        break;
                    }
                    ++row_count_bottom;
                }
                // An all-white image would count every row; this caps the count at height - 1, so
                // a 10-row white image reports a bottom margin of 9.
                if (row_count_bottom > row_start_bottom) {
                    row_count_bottom = row_start_bottom;
                }

                int row_start_top = 0;
                int row_count_top = 0;
                for (int y = row_start_top; y < height; ++y) {
                    if (!isRowUniform(bitmapGrayData, y * width + 0, yuvPitch, (byte) 0xFF)) {
                        break;
                    }
                    ++row_count_top;
                }
                // The top count is capped by the same height - 1 limit as the bottom count.
                if (row_count_top > row_start_bottom) {
                    row_count_top = row_start_bottom;
                }

                // Each column is walked downward by stepping the offset one pitch per row, and it
                // counts only when all height pixels are 255.
                int col_start_right = yuvPitch - 1;
                int col_count_right = 0;
                for (int x = col_start_right; x >= 0; --x) {
                    int count = 0;
                    int offset = x;
                    while ((count < height) && (bitmapGrayData[offset] & 0xFF) == 0xFF) {
                        offset += yuvPitch;
                        count += 1;
                    }
                    if (count == height) {
                        col_count_right += 1;
                    } else {
                        break;
                    }
                }
                // Caps the right count at width - 1, mirroring the row caps.
                if (col_count_right > col_start_right) {
                    col_count_right = col_start_right;
                }

                int col_start_left = 0;
                int col_count_left = 0;
                for (int x = col_start_left; x < yuvPitch; ++x) {
                    int count = 0;
                    int offset = x;
                    while ((count < height) && (bitmapGrayData[offset] & 0xFF) == 0xFF) {
                        offset += yuvPitch;
                        count += 1;
                    }
                    if (count == height) {
                        col_count_left += 1;
                    } else {
                        break;
                    }
                }
                // The left count is capped by the same width - 1 limit as the right count.
                if (col_count_left > col_start_right) {
                    col_count_left = col_start_right;
                }

                return new Margins(col_count_left, row_count_top, col_count_right, row_count_bottom);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Zero margins are returned when gray conversion failed or the scan threw.
        return new Margins(0, 0, 0, 0);
    }

    // 辅助方法：检查某一行是否均匀
    public static boolean isRowUniform(byte[] yuvBuffer, int offset, int width, byte leadingPixel) {
        // The comparison is on signed bytes, so a leadingPixel of (byte) 0xFF, which is -1,
        // matches a gray value of 255. A width of 0 returns true.
        for (int x = 0; x < width; ++x) {
            if (yuvBuffer[offset + x] != leadingPixel) {
                return false;
            }
        }
        return true;
    }

    // 根据给定的切割区域裁剪 Bitmap
    public static Bitmap cropByInsets(Bitmap bitmap, int left, int right, int top, int bottom) {
        // Insets arrive in left, right, top, bottom order, unlike Margins. They become Rect
        // coordinates: a 100x80 bitmap with insets 10, 5, 2, 3 gives Rect(10, 2, 95, 77).
        int width = bitmap.getWidth() - right; // 右侧保留
        int height = bitmap.getHeight() - bottom; // 底部保留

        return cropToRect(bitmap, new Rect(left, top, width, height));
    }

    // 裁剪 Bitmap
    public static Bitmap cropMargins(Bitmap bitmap, boolean enableLeft, boolean enableRight, boolean enableTop, boolean enableBottom) {
        // Each flag decides whether that side's detected margin is cut. A disabled side keeps the
        // bitmap's full edge.
        Margins margins = detectMargins(bitmap);

        int left = 0;
        int top = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (enableLeft) {
            left = left + margins.left;
        }

        if (enableRight) {
            width = width - margins.right;
        }

        if (enableTop) {
            top = top + margins.top;
        }

        if (enableBottom) {
            height = height - margins.bottom;
        }

        return cropToRect(bitmap, new Rect(left, top, width, height));
    }

    /**
     * Width and height come from right - left and bottom - top. An empty or out-of-bounds rect
     * makes createBitmap throw, and the caller receives null.
     */
    public static Bitmap cropToRect(Bitmap bitmap, Rect rect) {
        try {
            return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * The matrix rotates about the origin and createBitmap sizes the result to the rotated bounds,
     * so 90 degrees turns a 100x50 bitmap into 50x100. Filtering is enabled.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Any existing file is deleted first. The result is what compress reports, and the stream is
     * closed in the finally block even when compress throws.
     */
    public static boolean saveBitmapAsPng(Bitmap bitmap, String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                return saved;
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

}
