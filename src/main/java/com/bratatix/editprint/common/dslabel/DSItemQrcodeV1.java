/*
 * Sizes a QR code by a whole-number multiplier. computeSize regenerates the bitmap and grows width
 * and height to the bitmap size times qrcodeScale. fitScale finds the largest multiplier that fits
 * a given box, and drawItem scales the canvas by qrcodeScale times zoom before drawing. fitScale
 * reads the cached bitmap, so computeSize must have run first. A new qrcodeScale changes the size
 * only on the next computeSize, which can grow the item but never shrink it.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.bratatix.autoreplyprint.NZQrcode;

/**
 * QR code label item, passed item type 10; qrcodeScale is a whole-number pixel multiplier used for
 * both the measured size and the drawing.
 */
public class DSItemQrcodeV1 extends DSItemView {
    public DSItemQrcodeV1(Context context) {
        super(context, 10);
    }

    public int qrcodeScale = 0;
    public Bitmap qrcodeBitmap = null;

    /**
     * Always returns (0,0); qrcodeBitmap must be non-null, since the size calls dereference it.
     */
    public Point getQrcodeBitmapPosition() {
        float x = 0;
        float y = 0;
        qrcodeBitmap.getWidth();
        qrcodeBitmap.getHeight();
        return new Point(Math.round(x),Math.round(y));
    }

    @Override
    public void drawItem(Canvas canvas, double translateXmm, double translateYmm, double rotateDegree, double zoom) {
        if(null == qrcodeBitmap ||
           qrcodeBitmap.getWidth() <= 0 ||
           qrcodeBitmap.getHeight() <= 0 ||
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
        // The same factor on both axes keeps modules square; a qrcodeScale of 0 collapses the
        // drawing.
        canvas.scale((float)(this.qrcodeScale*zoom),(float)(zoom*this.qrcodeScale));
        paint.setAntiAlias(false);
        // With bitmap filtering off, the enlarged modules stay crisp blocks instead of being
        // blurred.
        paint.setFilterBitmap(false);
        canvas.drawBitmap(qrcodeBitmap,0,0,paint);
        canvas.restore();
    }

    @Override
    public void computeSize() {
        qrcodeBitmap = NZQrcode.NZQrcodeHelper.GetQrcodeBitmap(
                null,
                0,
                0,
                0,
                Color.BLACK);
        DSItemUtil.Geometry.Coordinate contentSize;
        // Only null is checked here, so an empty bitmap gives a 0 by 0 content size and leaves the
        // item size unchanged.
        if(null != qrcodeBitmap) {
            // For example, a 25 px bitmap at 203 dpi with qrcodeScale 4 is 25/203*25.4*4, about
            // 12.5 mm.
            double width = (qrcodeBitmap.getWidth()/this.dpi*25.4)*this.qrcodeScale;
            double height = (qrcodeBitmap.getHeight()/this.dpi*25.4)*this.qrcodeScale;
            contentSize = new DSItemUtil.Geometry.Coordinate(width,height);
        } else {
            contentSize = new DSItemUtil.Geometry.Coordinate(0,0);
        }

        // Grow-only: a larger size set by the caller survives, so lowering qrcodeScale does not
        // shrink the item.
        if(this.width < contentSize.x) {
            this.width = contentSize.x;
        }

        if(this.height < contentSize.y) {
            this.height = contentSize.y;
        }
    }

    /**
     * Returns the largest whole multiplier at which the cached bitmap fits in widthMm by heightMm,
     * or 0 when there is no usable bitmap. Each axis is converted to pixels and divided by the
     * bitmap size, the smaller ratio wins, and the cast truncates. For example, 30 by 20 mm at 203
     * dpi with a 25 px code gives min(9.59, 6.39), so the result is 6.
     */
    public int fitScale(double widthMm,double heightMm) {
        if(null == qrcodeBitmap ||
                qrcodeBitmap.getWidth() <= 0 ||
                qrcodeBitmap.getHeight() <= 0) {
            return 0;
        }
        return (int)Math.min(widthMm/25.4*dpi / qrcodeBitmap.getWidth(),
                heightMm/25.4*dpi / qrcodeBitmap.getHeight());
    }
}
