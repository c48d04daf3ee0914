/*
 * Robolectric tests for the printer connection screen, which scans for printers over Bluetooth LE,
 * lists each device once, connects to the one tapped and then operates the connected printer. The
 * screen moves between a discover panel, a connecting panel and a connected panel, and each test
 * waits for the panel it expects because scanning and connecting run asynchronously. The
 * TestPrinter double advertises a device and answers the connection and commands, and the tests
 * check the printer through the bytes it recorded.
 */
package com.bratatix.cpprintservice.PrintActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.cpprintservice.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import connector.ConnectorHolder;
import printsetup.SettingsStore;
import support.TestPrinter;

@RunWith(RobolectricTestRunner.class)
public class ConnectPrinterActivityTest {
    ActivityController<ConnectPrinterActivity> controller;
    ConnectPrinterActivity activity;

    @Before
    public void open() {
        TestPrinter.install();
        controller = Robolectric.buildActivity(ConnectPrinterActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // The activity is destroyed before the shared connection is disconnected, so the next test
        // starts with no scan running and no printer connected.
        controller.pause().stop().destroy();
        ConnectorHolder.connector.disconnectPrinter();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void scanUntilListed() {
        // The advertisement can only be delivered once a scan callback has been registered with
        // the shadow adapter.
        TestPrinter.waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        TestPrinter.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TestPrinter.ADDRESS));
        TestPrinter.waitFor(() -> activity.printerList.getCount() == 1);
    }

    @Test
    public void openingScansAndListsEachPrinterOnce() {
        // Scanning starts on its own when the screen opens. While it runs, Stop replaces Scan and
        // the progress indicator is visible.
        TestPrinter.waitFor(() -> activity.stopScanButton.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.scanButton.getVisibility());
        assertEquals(View.VISIBLE, activity.scanProgress.getVisibility());
        scanUntilListed();
        // A second advertisement from the same address must not add a second row.
        TestPrinter.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TestPrinter.ADDRESS));
        TestPrinter.waitFor(() -> true);
        assertEquals(1, activity.printerList.getCount());
        // The row is built from the adapter so that its name and address text can be read.
        View row = activity.printerAdapter.getView(0, null, activity.printerList);
        assertEquals(TestPrinter.NAME, ((TextView) row.findViewById(R.id.tv_printerName)).getText().toString());
        assertEquals(TestPrinter.ADDRESS, ((TextView) row.findViewById(R.id.tv_printerAddr)).getText().toString());

        activity.stopScanButton.performClick();
        TestPrinter.waitFor(() -> activity.scanButton.getVisibility() == View.VISIBLE);
        assertFalse(activity.printerDiscover.isDiscovering());
        assertEquals(View.GONE, activity.stopScanButton.getVisibility());
        assertEquals(View.GONE, activity.scanProgress.getVisibility());
    }

    @Test
    public void tappingAPrinterStoresAndConnectsIt() {
        scanUntilListed();
        // Tapping a row stops the scan, stores the device as the selected printer and connects to
        // it.
        shadowOf(activity.printerList).performItemClick(0);
        TestPrinter.waitFor(() -> activity.connectedPanel.getVisibility() == View.VISIBLE);

        CAPrinterDevice selected = SettingsStore.getSelectedPrinter(activity);
        assertEquals(TestPrinter.ADDRESS, selected.port_address);
        assertFalse(activity.printerDiscover.isDiscovering());
        assertEquals(View.GONE, activity.discoverPanel.getVisibility());
        assertEquals(View.GONE, activity.connectingPanel.getVisibility());
        assertEquals(TestPrinter.NAME, text(R.id.connectedNameText));
        assertEquals(TestPrinter.ADDRESS, text(R.id.connectedPortText));
        // Built from the information the connected printer reports, one field per line.
        assertEquals("Firmware: 1.0.0\nWidth: 48mm\nPaper mode: continuous\n", text(R.id.printerInfoText));
    }

    @Test
    public void aPrinterThatNeverAnswersEndsOnTheScanPanel() {
        // The interceptor ignores the connection request, so the device never answers. The screen
        // shows the connecting panel with the port address and then falls back to the scan panel
        // without a connection.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TestPrinter.ADDRESS)).setGattConnectionInterceptor(gatt -> { });
        scanUntilListed();
        shadowOf(activity.printerList).performItemClick(0);
        TestPrinter.waitFor(() -> activity.connectingPanel.getVisibility() == View.VISIBLE);
        assertEquals(TestPrinter.ADDRESS, text(R.id.connectingPortText));
        TestPrinter.waitFor(() -> activity.discoverPanel.getVisibility() == View.VISIBLE);
        assertFalse(ConnectorHolder.connector.isCurrentConnectedPrinter());
        assertEquals(View.GONE, activity.connectedPanel.getVisibility());
    }

    @Test
    public void printerButtonsDriveThePrinter() {
        TestPrinter.connect();
        TestPrinter.waitFor(() -> activity.connectedPanel.getVisibility() == View.VISIBLE);
        assertFalse(activity.labelModeSwitch.isChecked());

        // Turning label mode on updates the switch, its text and the paper mode in the info text.
        activity.enableLabelModeButton.performClick();
        TestPrinter.waitFor(() -> activity.labelModeSwitch.isChecked());
        assertEquals("Label mode on", text(R.id.labelModeText));
        assertTrue(text(R.id.printerInfoText).contains("Paper mode: label"));

        activity.labelModeSwitch.performClick();
        TestPrinter.waitFor(() -> !activity.labelModeSwitch.isChecked());
        assertEquals("Label mode off", text(R.id.labelModeText));
        // The enable sequence must have been sent before the disable sequence.
        assertTrue(TestPrinter.indexOf(0x1F, 0x4C, 0x01) < TestPrinter.indexOf(0x1F, 0x4C, 0x00));

        // Self test and calibrate each send a command right away, and the printer double records
        // its bytes.
        activity.selfTestButton.performClick();
        activity.calibrateLabelButton.performClick();
        assertTrue(TestPrinter.indexOf(0x12, 0x54) >= 0);
        assertTrue(TestPrinter.indexOf(0x1F, 0x43) >= 0);

        // Disconnect must both return to scanning and close the port handle held by the shared
        // connector.
        activity.disconnectButton.performClick();
        TestPrinter.waitFor(() -> activity.discoverPanel.getVisibility() == View.VISIBLE);
        assertFalse(ConnectorHolder.connector.isCurrentConnectedPrinter());
        assertFalse(AutoReplyPrint.INSTANCE.CP_Port_IsConnectionValid(ConnectorHolder.connector.getCurrentPrinterHandle()));
    }
}
