package com.bratatix.cpprintservice;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.bratatix.cpprintservice.MainUI.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import connector.ConnectorHolder;
import support.TestPrinter;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void mainAndConnect() {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        assertEquals("disconnected", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        TestPrinter.install();
        TestPrinter.connect();
        assertTrue(ConnectorHolder.connector.isCurrentConnectedPrinter());
        TestPrinter.waitFor(() -> true);
        assertEquals("connected", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
    }
}
