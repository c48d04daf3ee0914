/*
 * Checks the uid string round trip and the port matching of CAPrinterDevice.
 */
package com.bratatix.autoreplyprint.caprint;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CAPrinterDeviceTest {
    @Test
    public void uidStringsTurnBackIntoTheDeviceAndNothingElseDoes() {
        // The name holds a comma and quotes, which the JSON escaping must carry through unchanged.
        CAPrinterDevice device = new CAPrinterDevice(CAPrinterDevice.PORT_TYPE_BLE, "00:11:22:33:44:55", "Printer, \"58\"");
        CAPrinterDevice back = CAPrinterDevice.fromUidString(CAPrinterDevice.toUidString(device));
        assertEquals(device.printer_name, back.printer_name);
        assertTrue(CAPrinterDevice.isPortEqual(device, back));
        // An empty string, non-JSON text and JSON without port_type all give null.
        assertNull(CAPrinterDevice.fromUidString(""));
        assertNull(CAPrinterDevice.fromUidString("BLE 00:11:22:33:44:55"));
        assertNull(CAPrinterDevice.fromUidString("{\"port_address\":\"00:11\"}"));
    }

    @Test
    public void printersAreFoundByPortTypeAndAddress() {
        CAPrinterDevice a = new CAPrinterDevice(CAPrinterDevice.PORT_TYPE_BLE, "AA", "A");
        CAPrinterDevice b = new CAPrinterDevice(CAPrinterDevice.PORT_TYPE_BLE, "BB", "A");
        // Both devices share the name A, so finding BB at index 1 shows that lookup goes by port.
        assertEquals(1, CAPrinterDevice.indexOfPrinterByPort(Arrays.asList(a, b), CAPrinterDevice.PORT_TYPE_BLE, "BB"));
        // The right address under another port type gives -1.
        assertEquals(-1, CAPrinterDevice.indexOfPrinterByPort(Arrays.asList(a, b), "USB", "BB"));
        assertFalse(CAPrinterDevice.isPortEqual(a, null));
    }
}
