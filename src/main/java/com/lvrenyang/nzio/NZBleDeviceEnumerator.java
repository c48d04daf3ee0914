/*
 * Runs a Bluetooth LE scan and hands each found device's name and address to native code through
 * NZNative.OnBluetoothDeviceScan, together with the two opaque long values given to StartScan.
 * StartScan stores those values, turns the adapter on if needed and registers the shared callback;
 * StopScan unregisters that same callback object.
 */
package com.lvrenyang.nzio;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

@TargetApi(18)
public class NZBleDeviceEnumerator {
    private static final String TAG = "NZBleDeviceEnumerator";

    /**
     * Stays zero until StartScan sets it; while zero, scan results are logged but not forwarded.
     */
    private long function_ptr = 0;
    private long private_data = 0;

    private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();
            String deviceAddress = device.getAddress();

            Log.i(TAG, "onLeScan " + deviceName + " " + deviceAddress);
            if (function_ptr != 0) {
                // String concatenation turns a null name or address into the text "null", so
                // native code always receives non-null strings.
                NZNative.OnBluetoothDeviceScan(function_ptr, private_data, "" + deviceName, "" + deviceAddress);
            }
        }
    };

    public boolean StartScan(long function_ptr, long private_data) {
        this.function_ptr = function_ptr;
        this.private_data = private_data;

        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

        if (null != mAdapter) {
            if (!mAdapter.isEnabled()) {
                // enable() only starts switching the adapter on, so the loop polls isEnabled every
                // 10 ms for up to 10 seconds.
                if (mAdapter.enable()) {
                    long now = System.currentTimeMillis();
                    //wait up to 10s
                    while (System.currentTimeMillis() - now < 10000) {
                        if (!mAdapter.isEnabled()) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else break;
                    }
                }
            }

            if (mAdapter.isEnabled()) {
                return mAdapter.startLeScan(callback);
            }
        }
        // False when there is no adapter, it could not be enabled in time, or startLeScan refused.
        return false;
    }

    public void StopScan() {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != mAdapter) {
            if (mAdapter.isEnabled()) {
                mAdapter.stopLeScan(callback);
            }
        }
    }
}
