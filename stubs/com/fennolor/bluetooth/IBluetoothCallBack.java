/*
 * Stand-in for the HealForce (fennolor) SDK's Bluetooth callback, not the vendor's code: written
 * from its one implementer, HealForceActivity.MyBluetoothCallBack, with exactly the five methods
 * that class overrides.
 */
package com.fennolor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.List;

public interface IBluetoothCallBack {
    /** The RFCOMM link to the device is open; the socket carries the device's stream. */
    void OnConnected(BluetoothSocket socket);

    void OnConnectFail(String err);

    void OnException(int err);

    /** A device was seen during discovery. */
    void OnFindDevice(BluetoothDevice device);

    /** Discovery ended; the list holds every device seen during it. */
    void OnDiscoveryCompleted(List<BluetoothDevice> devices);
}
