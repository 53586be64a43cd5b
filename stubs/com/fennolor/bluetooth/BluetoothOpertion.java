/*
 * Stand-in for the HealForce (fennolor) SDK's classic-Bluetooth helper, not the vendor's code:
 * written from its caller HealForceActivity, with only the members it calls. It wraps the Android
 * BluetoothAdapter (state, bonded devices, discovery through the ACTION_FOUND and
 * ACTION_DISCOVERY_FINISHED broadcasts) and opens an RFCOMM socket to the Serial Port Profile
 * UUID on a worker thread, reporting to the IBluetoothCallBack.
 */
package com.fennolor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothOpertion {
    /** Serial Port Profile: the PC-300 speaks its serial protocol over SPP. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int ERR_NO_ADAPTER = 1;
    private static final int ERR_DISCOVERY = 2;

    private final Context context;
    private final IBluetoothCallBack callBack;
    private final BluetoothAdapter adapter;
    private final List<BluetoothDevice> found = new ArrayList<>();
    private BroadcastReceiver discoveryReceiver;

    public BluetoothOpertion(Context context, IBluetoothCallBack callBack) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callBack = callBack;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isOpen() {
        return adapter != null && adapter.isEnabled();
    }

    public void open() {
        if (adapter == null) {
            callBack.OnException(ERR_NO_ADAPTER);
            return;
        }
        adapter.enable();
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return adapter == null ? null : adapter.getBondedDevices();
    }

    public void discovery() {
        if (adapter == null) {
            callBack.OnException(ERR_NO_ADAPTER);
            return;
        }
        stopDiscovery();
        found.clear();
        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && !found.contains(device)) {
                        found.add(device);
                        callBack.OnFindDevice(device);
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    unregisterDiscovery();
                    callBack.OnDiscoveryCompleted(new ArrayList<>(found));
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);
        if (!adapter.startDiscovery()) {
            unregisterDiscovery();
            callBack.OnException(ERR_DISCOVERY);
        }
    }

    public void stopDiscovery() {
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        unregisterDiscovery();
    }

    private void unregisterDiscovery() {
        if (discoveryReceiver != null) {
            try {
                context.unregisterReceiver(discoveryReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            discoveryReceiver = null;
        }
    }

    /** Opens the SPP socket off the calling thread; OnConnected or OnConnectFail reports the outcome. */
    public void connect(final BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    callBack.OnConnected(socket);
                } catch (IOException e) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    callBack.OnConnectFail(String.valueOf(e.getMessage()));
                }
            }
        }, "BluetoothOpertion-connect").start();
    }

    public void disConnect(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                callBack.OnConnectFail(String.valueOf(e.getMessage()));
            }
        }
    }
}
