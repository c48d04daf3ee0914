/*
 * Cancel handler for the PDF print dialog: it only dismisses the dialog, and the activity passed
 * to the constructor is not kept.
 */
package app.dialogs;

import android.app.Dialog;
import android.view.View;

import com.bratatix.cpprintservice.MainUI.PrintPDFActivity;

public class PrintPDFDismissListener implements View.OnClickListener
{
    public final Dialog dialog;

    public PrintPDFDismissListener(PrintPDFActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
    }
}
