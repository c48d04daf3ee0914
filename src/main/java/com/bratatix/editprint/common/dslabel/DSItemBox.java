/*
 * Draws a hollow rectangle outline in a solid color. drawItem fills four bands, each lineWidth
 * thick, along the edges of the width by height area after applying translation, rotation and
 * zoom. computeSize is empty, so the caller must set the size.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class DSItemBox extends DSItemView {
    public DSItemBox(Context context) {
        super(context, 6);
    }

    /**
     * Border thickness in mm; a value of 0 makes every band empty.
     */
    public double lineWidth = 0;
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
        float lineWidth = (float)(this.lineWidth/25.4*this.dpi);
        float widthPixel = (float)((this.width/25.4)*this.dpi);
        float heightPixel = (float)((this.height/25.4)*this.dpi);
        // Draws the top, left, bottom and right bands in turn. For example, a 20 x 10 mm box with
        // 0.5 mm lines at 203 dpi is 159.8 x 79.9 px with bands about 4 px thick.
        canvas.drawRect(0,0,widthPixel,lineWidth,paint);
        canvas.drawRect(0,0,lineWidth,heightPixel,paint);
        canvas.drawRect(0,heightPixel - lineWidth,widthPixel,heightPixel,paint);
        canvas.drawRect(widthPixel - lineWidth,0,widthPixel,heightPixel,paint);
        canvas.restore();
    }

    @Override
    public void computeSize() {

    }
}
