/*
 * Confirm button handler of the image print dialog. It copies the copy count and the chosen
 * density from the dialog's widgets into the shared PrintSettings object, saves the density in
 * SettingsStore, passes the job to PrintFileUtils.printFile and closes the dialog. The settings
 * object is changed in place, so whoever holds it sees the chosen values after the click.
 */
package app.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.cpprintservice.MainUI.PrintImageActivity;

import app.print.PrintFileUtils;
import app.print.PrintSettings;
import printsetup.SettingsStore;

public class PrintImageConfirmListener implements View.OnClickListener
{
    public final Dialog dialog;
    public final EditText copiesInput;
    public final Spinner spinner;
    public final PrintImageActivity activity;
    public final CAPrinterConnector connector;
    public final PrintSettings printJob;
    public final PrintFileUtils.PrintSuccessListener callback;
    public final CAPrinterDevice device;

    public PrintImageConfirmListener(PrintImageActivity activity, EditText copiesInput, PrintSettings printJob, Spinner spinner, CAPrinterConnector connector, CAPrinterDevice device, PrintFileUtils.PrintSuccessListener callback, Dialog dialog)
    {
        this.activity = activity;
        this.copiesInput = copiesInput;
        this.printJob = printJob;
        this.spinner = spinner;
        this.connector = connector;
        this.device = device;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        // Empty or non-numeric text falls back to one copy and the parse error is only logged;
        // zero or negative numbers parse fine and pass through unchanged.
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
        // The stored density is the spinner position minus one, so position 0 saves -1 and
        // position 1 saves 0. The job then takes the value read back from the store rather than
        // the computed one.
        SettingsStore.setPrintDensity(activity, spinner.getSelectedItemPosition() - 1);
        printJob.printDensity = SettingsStore.getPrintDensity(activity);

        // The dialog closes only after printFile has returned.
        PrintFileUtils.printFile(activity, connector, device, printJob, callback);
        dialog.dismiss();
    }
}
