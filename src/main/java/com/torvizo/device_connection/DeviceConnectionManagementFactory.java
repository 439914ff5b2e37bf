/*
 * Picks a connection manager for a device: a Bluetooth name containing "IDTECH-VP3300" gets the
 * Bluetooth manager, and two USB product ids under one vendor id get the USB manager. getManager
 * also maps one exact name to the RS232 manager. Any other input gets null, which callers must
 * check for.
 */
package com.torvizo.device_connection;

import android.content.Context;

import com.torvizo.device_connection.bluetooth.VP3300BluetoothManager;
import com.torvizo.device_connection.usb.VP3300RS232Manager;
import com.torvizo.device_connection.usb.VP3300UsbManager;

public class DeviceConnectionManagementFactory {

      public IDeviceConnectionManagement getBluetoothManagement(String name, Context context) {
        if (name.contains("IDTECH-VP3300")) {
            return new VP3300BluetoothManager(context);
        } else {
            return null;
        }

      }

    public IDeviceConnectionManagement getUsbManagement(int deviceId, int vendorId, Context context) {

        // Both product ids share one vendor id and return the same USB manager class; any other
        // pair returns null.
        if ((deviceId == 13616) && (vendorId == 2765)) {
            return new VP3300UsbManager(context);
        } else if ((deviceId == 13632) && (vendorId == 2765)) {
            return new VP3300UsbManager(context);
        } else {
            return null;
        }
    }

    /**
     * A name containing "IDTECH-VP3300" anywhere is checked first, so it wins over the exact RS232
     * name; this method never returns the USB manager.
     */
    public IDeviceConnectionManagement getManager(String name, Context context) {
        if (name.contains("IDTECH-VP3300")) {
            return new VP3300BluetoothManager(context);
        } else if (name.equals("EMV_VP3300_TORVIZO_RS232")) {
            return new VP3300RS232Manager(context);
        } else {
            return null;
        }
    }
}
