/*
 * Confirm handler of the PDF print dialog. It collects the crop area, rotation, page ranges, copy
 * count and density into the shared PrintSettings, passes the job to PrintFileUtils.printFile and
 * closes the dialog. When cropping is checked, the selection box drawn over the page is clipped to
 * where the background image actually sits and stored as fractions of that area. Fields are
 * written in place, so values this click does not touch, such as marginRect when the box is
 * unchecked or pageRanges when the text does not parse, keep what they held before.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.RectF;
import android.print.PageRange;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.cpprintservice.MainUI.PrintPDFActivity;
import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSPageView;

import app.print.PrintFileUtils;
import app.print.PrintSettings;
import app.print.PrintUtils;
import printsetup.SettingsStore;

public class PrintPDFConfirmListener implements View.OnClickListener
{
    public final Dialog dialog;
    public final EditText pageRangeInput;
    public final EditText copiesInput;
    public final PrintSettings printJob;
    public final Spinner spinner;
    public final PrintPDFActivity activity;
    public final CAPrinterConnector connector;
    public final PrintFileUtils.PrintSuccessListener callback;
    public final CAPrinterDevice device;

    public PrintPDFConfirmListener(PrintPDFActivity activity, PrintSettings printJob, EditText pageRangeInput, EditText copiesInput, Spinner spinner, CAPrinterConnector connector, CAPrinterDevice device, PrintFileUtils.PrintSuccessListener callback, Dialog dialog)
    {
        this.activity = activity;
        this.printJob = printJob;
        this.pageRangeInput = pageRangeInput;
        this.copiesInput = copiesInput;
        this.spinner = spinner;
        this.connector = connector;
        this.device = device;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        if (activity.cropCheckBox.isChecked())
        {
            RectF marginRectF;
            try
            {
                DSPageView pageView = activity.pageView;
                double pageWidth = pageView.pageWidthMm;
                double pageHeight = pageView.pageHeightMm;
                double imageWidth = pageView.backgroundBitmap.getWidth();
                double imageHeight = activity.pageView.backgroundBitmap.getHeight();
                double offsetX = 0.0;
                // A zero page or image size would divide by zero below, so the crop is cleared
                // instead.
                if (pageWidth != 0.0 && pageHeight != 0.0 && imageWidth != 0.0 && imageHeight != 0.0)
                {
                    // Fit the image into the page keeping its aspect ratio, centred
                    double imageRatio = imageWidth / imageHeight;
                    double offsetY;
                    // The page is relatively wider than the image, so the image fills the height
                    // and is centred across: a 100 × 50 mm page with a square image gives fitted
                    // width 50 and offsetX 25.
                    if (pageWidth / pageHeight > imageRatio)
                    {
                        double fittedWidth = imageRatio * pageHeight;
                        offsetY = 0.0;
                        offsetX = (pageWidth - fittedWidth) / 2.0;
                        pageWidth = fittedWidth;
                    }
                    else
                    {
                        // Otherwise the image fills the width and is centred vertically: a 50 ×
                        // 100 mm page with a square image gives fitted height 50 and offsetY 25.
                        double fittedHeight = pageWidth / imageRatio;
                        offsetY = (pageHeight - fittedHeight) / 2.0;
                        pageHeight = fittedHeight;
                    }

                    // Clip the selection to the image area and express it as fractions of it
                    DSItemView itemView = activity.printAreaBox;
                    double left = itemView.marginLeft;
                    double top = itemView.marginTop;
                    double width = itemView.width;
                    double height = itemView.height;
                    // Only the left edge moves here; the box's width is kept, so the right-edge
                    // test below trims any overshoot.
                    if (left < offsetX)
                    {
                        left = offsetX;
                    }
                    double right = offsetX + pageWidth;
                    if (left + width > right)
                    {
                        width = right - left;
                    }
                    if (top < offsetY)
                    {
                        top = offsetY;
                    }
                    double bottom = offsetY + pageHeight;
                    double clippedHeight = top + height > bottom ? bottom - top : height;
                    // With the 100 × 50 page above and a box at left 20, top 10, size 40 × 30:
                    // left clips to 25, nothing else clips, giving the fractions (0, 0.2, 0.8,
                    // 0.8).
                    marginRectF = new RectF((float) ((left - offsetX) / pageWidth), (float) ((top - offsetY) / pageHeight), (float) ((left + width - offsetX) / pageWidth), (float) ((top + clippedHeight - offsetY) / pageHeight));
                }
                else
                {
                    marginRectF = null;
                }
            }
            catch (Throwable e)
            {
                // Any failure, including a missing background bitmap, clears the crop rather than
                // stopping the print.
                e.printStackTrace();
                marginRectF = null;
            }
            printJob.marginRect = marginRectF;
        }

        printJob.rotation = activity.getPrintRotation();
        // Page ranges are read only for PDF files; a null parse result keeps the job's earlier
        // ranges.
        if (activity.isPdfFile(printJob.filePath))
        {
            PageRange[] pageRanges = PrintUtils.parsePageRanges(pageRangeInput.getText().toString());
            if (pageRanges != null)
            {
                printJob.pageRanges = pageRanges;
            }
        }

        // Empty or non-numeric text falls back to one copy; the error is only logged.
        int copies = 1;
        try
        {
            copies = Integer.parseInt(copiesInput.getText().toString());
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        printJob.pageCopies = copies;
        // The stored density is the spinner position minus one, and the job takes the value read
        // back from the store.
        SettingsStore.setPrintDensity(activity, spinner.getSelectedItemPosition() - 1);
        printJob.printDensity = SettingsStore.getPrintDensity(activity);

        PrintFileUtils.printFile(activity, connector, device, printJob, callback);
        dialog.dismiss();
    }
}
