/*
 * Plays a BLE printer through Robolectric's Bluetooth shadows. install turns Bluetooth on, names
 * the device and adds a GATT interceptor that supplies the printer's service whenever the app
 * connects. waitFor drives the main looper so callbacks posted there can run while a test waits.
 * rasters and indexOf scan the bytes the printer received, which AutoReplyPrint.Printer keeps and
 * which install clears.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import connector.ConnectorHolder;
import printsetup.SettingsStore;

/**
 * Plays a Bluetooth LE printer with Robolectric's Bluetooth shadows, and reads back what it was
 * sent.
 */
public final class TestPrinter {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "BLE Printer";
    static final UUID SERVICE = UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2");
    static final UUID CHARACTERISTIC = UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f");
    /**
     * The descriptor placed on the characteristic; NZBleIOTest checks that the notification-enable
     * value is written on the link.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The app's link to the printer, once it connected. */
    public static volatile BluetoothGatt gatt;

    /** Bluetooth on, and a printer at ADDRESS that answers connections. */
    public static BluetoothDevice install() {
        // Drops any link and clears the printer's state and received bytes first, so each test
        // starts with no connection and an empty byte log.
        ConnectorHolder.connector.disconnectPrinter();
        AutoReplyPrint.Printer.reset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        // Runs on each connection attempt: it adds a service with one writable, notifying
        // characteristic, records the link in gatt and then reports the connection.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowOf(gatt).addDiscoverableService(service);
            TestPrinter.gatt = gatt;
            shadowOf(gatt).notifyConnection(ADDRESS);
        });
        return device;
    }

    public static CAPrinterDevice device() {
        // The same device that install sets up, as the app names a BLE printer.
        return new CAPrinterDevice(CAPrinterDevice.PORT_TYPE_BLE, ADDRESS, NAME);
    }

    /** Stores the printer as the selected one, as the connect screen does. */
    public static void select() {
        Context context = RuntimeEnvironment.getApplication();
        // The uid string is the form the app stores and decodes.
        SettingsStore.putString(context, "ConnectActivity", "SelectedPrinter", CAPrinterDevice.toUidString(device()));
    }

    public static void connect() {
        // Connects synchronously, so the link exists when this returns.
        ConnectorHolder.connector.connectPrinterSync(device());
    }

    /** Reports the device to every running LE scan. */
    public static void advertise(BluetoothDevice device) {
        // Iterates over a copy, because a callback may stop the scan and change the list while it
        // is being walked; the signal strength is fixed at -50 and the scan record is empty.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            // Fails with an AssertionError after 30 s rather than hanging the test run.
            if (System.currentTimeMillis() - start > 30 * 1000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs work posted while the condition came true, so waitFor(() -> true) just
        // drains the main looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One GS v 0 raster that reached the printer. */
    public static final class Raster {
        /**
         * Width in dots: eight dots per byte, so 48 bytes give 384.
         */
        public final int width;
        public final int height;
        /**
         * The printer's whole byte log, shared by every raster found in it; offset is where this
         * raster's dot bytes start.
         */
        final byte[] data;
        final int offset;

        Raster(byte[] data, int offset, int widthBytes, int height) {
            this.data = data;
            this.offset = offset;
            this.width = widthBytes * 8;
            this.height = height;
        }

        /** Index of the first byte after the raster in what the printer received. */
        public int end() {
            // The raster holds width / 8 * height bytes; for example, 48 bytes by 38 rows end 1824
            // bytes after the offset.
            return offset + width / 8 * height;
        }

        /** Whether the bytes right after the raster are these. */
        public boolean followedBy(int... command) {
            for (int j = 0; j < command.length; j++) {
                // A command that runs past the end of the log does not match.
                if (end() + j >= data.length || data[end() + j] != (byte) command[j]) return false;
            }
            return true;
        }

        public boolean black(int x, int y) {
            // Dots are packed with the highest bit first: dot x = 10 is in byte 1 of its row,
            // under mask 0x80 >> 2 = 0x20.
            return (data[offset + y * (width / 8) + x / 8] & (0x80 >> (x % 8))) != 0;
        }

        /**
         * Counts every black dot by testing each bit in turn.
         */
        public int blackDots() {
            int count = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (black(x, y)) count++;
                }
            }
            return count;
        }
    }

    public static List<Raster> rasters() {
        byte[] data = AutoReplyPrint.Printer.received();
        List<Raster> rasters = new ArrayList<>();
        // Needs a full 8-byte header: the 4 command bytes, then the width in bytes and the height
        // in rows, each two bytes with the low byte first.
        for (int i = 0; i + 8 <= data.length; i++) {
            if (data[i] == 0x1D && data[i + 1] == 0x76 && data[i + 2] == 0x30 && data[i + 3] == 0x00) {
                int widthBytes = (data[i + 4] & 0xFF) | (data[i + 5] & 0xFF) << 8;
                int height = (data[i + 6] & 0xFF) | (data[i + 7] & 0xFF) << 8;
                rasters.add(new Raster(data, i + 8, widthBytes, height));
                // Skips the header and dot bytes: with the loop's own increment, i lands at i + 8
                // + widthBytes * height, right after the raster, so dot data that looks like a
                // header is not read as one.
                i += 7 + widthBytes * height;
            }
        }
        return rasters;
    }

    /** Where the byte sequence first occurs in what the printer received, or -1. */
    public static int indexOf(int... command) {
        byte[] data = AutoReplyPrint.Printer.received();
        outer:
        for (int i = 0; i + command.length <= data.length; i++) {
            for (int j = 0; j < command.length; j++) {
                if (data[i + j] != (byte) command[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
