/*
 * Screen for choosing, previewing, rotating and printing one image kept in the app cache. The
 * chosen file's bare name is stored under SelectedFile_Key in this class's settings section, and
 * preview, rotate and print all rebuild the cache path from it, so whatever last wrote that key
 * decides what is shown and printed. Writers of the key are the gallery picker result handled here
 * and NavigationActivity. Printing opens a dialog whose confirm listener receives the job, the
 * copies field, the density spinner, the connector and the printer. Status follows the same
 * connection and printer-event subscriptions as the home screen, with a shorter set of messages.
 */
package com.bratatix.cpprintservice.MainUI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.PrintImageConnectListener;
import app.dialogs.PrintImageDismissListener;
import app.dialogs.PrintImageConfirmListener;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.caprint.CAPrintCommon;
import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.caprint.CAPrinterStatus;
import com.bratatix.cpprintservice.PrintActivity.SettingsActivity;
import com.bratatix.cpprintservice.R;
import com.sun.jna.Pointer;

import printsetup.SettingsStore;

import app.print.DocumentRenderer;
import app.print.BitmapUtils;
import app.print.PrintSettings;
import app.print.UriUtils;

import connector.ConnectorHolder;

import java.io.File;
import java.util.Locale;

public class PrintImageActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Package-private so NavigationActivity can store a shared file name under the same key.
	 */
	final static String SelectedFile_Key = "SelectedFile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_image_activity);

		backButton = (LinearLayout) findViewById(R.id.backButton);
		settingsButton = (LinearLayout) findViewById(R.id.settingsButton);
		statusText = (TextView) findViewById(R.id.printImageStatusText);
		imageView = (ImageView) findViewById(R.id.image_view);
		selectButton = (Button) findViewById(R.id.select_button);
		rotateButton = (Button) findViewById(R.id.rotate_button);
		printButton = (Button) findViewById(R.id.print_button);

		backButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		rotateButton.setOnClickListener(this);
		printButton.setOnClickListener(this);

		// The preview is loaded right away, so a file stored by NavigationActivity before it
		// started this screen appears at once.
		loadSelectedFile();



		// Removed again in onDestroy; the two calls must stay paired.
		ConnectorHolder.connector.registerConnectionStatusChangedEvent(connectionListener);
		AutoReplyPrint.INSTANCE.CP_Printer_AddOnPrinterStatusEvent(printerStatusCallback, Pointer.NULL);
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
		refreshStatus();
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == settingsButton) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (v == selectButton) {
			// 选择一个照片
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Narrows the picker to images; the request code 1 passed below is what
			// onActivityResult checks for.
			intent.setType("image/*");
			startActivityForResult(intent, 1);
		} else if (v == rotateButton) {
			// If no name is stored, the path ends in "/" and names the cache directory itself, so
			// the isFile check below skips the rotation.
			String cachePath = SettingsStore.getCacheDirectory(this) + "/" + SettingsStore.getString2(this, PrintImageActivity.class.getSimpleName(), SelectedFile_Key, "");
			Log.d(PrintImageActivity.class.getSimpleName(), "rotateSelectedFile: " + cachePath);
			File cacheFile = new File(cachePath);
			if (cacheFile.exists() &&
					cacheFile.isFile()) {
				android.graphics.Bitmap bitmap = DocumentRenderer.loadBitmap(cachePath, 0);
				// Rotates by 90 degrees and overwrites the cached file in place, so each press
				// adds a quarter turn permanently; four presses return to the starting
				// orientation.
				bitmap = BitmapUtils.rotateBitmap(bitmap, 90);
				BitmapUtils.saveBitmapAsPng(bitmap, cachePath);
			}
			// Called even when nothing was rotated, so the preview always matches the file on
			// disk.
			loadSelectedFile();
		} else if (v == printButton) {
			//打印选择的文件
			CAPrinterDevice selectedProfile = SettingsStore.getSelectedPrinter(this);
			// Without a selected printer, the dialog offers a connect action instead of building a
			// job.
			if (selectedProfile == null) {
				new AlertDialog.Builder(this).setTitle(R.string.settings_activity_not_connect)
						.setPositiveButton(R.string.settings_activity_connect, new PrintImageConnectListener(this))
						.setNegativeButton(R.string.cancel, null)
						.show();
			} else {
				CAPrinterConnector connector = ConnectorHolder.connector;
				String cachePath = SettingsStore.getCacheDirectory(this) + "/" + SettingsStore.getString2(this, PrintImageActivity.class.getSimpleName(), SelectedFile_Key, "");
				// The job is built from the current cached path without checking that the file
				// exists.
				PrintSettings printJob = SettingsStore.createPrintJob(this, cachePath);
				Log.d(PrintImageActivity.class.getSimpleName(), "printSelectedFile: " + printJob.filePath);

				View view = View.inflate(this, R.layout.print_dialog, null);
				LinearLayout print_btn = (LinearLayout) view.findViewById(R.id.print_btn);
				EditText print_range = (EditText) view.findViewById(R.id.print_range);
				EditText print_num = (EditText) view.findViewById(R.id.print_num);
				Spinner print_density = (Spinner) view.findViewById(R.id.print_density_spinner);
				Button cancelButton = (Button) view.findViewById(R.id.print_cancel_button);
				Button confirmButton = (Button) view.findViewById(R.id.print_confirm_button);

				Dialog dialog = new AlertDialog.Builder(this).setView(view).create();

				// Hides print_btn; the range field is never passed to the confirm listener, so
				// only copies and density reach the job.
				print_btn.setVisibility(View.GONE);
				// Copies start at 1 for each dialog, whatever the job already holds.
				print_num.setText("1");
				// The spinner position is the stored density plus one; with the default of 7 the
				// spinner starts at position 8.
				print_density.setSelection(SettingsStore.getInt2(this, "PrintOption", "PrintDensity", 7) + 1);
				cancelButton.setOnClickListener(new PrintImageDismissListener(this, dialog));
				// Each dialog gets fresh listeners bound to this job and these widgets, so values
				// from an earlier dialog are not reused.
				confirmButton.setOnClickListener(new PrintImageConfirmListener(this, print_num, printJob, print_density, connector, selectedProfile, null, dialog));
				dialog.show();

			}
		}
	}

	/**
	 * Shows the cached image if the stored name points at an existing regular file, and clears the
	 * preview otherwise, for example after the file was deleted or when no name is stored.
	 */
	public final void loadSelectedFile() {
		String cachePath = SettingsStore.getCacheDirectory(this) + "/" + SettingsStore.getString2(this, PrintImageActivity.class.getSimpleName(), SelectedFile_Key, "");
		Log.d(PrintImageActivity.class.getSimpleName(), "loadSelectedFile: " + cachePath);
		File cacheFile = new File(cachePath);
		if (cacheFile.exists() &&
			cacheFile.isFile()) {
			android.graphics.Bitmap bitmap = DocumentRenderer.loadBitmap(cachePath, 0);
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageBitmap(null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 在onActivityResult方法中
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			String action = data.getAction();
			String type = data.getType();
			Uri uri = UriUtils.getUri(data);
			Log.i("PrintImageActivity", "action: " + action + " type: " + type + " uri:" + uri);
			if (uri != null) {
				String filename = UriUtils.getFileName(PrintImageActivity.this, uri);
				if (filename != null) {
					// Reduces the reported name to its last segment, for example "DCIM/img.jpg" to
					// "img.jpg", before saving it into the cache.
					filename = new File(filename).getName();
				}
				if (filename != null && !filename.isEmpty() && !filename.equals(".") && !filename.equals("..")) {
					if (SettingsStore.saveFileFromUri(this, uri, filename)) {
						// The key changes only after a successful copy, so a failed save keeps the
						// previous image selected.
						SettingsStore.putString(PrintImageActivity.this, PrintImageActivity.class.getSimpleName(), SelectedFile_Key, filename);
						Log.i("PrintImageActivity", "Save " + filename + " Success");
						loadSelectedFile();
					}
				}
			}
		}
	}

	public CAPrinterConnector.ConnectionStatusChangedInterface connectionListener = new CAPrinterConnector.ConnectionStatusChangedInterface() {
		@Override
		public void onConnectionStatusChanged() {
			// Status changes are posted to the UI thread because refreshStatus writes to
			// statusText.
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
	 * Shows exactly one message: the first matching error in the order cover-up, no paper, marker,
	 * otherwise the raw code as hex; "ok" when no error is reported; and "no response" when the
	 * status is null. Any Throwable from the query is caught and printed.
	 */
	public final void refreshStatus() {
		try {
            CAPrinterStatus printerStatus = CAPrintCommon.getPrinterStatus(ConnectorHolder.connector);
            if (printerStatus != null)
            {
				if (printerStatus.ERROR_OCCURED()) {
					if (printerStatus.ERROR_COVERUP()) {
						statusText.setText(R.string.status_error_coverup);
					} else if (printerStatus.ERROR_NOPAPER()) {
						statusText.setText(R.string.status_error_nopaper);
					} else if (printerStatus.ERROR_MARKER()) {
						statusText.setText(R.string.status_error_marker);
					} else {
						statusText.setText(String.format(Locale.CHINA, "ERR:0x%X", printerStatus.errorStatus()));
					}
				} else {
					statusText.setText(R.string.status_ok);
				}
            }
            else
            {
				statusText.setText(R.string.status_no_response);
            }
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public ImageView imageView;
	public Button selectButton, rotateButton, printButton;
	public LinearLayout backButton, settingsButton;
	public TextView statusText;
}
