/*
 * Stand-in for the HealForce (fennolor) SDK's BLE callback, not the vendor's code: written from
 * its one caller, the vendored BLEOpertion, with the seven methods it calls. Nothing in the app
 * implements it.
 */
package com.fennolor.bluetooth.ble;

import com.bde.parentcyTransport.ACSUtility;

import java.util.List;

public interface IBLECallBack {
    void onConnectFail();

    void onDisConnect(ACSUtility.blePort port);

    void onDiscoveryCompleted(List<ACSUtility.blePort> ports);

    void onFindDevice(ACSUtility.blePort port);

    void onConnected(ACSUtility.blePort port);

    void onSended(boolean success);

    void onReadyForUse();
}
