/*
 * Composes a page-editing surface: a page view with a horizontal ruler along the top and a
 * vertical ruler down the left, sharing an empty corner. Dragging the page fires the page's
 * touch-observer callback, which moves the page offset (pageX, pageY), re-lays out the page, and
 * then recomputes both rulers so their millimetre ranges match the visible part of the page.
 * setPageScale changes the zoom, may snap the page back to the corner, pushes the page's dpi and
 * scale to every item view on it, and refreshes the rulers last.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class DSLabelView extends FrameLayout {


    /*
     * +---+---------+
     * |   |horizontal
     * +---+---------+
     * |  .|
     * |vertical    .|
     * |     pageView|
     * |.............|
     * +-------------+
     */

    public DSLabelView(Context context) {
        // Uses 20 dp for both the top ruler's height and the left ruler's width.
        this(context,20,20);
    }

    public DSRulerView horizontalRuler;
    public DSRulerView verticalRuler;
    public DSPageView pageView;
    /**
     * Holds the last raw pointer position between touch events, so each move applies only the
     * motion since the previous event.
     */
    public TouchPoint touchPoint = new TouchPoint();
    public class TouchPoint {
        public float lastX;
        public float lastY;
    }
    /**
     * This listener is registered on the page in the constructor; only page drags do anything,
     * while item and handle touches are ignored.
     */
    public DSPageView.TouchObserver touchListener = new DSPageView.TouchObserver() {
        @Override
        public void onPageTouch(DSPageView page, MotionEvent event) {

            DSLabelView.TouchPoint p = touchPoint;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    p.lastX = event.getRawX();
                    p.lastY = event.getRawY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {

                    {
                        // When the whole page fits to the right of the vertical ruler, it stays
                        // pinned at the ruler's right edge and horizontal dragging has no effect.
                        int verticalRight = verticalRuler.getLeft()+verticalRuler.getWidth();
                        if(verticalRight+page.getWidth() < getWidth()) {
                            page.pageX = verticalRuler.getLeft()+verticalRuler.getWidth();
                        } else {
                            // Raw coordinates are relative to the screen, so the delta stays
                            // correct even though the page moves under the finger.
                            float deltaX = event.getRawX() - p.lastX;
                            if (deltaX < 0) {
                                // Dragging left stops once the page's right edge reaches this
                                // view's right edge. For example, with a view 1000 px wide, a page
                                // 1200 px wide, pageX -150 and deltaX -80, the sum -230 + 1200 is
                                // less than 1000, so pageX becomes -200.
                                if (page.pageX + deltaX + page.getWidth() < getWidth()) {
                                    page.pageX = getWidth() - page.getWidth();
                                } else {
                                    page.pageX = page.pageX + deltaX;
                                }
                            } else if (deltaX > 0) {
                                // Dragging right stops once the page's left edge reaches the
                                // vertical ruler's right edge, so no empty gap opens beside the
                                // ruler.
                                if (page.pageX + deltaX > verticalRuler.getLeft()+verticalRuler.getWidth()) {
                                    page.pageX = verticalRuler.getLeft()+verticalRuler.getWidth();
                                } else {
                                    page.pageX = page.pageX + deltaX;
                                }
                            }
                        }
                    }


                    {
                        // These are the same rules as above, applied vertically against the
                        // horizontal ruler's bottom edge and this view's height.
                        int horizontalBottom = horizontalRuler.getTop()+horizontalRuler.getHeight();
                        if(horizontalBottom+page.getHeight() < getHeight()) {
                            page.pageY = horizontalRuler.getTop()+horizontalRuler.getHeight();
                        } else {
                            float deltaY = event.getRawY() - p.lastY;

                            if (deltaY < 0) {
                                if (page.pageY + deltaY + page.getHeight() < getHeight()) {
                                    page.pageY = getHeight() - page.getHeight();
                                } else {
                                    page.pageY = page.pageY + deltaY;
                                }
                            } else if (deltaY > 0) {
                                if (page.pageY + deltaY > horizontalRuler.getTop() + horizontalRuler.getHeight()) {
                                    page.pageY = horizontalRuler.getTop() + horizontalRuler.getHeight();
                                } else {
                                    page.pageY = page.pageY + deltaY;
                                }
                            }
                        }
                    }

                    page.updateLayout();
                    updateRulers();
                    // The stored position is updated only after the move has been applied, so the
                    // next delta is incremental.
                    p.lastX = event.getRawX();
                    p.lastY = event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    break;
                }
            }
        }

        @Override
        public void onItemTouch(DSItemView item, MotionEvent event) {

        }

        @Override
        public void onHandleTouch(View view, MotionEvent event) {

        }
    };

    public DSLabelView(Context context, float horizontalRulerHeightDp, float verticalRulerWidthDp) {
        super(context);

        // Without this, a FrameLayout skips its own onDraw.
        setWillNotDraw(false);

        pageView = new DSPageView(context);
        pageView.setBackgroundColor(Color.WHITE);
        // touchListener is a field initializer, so it is already set when this runs; the contains
        // check stops it from being registered twice.
        if (touchListener != null && !pageView.touchObservers.contains(touchListener)) {
            pageView.touchObservers.add(touchListener);
        }
        // The page is added before the rulers, so the rulers draw over any part of the page that
        // slides under them.
        addView(pageView);

        // Converts dp to pixels and truncates the result; for example, 20 dp at a density of 2.625
        // gives 52.5, which becomes 52.
        int horizontalRulerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalRulerHeightDp, context.getResources().getDisplayMetrics());
        int verticalRulerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, verticalRulerWidthDp, context.getResources().getDisplayMetrics());

        FrameLayout.LayoutParams horizontalRulerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,horizontalRulerHeight);
        // This margin starts the top ruler past the corner that the left ruler's width occupies.
        horizontalRulerLayoutParams.leftMargin = verticalRulerWidth;

        horizontalRuler = new DSRulerView(context);
        horizontalRuler.mode = 3;
        horizontalRuler.setLayoutParams(horizontalRulerLayoutParams);
        addView(horizontalRuler);

        FrameLayout.LayoutParams verticalRulerLayoutParams = new FrameLayout.LayoutParams(verticalRulerWidth,FrameLayout.LayoutParams.MATCH_PARENT);
        verticalRulerLayoutParams.topMargin = horizontalRulerHeight;

        verticalRuler = new DSRulerView(context);
        verticalRuler.mode = 4;
        verticalRuler.setLayoutParams(verticalRulerLayoutParams);
        addView(verticalRuler);

        // The page starts in the corner, just below and to the right of the two rulers.
        pageView.pageX = verticalRulerWidth;
        pageView.pageY = horizontalRulerHeight;
        pageView.updateLayout();
    }

    public void updateRulers() {
        {
            // The page's width in pixels is mm / 25.4 × dpi × scale, rounded up and capped at the
            // ruler's width; for example, 50 mm at 160 dpi and scale 1 gives 314.96, which becomes
            // 315.
            int length = Math.min(horizontalRuler.getWidth(), (int) Math.ceil(pageView.pageWidthMm / 25.4d * pageView.dpi * pageView.scale));
            horizontalRuler.pixelLength = length;
            // This is the millimetre value at the ruler's left edge. It is 0 when the page sits at
            // the corner; after the page is dragged 100 px left at 160 dpi and scale 1, it is 100
            // / 160 × 25.4 = 15.875.
            horizontalRuler.startValue = (horizontalRuler.getLeft() - pageView.pageX) / pageView.scale / pageView.dpi * 25.4d;
            // The end value is the start value plus the covered pixel length converted back to
            // millimetres.
            horizontalRuler.endValue = ((double) length) / pageView.scale / pageView.dpi * 25.4d + horizontalRuler.startValue;
            horizontalRuler.invalidate();
        }

        {
            int length = Math.min(verticalRuler.getHeight(), (int) Math.ceil(pageView.pageHeightMm / 25.4d * pageView.dpi * pageView.scale));
            verticalRuler.pixelLength = length;
            verticalRuler.startValue = (verticalRuler.getTop() - pageView.pageY) / pageView.scale / pageView.dpi * 25.4d;
            verticalRuler.endValue = ((double) length) / pageView.scale / pageView.dpi * 25.4d + verticalRuler.startValue;
            verticalRuler.invalidate();
        }
    }

    public DSPageView getPageView() {
        return pageView;
    }

    public void setPageScale(double scale) {
        // The scale is set first, because the pixel sizes below and updateRulers read it from the
        // page.
        pageView.scale = scale;

        {
            double pageWidthPixel = Math.round(pageView.pageWidthMm / 25.4d * pageView.dpi * scale);
            // The page snaps back to the corner only when it fits in the remaining space;
            // otherwise its current offset is kept.
            if (getWidth() - (verticalRuler.getLeft() + verticalRuler.getWidth()) >= pageWidthPixel) {
                pageView.pageX = verticalRuler.getLeft() + verticalRuler.getWidth();
            }
        }

        {
            double pageHeightPixel = Math.round(pageView.pageHeightMm / 25.4d * pageView.dpi * pageView.scale);
            if (getHeight() - (horizontalRuler.getTop() + horizontalRuler.getHeight()) >= pageHeightPixel) {
                pageView.pageY = horizontalRuler.getTop() + horizontalRuler.getHeight();
            }
        }


        pageView.updateLayout();

        // propagate the page's dpi and scale to every item on it
        ArrayList<DSItemView> itemViews = new ArrayList<>();
        for (int i = 0; i < pageView.getChildCount(); i++) {
            View child = pageView.getChildAt(i);
            if (child instanceof DSItemView) {
                itemViews.add((DSItemView) child);
            }
        }
        // Only DSItemView children are updated; any other children of the page are left untouched.
        for (DSItemView itemView : itemViews) {
            itemView.dpi = pageView.dpi;
            itemView.scale = pageView.scale;
            // This runs after dpi and scale are assigned, so it works with the new values.
            itemView.computeSize();
            itemView.updateLayout();
        }

        // The rulers are refreshed last, because they depend on the final pageX, pageY and scale.
        updateRulers();
    }
}
