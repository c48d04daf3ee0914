/*
 * Lets the user pick a document, copies it into the app's cache directory, and shows the current
 * page as the background of a fixed-size label page preview, with an optional crop box and a
 * rotation choice. The print button checks for a selected printer, builds a job from the cached
 * file and opens a dialog whose confirm button passes the job, the inputs, the shared connector
 * and the printer to PrintPDFConfirmListener. SettingsStore keeps the selected file name, the crop
 * checkbox, the crop box rectangle and the rotation: they are saved in onPause and restored in
 * onCreate. The status line is refreshed on resume and whenever the shared connector or the native
 * print library reports a change, always on the UI thread. onCreate must build pageView before
 * loadSelectedFile and the crop box run, because both read it.
 */
package com.bratatix.cpprintservice.MainUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.PageScaleLayoutListener;
import app.dialogs.PrintPDFConfirmListener;
import app.dialogs.PrintPDFConnectListener;
import app.dialogs.PrintPDFDismissListener;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.caprint.CAPrintCommon;
import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.caprint.CAPrinterStatus;
import com.bratatix.cpprintservice.R;
import com.bratatix.cpprintservice.PrintActivity.SettingsActivity;
import com.bratatix.editprint.common.dslabel.DSItemBox;
import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSLabelView;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.sun.jna.Pointer;

import connector.ConnectorHolder;

import printsetup.SettingsStore;

import app.print.DocumentRenderer;
import app.print.PrintSettings;
import app.print.PrintUtils;
import app.print.UriUtils;

import java.io.File;
import java.util.Locale;

/**
 * Every listed control routes its clicks to onClick, which tells the sources apart by reference
 * equality against these fields.
 */
public class PrintPDFActivity extends AppCompatActivity implements View.OnClickListener {
    public LinearLayout backLayout;
    public LinearLayout settingsLayout;
    public TextView statusText;
    public RelativeLayout previewContainer;
    public Button prevButton;
    public Button nextButton;
    public TextView pageIndicator;
    public RadioButton rotate0Button;
    public RadioButton rotate90Button;
    public RadioButton rotate180Button;
    public RadioButton rotate270Button;
    public CheckBox cropCheckBox;
    public Button selectFileButton;
    public Button printButton;
    /**
     * Zero-based page index; the prev and next buttons change it without bounds, and
     * loadSelectedFile clamps it to the current file before rendering.
     */
    public int currentPage = 0;

    // DSLabelView 预览框架
    public DSLabelView labelView;
    public DSPageView pageView;
    /**
     * Crop rectangle drawn over the page; its margins and size use the same units as pageWidthMm
     * and pageHeightMm, since the crop toggle sizes it from them.
     */
    public DSItemBox printAreaBox;

    // Handle views for print area
    public ImageView handleStartView;
    /**
     * Drag handles that onCreate attaches to pageView as its widthHandle and heightHandle.
     */
    public ImageView handleEndView;

    /**
     * Returns the degrees of the first checked button in the order 0, 90, 180, 270, or 0 when none
     * is checked; onPause stores the result for onCreate to restore.
     */
    public final int getPrintRotation() {
        int sel = 0;
        if (rotate0Button.isChecked()) sel = 0;
        else if (rotate90Button.isChecked()) sel = 90;
        else if (rotate180Button.isChecked()) sel = 180;
        else if (rotate270Button.isChecked()) sel = 270;
        return sel;
    }

    /**
     * Case-insensitive extension test, so "A.PDF" counts as a PDF; a null path throws
     * NullPointerException.
     */
    public final boolean isPdfFile(String path) {
        return path.toLowerCase().endsWith(".pdf");
    }

    public final void loadSelectedFile() {
        // The stored value is only a file name; the full path is always rebuilt under the cache
        // directory, where onActivityResult copied the file.
        String path = SettingsStore.getCacheDirectory(this) + "/" + SettingsStore.getString2(this, "PrintPDFActivity", "SelectedFile", "");
        Log.d("PrintPDFActivity", "loadSelectedFile: " + path);

        File f = new File(path);
        // When the path does not name an existing regular file, the old page image is cleared so
        // the preview does not keep showing a previous document.
        if (!f.exists() || !f.isFile()) {
            pageView.backgroundBitmap = null;
            pageView.backgroundType = 1;
            pageView.invalidate();
            return;
        }

        Bitmap bmp = null;
        if (isPdfFile(f.getName())) {
            int pageCount = DocumentRenderer.getPageCount(path);
            // Upper clamp runs before lower clamp: with 5 pages, index 7 becomes 4 and index -1
            // becomes 0; with 0 pages the first step gives -1 and the second brings it back to 0.
            if (currentPage > pageCount - 1) currentPage = pageCount - 1;
            if (currentPage < 0) currentPage = 0;
            // Shown one-based, so index 0 of a 5-page file reads "1/5"; the fixed locale keeps the
            // digits in a stable format.
            pageIndicator.setText(String.format(Locale.CHINA, "%d/%d", currentPage + 1, pageCount));
            bmp = DocumentRenderer.loadBitmap(path, currentPage);
        } else {
            // Other files are rendered as a single page, so paging is reset to 0 and the indicator
            // is left as it was.
            currentPage = 0;
            bmp = DocumentRenderer.loadBitmap(path, currentPage);
        }
        pageView.backgroundBitmap = bmp;
        pageView.backgroundType = 1;
        pageView.invalidate();
    }

    /**
     * Queries the shared connector and maps the result to one status line: cover, paper and marker
     * errors are checked in that order, so the first match wins, and any other error shows its raw
     * code in hex, e.g. 255 shows "ERR:0xFF". A null status means offline; any Throwable is logged
     * and the text is left unchanged.
     */
    public final void refreshPrinterStatus() {
        try {
            CAPrinterStatus status = CAPrintCommon.getPrinterStatus(ConnectorHolder.connector);
            if (status != null) {
                if (status.ERROR_OCCURED()) {
                    if (status.ERROR_COVERUP()) {
                        statusText.setText(R.string.status_cover_opened);
                    } else if (status.ERROR_NOPAPER()) {
                        statusText.setText(R.string.status_paper_out);
                    } else if (status.ERROR_MARKER()) {
                        statusText.setText(R.string.status_marker);
                    } else {
                        statusText.setText(String.format(Locale.CHINA, "ERR:0x%X", status.errorStatus()));
                    }
                } else {
                    statusText.setText(R.string.status_online);
                }
            } else {
                statusText.setText(R.string.status_offline);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the document picker started from onClick; cancelled or empty
        // results are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            String action = data.getAction();
            String type = data.getType();
            Uri uri = UriUtils.getUri(data);
            Log.i("PrintPDFActivity", "action: " + action + " type: " + type + " uri:" + uri);
            if (uri != null) {
                String name = UriUtils.getFileName(this, uri);
                if (name == null) return;
                // Keeping only the last path part of the provider's name, and then rejecting
                // empty, "." and "..", makes the copy land directly in the cache directory, e.g.
                // "docs/a.pdf" is saved as "a.pdf".
                name = new File(name).getName();
                if (name.isEmpty() || name.equals(".") || name.equals("..")) return;
                // The name is stored and the preview reloaded only when the copy succeeds;
                // currentPage is not reset, so loadSelectedFile clamps it to the new file's page
                // count.
                if (SettingsStore.saveFileFromUri(this, uri, name)) {
                    SettingsStore.putString(this, "PrintPDFActivity", "SelectedFile", name);
                    Log.i("PrintPDFActivity", "Save " + name + " Success");
                    loadSelectedFile();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == backLayout) {
            finish();
        } else if (view == settingsLayout) {
            Intent intent = new Intent(PrintPDFActivity.this, SettingsActivity.class);
            startActivity(intent);
        } else if (view == selectFileButton) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("application/pdf");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The picker's result comes back through onActivityResult with request code 1.
            startActivityForResult(intent, 1);
        } else if (view == prevButton) {
            // May go below 0 or past the last page; loadSelectedFile clamps it before rendering.
            currentPage--;
            loadSelectedFile();
        } else if (view == nextButton) {
            currentPage++;
            loadSelectedFile();
        } else if (view == cropCheckBox) {
            if (cropCheckBox.isChecked()) {
                // Show the print area box
                DSItemView box = printAreaBox;
                // A box under 1 unit in either direction, such as the 0 by 0 box restored when
                // nothing was saved, is reset to the top-left quarter of the page: on the 48 by 30
                // page that is 24 by 15 at the origin.
                if (box.width < 1.0 || box.height < 1.0) {
                    box.marginLeft = 0.0;
                    box.marginTop = 0.0;
                    box.width = pageView.pageWidthMm / 2.0;
                    box.height = pageView.pageHeightMm / 2.0;
                }
                box.updateLayout();
                box.setVisibility(View.VISIBLE);
                box.setSelected(true);
            } else {
                // Geometry is left as it is, so onPause still saves the last rectangle while the
                // box is hidden.
                printAreaBox.setVisibility(View.INVISIBLE);
                printAreaBox.setSelected(false);
            }
        } else if (view == printButton) {
            CAPrinterDevice printer = SettingsStore.getSelectedPrinter(this);
            // Without a selected printer no job is built; the dialog only offers to connect
            // through PrintPDFConnectListener.
            if (printer == null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.no_printer)
                        .setPositiveButton(R.string.connect, new PrintPDFConnectListener(this))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return;
            }
            CAPrinterConnector connector = ConnectorHolder.connector;
            // Same path as loadSelectedFile builds, so the job prints the file that is being
            // previewed.
            String filePath = SettingsStore.getCacheDirectory(this) + "/" + SettingsStore.getString2(this, "PrintPDFActivity", "SelectedFile", "");
            PrintSettings job = SettingsStore.createPrintJob(this, filePath);
            Log.d("PrintPDFActivity", "printSelectedFile: " + job.filePath);
            View dialogView = View.inflate(this, R.layout.print_dialog, null);
            LinearLayout rangeLayout = dialogView.findViewById(R.id.print_btn);
            EditText rangeInput = dialogView.findViewById(R.id.print_range);
            EditText copiesInput = dialogView.findViewById(R.id.print_num);
            Spinner densitySpinner = dialogView.findViewById(R.id.print_density_spinner);
            Button cancelButton = dialogView.findViewById(R.id.print_cancel_button);
            // This local shadows the activity's printButton field inside this branch; it is the
            // dialog's confirm button.
            Button printButton = dialogView.findViewById(R.id.print_confirm_button);
            Dialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
            // The range row defaults to the whole document, 1 to the page count of the file named
            // by job.filePath. For non-PDF files the row is hidden.
            if (isPdfFile(job.filePath)) {
                // The range defaults to the whole document, e.g. "1-12" for a 12-page file.
                rangeInput.setText(String.format(Locale.CHINA, "%d-%d", 1, DocumentRenderer.getPageCount(job.filePath)));
            } else {
                rangeLayout.setVisibility(View.GONE);
            }
            copiesInput.setText("1");
            // Spinner position is the stored density plus one: the default 7 selects item 8, and a
            // stored -1 selects item 0.
            densitySpinner.setSelection(SettingsStore.getInt2(this, "PrintOption", "PrintDensity", 7) + 1);
            cancelButton.setOnClickListener(new PrintPDFDismissListener(this, dialog));
            // The listener gets the dialog too, so that the dialog can be closed from the confirm
            // button.
            printButton.setOnClickListener(new PrintPDFConfirmListener(this, job, rangeInput, copiesInput, densitySpinner, connector, printer, null, dialog));
            dialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_pdf);
        backLayout = findViewById(R.id.backLayout);
        settingsLayout = findViewById(R.id.settingsLayout);
        statusText = findViewById(R.id.status_text);
        previewContainer = findViewById(R.id.preview_container);
        prevButton = findViewById(R.id.prevButton);
        nextButton = findViewById(R.id.nextButton);
        pageIndicator = findViewById(R.id.pageIndicator);
        rotate0Button = findViewById(R.id.rotate0Button);
        rotate90Button = findViewById(R.id.rotate90Button);
        rotate180Button = findViewById(R.id.rotate180Button);
        rotate270Button = findViewById(R.id.rotate270Button);
        cropCheckBox = findViewById(R.id.cropCheckBox);
        selectFileButton = findViewById(R.id.selectFileButton);
        printButton = findViewById(R.id.printButton);

        // 初始化 DSLabelView 预览框架
        if (labelView == null) {
            // The null guard keeps the preview from being built twice if onCreate runs again on
            // the same instance.
            labelView = new DSLabelView(this, 0.0F, 0.0F);
            previewContainer.addView(labelView);
            pageView = labelView.getPageView();

            // PDF 预览使用固定尺寸
            pageView.pageWidthMm = 48.0;
            pageView.pageHeightMm = 30.0;
            pageView.dpi = 203.0;
            pageView.scale = 1.0;

            // Initialize handle views
            handleStartView = new ImageView(this);
            handleStartView.setImageResource(R.drawable.handle_start);
            handleStartView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Both handles are 40 dp squares, converted to pixels for the current screen density.
            FrameLayout.LayoutParams startParams = new FrameLayout.LayoutParams(
                PrintUtils.dpToPixels(this, 40.0F), PrintUtils.dpToPixels(this, 40.0F));
            handleStartView.setLayoutParams(startParams);

            handleEndView = new ImageView(this);
            handleEndView.setImageResource(R.drawable.handle_end);
            handleEndView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams endParams = new FrameLayout.LayoutParams(
                PrintUtils.dpToPixels(this, 40.0F), PrintUtils.dpToPixels(this, 40.0F));
            handleEndView.setLayoutParams(endParams);

            // Bind handles to DSPageView, replacing any previously attached handle
            View oldWidthHandle = pageView.widthHandle;
            // An existing handle is removed from the page and its touch listener cleared before
            // the new one is added with the page's own touchListener, so only one width handle is
            // attached.
            if (oldWidthHandle != handleStartView) {
                if (oldWidthHandle != null) {
                    pageView.removeView(oldWidthHandle);
                    pageView.widthHandle.setOnTouchListener(null);
                    pageView.widthHandle = null;
                }
                if (handleStartView != null) {
                    pageView.addView(handleStartView);
                    handleStartView.setOnTouchListener(pageView.touchListener);
                    pageView.widthHandle = handleStartView;
                }
            }
            View oldHeightHandle = pageView.heightHandle;
            // Same replacement for the height handle.
            if (oldHeightHandle != handleEndView) {
                if (oldHeightHandle != null) {
                    pageView.removeView(oldHeightHandle);
                    pageView.heightHandle.setOnTouchListener(null);
                    pageView.heightHandle = null;
                }
                if (handleEndView != null) {
                    pageView.addView(handleEndView);
                    handleEndView.setOnTouchListener(pageView.touchListener);
                    pageView.heightHandle = handleEndView;
                }
            }
            // Run after both handles change so the page's selection reflects the new handle views.
            pageView.refreshSelection();

            // 监听布局变化
            labelView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new PageScaleLayoutListener(this));
        }

        // Initialize DSItemBox for print area
        if (printAreaBox == null) {
            printAreaBox = new DSItemBox(this);
            // Sync DPI and scale with page
            printAreaBox.dpi = pageView.dpi;
            printAreaBox.scale = pageView.scale;
            printAreaBox.color = Color.BLACK;
            printAreaBox.marginLeft = 0.0;
            printAreaBox.marginTop = 0.0;
            // A 10 by 10 start size keeps the reset in the crop toggle from firing during
            // onCreate; the restored rectangle then overwrites it.
            printAreaBox.width = 10.0;
            printAreaBox.height = 10.0;
            printAreaBox.lineWidth = 0.5;
            printAreaBox.updateLayout();

            // Attach the box to the page and register the page's item listeners on it
            DSItemView item = printAreaBox;
            if (item != null) {
                DSItemView.SelectionListener changeListener = pageView.itemChangeListener;
                // The contains checks keep each page listener from being registered on the box
                // twice.
                if (changeListener != null && !item.selectionListeners.contains(changeListener)) {
                    item.selectionListeners.add(changeListener);
                }
                DSItemView.TouchListener touchListener = pageView.itemTouchListener;
                if (touchListener != null && !item.touchListeners.contains(touchListener)) {
                    item.touchListeners.add(touchListener);
                }
                DSItemView.LayoutListener tapListener = pageView.itemTapListener;
                if (tapListener != null && !item.layoutListeners.contains(tapListener)) {
                    item.layoutListeners.add(tapListener);
                }
                pageView.addView(item);
                if (item.isSelected()) {
                    pageView.refreshSelection();
                }
            }
            // Starts hidden; the restored checkbox state decides visibility through onClick below.
            printAreaBox.setVisibility(View.INVISIBLE);
        }

        backLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        cropCheckBox.setOnClickListener(this);
        selectFileButton.setOnClickListener(this);
        printButton.setOnClickListener(this);

        // Runs with currentPage at 0, so the first page of the stored file is shown.
        loadSelectedFile();

        // Restore checkbox and print area state
        cropCheckBox.setChecked(SettingsStore.getBoolean2(this, "PrintPDFActivity", "CropPagePrintArea", false));
        // onClick is called directly because setChecked does not fire the click listener; this
        // applies the restored checkbox state to the box.
        onClick(cropCheckBox); // Update visibility

        // Restore print area box position and size
        RectF rect = new RectF();
        // Defaults are the new RectF's zero fields, so with nothing saved the box becomes 0 by 0
        // until the crop toggle resets it.
        rect.left = SettingsStore.getFloat2(this, "PrintPDFActivity", "PrintAreaBoxRect.left", rect.left);
        rect.top = SettingsStore.getFloat2(this, "PrintPDFActivity", "PrintAreaBoxRect.top", rect.top);
        rect.right = SettingsStore.getFloat2(this, "PrintPDFActivity", "PrintAreaBoxRect.right", rect.right);
        rect.bottom = SettingsStore.getFloat2(this, "PrintPDFActivity", "PrintAreaBoxRect.bottom", rect.bottom);
        printAreaBox.marginLeft = rect.left;
        printAreaBox.marginTop = rect.top;
        // Width and height come back as right minus left and bottom minus top, e.g. saved left 2
        // and right 26 give a width of 24, matching what onPause stored.
        printAreaBox.width = rect.width();
        printAreaBox.height = rect.height();
        printAreaBox.updateLayout();

        // restore rotate selection
        int r = SettingsStore.getInt2(this, "PrintPDFActivity", "PagePrintRotation", 0);
        // A stored value other than the four angles leaves the buttons in their layout state.
        switch (r) { case 0: rotate0Button.setChecked(true); break; case 90: rotate90Button.setChecked(true); break; case 180: rotate180Button.setChecked(true); break; case 270: rotate270Button.setChecked(true); break; }

        // Both registrations use the same field instances that onDestroy unregisters; the native
        // callback gets a null context pointer.
        ConnectorHolder.connector.registerConnectionStatusChangedEvent(connectionStatusListener);
        AutoReplyPrint.INSTANCE.CP_Printer_AddOnPrinterStatusEvent(printerStatusCallback, Pointer.NULL);
    }

    @Override
    public void onDestroy() {
        // Unregister before super.onDestroy so neither callback calls refreshPrinterStatus on a
        // destroyed activity.
        ConnectorHolder.connector.unregisterConnectionStatusChangedEvent(connectionStatusListener);
        AutoReplyPrint.INSTANCE.CP_Printer_RemoveOnPrinterStatusEvent(printerStatusCallback);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so the state survives the activity being recreated; onCreate reads
        // the same keys.
        SettingsStore.putBoolean(this, "PrintPDFActivity", "CropPagePrintArea", cropCheckBox.isChecked());

        // Save print area box position and size
        RectF rect = new RectF(
                (float) printAreaBox.marginLeft,
                (float) printAreaBox.marginTop,
                (float) (printAreaBox.marginLeft + printAreaBox.width),
                (float) (printAreaBox.marginTop + printAreaBox.height)
        );
        // The box is stored as left, top, right and bottom, with right and bottom being margin
        // plus size; onCreate turns them back into margins and size.
        SettingsStore.putFloat(this, "PrintPDFActivity", "PrintAreaBoxRect.left", rect.left);
        SettingsStore.putFloat(this, "PrintPDFActivity", "PrintAreaBoxRect.top", rect.top);
        SettingsStore.putFloat(this, "PrintPDFActivity", "PrintAreaBoxRect.right", rect.right);
        SettingsStore.putFloat(this, "PrintPDFActivity", "PrintAreaBoxRect.bottom", rect.bottom);
        // save rotate selection
        SettingsStore.putInt(this, "PrintPDFActivity", "PagePrintRotation", getPrintRotation());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status is re-read on every resume because the printer may have changed while another
        // screen was shown.
        refreshPrinterStatus();
    }

    /**
     * Connection changes are posted to the UI thread, since refreshPrinterStatus changes
     * statusText; runOnUiThread runs at once when already on that thread.
     */
    public CAPrinterConnector.ConnectionStatusChangedInterface connectionStatusListener = new CAPrinterConnector.ConnectionStatusChangedInterface() {
        @Override
        public void onConnectionStatusChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPrinterStatus();
                }
            });
        }
    };

    /**
     * The native status callback ignores its command, size and status arguments and simply queries
     * the status again on the UI thread.
     */
    public AutoReplyPrint.CP_OnPrinterStatusEvent_Callback printerStatusCallback = new AutoReplyPrint.CP_OnPrinterStatusEvent_Callback() {
        @Override
        public void CP_OnPrinterStatusEvent(Pointer pCommand, long commandSize, long errorStatus, Pointer pContext) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPrinterStatus();
                }
            });
        }
    };
}
