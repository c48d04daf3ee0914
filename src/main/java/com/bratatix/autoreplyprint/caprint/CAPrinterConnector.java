/*
 * Connects to one printer at a time through the native printer library and tracks the port handle
 * that print calls use. connectPrinterSync closes any old port, marks the device as connecting,
 * opens the port and publishes the handle, notifying listeners before and after the open.
 * connectPrinterAsync runs the same steps on a new thread. disconnectPrinter closes the handle and
 * notifies. The status getters read volatile fields, so they can be polled from any thread.
 */
package com.bratatix.autoreplyprint.caprint;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.sun.jna.Pointer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the one current printer and the handle of its open port. Every change of state fires the
 * registered listeners, on the thread that made the change.
 */
public class CAPrinterConnector {
    public interface ConnectionStatusChangedInterface {
        void onConnectionStatusChanged();
    }

    /**
     * Copy-on-write lets fire iterate while other threads add or remove listeners, and lets a
     * listener unregister itself during its callback.
     */
    private final List<ConnectionStatusChangedInterface> listeners = new CopyOnWriteArrayList<>();
    private volatile CAPrinterDevice currentDevice = null;
    private volatile Pointer currentHandle = null;
    private volatile boolean connecting = false;

    public void registerConnectionStatusChangedEvent(ConnectionStatusChangedInterface listener) {
        // Null listeners and ones already registered are ignored, so each listener is called once
        // per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterConnectionStatusChangedEvent(ConnectionStatusChangedInterface listener) {
        listeners.remove(listener);
    }

    private void fireConnectionStatusChanged() {
        for (ConnectionStatusChangedInterface listener : listeners) {
            listener.onConnectionStatusChanged();
        }
    }

    /**
     * Blocks while the port opens. Any current connection is closed first.
     */
    public synchronized boolean connectPrinterSync(CAPrinterDevice device) {
        disconnectPrinter();
        if (device == null) {
            return false;
        }
        // The device is published with connecting set to true before the first notice, so
        // listeners can show which printer is being connected.
        currentDevice = device;
        connecting = true;
        fireConnectionStatusChanged();
        Pointer handle = null;
        // Only Bluetooth LE ports are opened here; any other port type leaves handle null, and the
        // call fails.
        if (CAPrinterDevice.PORT_TYPE_BLE.equals(device.port_type)) {
            handle = AutoReplyPrint.INSTANCE.CP_Port_OpenBtBle(device.port_address, 1);
        }
        currentHandle = handle;
        // On failure the device is cleared as well, so getCurrentPrinterDevice returns null
        // together with the null handle.
        if (handle == null) {
            currentDevice = null;
        }
        connecting = false;
        fireConnectionStatusChanged();
        return handle != null;
    }

    /**
     * Returns at once; the outcome is seen only through the listeners or the getters. Because
     * connectPrinterSync is synchronized, overlapping calls run one after another.
     */
    public void connectPrinterAsync(final CAPrinterDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectPrinterSync(device);
            }
        }).start();
    }

    public void disconnectPrinter() {
        // The handle is read once and the field is cleared before the native close, so
        // isCurrentConnectedPrinter is already false while the port closes.
        Pointer handle = currentHandle;
        if (handle == null) {
            return;
        }
        currentHandle = null;
        currentDevice = null;
        AutoReplyPrint.INSTANCE.CP_Port_Close(handle);
        fireConnectionStatusChanged();
    }

    public boolean isCurrentConnectingPrinter() {
        return connecting;
    }

    public boolean isCurrentConnectedPrinter() {
        return !connecting && currentHandle != null;
    }

    public CAPrinterDevice getCurrentPrinterDevice() {
        return currentDevice;
    }

    public Pointer getCurrentPrinterHandle() {
        return currentHandle;
    }
}
