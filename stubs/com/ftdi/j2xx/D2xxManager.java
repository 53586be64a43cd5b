/*
 * Stand-in for FTDI's D2xx Android driver manager (com.ftdi.j2xx), not the vendor's code: written
 * from its caller GlucoseUSBActivity, with only the members it uses. The USB side is not rebuilt:
 * the devices on the OTG port are the stand-in meters a run plugs in with plugIn(StandInMeter)
 * (a member of the stand-in only), each reached through an FT_Device that carries the bytes.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
    public static final byte FT_BITMODE_RESET = 0;
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_NONE = 0;
    public static final byte FT_PURGE_RX = 1;
    public static final byte FT_PURGE_TX = 2;
    public static final short FT_FLOW_NONE = 0;

    /** Checked error of the driver. */
    public static class D2xxException extends IOException {
        public D2xxException(String message) {
            super(message);
        }
    }

    /** What the driver reports about one attached FTDI device. */
    public static class FtDeviceInfoListNode {
        public int location;
        public String serialNumber;
        public String description;
    }

    private static D2xxManager instance;
    private static final List<StandInMeter> plugged = new ArrayList<>();

    /** The devices as of the last createDeviceInfoList. */
    private final List<StandInMeter> deviceList = new ArrayList<>();

    private D2xxManager() {
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (context == null) {
            throw new D2xxException("no context");
        }
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    /** Stand-in only: connects a meter to the OTG port. */
    public static void plugIn(StandInMeter meter) {
        synchronized (plugged) {
            plugged.add(meter);
        }
    }

    /** Stand-in only: pulls a meter's cable. */
    public static void unplug(StandInMeter meter) {
        synchronized (plugged) {
            plugged.remove(meter);
        }
    }

    /** Takes a fresh snapshot of the attached devices and returns how many there are. */
    public synchronized int createDeviceInfoList(Context context) {
        deviceList.clear();
        synchronized (plugged) {
            deviceList.addAll(plugged);
        }
        return deviceList.size();
    }

    /** Fills nodes for up to numDevs devices of the last snapshot; returns how many were filled. */
    public synchronized int getDeviceInfoList(int numDevs, FtDeviceInfoListNode[] nodes) {
        int n = Math.min(Math.min(numDevs, nodes.length), deviceList.size());
        for (int i = 0; i < n; i++) {
            FtDeviceInfoListNode node = new FtDeviceInfoListNode();
            node.location = i;
            node.serialNumber = deviceList.get(i).getSerialNumber();
            node.description = "FT232R USB UART";
            nodes[i] = node;
        }
        return n;
    }

    /** Opens the index-th device of the last snapshot, or returns null when there is none. */
    public synchronized FT_Device openByIndex(Context context, int index) {
        if (index < 0 || index >= deviceList.size()) {
            return null;
        }
        StandInMeter meter = deviceList.get(index);
        synchronized (plugged) {
            if (!plugged.contains(meter)) {
                return null;
            }
        }
        return new FT_Device(meter);
    }
}
