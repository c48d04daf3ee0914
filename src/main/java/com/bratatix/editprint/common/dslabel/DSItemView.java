/*
 * Base view for label items. It stores each item's position and size in millimetres and maps them
 * to screen pixels through dpi and scale. updateLayout turns that geometry into FrameLayout
 * margins and size, resets pivot and rotation, requests a redraw and notifies layout listeners.
 * onDraw hands content drawing to the subclass's drawItem, passing the view's scale as zoom, and
 * adds a green border while selected. Selection changes and touch events are broadcast to their
 * listener lists.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

abstract public class DSItemView extends View {
    public int itemType = 0;
    // position and size in millimetres
    public double marginLeft = 0;
    public double marginTop = 0;
    public double width = 0;
    public double height = 0;
    /**
     * Pixels per inch used for every millimetre-to-pixel conversion; a value of 0 makes
     * updateLayout size the view to 0.
     */
    public double dpi = 0;
    /**
     * Screen zoom applied on top of dpi by updateLayout and passed to drawItem as zoom by onDraw;
     * a value of 0 makes drawItem return early.
     */
    public double scale = 0;

    public boolean selected;
    /**
     * Listeners in each list are called in insertion order, and null entries are skipped.
     */
    public List<SelectionListener> selectionListeners = new ArrayList<>();
    public List<LayoutListener> layoutListeners = new ArrayList<>();
    public List<TouchListener> touchListeners = new ArrayList<>();

    public DSItemView(Context ctx, int itemType) {
        super(ctx);
        this.itemType = itemType;
    }

    public int getItemType() {
        return itemType;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean isSelected) {
        // The equality check stops repeated calls from notifying listeners or relaying out again;
        // the new value is stored first, so listeners see it.
        if(this.selected != isSelected) {
            this.selected = isSelected;
            // fire selection changed listeners
            for (SelectionListener listener : selectionListeners) {
                if (null != listener) {
                    listener.onSelectionChanged(this);
                }
            }
            // Relayout ends in invalidate, so the selection border appears or disappears.
            updateLayout();
        }
    }

    abstract public void drawItem(Canvas canvas, double translateXmm, double translateYmm, double rotateDegree, double zoom);
    @Override
    public void onDraw(Canvas canvas) {
        // The origin is the view's top-left because the layout margins already place the view, and
        // scale makes content drawn at dpi match the view's pixel size.
        drawItem(canvas,0,0,0,scale);
        Paint paint = new Paint();
        int w = getWidth();
        int h = getHeight();
        if (selected) {
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(2);
            // Lines are inset by half the stroke so the full 2 px border stays inside the view
            // bounds instead of being half clipped.
            float LineWidth = paint.getStrokeWidth();
            canvas.drawLine(LineWidth/2,0,LineWidth/2,h,paint);
            canvas.drawLine(w-LineWidth/2,0,w-LineWidth/2,h,paint);
            canvas.drawLine(0,LineWidth/2,w,LineWidth/2,paint);
            canvas.drawLine(0,h-LineWidth/2,w,h-LineWidth/2,paint);
        }
    }

    public abstract void computeSize();
    public void updateLayout() {
        // Millimetres to pixels, then zoom: marginLeft 10 mm at 203 dpi with scale 2 gives 159.8,
        // which the int cast truncates to 159 px.
        double left = marginLeft/25.4*dpi*scale;
        double top = marginTop/25.4*dpi*scale;
        double width = this.width/25.4*dpi*scale;
        double height = this.height/25.4*dpi*scale;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)width,(int)height);
        layoutParams.leftMargin = (int) left;
        layoutParams.topMargin = (int) top;
        setLayoutParams(layoutParams);

        // Pivot and rotation are forced to 0 so the view sits unrotated at its margins; the checks
        // skip setter calls when nothing changes.
        if(getPivotX() != 0) {
            setPivotX(0);
        }
        if(getPivotY() != 0) {
            setPivotY(0);
        }
        if(getRotation() != 0) {
            setRotation(0);
        }
        invalidate();
        // Listeners run after setLayoutParams, so they see the updated size and margins.
        for (LayoutListener listener : layoutListeners) {
            if (null != listener) {
                listener.onLayout(this);
            }
        }
    }

    /**
     * Returning true claims the gesture, so the view keeps receiving the rest of the touch
     * sequence after the initial down event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // fire touch listeners
        for (DSItemView.TouchListener listener : touchListeners) {
            if (null != listener) {
                listener.onTouch(this, event);
            }
        }

        // always consume event
        return true;
    }

    public interface TouchListener {
        void onTouch(DSItemView item, MotionEvent event);
    }

    public interface SelectionListener {
        void onSelectionChanged(DSItemView item);
    }

    public interface LayoutListener {
        void onLayout(DSItemView item);
    }
}
