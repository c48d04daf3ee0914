/*
 * A label item with item type 7 whose overrides are both empty, so it draws nothing and keeps
 * whatever size the caller sets.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;

public class DSItemBitmap extends DSItemView {
    public DSItemBitmap(Context context) {
        super(context, 7);
    }

    @Override
    public void drawItem(Canvas canvas, double translateXmm, double translateYmm, double rotateDegree, double zoom) {

    }

    @Override
    public void computeSize() {

    }
}
