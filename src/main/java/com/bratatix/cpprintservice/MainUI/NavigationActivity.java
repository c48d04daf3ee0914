/*
 * Home screen that shows printer connection status and offers buttons for settings, PDF printing
 * and image printing. onCreate subscribes to connector status changes and native printer status
 * events, both of which redraw the status text on the UI thread; onDestroy removes both
 * subscriptions. onCreate also consumes a pending shared-file request left by the intent-filter
 * activities. A print request sends the cached file straight to the selected printer, while an
 * open request stores the file name for the PDF or image screen and opens that screen.
 */
package com.bratatix.cpprintservice.MainUI;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.caprint.CAPrintCommon;
import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.caprint.CAPrinterStatus;
import com.bratatix.cpprintservice.PrintActivity.SettingsActivity;
import com.bratatix.cpprintservice.R;
import com.sun.jna.Pointer;

import connector.ConnectorHolder;

import printsetup.SettingsStore;

import app.dialogs.NavigationConnectListener;

import app.print.PrintSettings;
import app.print.PrintFileUtils;

import java.util.Locale;

public class NavigationActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Key and values shared with the intent-filter activities; they are stored in the settings
	 * section named by this class's simple name.
	 */
	public final static String UnhandledSharedIntent_key = "UnhandledSharedIntent";
	public final static String UnhandledSharedIntent_PrintFile = "PrintFile";
	public final static String UnhandledSharedIntent_OpenFile = "OpenFile";
	public final static String SharedIntentSelectedFile_key = "SharedIntentSelectedFile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_activity);

		statusText = (TextView) findViewById(R.id.statusText);
		settingsButton = (LinearLayout) findViewById(R.id.settingsButton);
		printPdfButton = (LinearLayout) findViewById(R.id.printPdfButton);
		printImageButton = (LinearLayout) findViewById(R.id.printImageButton);

		settingsButton.setOnClickListener(this);
		printPdfButton.setOnClickListener(this);
		printImageButton.setOnClickListener(this);

        // Each registration here is paired with a removal in onDestroy; without it, the callbacks
        // would keep referring to a destroyed activity.
        ConnectorHolder.connector.registerConnectionStatusChangedEvent(connectionListener);
        AutoReplyPrint.INSTANCE.CP_Printer_AddOnPrinterStatusEvent(printerStatusCallback, Pointer.NULL);


		// getString2 is given "" as its default, so "no pending request" shows up as an empty
		// string.
		String printSharedFile = SettingsStore.getString2(this, NavigationActivity.class.getSimpleName(), UnhandledSharedIntent_key, "");
		if (printSharedFile != null && !printSharedFile.isEmpty()) {
			// The marker is cleared before acting, so recreating the activity does not repeat the
			// print or the open; the selected-file key is left as it was.
			SettingsStore.putString(this, NavigationActivity.class.getSimpleName(), UnhandledSharedIntent_key, "");
			String printSelectedFile = SettingsStore.getString2(this, NavigationActivity.class.getSimpleName(), SharedIntentSelectedFile_key, "");
			if (printSelectedFile != null && !printSelectedFile.isEmpty()) {
				// compareTo returning 0 means the strings are equal.
				if (printSharedFile.compareTo(UnhandledSharedIntent_PrintFile) == 0) {
					//打印选择的文件
					PrintFileUtils.PrintSuccessListener printCallback = new PrintFileUtils.PrintSuccessListener() {
						@Override
						public void finish() {
						}
					};
					CAPrinterDevice selectedProfile = SettingsStore.getSelectedPrinter(this);
					// With no printer selected, the user gets a dialog offering to connect, and
					// the shared file is not printed even though the marker is already cleared.
					if (selectedProfile == null) {
						new AlertDialog.Builder(this).setTitle(R.string.settings_activity_not_connect)
								.setPositiveButton(R.string.settings_activity_connect, new NavigationConnectListener(this, this))
								.setNegativeButton(R.string.cancel, null)
								.show();
					} else {
						CAPrinterConnector connector = ConnectorHolder.connector;
						// Rebuilds the full path by joining the cache directory and the saved bare
						// name, for example cacheDir + "/" + "doc.pdf".
						String cachePath = SettingsStore.getCacheDirectory(this) + "/" + printSelectedFile;
						PrintSettings printJob = SettingsStore.createPrintJob(this, cachePath);
						Log.d(NavigationActivity.class.getSimpleName(), "printSelectedFile: " + printJob.filePath);
						// Overrides the pageCopies that createPrintJob set, for shared-file prints
						// only.
						printJob.pageCopies = 1;
						PrintFileUtils.printFile(this, connector, selectedProfile, printJob, printCallback);
					}
				} else if (printSharedFile.compareTo(UnhandledSharedIntent_OpenFile) == 0) {
					// Only a ".pdf" suffix, in any letter case, goes to the PDF screen; every
					// other file is treated as an image.
					if (isPdfFile(printSelectedFile)) {
						// "SelectedFile" is the same string as
						// PrintImageActivity.SelectedFile_Key.
						SettingsStore.putString(this, PrintPDFActivity.class.getSimpleName(), "SelectedFile", printSelectedFile);
						// performClick goes through onClick, which starts the target screen
						// exactly as a tap would.
						printPdfButton.performClick();
					} else {
						SettingsStore.putString(this, PrintImageActivity.class.getSimpleName(), PrintImageActivity.SelectedFile_Key, printSelectedFile);
						printImageButton.performClick();
					}
				}
			}
		}
	}

    @Override
    public void onDestroy() {
        ConnectorHolder.connector.unregisterConnectionStatusChangedEvent(connectionListener);
        AutoReplyPrint.INSTANCE.CP_Printer_RemoveOnPrinterStatusEvent(printerStatusCallback);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
		// Refreshes on every return to the foreground, because status events may have been missed
		// while the activity was paused.
		refreshStatus();
    }

	@Override
	public void onClick(View v) {
		// Views not listed here are ignored.
		switch (v.getId()) {
			case R.id.settingsButton:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.printPdfButton:
				startActivity(new Intent(this, PrintPDFActivity.class));
				break;
			case R.id.printImageButton:
				startActivity(new Intent(this, PrintImageActivity.class));
				break;
		}
	}

	public CAPrinterConnector.ConnectionStatusChangedInterface connectionListener = new CAPrinterConnector.ConnectionStatusChangedInterface() {
		@Override
		public void onConnectionStatusChanged() {
			// refreshStatus changes a view, so the work is posted to the UI thread rather than run
			// on the thread that delivered the event.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshStatus();
				}
			});
		}
	};

	public AutoReplyPrint.CP_OnPrinterStatusEvent_Callback printerStatusCallback = new AutoReplyPrint.CP_OnPrinterStatusEvent_Callback() {
        @Override
        public void CP_OnPrinterStatusEvent(final Pointer connectorHandle, final long length, long code, final Pointer context) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					refreshStatus();
                }
            });
        }
    };

	/**
	 * Case-insensitive suffix test: "Report.PDF" gives true, "report.pdf.png" gives false; a null
	 * name throws.
	 */
	public final boolean isPdfFile(String fileName) {
		String lowerCaseFileName = fileName.toLowerCase();
		return lowerCaseFileName.endsWith(".pdf");
	}

	/**
	 * Builds the text as "connected" plus at most one error message, checked in order cover-up, no
	 * paper, marker, and otherwise the raw error code. A null status means disconnected. Any
	 * Throwable is caught, so a failed query never crashes the event callbacks.
	 */
	public final void refreshStatus() {
		try {
			String status = "";
            CAPrinterStatus printerStatus = CAPrintCommon.getPrinterStatus(ConnectorHolder.connector);
            if (printerStatus != null)
            {
                status += getString(R.string.status_connected);
            	if (printerStatus.ERROR_OCCURED()) {
					if (printerStatus.ERROR_COVERUP()) {
						status += " " + getString(R.string.status_error_coverup);
					} else if (printerStatus.ERROR_NOPAPER()) {
						status += " " + getString(R.string.status_error_nopaper);
					} else if (printerStatus.ERROR_MARKER()) {
						status += " " + getString(R.string.status_error_marker);
					} else {
						// %X prints uppercase hex, so an errorStatus of 26 becomes "ERR:0x1A".
						status += " " + String.format(Locale.CHINA, "ERR:0x%X", printerStatus.errorStatus());
					}
				}
			}
            else
            {
				status += getString(R.string.status_disconnected);
            }
			statusText.setText(status);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public TextView statusText;
	public LinearLayout settingsButton;
	public LinearLayout printPdfButton;
	public LinearLayout printImageButton;
}
