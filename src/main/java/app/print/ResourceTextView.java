/*
 * Appends a string resource to the caller's builder in place, then passes the builder's whole
 * contents to PrintFileUtils.setTextViewText with the second activity and the text view.
 */
package app.print;

import android.app.Activity;
import android.widget.TextView;

public final class ResourceTextView {
    public static void appendResourceToView(Activity activity, int resId, StringBuilder text, Activity textViewActivity, TextView textView) {
        text.append(activity.getString(resId));
        PrintFileUtils.setTextViewText(textViewActivity, textView, text.toString());
    }

}
