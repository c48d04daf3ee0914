// Stand-in for the printer maker's native QR code encoder (see AutoReplyPrint), handing the
// encoding on to ZXing: one pixel a module.
package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class NZQrcode {
    public static class NZQrcodeHelper {
        /** Version 0 picks the smallest that fits; ecc 0..3 is L, M, Q, H. Null when data is null. */
        public static Bitmap GetQrcodeBitmap(String data, int version, int ecc, int margin, int color) {
            try {
                Map<EncodeHintType, Object> hints = new HashMap<>();
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.values()[ecc]);
                hints.put(EncodeHintType.MARGIN, margin);
                if (version > 0) {
                    hints.put(EncodeHintType.QR_VERSION, version);
                }
                BitMatrix modules = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, hints);
                Bitmap bitmap = Bitmap.createBitmap(modules.getWidth(), modules.getHeight(), Bitmap.Config.ARGB_8888);
                for (int y = 0; y < modules.getHeight(); y++) {
                    for (int x = 0; x < modules.getWidth(); x++) {
                        bitmap.setPixel(x, y, modules.get(x, y) ? color : Color.TRANSPARENT);
                    }
                }
                return bitmap;
            } catch (Throwable e) {
                return null;
            }
        }
    }
}
