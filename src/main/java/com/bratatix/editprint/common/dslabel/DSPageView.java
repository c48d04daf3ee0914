/*
 * Shows one label page as a FrameLayout whose size, item positions and item sizes are kept in
 * millimetres. Millimetres become pixels as mm / 25.4 * dpi * scale, and touch deltas are turned
 * back the other way. Touches on items go through itemTouchListener, which selects the pressed
 * item and drags every selected item as a group kept inside the page. When exactly one item is
 * selected, updateHandles places a width handle and a height handle on its edges; dragging them
 * runs a HandleDrag that resizes the item by rules chosen from its item type. Observers and
 * listeners hear about touches, selection changes and item layouts, and onDraw paints an optional
 * fitted background bitmap and dashed guide lines around the selection.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bratatix.autoreplyprint.NZBarcode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DSPageView extends FrameLayout {
    /**
     * Pixel offsets of the page in its parent; updateLayout copies them into the margins,
     * truncated, without any mm conversion.
     */
    public double pageX = 0.0;
    public double pageY = 0.0;
    public double pageWidthMm = 0.0;
    public double pageHeightMm = 0.0;
    /**
     * Together with scale this converts millimetres to view pixels as mm / 25.4 * dpi * scale;
     * touch deltas are divided by both, so a zero dpi or scale turns every move into an infinite
     * or NaN distance.
     */
    public double dpi = 0.0;
    public double scale = 0.0;
    public boolean showGuides = true;
    /**
     * Any nonzero value, together with a non-null backgroundBitmap, makes onDraw paint the bitmap
     * behind the items.
     */
    public int backgroundType = 0;
    public Bitmap backgroundBitmap = null;
    /**
     * Page and item touches reach observers before the view acts on them; handle touches reach
     * them after the resize has been applied.
     */
    public interface TouchObserver {
        void onPageTouch(DSPageView page, MotionEvent e);
        void onItemTouch(DSItemView item, MotionEvent e);
        void onHandleTouch(View handle, MotionEvent e);
    }
    /**
     * The single item the handles belong to; only updateHandles writes it, and HandleDrag resizes
     * whatever it holds.
     */
    public DSItemView selectedItem = null;
    public View widthHandle = null;
    public View heightHandle = null;
    /**
     * Keeps the press position and the item size at press time, so each move sets the size from
     * that start plus the total finger travel rather than adding up small steps.
     */
    public class HandleDrag {
        public View handle;
        public float downX;
        public float downY;
        public double startWidth;
        public double startHeight;

        public void onHandleDrag(View view, MotionEvent event) {
            // Events from a handle other than the tracked one are dropped, unless a new press
            // starts, which makes that view the tracked handle.
            if(view != handle && event.getAction() != MotionEvent.ACTION_DOWN) { return; }
            handle = view;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // With nothing selected at press time the start sizes keep whatever an earlier
                    // drag left in them.
                    if (selectedItem != null) {
                        startWidth = selectedItem.width;
                        startHeight = selectedItem.height;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (selectedItem != null) {
                        DSItemUtil.Geometry.PointD inItemMove = DSItemUtil.Geometry.polarOffset(
                            new DSItemUtil.Geometry.PointD(downX, downY),
                            new DSItemUtil.Geometry.PointD(event.getRawX(), event.getRawY()), -0.0);
                        // Raw screen pixels become millimetres: with scale 2 and dpi 203, a 406 px
                        // drag gives 406 / 2 / 203 * 25.4 = 25.4 mm.
                        double moveX = (inItemMove.x - downX) / scale / dpi * 25.4;
                        double moveY = (inItemMove.y - downY) / scale / dpi * 25.4;
                        if (view == widthHandle) {
                            DSItemView item = selectedItem;
                            // The item's parent must be a DSPageView, or this cast throws.
                            DSPageView page = (DSPageView) item.getParent();
                            // Sizes from before this move event, used by the text case to undo a
                            // resize that would leave the page.
                            double itemWidth = item.width;
                            double itemHeight = item.height;
                            switch (item.getItemType()) {
                                // A type 9 item is handled as a barcode. unitWidth moves by at most
                                // one level up and one level down per event. It stays within 1..6
                                // if it starts there.
                                case 9: {
                                    DSItemBarcodeV1 barcode = (DSItemBarcodeV1) item;
                                    // Step up when the barcode at the next unit width, converted
                                    // from dots at the barcode's dpi to mm, still fits inside the
                                    // dragged width.
                                    if(barcode.unitWidth < 6) {
                                        double barcodeWidth = NZBarcode.INSTANCE.CP_Barcode_GetBarcodeWidth(barcode.barcodeType, barcode.unitWidth + 1, null);
                                        if (barcodeWidth / barcode.dpi * 25.4 <=  startWidth + moveX) {
                                            barcode.unitWidth++;
                                        }
                                    }
                                    // Step down when the barcode at the current unit width is
                                    // wider than the dragged width, so shrinking the handle
                                    // narrows the bars.
                                    if(barcode.unitWidth > 1) {
                                        double barcodeWidth = NZBarcode.INSTANCE.CP_Barcode_GetBarcodeWidth(barcode.barcodeType, barcode.unitWidth, null);
                                        if (barcodeWidth / barcode.dpi * 25.4 >  startWidth + moveX) {
                                            barcode.unitWidth--;
                                        }
                                    }
                                    // The width follows the finger whatever unit width was chosen;
                                    // computeSize runs only after both values are set.
                                    barcode.width = startWidth + moveX;
                                    barcode.computeSize();
                                    barcode.updateLayout();
                                    break;
                                }
                                case 7: {
                                    item.width = startWidth + moveX;
                                    // A 1 mm floor keeps a drag past the item's left edge from
                                    // making the width zero or negative.
                                    if (item.width < 1.0) {
                                        item.width = 1.0;
                                    }
                                    item.computeSize();
                                    item.updateLayout();
                                    break;
                                }
                                case 8: {
                                    DSItemTextV1 text = (DSItemTextV1) item;
                                    item.width = startWidth + moveX;
                                    if (item.width < 1.0) {
                                        item.width = 1.0;
                                    }
                                    item.computeSize();
                                    // The measured content then overrides the drag: height always
                                    // takes the measured height, and width can only grow to fit
                                    // the text.
                                    DSItemUtil.Geometry.Coordinate measure = text.measureContent();
                                    if (item.height != measure.y) { item.height = measure.y; }
                                    if (item.width < measure.x) { item.width = measure.x; }
                                    ArrayList<DSItemView> selectedItems = new ArrayList<>();
                                    selectedItems.add(item);
                                    DSItemUtil.Geometry.RectBounds bounds = DSItemUtil.computeBounds(selectedItems);
                                    // If the new box would leave the page on any side, width and
                                    // height return to their values from before this event, and
                                    // the layout is still refreshed.
                                    if (bounds.left < 0 || bounds.top < 0 || bounds.getRight() > page.pageWidthMm || bounds.getBottom() > page.pageHeightMm) {
                                        item.width = itemWidth;
                                        item.height = itemHeight;
                                    }
                                    item.updateLayout();
                                    break;
                                }
                                case 10: {
                                    // The proposed width goes to fitScale with the current height;
                                    // the height case below passes the current width with the
                                    // proposed height.
                                    DSItemQrcodeV1 qrcode = (DSItemQrcodeV1) item;
                                    // qrcodeScale is clamped to 1..8, whatever fitScale returns.
                                    int fitScale = qrcode.fitScale(startWidth + moveX, item.height);
                                    if (fitScale < 1) { fitScale = 1; }
                                    qrcode.qrcodeScale = Math.min(fitScale, 8);
                                    item.width = startWidth + moveX;
                                    item.computeSize();
                                    item.updateLayout();
                                    break;
                                }
                                case 11: {
                                    DSItemLineV1 line = (DSItemLineV1) item;
                                    line.lineWidth = startWidth + moveX;
                                    // The width handle changes lineWidth, not item.width, with a 4
                                    // mm floor.
                                    if (line.lineWidth < 4.0) { line.lineWidth = 4.0; }
                                    item.computeSize();
                                    item.updateLayout();
                                    break;
                                }
                                default: {
                                    item.width = startWidth + moveX;
                                    if (item.width < 1.0) {
                                        item.width = 1.0;
                                    }
                                    item.computeSize();
                                    item.updateLayout();
                                }
                            }
                        } else if (view == heightHandle) {
                            DSItemView item = selectedItem;
                            DSPageView page = (DSPageView) item.getParent();
                            switch (item.getItemType()) {
                                case 9: {
                                    DSItemBarcodeV1 barcode = (DSItemBarcodeV1) item;
                                    // Bottom text height, in dots at the barcode's dpi, is
                                    // converted to mm and kept fixed, so the drag changes only the
                                    // bar height and the item height is rebuilt as bars plus text.
                                    double textHeight = barcode.getBarcodeBottomTextHeight() / barcode.dpi * 25.4;
                                    barcode.barcodeHeight = startHeight + moveY - textHeight;
                                    if(barcode.barcodeHeight < 1.0) { barcode.barcodeHeight = 1.0; }
                                    barcode.height = barcode.barcodeHeight + textHeight;
                                    barcode.computeSize();
                                    barcode.updateLayout();
                                    break;
                                }
                                case 7: {
                                    item.height = startHeight + moveY;
                                    if(item.height < 1.0) { item.height = 1.0; }
                                    item.computeSize();
                                    item.updateLayout();
                                    break;
                                }
                                case 10: {
                                    DSItemQrcodeV1 qrcode = (DSItemQrcodeV1) item;
                                    int fitScale = qrcode.fitScale(item.width, startHeight + moveY);
                                    if (fitScale < 1) { fitScale = 1; }
                                    qrcode.qrcodeScale = Math.min(fitScale, 8);
                                    item.height = startHeight + moveY;
                                    item.computeSize();
                                    item.updateLayout();
                                    break;
                                }
                                case 11: {
                                    DSItemLineV1 line = (DSItemLineV1) item;
                                    // Vertical margins on both sides are taken out of the dragged
                                    // height; at 203 dpi one dot is 1 / 203 * 25.4 ≈ 0.125 mm, so
                                    // any thinner result is raised to that.
                                    line.lineHeight = startHeight + moveY - 2 * line.marginY;
                                    // keep the line at least one dot thick
                                    if (line.lineHeight / 25.4 * item.dpi < 1) {
                                        line.lineHeight = 1 / item.dpi * 25.4;
                                    }
                                    item.computeSize();
                                    item.updateLayout();
                                    break;
                                }
                                default: {
                                    item.height = startHeight + moveY;
                                    if(item.height < 1.0) { item.height = 1.0; }
                                    item.computeSize();
                                    item.updateLayout();
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }
    /**
     * One drag state per handle, so a press on one handle never disturbs the other's saved start
     * values.
     */
    public HandleDrag widthDrag = new HandleDrag();
    public HandleDrag heightDrag = new HandleDrag();
    /**
     * Shared listener for both handles: the matching HandleDrag resizes first, observers are told
     * next, and returning true keeps the move and up events of the gesture coming to the handle.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(view == widthHandle) {
                widthDrag.onHandleDrag(view, event);
            } else if(view == heightHandle) {
                heightDrag.onHandleDrag(view, event);
            }
            for (TouchObserver observer : touchObservers) {
                if(observer != null) { observer.onHandleTouch(view, event); }
            }
            return true;
        }
    };
    /**
     * Places the handles at the middle of the item's right edge and bottom edge, or hides them
     * when item is null, then stores item as the one the handles act on.
     */
    public final void updateHandles(DSItemView item) {
        if(item != null) {
            View handle1 = DSPageView.this.widthHandle;
            View handle2 = DSPageView.this.heightHandle;
            // Both points are millimetres within the page: the width handle at (left + width, top
            // + height / 2), the height handle at (left + width / 2, top + height).
            DSItemUtil.Geometry.PointD inItem1 = DSItemUtil.Geometry.polarOffset(
                new DSItemUtil.Geometry.PointD(item.marginLeft, item.marginTop),
                new DSItemUtil.Geometry.PointD(item.marginLeft + item.width, item.marginTop + item.height/2),
                    0.0);
            DSItemUtil.Geometry.PointD inItem2 = DSItemUtil.Geometry.polarOffset(
                    new DSItemUtil.Geometry.PointD(item.marginLeft, item.marginTop),
                    new DSItemUtil.Geometry.PointD(item.marginLeft + item.width/2, item.marginTop + item.height),
                    0.0);
            if (handle1 != null) {
                handle1.setRotation(0);
                // The handle's layout params must be FrameLayout params, since they are cast to
                // that type.
                LayoutParams layoutParams = (LayoutParams) handle1.getLayoutParams();
                // Converted to pixels and shifted by half the handle size so the handle is centred
                // on the point: with left 10 mm, width 20 mm, dpi 203 and scale 1, x is 30 / 25.4
                // * 203 ≈ 239.8 px minus half the handle width, then rounded.
                layoutParams.leftMargin = (int) Math.round(inItem1.x / 25.4 * item.dpi * item.scale - layoutParams.width / 2.0);
                layoutParams.topMargin = (int) Math.round(inItem1.y / 25.4 * item.dpi * item.scale - layoutParams.height / 2.0);
                handle1.setLayoutParams(layoutParams);
                // Raises the handle above the item views that share this layout.
                handle1.bringToFront();
            }
            if (handle2 != null) {
                handle2.setRotation(0);
                LayoutParams layoutParams = (LayoutParams) handle2.getLayoutParams();
                layoutParams.leftMargin = (int) Math.round(inItem2.x / 25.4 * item.dpi * item.scale - layoutParams.width / 2.0);
                layoutParams.topMargin = (int) Math.round(inItem2.y / 25.4 * item.dpi * item.scale - layoutParams.height / 2.0);
                handle2.setLayoutParams(layoutParams);
                handle2.bringToFront();
            }

            if (this.widthHandle != null) {
                // Items of type 1 get no resize handles.
                if(item.getItemType() != 1) {
                    this.widthHandle.setVisibility(VISIBLE);
                } else {
                    this.widthHandle.setVisibility(GONE);
                }
            }
            if (this.heightHandle != null) {
                if(item.getItemType() != 1) {
                    this.heightHandle.setVisibility(VISIBLE);
                } else {
                    this.heightHandle.setVisibility(GONE);
                }
            }
        } else {
            if (this.widthHandle != null) { this.widthHandle.setVisibility(GONE); }
            if (this.heightHandle != null) { this.heightHandle.setVisibility(GONE); }
        }
        selectedItem = item;
    }
    public interface SelectionListener {
        void onSelectionChanged(DSPageView page);
    }
    /**
     * Null entries are allowed in these listener lists and are skipped when notifying.
     */
    public List<SelectionListener> selectionListeners = new ArrayList<>();
    /**
     * Tells selection listeners first, then shows the handles only when exactly one item is
     * selected; zero or several selected items hide them.
     */
    public void refreshSelection() {
        for (SelectionListener listener : selectionListeners) {
            if(listener != null) { listener.onSelectionChanged(this); }
        }
        List<DSItemView> selectedItems = DSItemUtil.getSelectedItems(this);
        if (selectedItems.size() == 1) {
            DSItemView item = selectedItems.get(0);
            updateHandles(item);
        } else {
            updateHandles(null);
        }
    }
    /**
     * Given to items so that any change in an item's selection re-runs refreshSelection.
     */
    public DSItemView.SelectionListener itemChangeListener = new DSItemView.SelectionListener() {
        @Override
        public void onSelectionChanged(DSItemView item) {
            refreshSelection();
        }
    };
    public interface ItemClickListener {
        void onItemClick(DSPageView page, DSItemView item);
    }
    public List<ItemClickListener> itemClickListeners = new ArrayList<>();
    /**
     * Runs after an item lays itself out: it notifies item-click listeners with that item, then
     * moves the handles along if the item is the only selected one, so they follow moves and
     * resizes.
     */
    public DSItemView.LayoutListener itemTapListener = new DSItemView.LayoutListener() {
        @Override
        public void onLayout(DSItemView item) {
            for (ItemClickListener listener : itemClickListeners) {
                if(listener != null) { listener.onItemClick(DSPageView.this, item); }
            }
            List<DSItemView> selectedItems = DSItemUtil.getSelectedItems(DSPageView.this);
            if (selectedItems.size() == 1) {
                DSItemView selectedItem = selectedItems.get(0);
                if (selectedItem == item) {
                    updateHandles(item);
                }
            }
        }
    };
    public List<TouchObserver> touchObservers = new ArrayList<>();
    /**
     * A press selects the item, and each move shifts every selected item by the finger travel
     * since the previous event, clamped so the group's combined bounds stay inside the page.
     */
    public DSItemView.TouchListener itemTouchListener = new DSItemView.TouchListener() {
        @Override
        public void onTouch(DSItemView view, MotionEvent event) {
            for (TouchObserver observer : touchObservers) {
                if(observer != null) { observer.onItemTouch(view, event); }
            }
            // Events from another item are ignored unless a new press begins, which switches the
            // tracked item.
            if(view == itemDragState.pressedItem || event.getAction() == MotionEvent.ACTION_DOWN) {
                itemDragState.pressedItem = view;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        itemDragState.wasSelected = view.isSelected();
                        // Pressing an unselected item clears the rest of the selection and selects
                        // only it; pressing an item that is already selected keeps a
                        // multi-selection, so the whole group moves.
                        if(!itemDragState.wasSelected) {
                            List<DSItemView> selectedItems = DSItemUtil.getSelectedItems(DSPageView.this);
                            DSItemUtil.setItemsSelected(selectedItems, false);
                            view.setSelected(true);
                        }
                        itemDragState.downX = event.getRawX();
                        itemDragState.downY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        DSPageView page = DSPageView.this;
                        List<DSItemView> selectedItems = DSItemUtil.getSelectedItems(page);
                        double moveX = (event.getRawX() - itemDragState.downX) / page.scale / page.dpi * 25.4;
                        double moveY = (event.getRawY() - itemDragState.downY) / page.scale / page.dpi * 25.4;
                        // Limit the position to the page
                        DSItemUtil.Geometry.RectBounds bounds = DSItemUtil.computeBounds(selectedItems);
                        // A margin of one dot in mm: at 203 dpi it is about 0.125 mm, so on a 50
                        // mm page the right limit is about 49.875 mm.
                        double margin = 1.0 / page.dpi * 25.4;
                        double width = page.pageWidthMm - margin;
                        double height = page.pageHeightMm - margin;
                        // A group at least as wide as the usable page is pinned to left 0 instead
                        // of being clamped between the margins.
                        if (bounds.width >= width) {
                            moveX = -bounds.left;
                        } else {
                            // Otherwise the move stops at either side: with bounds from 48 to 49
                            // mm on that page and moveX 2, the right edge would reach 51, so moveX
                            // becomes 49.875 - 49 = 0.875.
                            if (bounds.left + moveX < margin) {
                                moveX = -bounds.left + margin;
                            } else if (bounds.getRight() + moveX > width) {
                                moveX = width - bounds.getRight();
                            }
                        }
                        // The vertical axis follows the same rules against the page height.
                        if (bounds.height >= height) {
                            moveY = -bounds.top;
                        } else {
                            if (bounds.top + moveY < margin) {
                                moveY = -bounds.top + margin;
                            } else if (bounds.getBottom() + moveY > height) {
                                moveY = height - bounds.getBottom();
                            }
                        }
                        for (DSItemView item : selectedItems) {
                            Objects.requireNonNull(item);
                            item.marginLeft += moveX;
                            item.marginTop += moveY;
                            item.updateLayout();
                        }
                        // The reference point moves with each event, so the deltas are per-step
                        // and a clamped step does not carry into later ones.
                        itemDragState.downX = event.getRawX();
                        itemDragState.downY = event.getRawY();
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
            }
        }
    };
    /**
     * Drag state for item touches; pressedItem decides which item's events are followed.
     */
    public class ItemDragState {
        public DSItemView pressedItem;
        public boolean wasSelected;
        public float downX;
        public float downY;
    }
    public ItemDragState itemDragState = new ItemDragState();
    /**
     * Tap detection state for touches that land on the page itself rather than on an item.
     */
    public class PageTouchState {
        public boolean moved;
        public float lastX;
        public float lastY;
    }
    public PageTouchState pageTouchState = new PageTouchState();
    public DSPageView(Context context) {
        super(context);
    }

    /**
     * Sizes the page view in pixels from its millimetre size, truncating: 50 mm at dpi 203 and
     * scale 1 is 50 / 25.4 * 203 ≈ 399.6, so 399 px.
     */
    public void updateLayout() {
        double left = this.pageX;
        double top = this.pageY;
        double widthPx = pageWidthMm / 25.4 * dpi * this.scale;
        double heightPx = pageHeightMm / 25.4 * dpi * this.scale;
        LayoutParams layoutParams = new LayoutParams((int) widthPx, (int) heightPx);
        layoutParams.leftMargin = (int) left;
        layoutParams.topMargin = (int) top;
        this.setLayoutParams(layoutParams);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The bitmap is scaled to fit inside the view with its aspect ratio kept and is centred
        // along the spare axis; a zero size on either side skips drawing.
        if (backgroundType != 0) {
            if (backgroundType != 0 && backgroundBitmap != null) {
                float srcWidth = this.getWidth();
                float srcHeight = this.getHeight();
                float dstWidth = backgroundBitmap.getWidth();
                float dstHeight = backgroundBitmap.getHeight();
                if (srcWidth != 0 && srcHeight != 0 && dstWidth != 0 && dstHeight != 0 ) {
                    float srcWidthHeightRatio = (float)srcWidth / srcHeight;
                    float dstWidthHeightRatio = (float)dstWidth / dstHeight;
                    float setLeft = 0;
                    float setTop = 0;
                    float setRight = srcWidth;
                    float setBottom = srcHeight;
                    // For example, a 400 x 200 view (ratio 2) and a 100 x 100 bitmap (ratio 1)
                    // take this branch, giving a draw width of 200 and a rect from x 100 to 300
                    // over the full height.
                    if (srcWidthHeightRatio > dstWidthHeightRatio) { //以目标图像高度为基准绘图
                        float drawWidth = srcHeight * dstWidthHeightRatio;
                        setTop = 0;
                        setLeft = (srcWidth - drawWidth) / 2;
                        setRight = drawWidth + setLeft;
                        setBottom = srcHeight;
                    } else { //以目标图像宽度为基准绘图
                        float drawHeight = srcWidth / dstWidthHeightRatio;
                        setTop = (srcHeight - drawHeight) / 2;
                        setLeft = 0;
                        setRight = srcWidth;
                        setBottom = drawHeight + setTop;
                    }
                    RectF dstRect = new RectF(setLeft, setTop, setRight, setBottom);

                    canvas.drawBitmap(backgroundBitmap, null, dstRect, null);
                }
            }
        }
        // Guides are four dashed blue lines across the whole view at the left, right, top and
        // bottom of the selection's combined bounds, converted from mm to pixels.
        if(showGuides) {
            List<DSItemView> selectedItems = DSItemUtil.getSelectedItems(this);
            if (!selectedItems.isEmpty()) {
                DSItemUtil.Geometry.RectBounds bounds = DSItemUtil.computeBounds(selectedItems);
                float left = (float) (bounds.left / 25.4 * dpi * this.scale);
                float top = (float) (bounds.top / 25.4 * dpi * this.scale);
                float right = (float) (bounds.getRight() / 25.4 * dpi * this.scale);
                float bottom = (float) (bounds.getBottom() / 25.4 * dpi * this.scale);
                Paint paint = new Paint();
                paint.setColor(Color.BLUE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.0f);
                paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 1));//十像素画线，五像素间隔
                Path path = new Path();
                path.moveTo(left, 0);
                path.lineTo(left, this.getHeight());
                path.moveTo(right, 0);
                path.lineTo(right, this.getHeight());
                path.moveTo(0, top);
                path.lineTo(this.getWidth(), top);
                path.moveTo(0, bottom);
                path.lineTo(this.getWidth(), bottom);
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (TouchObserver observer : touchObservers) {
            if(observer != null) { observer.onPageTouch(this, event); }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pageTouchState.lastX = event.getRawX();
                pageTouchState.lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The 3 px threshold is measured from the press until a move is seen, so a slow
                // drag of small steps is not taken for a tap.
                if(Math.abs(event.getRawX() - pageTouchState.lastX) < 3 && Math.abs(event.getRawY() - pageTouchState.lastY) < 3) {

                } else {
                    pageTouchState.moved = true;
                    pageTouchState.lastX = event.getRawX();
                    pageTouchState.lastY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // a tap on the empty page clears the selection
                if(!pageTouchState.moved) {
                    List<DSItemView> selectedItems = DSItemUtil.getSelectedItems(DSPageView.this);
                    DSItemUtil.setItemsSelected(selectedItems, false);
                }
                // Cleared on every release so the next gesture starts out as a tap.
                pageTouchState.moved = false;
                break;
        }
        return true;
    }
}
