/*
 * Checks that the CAPrintCommon setters and queries reach the test printer through the shared
 * connector, and that each one returns a failure value once the printer is disconnected.
 */
package com.bratatix.autoreplyprint.caprint;

import static org.junit.Assert.*;

import com.bratatix.autoreplyprint.AutoReplyPrint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import connector.ConnectorHolder;
import support.TestPrinter;

@RunWith(RobolectricTestRunner.class)
public class CAPrintCommonSettingsTest {
    @Test
    public void settingsGoToTheConnectedPrinterAndQueriesReadItBack() {
        TestPrinter.install();
        TestPrinter.connect();
        CAPrinterConnector connector = ConnectorHolder.connector;
        // No serial number has been set yet, so the query returns null.
        assertNull(CAPrintCommon.queryPrinterSerialNumber(connector));
        assertTrue(CAPrintCommon.CA_Proto_SetSystemNameAndSerialNumber(connector, "CP58", "SN-0042"));
        // The written bytes hold the serial somewhere past the first byte, after whatever the
        // command puts in front of it.
        assertTrue(TestPrinter.indexOf('S', 'N', '-', '0', '0', '4', '2') > 0);
        assertEquals("SN-0042", CAPrintCommon.queryPrinterSerialNumber(connector));
        assertTrue(CAPrintCommon.CA_Proto_SetBluetoothNameAndPassword(connector, "CP58", "0000"));
        assertTrue(CAPrintCommon.CA_Proto_SetPTPBasicParameters(connector, 180, 1000, 3, 4096, 5000, 4096, 0, 1000, 3));
        assertTrue(CAPrintCommon.CA_Settings_Hardware_SetPrintSpeed(connector, 100));
        // The battery level is set on the test printer side and read back through the query.
        AutoReplyPrint.Printer.batteryLevel = 57;
        assertEquals(57, CAPrintCommon.queryPrinterBatteryLevel(connector));

        // After disconnecting, the setters return false, the serial query returns null and the
        // battery query returns -1, with no exception.
        connector.disconnectPrinter();
        assertFalse(CAPrintCommon.CA_Proto_SetSystemNameAndSerialNumber(connector, "CP58", "SN-0043"));
        assertFalse(CAPrintCommon.CA_Settings_Hardware_SetPrintSpeed(connector, 50));
        assertNull(CAPrintCommon.queryPrinterSerialNumber(connector));
        assertEquals(-1, CAPrintCommon.queryPrinterBatteryLevel(connector));
    }
}
