/*
 * Provides a byte-stream NZIO over a Bluetooth LE GATT link to one device given by its address
 * string. Open retries BaseOpen, which connects, waits for the GATT callback to find the service
 * and publish the read and write characteristics, and then marks the link opened. The callback
 * appends incoming notifications to rxBuffer, which Read drains. Write splits data into 20-byte
 * packets and sends each through WritePackWithResponse, which waits for onCharacteristicWrite. The
 * callback and the callers share state only through the flag, buffer and characteristic fields,
 * which the open, write and close paths poll in sleep loops.
 */
package com.lvrenyang.nzio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import java.util.UUID;
import java.util.Vector;

@TargetApi(18)
public class NZBleIO extends NZIO {
    private static final String TAG = "NZBleIO";

    //e7810a71-73ae-499d-8c15-faa9aef0c3f2
    private static final UUID service_uuid = UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2");

    //bef8d6c9-9c21-4c9e-b632-bd58c1009f9f
    private static final UUID read_characteristic_uuid = UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f");

    //bef8d6c9-9c21-4c9e-b632-bd58c1009f9f
    private static final UUID write_characteristic_uuid = UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f");

    //00002902-0000-1000-8000-00805f9b34fb, the client characteristic configuration descriptor
    private static final UUID client_characteristic_config_uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Write handshake: WritePackWithResponse sets 0 before each write, and onCharacteristicWrite
     * sets 1 on GATT_SUCCESS or -1 on any other status.
     */
    private int mCharacteristicWriteResult;

    public BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothGatt mGatt = null;

    private BluetoothGattCharacteristic mReadCharacteristic = null;
    private BluetoothGattCharacteristic mWriteCharacteristic = null;

    /**
     * isConnected follows the link-state callback; isOpening is set by BaseOpen and cleared on
     * disconnect to end its wait; isOpened becomes true only after both characteristics were found
     * and the link held, and Close clears it.
     */
    private boolean isConnected = false;
    private boolean isOpening = false;
    private boolean isOpened = false;
    /**
     * Received bytes in arrival order; Vector synchronizes each add, get and remove, which matters
     * because the callback appends while Read removes.
     */
    private Vector<Byte> rxBuffer = new Vector<Byte>();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification's value is appended byte by byte for Read to consume; the hex
            // string is built only for the log.
            byte[] value = characteristic.getValue();
            int size = value.length;
            for (int i = 0; i < size; i++) {
                rxBuffer.add(value[i]);
            }

            String logstr = "Recv " + size + " Bytes: ";
            for (int i = 0; i < size; i++) {
                logstr += String.format("%02X ", value[i]);
            }
            Log.i(TAG, logstr);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != 0) {
                Log.i(TAG, "onCharacteristicRead  status:" + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != 0) {
                Log.i(TAG, "onCharacteristicWrite  status:" + status);
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCharacteristicWriteResult = 1;
            } else {
                mCharacteristicWriteResult = -1;
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange  status:" + status + " newState:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isConnected = true;
                // Service discovery starts as soon as the link is up; onServicesDiscovered then
                // publishes the characteristics that BaseOpen waits for.
                if (gatt.discoverServices()) {
                    Log.i(TAG, "discoverServices started");
                } else {
                    Log.i(TAG, "discoverServices failed");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing isOpening ends BaseOpen's 10-second wait early when the link drops.
                isConnected = false;
                isOpening = false;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorRead  status:" + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorWrite  status:" + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.i(TAG, "onReadRemoteRssi  rssi:" + rssi + " status:" + status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onReliableWriteCompleted  status:" + status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered  status:" + status);
            BluetoothGattService service = gatt.getService(service_uuid);
            if (service != null) {
                // These locals shadow the fields. Read and write UUIDs are equal, so both lookups
                // return the same characteristic.
                BluetoothGattCharacteristic mWriteCharacteristic = service.getCharacteristic(write_characteristic_uuid);
                BluetoothGattCharacteristic mReadCharacteristic = service.getCharacteristic(read_characteristic_uuid);

                if (mWriteCharacteristic != null) {
                    mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }

                if (mReadCharacteristic != null) {
                    gatt.setCharacteristicNotification(mReadCharacteristic, true);
                    // The printer sends notifications only once this descriptor enables them.
                    BluetoothGattDescriptor descriptor = mReadCharacteristic.getDescriptor(client_characteristic_config_uuid);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }

                // Publishing both fields together is the signal BaseOpen's wait loop polls for; it
                // happens right after the descriptor write is issued, not after that write
                // completes.
                if (mWriteCharacteristic != null && mReadCharacteristic != null) {
                    NZBleIO.this.mWriteCharacteristic = mWriteCharacteristic;
                    NZBleIO.this.mReadCharacteristic = mReadCharacteristic;
                }
            }
        }
    };

    @SuppressLint("NewApi")
    private boolean BaseOpen(String Device) {
        try {
            isOpening = true;

            BluetoothDevice mBluetoothDevice = mAdapter.getRemoteDevice(Device);

            // From API 23 the LE transport is requested explicitly; the older overload has no
            // transport parameter.
            if (Build.VERSION.SDK_INT >= 23) {
                mGatt = mBluetoothDevice.connectGatt(null, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mGatt = mBluetoothDevice.connectGatt(null, false, mGattCallback);
            }

            if (mGatt != null) {
                //wait up to 10s
                long now = System.currentTimeMillis();
                // Waits up to 10 s for the characteristics and stops early if the adapter is
                // switched off or a disconnect clears isOpening.
                while (System.currentTimeMillis() - now < 10 * 1000 && mAdapter.isEnabled() && isOpening) {
                    if (mWriteCharacteristic == null || mReadCharacteristic == null) {
                        Thread.sleep(1);
                    } else break;
                }
            }

            // The link must stay connected for another 100 ms; a drop within that window discards
            // the characteristics, so this attempt counts as failed.
            if (mWriteCharacteristic != null && mReadCharacteristic != null) {
                long now = System.currentTimeMillis();
                while (System.currentTimeMillis() - now < 100 && mAdapter.isEnabled()) {
                    if (!IsConnected()) {
                        mWriteCharacteristic = null;
                        mReadCharacteristic = null;
                        break;
                    }
                    Thread.sleep(1);
                }
            }

            if (mWriteCharacteristic != null && mReadCharacteristic != null) {
                isOpened = true;
            } else {
                // On failure the GATT is disconnected, given up to 10 s for the disconnect
                // callback, closed and dropped, so the next attempt starts with a fresh
                // connectGatt.
                mGatt.disconnect();

                long now = System.currentTimeMillis();
                while (System.currentTimeMillis() - now < 10 * 1000 && mAdapter.isEnabled() && isConnected) {
                    Thread.sleep(1);
                }

                mGatt.close();
                mGatt = null;

                mReadCharacteristic = null;
                mWriteCharacteristic = null;
            }
        } catch (Throwable e) {
            // Exceptions, including interrupted sleeps, are only logged; the result still comes
            // from isOpened.
            Log.e(TAG, e.toString());
        }

        return IsOpened();
    }

    /**
     * Sends one packet and waits up to timeout ms for its write callback; returns -1 if the link
     * is not ready, data.length on success, and 0 on a timeout, a failed status or a refused
     * write.
     */
    private int WritePackWithResponse(byte[] data, int timeout) {
        int result = 0;
        if (!IsOpened()) return -1;

        if (!IsConnected()) return -1;

        if (mGatt == null) return -1;

        if (mWriteCharacteristic == null) return -1;

        try {
            // Reset before writing so that an earlier packet's result cannot be taken for this
            // one's.
            mCharacteristicWriteResult = 0;
            if (!mWriteCharacteristic.setValue(data)) {
                throw new Exception("mWriteCharacteristic.setValue Failed");
            }
            if (!mGatt.writeCharacteristic(mWriteCharacteristic)) {
                throw new Exception("mGatt.writeCharacteristic Failed");
            }
            long now = System.currentTimeMillis();
            while (System.currentTimeMillis() - now < timeout) {
                if (!IsConnected()) {
                    throw new Exception("Not Connected");
                }
                if (!IsOpened()) {
                    throw new Exception("Not Opened");
                }
                if (mCharacteristicWriteResult == 0) {
                    Thread.sleep(1);
                } else {
                    break;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }

        if (mCharacteristicWriteResult > 0) {
            result = data.length;
        } else {
            result = 0;
        }

        return result;
    }

    public synchronized void Close() {
        // Clearing isOpened first makes Read, Write and any wait loop running in
        // WritePackWithResponse stop.
        isOpened = false;

        if (mGatt != null) {
            try {
                mGatt.disconnect();

                // busy-wait up to 10s for the disconnect callback
                long now = System.currentTimeMillis();
                while (System.currentTimeMillis() - now < 10 * 1000 && mAdapter.isEnabled() && isConnected) {
                }
                mGatt.close();

            } catch (Throwable e) {
                Log.i(TAG, e.toString());
            }

            // The fields are cleared even if disconnect or close threw; when no GATT exists, Close
            // only clears isOpened.
            mGatt = null;
            mReadCharacteristic = null;
            mWriteCharacteristic = null;
            Log.i(TAG, "Closed");
        }
    }

    public boolean IsConnected() {
        return isConnected;
    }

    @Override
    public boolean IsOpened() {
        return isOpened;
    }

    public boolean Open(String Device) {
        try {
            if (!mAdapter.isEnabled()) throw new Exception("BluetoothAdapter not enabled");

            mAdapter.cancelDiscovery();

            Log.i(TAG, "Connecting to " + Device);
            long now = System.currentTimeMillis();
            // Retries BaseOpen for up to 20 s while the adapter stays on; each attempt can take
            // over 10 s on its own, so the last one may end well past the 20 s mark.
            while (System.currentTimeMillis() - now < 20 * 1000 && mAdapter.isEnabled()) {
                if (!BaseOpen(Device)) {
                    Thread.sleep(1);
                } else break;
            }

            if (IsOpened()) {
                Log.i(TAG, "Connected  to " + Device);
            } else {
                Log.i(TAG, "Failed Connect to " + Device);
            }
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
        return IsOpened();
    }

    /**
     * Copies only bytes already buffered, taking them from the front in arrival order; the loop
     * ends once rxBuffer is empty, so the timeout bounds only the copying. With 3 bytes buffered
     * and size 10 it returns 3 at once, with none it returns 0, and it returns -1 when the link is
     * not ready.
     */
    @Override
    public int Read(byte[] buffer, int offset, int size, int timeout) {
        int result = 0;
        if (!IsOpened()) return -1;

        if (!IsConnected()) return -1;

        try {

            long now = System.currentTimeMillis();
            while (System.currentTimeMillis() - now < timeout && result != size && rxBuffer.size() > 0) {
                buffer[offset + result] = rxBuffer.get(0);
                rxBuffer.remove(0);
                result++;
            }
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    /**
     * Returns count when every packet is acknowledged, and -1 when the link is not ready or a
     * packet returns -1.
     */
    @Override
    public int Write(byte[] buffer, int offset, int count) {
        int result = 0;
        if (!IsOpened()) return -1;

        if (!IsConnected()) return -1;

        int sizewrite = 0;
        int sizeremain = 0;
        int sizethispackwrite = 0;
        int sizethispacktotrans = 0;

        while (sizewrite < count) {
            try {

                sizeremain = count - sizewrite;
                // Packets are at most 20 bytes, the payload that fits a default 23-byte ATT MTU; a
                // count of 45 goes out as 20, 20 and 5.
                sizethispacktotrans = Math.min(20, sizeremain);

                byte[] data = new byte[sizethispacktotrans];

                System.arraycopy(buffer, offset + sizewrite, data, 0, sizethispacktotrans);

                sizethispackwrite = WritePackWithResponse(data, 10000);

                // A 0 from a timed-out or failed packet adds nothing, so the same packet is sent
                // again on the next pass; only -1 ends the loop early.
                if (sizethispackwrite >= 0) sizewrite += sizethispackwrite;
                else throw new Exception("Write Failed");
            } catch (Throwable e) {
                Log.e(TAG, e.toString());
                return -1;
            }
        }

        result = sizewrite;
        return result;
    }
}
