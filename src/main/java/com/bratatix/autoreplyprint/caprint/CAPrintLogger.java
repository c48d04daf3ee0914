/*
 * Sends debug messages to the Android log under the tag CAPrint.
 */
package com.bratatix.autoreplyprint.caprint;

import android.util.Log;

public class CAPrintLogger {
    public static void debug(String message) {
        Log.d("CAPrint", message);
    }
}
