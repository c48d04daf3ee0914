// Stand-in for the printer maker's native barcode encoder (see AutoReplyPrint), handing the
// encoding on to ZXing. Barcode types index FORMATS; each module is unit_width dots wide.
package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class NZBarcode {
    public static final NZBarcode INSTANCE = new NZBarcode();
    static final BarcodeFormat[] FORMATS = {BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.CODE_39, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128};

    /** The modules of data as barcode type, one row; null when it can't be encoded. */
    static BitMatrix encode(int type, String data) {
        try {
            return new MultiFormatWriter().encode(data, FORMATS[type], 0, 1);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Width in dots, 0 when data can't be encoded. */
    public int CP_Barcode_GetBarcodeWidth(int type, int unit_width, String data) {
        BitMatrix modules = encode(type, data);
        return modules == null ? 0 : modules.getWidth() * unit_width;
    }

    public static class NZBarcodeHelper {
        /** Bars unit_width dots per module and height dots high; text is not drawn under them. */
        public static Bitmap GetBarcodeBitmap(int type, int unit_width, int height, int text_height, int color, String data) {
            BitMatrix modules = encode(type, data);
            if (modules == null || unit_width <= 0 || height <= 0) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(modules.getWidth() * unit_width, height, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = modules.get(x / unit_width, 0) ? color : Color.TRANSPARENT;
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, pixel);
                }
            }
            return bitmap;
        }
    }
}
