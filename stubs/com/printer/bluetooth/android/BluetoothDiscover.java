/*
 * Stand-in for the Bluetooth thermal-printer SDK com.printer.bluetooth.android (vendor library,
 * not served by any registry); not that SDK. It looks nothing up itself: it reports the devices
 * bonded with the phone's Bluetooth adapter (none unless a test adds one through Robolectric).
 */
package com.printer.bluetooth.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;
import java.util.Set;

public class BluetoothDiscover {

    /** The bonded devices; empty when there is no adapter or it reports none. */
    public static Set<BluetoothDevice> getBondedPrinters() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        return devices == null ? Collections.<BluetoothDevice>emptySet() : devices;
    }

    /** The bonded device of that name, or null. */
    public static BluetoothDevice getBondedPrinterByName(String name) {
        for (BluetoothDevice device : getBondedPrinters()) {
            if (name.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }
}
