/*
 * Dialog button handler that starts the printer connection screen from the image print screen. The
 * activity is both the intent's context and the launcher, and the button index is ignored.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.Intent;

import com.bratatix.cpprintservice.MainUI.PrintImageActivity;
import com.bratatix.cpprintservice.PrintActivity.ConnectPrinterActivity;

public class PrintImageConnectListener implements DialogInterface.OnClickListener
{
    public final PrintImageActivity activity;

    public PrintImageConnectListener(PrintImageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.startActivity(new Intent(activity, ConnectPrinterActivity.class));
    }
}
