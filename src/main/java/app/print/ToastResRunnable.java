/*
 * Works like ToastMessageRunnable but takes a string resource id; printFile posts it to report
 * invalid parameters, and exceptions are printed, not thrown.
 */
package app.print;

import android.app.Activity;
import android.widget.Toast;

public class ToastResRunnable implements Runnable {
    public final Activity activity;
    public final int messageId;

    public ToastResRunnable(Activity activity, int messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        try {
            Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
