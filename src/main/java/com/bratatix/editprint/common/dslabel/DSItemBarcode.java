/*
 * Builds and draws a barcode as a label item. computeSize asks the barcode helper for a black
 * bitmap and converts its pixel size to millimetres. drawItem then draws that cached bitmap at the
 * origin after applying the given translation, rotation and zoom. computeSize must run first,
 * because drawItem draws nothing while barcodeBitmap is null or width and height are not positive.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bratatix.autoreplyprint.NZBarcode;

public class DSItemBarcode extends DSItemView {
    public DSItemBarcode(Context context) {
        super(context, 2);
    }

    public int barcodeType = 8;
    /**
     * Cached result of the last computeSize; drawItem only draws it and never regenerates it.
     */
    public Bitmap barcodeBitmap = null;

    @Override
    public void drawItem(Canvas canvas, double translateXmm, double translateYmm, double rotateDegree, double zoom) {
        if(null == barcodeBitmap ||
           barcodeBitmap.getWidth() <= 0 ||
           barcodeBitmap.getHeight() <= 0 ||
           this.width <= 0 ||
            this.height <= 0 ||
           zoom <= 0) {
            return;
        }
        if(null == canvas) {
            return;
        }

        Paint paint = new Paint();
        canvas.save();
        canvas.translate((float)translateXmm,(float)translateYmm);
        canvas.rotate((float) rotateDegree);
        float scale = (float)zoom;
        canvas.scale(scale,scale);
        // With antialiasing and bitmap filtering off, scaled bars keep hard pixel edges instead of
        // blurring.
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        canvas.drawBitmap(barcodeBitmap,0.0f,0.0f,paint);
        canvas.restore();
    }
    @Override
    public void computeSize() {
        int barcodeHeightPixel = (int)Math.round(this.dpi*0.0);
        int barcodeUnitWidth = 0;
        int barcodeTextHeightPixel = 0;

        barcodeBitmap = NZBarcode.NZBarcodeHelper.GetBarcodeBitmap(
                this.barcodeType,
                barcodeUnitWidth,
                barcodeHeightPixel,
                barcodeTextHeightPixel,
                Color.BLACK,
                null);
        // The dpi check guards the division below; if any check fails, the item falls back to 10
        // by 6 mm.
        if(null != barcodeBitmap &&
                barcodeBitmap.getWidth() > 0 &&
                barcodeBitmap.getHeight() > 0 &&
                this.dpi > 0) {
            // Pixels to millimetres: a 406 px wide bitmap at 203 dpi gives 406/203*25.4 = 50.8 mm.
            double width = barcodeBitmap.getWidth()/this.dpi*25.4;
            double height = barcodeBitmap.getHeight()/this.dpi*25.4;
            this.width = width;
            this.height = height;
        } else {
            this.width = 10;
            this.height = 6;
        }
    }
}
