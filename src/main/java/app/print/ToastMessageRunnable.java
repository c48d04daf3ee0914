/*
 * Shows a short toast with fixed text when run and is posted with runOnUiThread; an exception from
 * the toast is printed, not thrown.
 */
package app.print;

import android.app.Activity;
import android.widget.Toast;

public class ToastMessageRunnable implements Runnable {
    public final Activity activity;
    public final String message;

    public ToastMessageRunnable(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
