/*
 * Robolectric tests for the advanced print options screen, which works in two variants chosen by
 * the EXTRA_UIShowType extra. The file variant shows paper width, PDF and image settings, while
 * the variant without the extra shows driver settings and a paper sizes screen instead. Widgets
 * are filled from the "PrintOption" values in SettingsStore, or from defaults when a value is
 * absent, and every field is written back when the activity pauses. Spinner positions are stored
 * as mapped values, not as raw indices.
 */
package com.bratatix.cpprintservice.PrintService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import printsetup.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class AdvancedPrintOptionsActivityTest {
    /**
     * SettingsStore is read and written through the application context, so values persist across
     * the activities these tests build.
     */
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileVariantShowsDefaultsAndSavesEveryField() {
        // A value stored before the screen opens takes precedence over the default: the middle
        // page feed shows 30, while the last page feed keeps its default of 20.
        SettingsStore.putInt(context, "PrintOption", "MiddlePagePrintFinishedFeed", 30);
        Intent intent = new Intent(context, AdvancedPrintOptionsActivity.class).putExtra("EXTRA_UIShowType", "EXTRA_UIShowType_PrintFilePrintOptions");
        ActivityController<AdvancedPrintOptionsActivity> controller = Robolectric.buildActivity(AdvancedPrintOptionsActivity.class, intent).setup();
        AdvancedPrintOptionsActivity activity = controller.get();

        assertEquals(View.GONE, activity.customizePaperSizesButton.getVisibility());
        assertEquals(View.GONE, activity.customizePaperSizesLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.paperWidthLayout.getVisibility());
        assertTrue(activity.defaultPaperWidthRadio.isChecked());
        // Custom width editing stays disabled until its radio button is chosen, while the field
        // already shows 48.
        assertFalse(activity.customPaperWidthEditText.isEnabled());
        assertEquals("48", activity.customPaperWidthEditText.getText().toString());
        assertTrue(activity.alignCenterRadio.isChecked());
        assertTrue(activity.stripLRMarginsCheckBox.isChecked());
        assertEquals(1, activity.pdfFileBinaryzationSpinner.getSelectedItemPosition());
        assertEquals(2, activity.imageFileBinaryzationSpinner.getSelectedItemPosition());
        assertEquals(2, activity.imageCompressionLevelSpinner.getSelectedItemPosition());
        assertEquals(6, activity.printSpeedSpinner.getSelectedItemPosition());
        assertEquals(8, activity.printDensitySpinner.getSelectedItemPosition());
        assertEquals("30", activity.middlePageFeedEditText.getText().toString());
        assertEquals("20", activity.lastPageFeedEditText.getText().toString());
        assertTrue(activity.middlePageWaitCheckBox.isChecked());
        assertFalse(activity.lastPageWaitCheckBox.isEnabled());
        assertTrue(activity.paperTypeOneRadio.isChecked());

        activity.customPaperWidthRadio.performClick();
        assertTrue(activity.customPaperWidthEditText.isEnabled());
        activity.customPaperWidthEditText.setText("72");
        activity.alignRightRadio.setChecked(true);
        activity.stripLRMarginsCheckBox.setChecked(false);
        activity.imageCompressionLevelSpinner.setSelection(0);
        activity.printSpeedSpinner.setSelection(4);
        activity.printDensitySpinner.setSelection(0);
        activity.paperTypeTwoRadio.performClick();
        // Text that is not a number here leaves the stored feed at its earlier 30.
        activity.middlePageFeedEditText.setText("abc");
        activity.middlePageCutSpinner.setSelection(2);
        activity.lastPageFeedEditText.setText("5");
        activity.lastPageCutSpinner.setSelection(1);
        activity.middlePageWaitCheckBox.setChecked(false);
        // Saving happens on pause, so nothing below would have been written before this call.
        controller.pause();

        assertTrue(SettingsStore.getBoolean2(context, "PrintOption", "CustomizePaperWidthEnabled", false));
        assertEquals(72, SettingsStore.getInt2(context, "PrintOption", "CustomizedPaperWidth", 0));
        // Right alignment is stored as 2.
        assertEquals(2, SettingsStore.getInt2(context, "PrintOption", "PrintAlignment", 0));
        assertFalse(SettingsStore.getBoolean2(context, "PrintOption", "StripLRMargins", true));
        assertEquals(0, SettingsStore.getInt2(context, "PrintOption", "ImageCompressionLevel", -9));
        // Speed spinner position 4 is stored as 100, and density position 0 is stored as -1, which
        // matches density 4 showing at position 5 on the PDF screen.
        assertEquals(100, SettingsStore.getInt2(context, "PrintOption", "PrintSpeed", 0));
        assertEquals(-1, SettingsStore.getInt2(context, "PrintOption", "PrintDensity", 0));
        assertEquals(2, SettingsStore.getPaperType(context));
        assertEquals(30, SettingsStore.getInt2(context, "PrintOption", "MiddlePagePrintFinishedFeed", 0));
        assertEquals(2, SettingsStore.getInt2(context, "PrintOption", "MiddlePagePrintFinishedCut", 0));
        assertFalse(SettingsStore.getBoolean2(context, "PrintOption", "MiddlePageWaitPrintFinished", true));
        assertEquals(5, SettingsStore.getInt2(context, "PrintOption", "LastPagePrintFinishedFeed", 0));
        assertEquals(1, SettingsStore.getInt2(context, "PrintOption", "LastPagePrintFinishedCut", 0));
        // The disabled last page wait box keeps its checked state, and that state is stored as
        // true.
        assertTrue(SettingsStore.getBoolean2(context, "PrintOption", "LastPageWaitPrintFinished", false));
    }

    @Test
    public void printServiceVariantHidesFileSectionsAndOpensPaperSizes() {
        // Without the extra, the screen opens in the print service variant.
        AdvancedPrintOptionsActivity activity = Robolectric.buildActivity(AdvancedPrintOptionsActivity.class).setup().get();
        assertEquals(View.GONE, activity.paperWidthLayout.getVisibility());
        assertEquals(View.GONE, activity.pdfFileLayout.getVisibility());
        assertEquals(View.GONE, activity.imageFileLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.customizePaperSizesLayout.getVisibility());
        assertEquals(2, activity.driverFileBinaryzationSpinner.getSelectedItemPosition());

        // In this variant the paper sizes button opens CustomizePaperSizesActivity.
        activity.customizePaperSizesButton.performClick();
        assertEquals(CustomizePaperSizesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
