/*
 * Handles an incoming print-file intent the same way as the open-file variant, but stores the
 * "print file" marker. This marker makes NavigationActivity send the saved file straight to the
 * selected printer instead of opening a preview screen. The file is copied by
 * SettingsStore.saveFileFromUri under its bare name, and NavigationActivity is launched last so
 * that it finds both stored values.
 */
package com.bratatix.cpprintservice.IntentFilterActivitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.cpprintservice.MainUI.NavigationActivity;

import printsetup.SettingsStore;

import app.print.UriUtils;

import java.io.File;

public class PrintFileIntentFilterActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent must return this new intent, not the launching one, for the handler below and
        // for later recreations.
        setIntent(intent);
        handleIntent(getIntent());
    }

    public final void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            Uri uri = UriUtils.getUri(intent);
            Log.i("PrintFileIntentFilter", "action: " + action + " type: " + type + " uri:" + uri);
            if (uri != null) {
                String filename = UriUtils.getFileName(PrintFileIntentFilterActivity.this, uri);
                if (filename != null) {
                    // Strips directory parts, for example "x/y/photo.png" to "photo.png", so the
                    // saved copy lands directly under the name NavigationActivity later joins to
                    // the cache directory.
                    filename = new File(filename).getName();
                }
                // Rejects empty, "." and "..", none of which names a file.
                if (filename != null && !filename.isEmpty() && !filename.equals(".") && !filename.equals("..")) {
                    // Both keys are written only after a successful copy, so NavigationActivity
                    // never sees a marker pointing at a file that failed to save.
                    if (SettingsStore.saveFileFromUri(this, uri, filename)) {
                        SettingsStore.putString(PrintFileIntentFilterActivity.this, NavigationActivity.class.getSimpleName(), NavigationActivity.SharedIntentSelectedFile_key, filename);
                        SettingsStore.putString(PrintFileIntentFilterActivity.this, NavigationActivity.class.getSimpleName(), NavigationActivity.UnhandledSharedIntent_key, NavigationActivity.UnhandledSharedIntent_PrintFile);
                        Log.i("PrintFileIntentFilter", "Save " + filename + " Success");
                    }
                }
            }
        }
        // Reached on every path, including a null intent, so the user always ends up on the main
        // screen.
        startActivity(new Intent(this, NavigationActivity.class));
        finish();
    }

}
