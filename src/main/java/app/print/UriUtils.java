/*
 * Finds the content Uri inside a print Intent and reduces a Uri to a bare file name. getUri
 * prefers the Intent data and falls back to the EXTRA_STREAM extra, returning null when neither is
 * set. getFileName uses PrintUtils on Android Q and later; on older versions, or when that call
 * throws, it cuts a path from UriPathUtils down to its last segment.
 */
package app.print;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class UriUtils {
    public static Uri getUri(Intent printIntent) {
        Uri uri = printIntent.getData();

        if (uri == null) {
            Bundle extras = printIntent.getExtras();
            if (extras != null) {
                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    uri = extras.getParcelable(Intent.EXTRA_STREAM);
                }
            }
        }
        return uri;
    }

    /**
     * 根据URI获取文件名
     *
     * @param context
     * @param uri
     * @return uri对应的文件名
     */
    public static String getFileName(Context context, Uri uri) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                String name = PrintUtils.getFileName(context, uri);
                Log.i("UriUtils", "name:" + name);
                return name;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        try {
            Log.i("UriUtils", "uri:" + uri);
            String path = UriPathUtils.getFilePath(context, uri);
            Log.i("UriUtils", "path:" + path);
            if(path.contains("%")) {
                path = Uri.decode(path);
            }
            // For example, primary:Download/a%20b.pdf decodes to primary:Download/a b.pdf, then
            // becomes Download/a b.pdf, then a b.pdf.
            if(path.contains(":")) {
                path = path.substring(path.lastIndexOf(":")+1);
            }
            if(path.contains("/")) {
                path = path.substring(path.lastIndexOf("/")+1);
            }
            Log.i("UriUtils", "name:" + path);
            return path;
        } catch (Throwable throwable) {
            // Any failure, including a null path from UriPathUtils, gives null.
            throwable.printStackTrace();
            return null;
        }
    }
}
