// Stand-in for the printer maker's native library (reached through JNA on a phone) and for the
// printer behind it, which can't be had here. Called members only. Ports are real: a Bluetooth LE
// port is opened, written and closed through the project's NZBleIO, and enumeration runs through
// NZBleDeviceEnumerator, as the native library does on Android. The printer's own state (error
// and info bits, 8 dots per mm, its width, firmware text, battery, the settings it was given) lives
// in Printer below; every byte that reaches it over the BLE link is kept there.
package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;

import com.lvrenyang.nzio.NZBleDeviceEnumerator;
import com.lvrenyang.nzio.NZBleIO;
import com.lvrenyang.nzio.NZNative;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class AutoReplyPrint {
    public static final AutoReplyPrint INSTANCE = new AutoReplyPrint();

    public interface CP_OnPrinterStatusEvent_Callback {
        void CP_OnPrinterStatusEvent(Pointer handle, long tick, long printer_error_status, Pointer private_data);
    }

    public interface CP_OnBluetoothDeviceDiscovered_Callback {
        void CP_OnBluetoothDeviceDiscovered(String device_name, String device_address, Pointer private_data);
    }

    /** Decodes the printer's error and info status words. */
    public static class CP_PrinterStatus {
        public static final long ERROR_CUTTER = 0x01, ERROR_FLASH = 0x02, ERROR_NOPAPER = 0x04, ERROR_VOLTAGE = 0x08;
        public static final long ERROR_OVERHEAT = 0x10, ERROR_COVERUP = 0x20, ERROR_MARKER = 0x40, ERROR_ENGINE = 0x80;
        public static final long ERROR_MOTOR = 0x100;
        public static final long INFO_LABELMODE = 0x01;

        private final long error_status;
        private final long info_status;

        public CP_PrinterStatus(long error_status, long info_status) {
            this.error_status = error_status;
            this.info_status = info_status;
        }

        public boolean ERROR_CUTTER() { return (error_status & ERROR_CUTTER) != 0; }
        public boolean ERROR_FLASH() { return (error_status & ERROR_FLASH) != 0; }
        public boolean ERROR_NOPAPER() { return (error_status & ERROR_NOPAPER) != 0; }
        public boolean ERROR_VOLTAGE() { return (error_status & ERROR_VOLTAGE) != 0; }
        public boolean ERROR_OVERHEAT() { return (error_status & ERROR_OVERHEAT) != 0; }
        public boolean ERROR_COVERUP() { return (error_status & ERROR_COVERUP) != 0; }
        public boolean ERROR_MARKER() { return (error_status & ERROR_MARKER) != 0; }
        public boolean ERROR_ENGINE() { return (error_status & ERROR_ENGINE) != 0; }
        public boolean ERROR_MOTOR() { return (error_status & ERROR_MOTOR) != 0; }
        public boolean INFO_LABELMODE() { return (info_status & INFO_LABELMODE) != 0; }
    }

    /** The printer at the other end of the BLE link: a device, so a stand-in. */
    public static class Printer {
        public static final int DOTS_PER_MM = 8;
        public static final String FIRMWARE_VERSION = "1.0.0";
        public static volatile int widthMm = 48;
        /** A printer that keeps its link but does not answer status or resolution queries. */
        public static volatile boolean answersQueries = true;
        private static volatile long errorStatus = 0;
        private static volatile long infoStatus = 0;
        /** Its battery, 0 to 100. */
        public static volatile int batteryLevel = 100;
        /** What the settings calls stored; null or 0 before one was set. */
        public static volatile String systemName, serialNumber, bluetoothName, bluetoothPassword;
        public static volatile int[] ptpParameters;
        public static volatile int printSpeed;
        private static final AtomicLong statusCounter = new AtomicLong(0);
        private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        /** The printer reports an error (cover open, no paper, ...), or none with 0. */
        public static void setErrorStatus(long error) {
            errorStatus = error;
            statusChanged(null);
        }

        static void setLabelMode(Pointer handle, boolean on) {
            infoStatus = on ? infoStatus | CP_PrinterStatus.INFO_LABELMODE : infoStatus & ~CP_PrinterStatus.INFO_LABELMODE;
            statusChanged(handle);
        }

        static synchronized void receive(byte[] data, int length) {
            received.write(data, 0, length);
        }

        /** Every byte the printer received over the BLE link. */
        public static synchronized byte[] received() {
            return received.toByteArray();
        }

        public static synchronized void reset() {
            received.reset();
            errorStatus = 0;
            infoStatus = 0;
            widthMm = 48;
            answersQueries = true;
            batteryLevel = 100;
            systemName = serialNumber = bluetoothName = bluetoothPassword = null;
            ptpParameters = null;
            printSpeed = 0;
        }

        static void statusChanged(Pointer handle) {
            statusCounter.incrementAndGet();
            for (CP_OnPrinterStatusEvent_Callback callback : INSTANCE.statusCallbacks) {
                callback.CP_OnPrinterStatusEvent(handle, SystemClock.uptimeMillis(), errorStatus, null);
            }
        }
    }

    private static final AtomicLong nextHandle = new AtomicLong(1);
    final Map<Long, Object> ports = new ConcurrentHashMap<>();
    final Map<Long, Boolean> exitQuery = new ConcurrentHashMap<>();
    private final List<CP_OnPrinterStatusEvent_Callback> statusCallbacks = new CopyOnWriteArrayList<>();

    Pointer addPort(Object port) {
        long peer = nextHandle.getAndIncrement();
        ports.put(peer, port);
        return new Pointer(peer);
    }

    Object port(Pointer handle) {
        return handle == null ? null : ports.get(Pointer.nativeValue(handle));
    }

    private NZBleIO ble(Pointer handle) {
        Object port = port(handle);
        return port instanceof NZBleIO ? (NZBleIO) port : null;
    }

    public String CP_Library_Version() {
        // A fixed text, where the real library reports its own version.
        return "stand-in 1.0";
    }

    // ---- ports

    public Pointer CP_Port_OpenBtBle(String address, int autoreplyMode) {
        NZBleIO io = new NZBleIO();
        if (!io.Open(address)) {
            return null;
        }
        Pointer handle = addPort(io);
        Printer.statusChanged(handle);
        return handle;
    }

    /**
     * Scans until timeout_ms passes or cancel holds non-zero; each device found is handed to the
     * callback through NZNative.OnBluetoothDeviceScan.
     */
    public boolean CP_Port_EnumBleDevice(int timeout_ms, IntByReference cancel, CP_OnBluetoothDeviceDiscovered_Callback callback, Pointer private_data) {
        long scanId = NZNative.register(callback);
        NZBleDeviceEnumerator enumerator = new NZBleDeviceEnumerator();
        try {
            if (!enumerator.StartScan(scanId, private_data == null ? 0 : Pointer.nativeValue(private_data))) {
                return false;
            }
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < timeout_ms && (cancel == null || cancel.getValue() == 0)) {
                SystemClock.sleep(10);
            }
            enumerator.StopScan();
            return true;
        } finally {
            NZNative.unregister(scanId);
        }
    }

    public boolean CP_Port_IsOpened(Pointer handle) {
        Object port = port(handle);
        return port instanceof NZBleIO ? ((NZBleIO) port).IsOpened() : port != null;
    }

    public boolean CP_Port_IsConnectionValid(Pointer handle) {
        NZBleIO io = ble(handle);
        return io != null && io.IsOpened() && io.IsConnected();
    }

    /** Returns the bytes written, or -1. A memory buffer takes no more than data holds. */
    public int CP_Port_Write(Pointer handle, byte[] data, int length, int timeout_ms) {
        // timeout_ms is ignored here, where the real library gives up a write after that many
        // milliseconds.
        Object port = port(handle);
        if (port instanceof ByteArrayOutputStream) {
            int count = Math.min(length, data.length);
            synchronized (port) {
                ((ByteArrayOutputStream) port).write(data, 0, count);
            }
            return count;
        } else if (port instanceof NZBleIO) {
            int written = ((NZBleIO) port).Write(data, 0, length);
            if (written > 0) {
                Printer.receive(data, written);
            }
            return written;
        }
        return -1;
    }

    public boolean CP_Port_Close(Pointer handle) {
        Object port = handle == null ? null : ports.remove(Pointer.nativeValue(handle));
        if (handle != null) {
            exitQuery.remove(Pointer.nativeValue(handle));
        }
        if (port instanceof NZBleIO) {
            ((NZBleIO) port).Close();
            Printer.statusChanged(handle);
        }
        return port != null;
    }

    private boolean send(Pointer handle, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return send(handle, data);
    }

    private boolean send(Pointer handle, byte[] data) {
        return CP_Port_Write(handle, data, data.length, 10 * 1000) == data.length;
    }

    // ---- printer status

    public boolean CP_Printer_AddOnPrinterStatusEvent(CP_OnPrinterStatusEvent_Callback callback, Pointer private_data) {
        // private_data is dropped, so callbacks always get null for it, where the real library
        // hands back the pointer it was given.
        return callback != null && statusCallbacks.add(callback);
    }

    public boolean CP_Printer_RemoveOnPrinterStatusEvent(CP_OnPrinterStatusEvent_Callback callback) {
        return statusCallbacks.remove(callback);
    }

    public boolean CP_Printer_GetPrinterStatusInfo(Pointer handle, LongByReference error_status, LongByReference info_status, LongByReference counter) {
        if (!CP_Port_IsConnectionValid(handle) || !Printer.answersQueries) {
            return false;
        }
        error_status.setValue(Printer.errorStatus);
        info_status.setValue(Printer.infoStatus);
        counter.setValue(Printer.statusCounter.get());
        return true;
    }

    public boolean CP_Printer_GetPrinterResolutionInfo(Pointer handle, IntByReference dots_per_mm, IntByReference width_mm, IntByReference continuous_length_mm) {
        if (!CP_Port_IsConnectionValid(handle) || !Printer.answersQueries) {
            return false;
        }
        dots_per_mm.setValue(Printer.DOTS_PER_MM);
        width_mm.setValue(Printer.widthMm);
        continuous_length_mm.setValue(0);
        return true;
    }

    public static class CP_Printer_GetPrinterFirmwareVersion_Helper {
        public static String GetPrinterFirmwareVersion(Pointer handle) {
            // A fixed text, with nothing sent over the link, where the real library reads the
            // version from the printer.
            return INSTANCE.CP_Port_IsConnectionValid(handle) ? Printer.FIRMWARE_VERSION : null;
        }
    }

    // ---- ESC/POS commands

    public boolean CP_Pos_SetPrintDensity(Pointer handle, int density) {
        return send(handle, 0x1D, 0x28, 0x4B, 0x02, 0x00, 0x31, density);
    }

    public boolean CP_Pos_KickOutDrawer(Pointer handle, int pin, int on_ms, int off_ms) {
        return send(handle, 0x1B, 0x70, pin, Math.min(on_ms / 2, 255), Math.min(off_ms / 2, 255));
    }

    public boolean CP_Pos_SetPrintAreaLeftMargin(Pointer handle, int dots) {
        return send(handle, 0x1D, 0x4C, dots & 0xFF, (dots >> 8) & 0xFF);
    }

    public boolean CP_Pos_SetPrintAreaWidth(Pointer handle, int dots) {
        return send(handle, 0x1D, 0x57, dots & 0xFF, (dots >> 8) & 0xFF);
    }

    public boolean CP_Pos_SetAlignment(Pointer handle, int alignment) {
        return send(handle, 0x1B, 0x61, alignment);
    }

    public boolean CP_Pos_FeedDot(Pointer handle, int dots) {
        boolean ok = true;
        for (; dots > 0 && ok; dots -= 255) {
            ok = send(handle, 0x1B, 0x4A, Math.min(dots, 255));
        }
        return ok;
    }

    public boolean CP_Pos_FullCutPaper(Pointer handle) {
        return send(handle, 0x1D, 0x56, 0x00);
    }

    public boolean CP_Pos_HalfCutPaper(Pointer handle) {
        return send(handle, 0x1D, 0x56, 0x01);
    }

    public boolean CP_BlackMark_FindNextBlackMark(Pointer handle) {
        return send(handle, 0x1D, 0x0C);
    }

    public boolean CP_Pos_PrintSelfTestPage(Pointer handle) {
        return send(handle, 0x12, 0x54);
    }

    /** True once the printer reports the job done: connected, not told to stop waiting, no error. */
    public boolean CP_Pos_QueryPrintResult(Pointer handle, int timeout_ms) {
        // Answers at once from local state and ignores timeout_ms, where the real library waits up
        // to that long for the printer's reply about the job.
        return CP_Port_IsConnectionValid(handle) && !Boolean.TRUE.equals(exitQuery.get(Pointer.nativeValue(handle))) && Printer.errorStatus == 0;
    }

    public static class CP_Pos_PrintRasterImageFromData_Helper {
        /**
         * Sends the bitmap as one GS v 0 raster: 1 is a black dot. binarization_method 0 is a
         * threshold, 1 an ordered dither and 2 error diffusion; compression_method is not used by
         * this raster form.
         */
        public static boolean PrintRasterImageFromBitmap(Pointer handle, int width, int height, Bitmap bitmap, int binarization_method, int compression_method) {
            if (bitmap == null || width <= 0 || height <= 0) {
                return false;
            }
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            float[] gray = new float[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                float alpha = Color.alpha(p) / 255f;
                float luma = 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p);
                gray[i] = luma * alpha + 255 * (1 - alpha);
            }
            int[] bayer = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
            int widthBytes = (width + 7) / 8;
            byte[] cmd = new byte[8 + widthBytes * height];
            byte[] header = {0x1D, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8)};
            System.arraycopy(header, 0, cmd, 0, 8);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * width + x;
                    float threshold = binarization_method == 1 ? (bayer[(y % 4) * 4 + x % 4] + 0.5f) * 16 : 128;
                    boolean black = gray[i] < threshold;
                    if (binarization_method == 2) {
                        float error = gray[i] - (black ? 0 : 255);
                        if (x + 1 < width) gray[i + 1] += error * 7 / 16;
                        if (y + 1 < height) {
                            if (x > 0) gray[i + width - 1] += error * 3 / 16;
                            gray[i + width] += error * 5 / 16;
                            if (x + 1 < width) gray[i + width + 1] += error / 16;
                        }
                    }
                    if (black) {
                        cmd[8 + y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            return INSTANCE.CP_Port_Write(handle, cmd, cmd.length, 60 * 1000) == cmd.length;
        }
    }

    // ---- label mode

    public boolean CP_Label_EnableLabelMode(Pointer handle) {
        boolean ok = send(handle, 0x1F, 0x4C, 0x01);
        if (ok) {
            Printer.setLabelMode(handle, true);
        }
        return ok;
    }

    public boolean CP_Label_DisableLabelMode(Pointer handle) {
        boolean ok = send(handle, 0x1F, 0x4C, 0x00);
        if (ok) {
            Printer.setLabelMode(handle, false);
        }
        return ok;
    }

    public boolean CP_Label_CalibrateLabel(Pointer handle) {
        return send(handle, 0x1F, 0x43);
    }

    // ---- settings: a frame of 1F 53, the setting's number and its value bytes

    private boolean sendSetting(Pointer handle, int setting, byte[] value) {
        if (!CP_Port_IsConnectionValid(handle)) {
            return false;
        }
        byte[] frame = new byte[3 + value.length];
        frame[0] = 0x1F;
        frame[1] = 0x53;
        frame[2] = (byte) setting;
        System.arraycopy(value, 0, frame, 3, value.length);
        return send(handle, frame);
    }

    /** Each text in UTF-8, ended by a zero byte. */
    private static byte[] texts(String... texts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String text : texts) {
            byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
            out.write(0);
        }
        return out.toByteArray();
    }

    /** Each number in four bytes, low byte first. */
    private static byte[] numbers(int... numbers) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * numbers.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int number : numbers) {
            buffer.putInt(number);
        }
        return buffer.array();
    }

    public boolean CP_Settings_Hardware_SetPrintSpeed(Pointer handle, int speed) {
        boolean ok = sendSetting(handle, 0x01, numbers(speed));
        if (ok) {
            Printer.printSpeed = speed;
        }
        return ok;
    }

    public boolean CP_Proto_SetSystemNameAndSerialNumber(Pointer handle, String system_name, String serial_number) {
        boolean ok = sendSetting(handle, 0x02, texts(system_name, serial_number));
        if (ok) {
            Printer.systemName = system_name;
            Printer.serialNumber = serial_number;
        }
        return ok;
    }

    public boolean CP_Proto_SetPTPBasicParameters(Pointer handle, int ptp_sdu, int ptp_waiting_ack_timeout_ms, int ptp_max_retransmit, int ptp_receive_buffer_size, int ptp_keepalive_timer_ms, int ptp_send_buffer_size, int ptp_send_off_ms, int ptp_receive_waiting_ack_timeout_ms, int ptp_receive_max_retransmit) {
        int[] parameters = {ptp_sdu, ptp_waiting_ack_timeout_ms, ptp_max_retransmit, ptp_receive_buffer_size, ptp_keepalive_timer_ms, ptp_send_buffer_size, ptp_send_off_ms, ptp_receive_waiting_ack_timeout_ms, ptp_receive_max_retransmit};
        boolean ok = sendSetting(handle, 0x03, numbers(parameters));
        if (ok) {
            Printer.ptpParameters = parameters;
        }
        return ok;
    }

    public boolean CP_Proto_SetBluetoothNameAndPassword(Pointer handle, String bluetooth_name, String bluetooth_password) {
        boolean ok = sendSetting(handle, 0x04, texts(bluetooth_name, bluetooth_password));
        if (ok) {
            Printer.bluetoothName = bluetooth_name;
            Printer.bluetoothPassword = bluetooth_password;
        }
        return ok;
    }

    public int CP_Proto_QueryBatteryLevel(Pointer handle, int timeout_ms) {
        // Nothing is sent over the link and timeout_ms is ignored, where the real library asks the
        // printer and waits up to timeout_ms for the answer.
        return CP_Port_IsConnectionValid(handle) ? Printer.batteryLevel : -1;
    }

    public static class CP_Proto_QuerySerialNumber_Helper {
        public static String QuerySerialNumber(Pointer handle, int timeout_ms) {
            // Returns what was last set through CP_Proto_SetSystemNameAndSerialNumber, sending
            // nothing and ignoring timeout_ms, where the real library asks the printer.
            return INSTANCE.CP_Port_IsConnectionValid(handle) ? Printer.serialNumber : null;
        }
    }
}
