/*
 * Opens the settings screen and the add-printers screen under Robolectric and checks that each
 * shows its layout. Settings must contain the connect-printer button, and the add-printers content
 * must hold exactly one view.
 */
package com.bratatix.cpprintservice.PrintService;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;

import com.bratatix.cpprintservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceScreensTest {
    @Test
    public void settingsAndAddPrintersOpenTheirLayouts() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(settings.findViewById(R.id.connectPrinterButton));
        Activity addPrinters = Robolectric.buildActivity(AddPrintersActivity.class).setup().get();
        ViewGroup content = addPrinters.findViewById(android.R.id.content);
        // Exactly one child under the content frame means the screen set a single layout.
        assertEquals(1, content.getChildCount());
    }
}
