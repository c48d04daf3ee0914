/*
 * Checks the paper-size screen against sizes stored through SettingsStore. Each test starts from
 * three stored sizes: 58x40, 100x150 and 80x200. The tests then drive the screen's buttons and
 * dialog. They check both the list view and the stored list, so the screen and the store must
 * agree after every add or remove.
 */
package com.bratatix.cpprintservice.PrintService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Size;
import android.widget.EditText;

import com.bratatix.cpprintservice.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import printsetup.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class CustomizePaperSizesActivityTest {
    CustomizePaperSizesActivity activity;

    @Before
    public void open() {
        // setup() takes the activity through its start before the sizes are stored, so
        // loadPaperSizes has to run again for the list to show the three sizes set here.
        activity = Robolectric.buildActivity(CustomizePaperSizesActivity.class).setup().get();
        SettingsStore.setCustomPaperSizes(activity, Arrays.asList(new Size(58, 40), new Size(100, 150), new Size(80, 200)));
        activity.loadPaperSizes();
    }

    /**
     * Reads the sizes back from the store rather than from the list view, so a test proves the
     * change was saved and not only drawn.
     */
    List<Size> stored() {
        return SettingsStore.getCustomPaperSizes(activity);
    }

    void add(String width, String height) {
        // Opens the add dialog, types both fields, presses its positive button and runs the main
        // looper.
        activity.addSizeButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.widthHMMEdit)).setText(width);
        ((EditText) dialog.findViewById(R.id.heightHMMEdit)).setText(height);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the toast or list refresh posted by the positive button run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsStoredSizesWithTheirLabels() {
        assertEquals(3, activity.sizeListView.getCount());
        // The numbers are padded to three characters inside the brackets, so 58 x 40 reads "[ 58 x
        // 40] mm" and the rows line up.
        assertEquals("[ 58 x  40] mm", activity.sizeListView.getItemAtPosition(0));
        assertEquals("[100 x 150] mm", activity.sizeListView.getItemAtPosition(1));
    }

    @Test
    public void addTakesValidSizesRoundedAndRefusesOthers() {
        // 79.6 is rounded to 80, and a height of 1000 sits on the upper bound and is still
        // accepted; the new size is appended after the three stored ones, at index 3.
        add("79.6", "1000");
        assertEquals(new Size(80, 1000), stored().get(3));
        assertEquals(4, activity.sizeListView.getCount());

        // Each pair breaks one rule: width 0 is below 1, width 301 is above 300, height 1001 is
        // above 1000, and "abc" is not a number.
        for (String[] size : new String[][]{{"0", "10"}, {"301", "10"}, {"10", "1001"}, {"abc", "10"}}) {
            // The toast shadow is cleared on each pass, so the latest toast is the one from this
            // attempt and not one left over from the last pass.
            ShadowToast.reset();
            add(size[0], size[1]);
            assertEquals("Invalid size: width 1 to 300 mm, height 1 to 1000 mm", ShadowToast.getTextOfLatestToast());
            assertEquals(4, stored().size());
        }
    }

    @Test
    public void removeTakesTheCheckedRowOrTheLast() {
        // With row 0 checked, the remove button takes that row, 58x40, and leaves the other two in
        // order.
        activity.sizeListView.setItemChecked(0, true);
        activity.removeSizeButton.performClick();
        assertEquals(Arrays.asList(new Size(100, 150), new Size(80, 200)), stored());

        // With no row checked, remove falls back to the last row, 80x200.
        activity.sizeListView.clearChoices();
        activity.removeSizeButton.performClick();
        assertEquals(Arrays.asList(new Size(100, 150)), stored());
        assertEquals(1, activity.sizeListView.getCount());
    }
}
