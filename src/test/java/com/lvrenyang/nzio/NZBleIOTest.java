/*
 * Opens an NZBleIO link to the printer that TestPrinter plays and checks that opening writes the
 * notification-enable value.
 */
package com.lvrenyang.nzio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.TestPrinter;

@RunWith(RobolectricTestRunner.class)
public class NZBleIOTest {
    @Test
    public void openingTurnsOnThePrintersNotifications() {
        TestPrinter.install();
        NZBleIO io = new NZBleIO();
        // TestPrinter's connection interceptor adds the printer's service and reports the link as
        // connected, which lets Open succeed.
        assertTrue(io.Open(TestPrinter.ADDRESS));
        // The bytes checked are the last ones written on the printer's GATT link, so the enable
        // must be the final write that Open makes.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(TestPrinter.gatt).getLatestWrittenBytes());
        io.Close();
    }
}
