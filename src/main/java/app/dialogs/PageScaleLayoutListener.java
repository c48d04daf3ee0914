/*
 * One-shot layout callback that sizes the label page to the space the rulers leave free, once the
 * label view has real pixel dimensions. Pixel lengths are turned into millimetres through the
 * page's dpi, and the page scale is then reset to 1 so the page fills exactly that space.
 */
package app.dialogs;

import android.view.ViewTreeObserver;

import com.bratatix.cpprintservice.MainUI.PrintPDFActivity;
import com.bratatix.editprint.common.dslabel.DSLabelView;

public class PageScaleLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    public final PrintPDFActivity activity;

    public PageScaleLayoutListener(PrintPDFActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout()
    {
        DSLabelView labelView = activity.labelView;
        // Sizing the page lays it out again, which would call this listener on every frame.
        labelView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Width to the right of the vertical ruler, converted to mm: a 1000 px view whose ruler
        // ends at 40 px, at 240 dpi, gives 960 / 240 × 25.4 = 101.6 mm.
        double pageWidthMm = (labelView.getWidth() - (labelView.verticalRuler.getLeft() + labelView.verticalRuler.getWidth())) / labelView.pageView.dpi * 25.4D;
        // Same conversion for the height left below the horizontal ruler.
        double pageHeightMm = (labelView.getHeight() - (labelView.horizontalRuler.getTop() + labelView.horizontalRuler.getHeight())) / labelView.pageView.dpi * 25.4D;
        labelView.pageView.pageWidthMm = pageWidthMm;
        labelView.pageView.pageHeightMm = pageHeightMm;
        labelView.setPageScale(1.0D);
    }
}
