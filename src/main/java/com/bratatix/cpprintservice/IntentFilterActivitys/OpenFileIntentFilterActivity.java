/*
 * Takes an incoming open-file intent, copies the referenced content through
 * SettingsStore.saveFileFromUri under its bare file name, and records that name and an "open file"
 * marker in NavigationActivity's settings section. It then starts NavigationActivity and finishes.
 * NavigationActivity reads and clears the marker in its onCreate, so the values must be written
 * before startActivity runs.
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

public class OpenFileIntentFilterActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent, and any later recreation, sees the newest
        // request instead of the one that first launched the activity.
        setIntent(intent);
        handleIntent(getIntent());
    }

    public final void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            Uri uri = UriUtils.getUri(intent);
            Log.i("OpenFileIntentFilter", "action: " + action + " type: " + type + " uri:" + uri);
            if (uri != null) {
                String filename = UriUtils.getFileName(OpenFileIntentFilterActivity.this, uri);
                if (filename != null) {
                    // Keeps only the last path segment, so a reported name such as "a/b/c.pdf"
                    // becomes "c.pdf" and cannot point into subdirectories.
                    filename = new File(filename).getName();
                }
                // Empty, "." and ".." are not usable file names, so such a request is dropped
                // without saving anything.
                if (filename != null && !filename.isEmpty() && !filename.equals(".") && !filename.equals("..")) {
                    if (SettingsStore.saveFileFromUri(this, uri, filename)) {
                        SettingsStore.putString(OpenFileIntentFilterActivity.this, NavigationActivity.class.getSimpleName(), NavigationActivity.SharedIntentSelectedFile_key, filename);
                        SettingsStore.putString(OpenFileIntentFilterActivity.this, NavigationActivity.class.getSimpleName(), NavigationActivity.UnhandledSharedIntent_key, NavigationActivity.UnhandledSharedIntent_OpenFile);
                        Log.i("OpenFileIntentFilter", "Save " + filename + " Success");
                    }
                }
            }
        }
        // Runs whether or not the save succeeded; on any failure no marker is written, so
        // NavigationActivity just opens normally.
        startActivity(new Intent(this, NavigationActivity.class));
        finish();
    }
}
