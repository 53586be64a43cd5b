/*
 * Wraps a scanned Bluetooth device with its signal strength and bond flag, and treats two wrappers
 * as equal when their device hardware addresses match. The nested AddressComparator lets a bare
 * address string be matched against these wrappers through equals.
 */
package kr.galsavo.m_teresa.device.i_sens;

import android.bluetooth.BluetoothDevice;

public class ExtendedDevice {

    public BluetoothDevice device;
    public int rssi;
    public boolean isBonded;

    public ExtendedDevice(BluetoothDevice device, int rssi, boolean isBonded) {
        this.device = device;
        this.rssi = rssi;
        this.isBonded = isBonded;
    }

    /**
     * Compares hardware addresses only, so rssi and isBonded are ignored; any other type falls
     * back to identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ExtendedDevice) {
            ExtendedDevice ed = (ExtendedDevice) o;
            return this.device.getAddress().equals(ed.device.getAddress());
        } else {
            return super.equals(o);
        }
    }

    /**
     * List.indexOf and contains call equals on the argument, so passing an instance with address
     * set finds the ExtendedDevice carrying that address.
     */
    public static class AddressComparator {
        public String address;

        @Override
        public boolean equals(Object o) {
            if (o instanceof ExtendedDevice) {
                ExtendedDevice ed = (ExtendedDevice) o;
                return this.address.equals(ed.device.getAddress());
            } else {
                return super.equals(o);
            }
        }


    }
}
