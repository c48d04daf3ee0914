/*
 * Draws a filled bar with an empty margin above and below it. computeSize sets the item to
 * lineWidth wide and tall enough for lineHeight plus marginY on each side. drawItem fills the bar
 * shifted down by marginY, so computeSize must run before width and height become positive.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class DSItemLineV1 extends DSItemView {
    public DSItemLineV1(Context context) {
        super(context, 11);
    }

    public int color = Color.WHITE;
    public double lineWidth = 0;
    public double lineHeight = 0;
    /**
     * Gap in mm above and below the bar; computeSize adds it twice to the height.
     */
    public double marginY = 2.0;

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
        float left = 0.0f;
        // Because top equals the margin in pixels, the bar sits centred in the height that
        // computeSize produces.
        float top = (float)((this.marginY/25.4)*this.dpi);
        float right = left + (float)((this.lineWidth/25.4)*this.dpi);
        float bottom = top + (float)((this.lineHeight/25.4)*this.dpi);
        paint.setColor(this.color);
        canvas.drawRect(left,top,right,bottom,paint);
        canvas.restore();
    }

    @Override
    public void computeSize() {
        this.width = this.lineWidth;
        // For example, lineHeight 0.5 mm and marginY 2 mm give a 4.5 mm tall item, with the bar
        // drawn from 2 mm to 2.5 mm.
        this.height = this.lineHeight + 2*this.marginY;
    }
}
