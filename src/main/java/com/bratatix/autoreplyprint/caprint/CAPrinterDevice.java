/*
 * Describes one printer by port type, port address, name and baud rate, and converts it to and
 * from a JSON uid string. Two devices count as the same printer when their port type and address
 * match; the name and baud rate play no part in that test.
 */
package com.bratatix.autoreplyprint.caprint;

import org.json.JSONObject;

import java.util.List;

/**
 * A printer found on a port. A Bluetooth LE printer has port type PORT_TYPE_BLE and its device
 * address as port address.
 */
public class CAPrinterDevice {
    public static final String PORT_TYPE_BLE = "BLE";

    public String port_type;
    public String port_address;
    public String printer_name;
    public int comBaudrate = 0;

    public CAPrinterDevice(String port_type, String port_address, String printer_name) {
        this.port_type = port_type;
        this.port_address = port_address;
        this.printer_name = printer_name;
    }

    /**
     * The string stored as the selected printer and used as the print service's printer id.
     */
    public static String toUidString(CAPrinterDevice device) {
        // A null device throws inside the try and yields an empty string. A null name leaves its
        // key out of the JSON.
        try {
            JSONObject json = new JSONObject();
            json.put("port_type", device.port_type);
            json.put("port_address", device.port_address);
            json.put("printer_name", device.printer_name);
            json.put("comBaudrate", device.comBaudrate);
            return json.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns null for an empty string or one that toUidString did not make.
     */
    public static CAPrinterDevice fromUidString(String uid) {
        try {
            JSONObject json = new JSONObject(uid);
            // getString throws when port_type or port_address is missing, and the catch turns that
            // into null. The name and baud rate are optional and default to null and 0.
            CAPrinterDevice device = new CAPrinterDevice(json.getString("port_type"), json.getString("port_address"), json.optString("printer_name", null));
            device.comBaudrate = json.optInt("comBaudrate", 0);
            return device;
        } catch (Throwable e) {
            return null;
        }
    }

    public static int indexOfPrinterByPort(List<CAPrinterDevice> devices, String port_type, String port_address) {
        // The probe device only carries the port to compare, so printers are matched regardless of
        // name.
        CAPrinterDevice port = new CAPrinterDevice(port_type, port_address, null);
        for (int i = 0; i < devices.size(); i++) {
            if (isPortEqual(devices.get(i), port)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isPortEqual(CAPrinterDevice a, CAPrinterDevice b) {
        // String.valueOf turns a null field into the text null, so two null types or two null
        // addresses compare equal. A null device is never equal.
        return a != null && b != null && String.valueOf(a.port_type).equals(String.valueOf(b.port_type)) && String.valueOf(a.port_address).equals(String.valueOf(b.port_address));
    }
}
