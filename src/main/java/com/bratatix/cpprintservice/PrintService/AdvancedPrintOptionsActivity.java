/*
 * Lets the user view and edit the print options kept by SettingsStore under the PrintOption group.
 * onCreate looks up every widget and routes clicks to onClick. It then hides sections according to
 * the caller's EXTRA_UIShowType extra and fills the widgets from stored values, using defaults
 * where none are stored. onPause writes the widgets back, so edits are saved whenever the screen
 * loses the foreground, whether it is closed through the finish row or covered by the paper sizes
 * screen. Some values are stored in a different form than the widget shows, so the reads in
 * onCreate and the writes in onPause must stay mirror images.
 */
package com.bratatix.cpprintservice.PrintService;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.cpprintservice.R;

import printsetup.SettingsStore;

public class AdvancedPrintOptionsActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Every widget field stays null until onCreate looks it up; onClick and onPause rely on these
	 * references being set.
	 */
	public LinearLayout finishLayout;

	public Button customizePaperSizesButton;

	public LinearLayout paperWidthLayout;
	public RadioButton  defaultPaperWidthRadio;
	public RadioButton  customPaperWidthRadio;
	public EditText     customPaperWidthEditText;

	public RadioButton alignLeftRadio;
	public RadioButton alignCenterRadio;
	public RadioButton alignRightRadio;

	public CheckBox stripLRMarginsCheckBox;

	public LinearLayout customizePaperSizesLayout;
	public Spinner driverFileBinaryzationSpinner;

	public LinearLayout pdfFileLayout;
	public Spinner pdfFileBinaryzationSpinner;

	public LinearLayout imageFileLayout;
	public Spinner imageFileBinaryzationSpinner;
	public Spinner imageCompressionLevelSpinner;

	public Spinner printSpeedSpinner;
	public Spinner printDensitySpinner;

	public RadioButton paperTypeOneRadio;
	public RadioButton paperTypeTwoRadio;

	/**
	 * Feed amounts are typed as free text and are saved only when they parse as whole numbers.
	 */
	public EditText middlePageFeedEditText;
	public Spinner middlePageCutSpinner;
	public CheckBox middlePageWaitCheckBox;

	public EditText lastPageFeedEditText;
	public Spinner lastPageCutSpinner;
	public CheckBox lastPageWaitCheckBox;

    @Override
	public void onClick(View v)
	{
		if(v == finishLayout) {
			finish();
		} else if (v == defaultPaperWidthRadio || v == customPaperWidthRadio) {
			// The custom width field is editable only while the custom radio is checked; reading
			// the radio's state instead of which radio was clicked keeps this right for either
			// button.
			customPaperWidthEditText.setEnabled(customPaperWidthRadio.isChecked());
		}
		else if(v == customizePaperSizesButton) {
			// Opening the paper sizes screen pauses this one, so onPause saves the current options
			// before it appears.
			this.startActivity(new Intent(this, CustomizePaperSizesActivity.class));
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_advanced_print_options);

		finishLayout = (LinearLayout)this.findViewById(R.id.finishLayout);

		customizePaperSizesButton = (Button)this.findViewById(R.id.customizePaperSizesButton);

		paperWidthLayout        = (LinearLayout)this.findViewById(R.id.paperWidthLayout);
		defaultPaperWidthRadio  = (RadioButton) this.findViewById(R.id.defaultPaperWidthRadio);
		customPaperWidthRadio   = (RadioButton) this.findViewById(R.id.customPaperWidthRadio);
		customPaperWidthEditText = (EditText) this.findViewById(R.id.customPaperWidthEditText);

		alignLeftRadio          = (RadioButton) this.findViewById(R.id.alignLeftRadio);
		alignCenterRadio        = (RadioButton) this.findViewById(R.id.alignCenterRadio);
		alignRightRadio         = (RadioButton) this.findViewById(R.id.alignRightRadio);

		stripLRMarginsCheckBox = (CheckBox)this.findViewById(R.id.stripLRMarginsCheckBox);

		customizePaperSizesLayout = (LinearLayout)this.findViewById(R.id.customizePaperSizesLayout);
		driverFileBinaryzationSpinner = (Spinner) this.findViewById(R.id.driverFileBinaryzationSpinner);

		pdfFileLayout = (LinearLayout)this.findViewById(R.id.pdfFileLayout);
		pdfFileBinaryzationSpinner = (Spinner) this.findViewById(R.id.pdfFileBinaryzationSpinner);

		imageFileLayout = (LinearLayout)this.findViewById(R.id.imageFileLayout);
		imageFileBinaryzationSpinner = (Spinner) this.findViewById(R.id.imageFileBinaryzationSpinner);
		imageCompressionLevelSpinner = (Spinner) this.findViewById(R.id.imageCompressionLevelSpinner);

		printSpeedSpinner = (Spinner) this.findViewById(R.id.printSpeedSpinner);
		printDensitySpinner = (Spinner) this.findViewById(R.id.printDensitySpinner);

		paperTypeOneRadio       = (RadioButton) this.findViewById(R.id.paperTypeOneRadio);
		paperTypeTwoRadio       = (RadioButton) this.findViewById(R.id.paperTypeTwoRadio);

		middlePageFeedEditText = (EditText) this.findViewById(R.id.middlePageFeedEditText);
		middlePageCutSpinner = (Spinner) this.findViewById(R.id.middlePageCutSpinner);
		middlePageWaitCheckBox = (CheckBox)this.findViewById(R.id.middlePageWaitCheckBox);

		lastPageFeedEditText = (EditText) this.findViewById(R.id.lastPageFeedEditText);
		lastPageCutSpinner = (Spinner) this.findViewById(R.id.lastPageCutSpinner);
		lastPageWaitCheckBox = (CheckBox)this.findViewById(R.id.lastPageWaitCheckBox);

		// Only these six views report clicks; spinners, checkboxes and the alignment radios are
		// read directly in onPause.
		finishLayout.setOnClickListener(this);

		customizePaperSizesButton.setOnClickListener(this);

		paperTypeOneRadio.setOnClickListener(this);
		paperTypeTwoRadio.setOnClickListener(this);

		defaultPaperWidthRadio.setOnClickListener(this);
		customPaperWidthRadio.setOnClickListener(this);

		// A missing intent, or an extra that is absent or empty, falls back to the print service
		// mode.
		String uiShowType = null;
		if (this.getIntent() != null)
		{
			uiShowType = this.getIntent().getStringExtra("EXTRA_UIShowType");
		}
		if (uiShowType == null || uiShowType.isEmpty())
		{
			uiShowType = "EXTRA_UIShowType_PrintServicePrintOptions";
		}

		// Print service mode hides the paper width, PDF and image sections, and print file mode
		// hides the paper sizes button and section. Any other value leaves every section visible.
		if (uiShowType.compareTo("EXTRA_UIShowType_PrintServicePrintOptions") == 0)
		{
			paperWidthLayout.setVisibility(View.GONE);
			pdfFileLayout.setVisibility(View.GONE);
			imageFileLayout.setVisibility(View.GONE);
		}
		else if (uiShowType.compareTo("EXTRA_UIShowType_PrintFilePrintOptions") == 0)
		{
			customizePaperSizesButton.setVisibility(View.GONE);
			customizePaperSizesLayout.setVisibility(View.GONE);
		}

		// The last page wait box is shown and loaded but can never be edited, so onPause writes
		// back whatever value was loaded.
		lastPageWaitCheckBox.setEnabled(false);

		// If loading fails, every later widget keeps its layout default; the exception is only
		// printed.
		try
		{
			if (SettingsStore.getBoolean2(this, "PrintOption", "CustomizePaperWidthEnabled", false))
			{
				customPaperWidthRadio.setChecked(true);
				// performClick runs onClick, which sets the width field's enabled state to match
				// the radio just checked; setChecked alone would not call onClick.
				customPaperWidthRadio.performClick();
			}
			else
			{
				defaultPaperWidthRadio.setChecked(true);
				defaultPaperWidthRadio.performClick();
			}
			// The stored width, 48 when unset, is filled in even when the default width is
			// selected, although the field is then disabled.
			customPaperWidthEditText.setText("" + SettingsStore.getInt2(this, "PrintOption", "CustomizedPaperWidth", 48));

			int align = SettingsStore.getInt2(this, "PrintOption", "PrintAlignment", 1);
			// Stored alignment 0 is left, 1 is center and 2 is right; an unset value gives center,
			// and any other number gives left.
			switch(align)
			{
				case 1:
					alignCenterRadio.setChecked(true);
					break;
				case 2:
					alignRightRadio.setChecked(true);
					break;
				case 0:
				default:
					alignLeftRadio.setChecked(true);
					break;
			}

			stripLRMarginsCheckBox.setChecked(SettingsStore.getBoolean2(this, "PrintOption", "StripLRMargins", true));

			// Binarization methods and compression level are stored as raw spinner positions, so
			// reordering the spinner entries changes what saved values mean.
			driverFileBinaryzationSpinner.setSelection(SettingsStore.getInt2(this, "PrintOption", "DriverFileImageBinaryzationMethod", 2));
			pdfFileBinaryzationSpinner.setSelection(SettingsStore.getInt2(this, "PrintOption", "PDFFileImageBinaryzationMethod", 1));
			imageFileBinaryzationSpinner.setSelection(SettingsStore.getInt2(this, "PrintOption", "ImageFileImageBinaryzationMethod", 2));
			imageCompressionLevelSpinner.setSelection(SettingsStore.getInt2(this, "PrintOption", "ImageCompressionLevel", 2));

			// Speed spinner entries are steps of 25; density spinner starts at -1
			printSpeedSpinner.setSelection(SettingsStore.getInt2(this, "PrintOption", "PrintSpeed", 150) / 25);
			// With nothing stored, density 7 selects position 8 and speed 150 selects position 6;
			// a stored speed of 160 also rounds down to position 6.
			printDensitySpinner.setSelection(SettingsStore.getInt2(this, "PrintOption", "PrintDensity",7) + 1);

			middlePageFeedEditText.setText("" + SettingsStore.getInt2(this, "PrintOption", "MiddlePagePrintFinishedFeed", 20));
			middlePageCutSpinner.setSelection(SettingsStore.getInt2(this, "PrintOption", "MiddlePagePrintFinishedCut", 0));
			middlePageWaitCheckBox.setChecked(SettingsStore.getBoolean2(this, "PrintOption", "MiddlePageWaitPrintFinished", true));

			lastPageFeedEditText.setText("" + SettingsStore.getInt2(this, "PrintOption", "LastPagePrintFinishedFeed", 20));
			lastPageCutSpinner.setSelection(SettingsStore.getInt2(this, "PrintOption", "LastPagePrintFinishedCut", 0));
			lastPageWaitCheckBox.setChecked(SettingsStore.getBoolean2(this, "PrintOption", "LastPageWaitPrintFinished", true));

			// Paper type is read through getPaperType but written under the PrintOption PaperType
			// key; 2 selects the second radio and any other value selects the first.
			int paperType = SettingsStore.getPaperType(this);
			if (paperType == 2)
			{
				paperTypeTwoRadio.setChecked(true);
				paperTypeTwoRadio.performClick();
			}
			else
			{
				paperTypeOneRadio.setChecked(true);
				paperTypeOneRadio.performClick();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Each setting is saved by its own call. An exception outside the inner try blocks stops every
     * key after it from being saved, so order matters only on failure.
     */
    @Override
	public void onPause()
	{
		super.onPause();
		try
		{
			SettingsStore.putBoolean(this, "PrintOption", "CustomizePaperWidthEnabled", customPaperWidthRadio.isChecked());
			
			// Parsing is caught separately so that empty or non-numeric text skips only this key,
			// keeping the width stored before, while the remaining options are still saved.
			try
			{
				SettingsStore.putInt(this, "PrintOption", "CustomizedPaperWidth", Integer.parseInt(customPaperWidthEditText.getText().toString()));
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			// Right and center are tested first; if neither is checked, the alignment is saved as
			// 0, left.
			if (alignRightRadio.isChecked())
			{
				SettingsStore.putInt(this, "PrintOption", "PrintAlignment", 2);
			}
			else if (alignCenterRadio.isChecked())
			{
				SettingsStore.putInt(this, "PrintOption", "PrintAlignment", 1);
			}
			else
			{
				SettingsStore.putInt(this, "PrintOption", "PrintAlignment", 0);
			}

			SettingsStore.putBoolean(this, "PrintOption", "StripLRMargins",  stripLRMarginsCheckBox.isChecked());

			SettingsStore.putInt(this, "PrintOption", "DriverFileImageBinaryzationMethod", driverFileBinaryzationSpinner.getSelectedItemPosition());
			SettingsStore.putInt(this, "PrintOption", "PDFFileImageBinaryzationMethod", pdfFileBinaryzationSpinner.getSelectedItemPosition());
			SettingsStore.putInt(this, "PrintOption", "ImageFileImageBinaryzationMethod", imageFileBinaryzationSpinner.getSelectedItemPosition());
			SettingsStore.putInt(this, "PrintOption", "ImageCompressionLevel", imageCompressionLevelSpinner.getSelectedItemPosition());

			// This reverses the load mapping: speed position 6 saves 150, and density position 0
			// saves -1.
			SettingsStore.putInt(this, "PrintOption", "PrintSpeed", printSpeedSpinner.getSelectedItemPosition() * 25);
			SettingsStore.putInt(this, "PrintOption", "PrintDensity", printDensitySpinner.getSelectedItemPosition()-1);

			// Any state other than the second radio being checked saves 1, which matches the
			// fallback on the load side.
			if(paperTypeTwoRadio.isChecked())
			{
				SettingsStore.putInt(this, "PrintOption", "PaperType", 2);
			}
			else
			{
				SettingsStore.putInt(this, "PrintOption", "PaperType", 1);
			}
			
			// Both feed fields follow the same rule: an entry that does not parse keeps the value
			// stored before.
			try
			{
				SettingsStore.putInt(this, "PrintOption", "MiddlePagePrintFinishedFeed", Integer.parseInt(middlePageFeedEditText.getText().toString()));
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			SettingsStore.putInt(this, "PrintOption", "MiddlePagePrintFinishedCut", middlePageCutSpinner.getSelectedItemPosition());
			SettingsStore.putBoolean(this, "PrintOption", "MiddlePageWaitPrintFinished",middlePageWaitCheckBox.isChecked());

			try
			{
				SettingsStore.putInt(this, "PrintOption", "LastPagePrintFinishedFeed", Integer.parseInt(lastPageFeedEditText.getText().toString()));
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			SettingsStore.putInt(this, "PrintOption", "LastPagePrintFinishedCut", lastPageCutSpinner.getSelectedItemPosition());
			SettingsStore.putBoolean(this, "PrintOption", "LastPageWaitPrintFinished",lastPageWaitCheckBox.isChecked());
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
