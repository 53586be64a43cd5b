/*
 * Stand-in for the BDE "parentcy transport" BLE serial-port library (ACSUtility), not the
 * vendor's code: written from its one caller, the vendored com.fennolor.bluetooth.ble.BLEOpertion
 * (which nothing in the app uses), with only the members it calls. A "port" is a BLE peripheral;
 * the port is a GATT link whose first characteristic that can be written and notifies carries the
 * bytes both ways. Scanning uses the adapter's LE scanner for the given number of seconds.
 */
package com.bde.parentcyTransport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ACSUtility {

    /** A BLE peripheral that can be opened as a port. */
    public static class blePort {
        public final BluetoothDevice _device;

        public blePort(BluetoothDevice device) {
            this._device = device;
        }
    }

    public interface IACSUtilityCallback {
        void didClosePort(blePort port);

        void didFinishedEnumPorts();

        void didFoundPort(blePort port);

        void didOpenPort(blePort port, Boolean success);

        void didPackageReceived(blePort port, byte[] data);

        void didPackageSended(boolean success);

        void heartbeatDebug();

        void utilReadyForUse();
    }

    private final Context context;
    private final IACSUtilityCallback callback;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> foundAddresses = new ArrayList<>();
    private ScanCallback scanCallback;
    private BluetoothGatt gatt;
    private blePort openPort;
    private BluetoothGattCharacteristic channel;

    public ACSUtility(Context context, IACSUtilityCallback callback) {
        this.context = context;
        this.callback = callback;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ACSUtility.this.callback.utilReadyForUse();
                }
            });
        }
    }

    public void enumAllPorts(float seconds) {
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.didFinishedEnumPorts();
            return;
        }
        foundAddresses.clear();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                if (device != null && !foundAddresses.contains(device.getAddress())) {
                    foundAddresses.add(device.getAddress());
                    callback.didFoundPort(new blePort(device));
                }
            }
        };
        scanner.startScan(scanCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopEnum();
            }
        }, (long) (seconds * 1000));
    }

    public void stopEnum() {
        if (scanCallback != null) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            scanCallback = null;
            callback.didFinishedEnumPorts();
        }
    }

    public boolean isPortOpened(blePort port) {
        return port != null && openPort != null && channel != null
                && openPort._device.getAddress().equals(port._device.getAddress());
    }

    public void openPort(String address) {
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            callback.didOpenPort(null, false);
            return;
        }
        openPort(new blePort(adapter.getRemoteDevice(address)));
    }

    public void openPort(final blePort port) {
        closePort();
        openPort = port;
        gatt = port._device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean wasOpen = channel != null;
                    channel = null;
                    if (wasOpen) {
                        callback.didClosePort(port);
                    } else {
                        callback.didOpenPort(port, false);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                channel = null;
                for (BluetoothGattService service : g.getServices()) {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        int p = c.getProperties();
                        if (channel == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                                && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                            channel = c;
                        }
                    }
                }
                if (channel != null) {
                    g.setCharacteristicNotification(channel, true);
                }
                callback.didOpenPort(port, channel != null);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                if (c == channel) {
                    callback.didPackageReceived(port, c.getValue());
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                callback.didPackageSended(status == BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    public void writePort(byte[] data) {
        if (gatt == null || channel == null) {
            callback.didPackageSended(false);
            return;
        }
        channel.setValue(data);
        if (!gatt.writeCharacteristic(channel)) {
            callback.didPackageSended(false);
        }
    }

    public void closePort() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
            if (channel != null) {
                channel = null;
                callback.didClosePort(openPort);
            }
            openPort = null;
        }
    }

    public void closeACSUtility() {
        stopEnum();
        closePort();
    }
}
