/*
 * Appends the string resource and then newText to the caller's builder, changing it in place, and
 * returns its whole contents.
 */
package app.print;

import android.app.Activity;

public final class ResourceText {
    public static String appendResourceString(Activity activity, int resId, StringBuilder oldText, String newText) {
        oldText.append(activity.getString(resId));
        oldText.append(newText);
        return oldText.toString();
    }

}
