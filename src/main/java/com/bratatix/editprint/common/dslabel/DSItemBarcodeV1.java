/*
 * Builds a barcode bitmap whose bar height comes from barcodeHeight in millimetres and whose unit
 * width comes from unitWidth, then draws it as a label item. computeSize regenerates the bitmap
 * and only grows width and height to fit it, so a larger size already set by the caller is kept.
 * drawItem draws the cached bitmap at the item origin under the given translation, rotation and
 * zoom, and draws nothing until computeSize has produced a non-empty bitmap.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.bratatix.autoreplyprint.NZBarcode;

/**
 * Barcode label item, passed item type 9; barcode height and unit width come from fields.
 */
public class DSItemBarcodeV1 extends DSItemView {
    public DSItemBarcodeV1(Context context) {
        super(context, 9);
    }

    /**
     * Bar height in mm, converted to pixels at dpi just before the bitmap is built.
     */
    public double barcodeHeight = 0;
    public int unitWidth = 0;
    public int barcodeType = 8;
    public Bitmap barcodeBitmap = null;

    /**
     * Always returns (0,0); barcodeBitmap must be non-null, since the size calls dereference it.
     */
    public Point getBarcodeBitmapPosition() {
        float x = 0;
        float y = 0;
        barcodeBitmap.getWidth();
        barcodeBitmap.getHeight();
        return new Point(Math.round(x),Math.round(y));
    }

    /**
     * Always 0, matching the text height of 0 that computeSize passes to the helper.
     */
    public int getBarcodeBottomTextHeight() {
        return 0;
    }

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
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        canvas.drawBitmap(barcodeBitmap,0.0f,0.0f,paint);
        canvas.restore();
    }
    @Override
    public void computeSize() {
        // Millimetres to pixels, rounded: 10 mm at 203 dpi is 10/25.4*203 ≈ 79.9, so the bitmap is
        // 80 px tall.
        int barcodeHeightPixel = (int)Math.round(this.barcodeHeight/25.4*this.dpi);
        int barcodeTextHeightPixel = 0;
        barcodeBitmap = NZBarcode.NZBarcodeHelper.GetBarcodeBitmap(
                this.barcodeType,
                this.unitWidth,
                barcodeHeightPixel,
                barcodeTextHeightPixel,
                Color.BLACK,
                null);
        DSItemUtil.Geometry.Coordinate contentSize;
        // When the bitmap is missing or empty, or dpi is 0, the content size is 0 by 0, so width
        // and height stay as they are.
        if(null != barcodeBitmap &&
                barcodeBitmap.getWidth() > 0 &&
                barcodeBitmap.getHeight() > 0 &&
                this.dpi > 0) {
            double width = barcodeBitmap.getWidth()/this.dpi*25.4;
            double height = barcodeBitmap.getHeight()/this.dpi*25.4;
            contentSize = new DSItemUtil.Geometry.Coordinate(width,height);
        } else {
            contentSize = new DSItemUtil.Geometry.Coordinate(0,0);
        }

        // Grow-only: a 30 mm wide item holding a 25.4 mm barcode stays 30 mm, while a 20 mm item
        // grows to 25.4 mm.
        if(this.width < contentSize.x) {
            this.width = contentSize.x;
        }

        if(this.height < contentSize.y) {
            this.height = contentSize.y;
        }
    }
}
