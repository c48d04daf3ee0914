// Stand-in for the native side of the printer maker's library that NZBleDeviceEnumerator reports
// to. function_ptr is the id of the enumeration the stand-in AutoReplyPrint registered, which finds
// its callback; private_data is handed back as a pointer.
package com.lvrenyang.nzio;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NZNative {
    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, AutoReplyPrint.CP_OnBluetoothDeviceDiscovered_Callback> scans = new ConcurrentHashMap<>();

    public static long register(AutoReplyPrint.CP_OnBluetoothDeviceDiscovered_Callback callback) {
        long id = nextId.getAndIncrement();
        scans.put(id, callback);
        return id;
    }

    public static void unregister(long id) {
        scans.remove(id);
    }

    public static void OnBluetoothDeviceScan(long function_ptr, long private_data, String name, String address) {
        AutoReplyPrint.CP_OnBluetoothDeviceDiscovered_Callback callback = scans.get(function_ptr);
        if (callback != null) {
            callback.CP_OnBluetoothDeviceDiscovered(name, address, private_data == 0 ? null : new Pointer(private_data));
        }
    }
}
