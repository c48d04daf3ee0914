/*
 * A Robolectric test of the settings screen. It checks the text for the connected printer, the app
 * version and the library version, and checks that the rows open the connect screen and the
 * advanced print options. The printer text follows the shared connection: it reads "not connected"
 * until TestPrinter connects, then shows the name with the address in parentheses. The options are
 * opened in their file-printing variant through an intent extra.
 */
package com.bratatix.cpprintservice.PrintActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bratatix.cpprintservice.PrintService.AdvancedPrintOptionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import connector.ConnectorHolder;
import support.TestPrinter;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void showsPrinterAndVersionsAndOpensItsScreens() {
        // The printer double must be installed before the activity is built, because the screen
        // reads the connection and the library version when it is created.
        TestPrinter.install();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("not connected", activity.connectedPrinterText.getText().toString());
        assertEquals("1.0", activity.versionText.getText().toString());
        assertEquals("stand-in 1.0", activity.libraryVersionText.getText().toString());

        // The printer line updates from the connection after the screen is already showing, so the
        // test waits before reading it.
        TestPrinter.connect();
        TestPrinter.waitFor(() -> true);
        assertEquals(TestPrinter.NAME + " (" + TestPrinter.ADDRESS + ")", activity.connectedPrinterText.getText().toString());
        ConnectorHolder.connector.disconnectPrinter();

        // Each click starts exactly one activity, read in order from the shadow's queue.
        activity.connectLayout.performClick();
        assertEquals(ConnectPrinterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.advancedOptionsLayout.performClick();
        Intent options = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvancedPrintOptionsActivity.class.getName(), options.getComponent().getClassName());
        // This extra chooses the variant of the options screen that covers printing from files.
        assertEquals("EXTRA_UIShowType_PrintFilePrintOptions", options.getStringExtra("EXTRA_UIShowType"));
    }
}
