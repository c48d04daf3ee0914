/*
 * Helpers for tests that print through the app's dialogs. confirm fills the latest print dialog
 * and presses its confirm button. The latest dialog after that is the progress dialog.
 * progressText and progressCancel read that dialog's view by child position, 0 for the text and 2
 * for cancel. finish waits on it until printing ends.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratatix.cpprintservice.R;

import org.robolectric.shadows.ShadowAlertDialog;

/** Works the print dialog and the progress dialog that printing shows. */
public final class PrintDialogs {
    public static AlertDialog latest() {
        // Only AlertDialogs count here, so the dialog last shown of that kind is the one returned.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static View view(AlertDialog dialog) {
        return shadowOf(dialog).getView();
    }

    /** Fills the open print dialog and confirms it; returns the progress dialog. */
    public static AlertDialog confirm(String range, String copies, int densityPosition) {
        View view = view(latest());
        if (range != null) {
            ((EditText) view.findViewById(R.id.print_range)).setText(range);
        }
        ((EditText) view.findViewById(R.id.print_num)).setText(copies);
        ((Spinner) view.findViewById(R.id.print_density_spinner)).setSelection(densityPosition);
        view.findViewById(R.id.print_confirm_button).performClick();
        // Confirming opens the progress dialog, so the latest dialog is now that one and not the
        // print dialog.
        return latest();
    }

    public static String progressText(AlertDialog progress) {
        // Depends on the progress view being a LinearLayout whose first child is the status
        // TextView.
        return ((TextView) ((LinearLayout) view(progress)).getChildAt(0)).getText().toString();
    }

    public static View progressCancel(AlertDialog progress) {
        return ((LinearLayout) view(progress)).getChildAt(2);
    }

    /** Waits for printing to end and returns the dialog's last text. */
    public static String finish(AlertDialog progress) {
        // The progress dialog is dismissed when printing ends; its text stays readable afterwards.
        TestPrinter.waitFor(() -> !progress.isShowing());
        return progressText(progress);
    }
}
