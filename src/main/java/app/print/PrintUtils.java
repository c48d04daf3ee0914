/*
 * Provides small helpers: the display name of a file or content Uri, dp-to-pixel conversion, and
 * parsing of typed page lists such as "1-3,5" into zero-based PageRange arrays. The parsers accept
 * fullwidth commas and hyphens. Every helper catches its errors and returns null instead of
 * throwing.
 */
package app.print;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.print.PageRange;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.util.Locale;

public class PrintUtils {

    /**
     * For a file Uri, returns the last path segment. For a content Uri, returns DISPLAY_NAME from
     * the first row of the resolver query. Other schemes, an empty cursor, a null scheme or any
     * error give null.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static String getFileName(Context context, Uri uri) {
        String result = null;
        try {
            Log.i("FileUriUtilsAPI29", "uri:" + uri);
            if (uri.getScheme().equals("file")) {
                File fileByUri = new File(uri.getPath());
                return fileByUri.getName();
            } else if (uri.getScheme().equals("content")) {
                try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        result = cursor.getString(index);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    public static int dpToPixels(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The dp value is multiplied by the display density and then truncated, so 1.3 dp at
        // density 1.5 becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static PageRange[] parsePageRanges(String pageRangeStrings) {
        try {
            // "1-3，5" becomes "1-3,5" and splits into two entries, producing ranges [0, 2] and [4,
            // 4].
            pageRangeStrings = pageRangeStrings.replace("，", ",");
            String[] pageRangeStringArray = pageRangeStrings.split(",");
            if (pageRangeStringArray != null && pageRangeStringArray.length > 0) {
                PageRange[] pageRanges = new PageRange[pageRangeStringArray.length];
                for (int i = 0; i < pageRanges.length; i++) {
                    PageRange pageRange = parsePageRange(pageRangeStringArray[i]);
                    // A single bad entry fails the whole list: the thrown exception is caught
                    // below and the method returns null. Empty input splits into one empty entry
                    // and fails the same way.
                    if (pageRange == null) {
                        throw new Exception(pageRangeStringArray[i] + " can't convert to PageRange");
                    }
                    pageRanges[i] = pageRange;
                }
                return pageRanges;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    public static PageRange parsePageRange(String pageRangeString) {
        try {
            // Exactly two parts form a range; anything else is parsed as one number. So "5-"
            // splits to "5", parseInt fails on the whole string "5-", and the method returns null.
            // Page numbers are shifted from one-based to zero-based, and from and to are passed in
            // the order given.
            pageRangeString = pageRangeString.replace("－", "-");
            String[] pageRangePair = pageRangeString.split("-");
            if (pageRangePair != null && pageRangePair.length == 2) {
                int from = Integer.parseInt(pageRangePair[0].trim());
                int to = Integer.parseInt(pageRangePair[1].trim());
                Log.i("PageRangeUtils", String.format(Locale.CHINA, "%d-%d", from, to));
                return new PageRange(from - 1, to - 1);
            } else {
                int page = Integer.parseInt(pageRangeString.trim());
                Log.i("PageRangeUtils", String.format(Locale.CHINA, "%d", page));
                return new PageRange(page - 1, page - 1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

}
