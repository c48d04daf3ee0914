/*
 * Dialog button handler that opens the printer connection screen from the navigation screen. The
 * stored context builds the intent and the activity launches it. The button index is ignored, so
 * any button wired to this listener opens the same screen.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.bratatix.cpprintservice.MainUI.NavigationActivity;
import com.bratatix.cpprintservice.PrintActivity.ConnectPrinterActivity;

public class NavigationConnectListener implements DialogInterface.OnClickListener
{
    public final NavigationActivity activity;
    public final Context context;

    public NavigationConnectListener(NavigationActivity activity, Context context)
    {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.startActivity(new Intent(context, ConnectPrinterActivity.class));
    }

}
