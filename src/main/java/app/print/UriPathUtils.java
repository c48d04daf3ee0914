/*
 * Maps a uri to a filesystem path. A file uri gives its own path, and a content uri is queried for
 * the MediaStore DATA column. Anything else gives null: a null uri, an empty result or a failed
 * query.
 */
package app.print;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind a uri: the path of a file uri, or the data column of a content uri that
 * has one. Null otherwise.
 */
public class UriPathUtils {
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            // try-with-resources closes the cursor on every path, including the early return.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    return index >= 0 ? cursor.getString(index) : null;
                }
            } catch (Throwable e) {
                // Any throw from the provider is printed and falls through to null.
                e.printStackTrace();
            }
        }
        return null;
    }
}
