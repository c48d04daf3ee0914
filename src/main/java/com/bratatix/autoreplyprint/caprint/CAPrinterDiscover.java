/*
 * Runs a Bluetooth LE scan through the native printer library on a background thread.
 * startDiscover clears the shared cancel flag and starts the thread. The thread reports that it
 * has started, passes each found device to the discovered listener as a BLE CAPrinterDevice, and
 * reports that it has finished when the native scan returns. stopDiscover only raises the flag;
 * the thread then ends on its own.
 */
package com.bratatix.autoreplyprint.caprint;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * Scans for Bluetooth LE printers on one discover thread, for SCAN_TIME_MS or until
 * stopDiscover.
 */
public class CAPrinterDiscover {
    public static final int SCAN_TIME_MS = 10 * 1000;

    public interface OnPrinterDiscoveredListener {
        void onPrinterDiscovered(CAPrinterDevice printerDevice);
    }

    public interface OnPrinterDiscoverThreadListener {
        void onPrinterDiscoverThreadStarted();

        void onPrinterDiscoverThreadFinished();
    }

    private OnPrinterDiscoveredListener discoveredListener = null;
    private OnPrinterDiscoverThreadListener threadListener = null;
    private volatile Thread discoverThread = null;
    /**
     * Passed by reference into the native scan, so the scan can see the 1 that stopDiscover
     * writes.
     */
    private final IntByReference cancel = new IntByReference(0);

    public void setOnPrinterDiscoveredListener(OnPrinterDiscoveredListener listener) {
        discoveredListener = listener;
    }

    public void setOnPrinterDiscoverThreadListener(OnPrinterDiscoverThreadListener listener) {
        threadListener = listener;
    }

    public synchronized void startDiscover() {
        // The check runs under the method's lock, so a second start while a scan runs is ignored
        // instead of starting a second thread.
        if (isDiscovering()) {
            return;
        }
        // Cleared before each scan; otherwise a stop left over from the previous scan would end
        // this one at once.
        cancel.setValue(0);
        discoverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each listener is read into a local once, so a setter on another thread cannot
                // null it between the check and the call.
                OnPrinterDiscoverThreadListener listener = threadListener;
                if (listener != null) {
                    listener.onPrinterDiscoverThreadStarted();
                }
                AutoReplyPrint.INSTANCE.CP_Port_EnumBleDevice(SCAN_TIME_MS, cancel, new AutoReplyPrint.CP_OnBluetoothDeviceDiscovered_Callback() {
                    @Override
                    public void CP_OnBluetoothDeviceDiscovered(String device_name, String device_address, Pointer private_data) {
                        OnPrinterDiscoveredListener discovered = discoveredListener;
                        if (discovered != null) {
                            discovered.onPrinterDiscovered(new CAPrinterDevice(CAPrinterDevice.PORT_TYPE_BLE, device_address, device_name));
                        }
                    }
                }, Pointer.NULL);
                // Cleared before the finished callback, so that callback sees isDiscovering as
                // false and may start a new scan.
                discoverThread = null;
                listener = threadListener;
                if (listener != null) {
                    listener.onPrinterDiscoverThreadFinished();
                }
            }
        });
        discoverThread.start();
    }

    public void stopDiscover() {
        cancel.setValue(1);
    }

    public boolean isDiscovering() {
        return discoverThread != null;
    }
}
