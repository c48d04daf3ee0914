/*
 * Dialog confirm handler that validates a typed width and height, appends them as a new custom
 * paper size and then has the activity reload its list.
 */
package app.printing;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Size;
import android.widget.EditText;
import android.widget.Toast;

import com.bratatix.cpprintservice.PrintService.CustomizePaperSizesActivity;
import com.bratatix.cpprintservice.R;

import printsetup.SettingsStore;

import java.util.List;

public class PaperSizeClickListener implements DialogInterface.OnClickListener {
    public final CustomizePaperSizesActivity activity;
    public final EditText widthEdit;
    public final EditText heightEdit;
    public final Context context;

    public PaperSizeClickListener(CustomizePaperSizesActivity activity, EditText widthEdit, EditText heightEdit, Context context) {
        this.activity = activity;
        this.widthEdit = widthEdit;
        this.heightEdit = heightEdit;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The zeros stay when parsing fails, so an empty or non-numeric field leads to the
        // rejection toast; if only the height fails, width is set but height stays 0 and the pair
        // is still rejected.
        int width = 0;
        int height = 0;
        try {
            // Input is parsed as a decimal and rounded, so "57.6" becomes 58.
            width = (int) Math.round(Double.parseDouble(widthEdit.getText().toString()));
            height = (int) Math.round(Double.parseDouble(heightEdit.getText().toString()));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        if (width > 0 && width <= 300 && height > 0 && height <= 1000) {
            // Appends to the stored list without checking for an equal size, saves it, then asks
            // the activity to reload.
            List<Size> paperSizes = SettingsStore.getCustomPaperSizes(context);
            paperSizes.add(new Size(width, height));
            SettingsStore.setCustomPaperSizes(context, paperSizes);
            activity.loadPaperSizes();
        } else {
            Toast.makeText(context, R.string.add_paper_size_failed_invalid_size, Toast.LENGTH_SHORT).show();
        }
    }
}
