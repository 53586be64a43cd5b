/*
 * Stand-in for FTDI's D2xx device handle (com.ftdi.j2xx.FT_Device), not the vendor's code:
 * written from its caller GlucoseUSBActivity, with only the members it uses. It is the serial line
 * between the app and the stand-in meter: write() hands a frame to the meter, and the meter's
 * answer waits in the receive queue for getQueueStatus()/read(). The meter only understands a
 * line set up as it is (9600 baud, 8 data bits, 1 stop bit, no parity); on any other setting it
 * hears nothing, as a real meter would hear noise.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;

public class FT_Device {
    private final StandInMeter meter;
    private boolean open = true;
    private int baudRate = 9600;
    private byte dataBits = D2xxManager.FT_DATA_BITS_8;
    private byte stopBits = D2xxManager.FT_STOP_BITS_1;
    private byte parity = D2xxManager.FT_PARITY_NONE;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private final Object rxLock = new Object();

    FT_Device(StandInMeter meter) {
        this.meter = meter;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
        synchronized (rxLock) {
            rx.reset();
        }
    }

    public boolean setBitMode(byte mask, byte bitMode) {
        return open && bitMode == D2xxManager.FT_BITMODE_RESET;
    }

    public boolean setBaudRate(int baudRate) {
        if (!open || baudRate <= 0) {
            return false;
        }
        this.baudRate = baudRate;
        return true;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        if (!open) {
            return false;
        }
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        return true;
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return open;
    }

    public boolean setLatencyTimer(byte latency) {
        return open;
    }

    /** FT_PURGE_RX drops what is waiting to be read; FT_PURGE_TX has nothing queued to drop. */
    public boolean purge(byte flags) {
        if (!open) {
            return false;
        }
        if ((flags & D2xxManager.FT_PURGE_RX) != 0) {
            synchronized (rxLock) {
                rx.reset();
            }
        }
        return true;
    }

    public void restartInTask() {
    }

    public int getQueueStatus() {
        synchronized (rxLock) {
            return rx.size();
        }
    }

    /** Takes up to length waiting bytes; returns how many were taken. */
    public int read(byte[] data, int length) {
        if (!open) {
            return -1;
        }
        synchronized (rxLock) {
            byte[] all = rx.toByteArray();
            int n = Math.min(Math.min(length, data.length), all.length);
            System.arraycopy(all, 0, data, 0, n);
            rx.reset();
            rx.write(all, n, all.length - n);
            return n;
        }
    }

    /** Sends length bytes to the meter; returns how many were sent. */
    public int write(byte[] data, int length) {
        if (!open) {
            return -1;
        }
        byte[] frame = new byte[Math.min(length, data.length)];
        System.arraycopy(data, 0, frame, 0, frame.length);
        boolean lineMatches = baudRate == StandInMeter.BAUD_RATE && dataBits == D2xxManager.FT_DATA_BITS_8
                && stopBits == D2xxManager.FT_STOP_BITS_1 && parity == D2xxManager.FT_PARITY_NONE;
        if (lineMatches) {
            byte[] answer = meter.receive(frame);
            if (answer != null) {
                synchronized (rxLock) {
                    rx.write(answer, 0, answer.length);
                }
            }
        }
        return frame.length;
    }
}
