/*
 * Builds the main screen with no printer connected and checks its status text and the screen each
 * button starts.
 */
package com.bratatix.cpprintservice.MainUI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.bratatix.cpprintservice.PrintActivity.SettingsActivity;
import com.bratatix.cpprintservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {
    @Test
    public void mainScreenShowsStatusAndOpensItsScreens() {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // With no connection, the status reads disconnected.
        assertEquals("disconnected", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());

        // getNextStartedActivity takes each started intent off the queue, so every check sees only
        // the click just made.
        activity.settingsButton.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.printPdfButton.performClick();
        assertEquals(PrintPDFActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.printImageButton.performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrintImageActivity.class.getName(), image.getComponent().getClassName());
    }
}
