/*
 * Fills the item's full width by height area with a single color, converted from millimetres to
 * pixels at dpi and drawn under the given translation, rotation and zoom. computeSize is empty, so
 * the caller must set width and height before anything is drawn.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class DSItemRect extends DSItemView {
    public DSItemRect(Context context) {
        super(context, 4);
    }

    public int color = Color.WHITE;

    @Override
    public void drawItem(Canvas canvas, double translateXmm, double translateYmm, double rotateDegree, double zoom) {
        if(this.width <= 0 ||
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
        paint.setColor(this.color);
        // For example, 10 mm at 203 dpi is about 79.9 px; zoom is applied afterwards by the canvas
        // scale, not here.
        float widthPixel = (float)((this.width/25.4)*this.dpi);
        float heightPixel = (float)((this.height/25.4)*this.dpi);
        canvas.drawRect(0,0,widthPixel,heightPixel,paint);
        canvas.restore();
    }

    @Override
    public void computeSize() {

    }
}
