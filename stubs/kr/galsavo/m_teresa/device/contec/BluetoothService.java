/*
 * Stand-in for Contec's Bluetooth service, not the vendor's code: a classic-Bluetooth SPP
 * client in the manner of Android's BluetoothChat sample. connect(device) opens an RFCOMM socket
 * to the serial port profile and starts a reader thread; what the device sends goes through
 * CallBack into ContecBuffer, which parses it (see ContecBuffer for the stand-in's record
 * format). A connection that cannot be made, or a link lost while reading, calls
 * ContecActivity.setConnectionFailMessage(). It sends no commands to the device.
 */
package kr.galsavo.m_teresa.device.contec;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BluetoothService {
    private static final String TAG = BluetoothService.class.getName();

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context mContext;
    private final CallBack mCallBack;
    private final String mDataType;
    private final String mClassName;

    private LinkThread mLinkThread;

    public BluetoothService(Context context, CallBack callBack, String dataType, String className) {
        mContext = context;
        mCallBack = callBack;
        mDataType = dataType;
        mClassName = className;
    }

    /** Resets the service to its idle state, ready for connect(). */
    public synchronized void start() {
        cancelLink();
    }

    /** Ends any connection and its reader. */
    public synchronized void stop() {
        cancelLink();
    }

    public synchronized void connect(BluetoothDevice device) {
        cancelLink();
        Log.d(TAG, "connect: " + device.getAddress() + " for " + mClassName + " (" + mDataType + ")");
        mLinkThread = new LinkThread(device);
        mLinkThread.start();
    }

    private void cancelLink() {
        if (mLinkThread != null) {
            mLinkThread.cancel();
            mLinkThread = null;
        }
    }

    private void linkFailed() {
        if (mContext instanceof ContecActivity) {
            ((ContecActivity) mContext).setConnectionFailMessage();
        }
    }

    private class LinkThread extends Thread {
        private final BluetoothDevice mDevice;
        private volatile BluetoothSocket mSocket;
        private volatile boolean mCanceled;

        LinkThread(BluetoothDevice device) {
            super("ContecLink");
            setDaemon(true);
            mDevice = device;
        }

        @Override
        public void run() {
            InputStream in;
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
                in = mSocket.getInputStream();
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "connection failed", e);
                close();
                if (!mCanceled) {
                    linkFailed();
                }
                return;
            }

            byte[] buffer = new byte[1024];
            while (!mCanceled) {
                try {
                    int n = in.read(buffer);
                    if (n < 0) {
                        throw new IOException("end of stream");
                    }
                    if (n > 0 && !mCanceled) {
                        mCallBack.received(buffer, n);
                    }
                } catch (IOException e) {
                    if (!mCanceled) {
                        Log.e(TAG, "link lost", e);
                        close();
                        linkFailed();
                    }
                    return;
                }
            }
        }

        void cancel() {
            mCanceled = true;
            close();
            interrupt();
        }

        private void close() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
