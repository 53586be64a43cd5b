/*
 * Wraps an ACSUtility Bluetooth LE transport: it receives the utility's callbacks, forwards most
 * of them to an IBLECallBack, and buffers incoming packets for a blocking read. Discovery is
 * allowed only after utilReadyForUse sets isReady. The BLEING flag keeps one scan at a time until
 * stopDiscover or the finished-enumeration callback clears it. Found ports collect in
 * bluetoothList, which is handed to the callback when enumeration ends. Received packets queue in
 * readData, which read drains in arrival order.
 */
package com.fennolor.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bde.parentcyTransport.ACSUtility;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BLEOpertion implements ACSUtility.IACSUtilityCallback {

    private IBLECallBack callBack;

    public ACSUtility acsUtility;

    private boolean isReady = false;

    /**
     * Synchronized because packets are added from the utility's callback while read removes them
     * on the caller's thread.
     */
    public List<byte[]> readData = Collections.synchronizedList(new ArrayList<byte[]>());

    //是否正在搜索
    private boolean BLEING = false;

    private List<ACSUtility.blePort> bluetoothList = new ArrayList<>();

    public Context context;


    /**
     * Throws before ACSUtility is created when either argument is null or the device lacks BLE, so
     * construction succeeds only with acsUtility set.
     */
    public BLEOpertion(Context context, IBLECallBack callback) throws Exception {
        if (context == null || callback == null) {
            throw new NullPointerException("context or callBack is NULL");
        }
        this.context = context;

        if (!isCanUseBLE(context)) {
            throw new Exception("Can't use BLE");
        }
        acsUtility = new ACSUtility(context, this);
        this.callBack = callback;
    }


    public static boolean isCanUseBLE(Context context) {
        // 首先，检查系统当前版本
        if (Build.VERSION.SDK_INT < 18) {
            return false;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


    public void startDiscover() {
        // Ignored until the utility reports ready, and while a scan is already running.
        if (acsUtility != null && isReady && !BLEING) {
            acsUtility.enumAllPorts(10.0f);
            BLEING = true;
            // Results from an earlier scan are cleared so the completion callback lists only this
            // scan's ports.
            if (bluetoothList != null) {
                bluetoothList.clear();
            }
        }
    }

    public void stopDiscover() {
        if (BLEING) {
            acsUtility.stopEnum();
            BLEING = false;
        }
    }

    public void writeData(byte[] data) {
        if (acsUtility != null) {
            acsUtility.writePort(data);
        }
    }

    public void connect(ACSUtility.blePort blePort) {
        if (acsUtility != null) {
            // An already-open port is left alone and no callback follows.
            if (!acsUtility.isPortOpened(blePort)) {
                acsUtility.openPort(blePort);
            }

        }
    }

    public void connect(String address) {
        // A malformed address fails at once through onConnectFail without reaching the utility.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            callBack.onConnectFail();
            return;
        }
        if (acsUtility != null) {
            acsUtility.openPort(address);
        }
    }

    public void disConnect() {
        if (acsUtility != null) {
            acsUtility.closePort();
        }
    }

    public void closeACSUtility() {
        if (acsUtility != null) {
            acsUtility.closeACSUtility();
        }
    }

    public boolean isConnect(ACSUtility.blePort blePort) {
        return acsUtility.isPortOpened(blePort);
    }


    @Override
    public void didClosePort(ACSUtility.blePort blePort) {
        callBack.onDisConnect(blePort);
    }

    @Override
    public void didFinishedEnumPorts() {
        // The flag is cleared after reporting, so startDiscover can start a new scan.
        callBack.onDiscoveryCompleted(bluetoothList);
        BLEING = false;
    }

    @Override
    public void didFoundPort(ACSUtility.blePort blePort) {
        // Added before notifying, so the list passed at completion holds every port found.
        bluetoothList.add(blePort);
        callBack.onFindDevice(blePort);
    }

    @Override
    public void didOpenPort(ACSUtility.blePort blePort, Boolean b) {
        System.out.println("didOpenPort  " + b);
        if (b) {
            callBack.onConnected(blePort);
        } else {
            callBack.onConnectFail();
        }
    }

    @Override
    public void didPackageReceived(ACSUtility.blePort blePort, byte[] bytes) {
        // Packets are only buffered here; nothing is forwarded to the callback, and read is the
        // way to consume them.
        readData.add(bytes);
    }

    @Override
    public void didPackageSended(boolean b) {
        //写数据的回调
        callBack.onSended(b);
    }

    @Override
    public void heartbeatDebug() {

    }


    @Override
    public void utilReadyForUse() {
        // Setting isReady is what lets startDiscover begin scanning.
        isReady = true;
        callBack.onReadyForUse();
    }

    /**
     * Discards every buffered packet so a following read returns only data that arrives
     * afterwards.
     */
    public void cleanData(){
        readData.clear();
    }

    //从蓝牙中读取所有数据存入byte数组中
    public int read(byte[] bytes) throws IOException {
        // Polls every 10 ms, up to 500 times (about 5 seconds), for the first packet, then copies
        // each queued packet into bytes in order and returns the total count; the array must be
        // large enough for all queued bytes.
        int len = 0;
        int i = 0;
        int cnt = 0;
        while (true) {
            if(readData.size() > 0){
                break;
            }
            cnt++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interrupt into an I/O exception.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while waiting for data");
            }
            if(readData.size() > 0 || cnt >= 500){
                break;
            }

        }
        if(readData.size() > 0){
            while (true) {


                // Drains until empty, so packets that arrive during the copy are included too.
                if(readData.size() <= 0){
                    break;
                }
                byte[] buffer = readData.remove(0);
                if (buffer != null) {
                    for (int j = 0; j < buffer.length; j++) {
                        bytes[len++] = buffer[j];
                    }
                    i = len;
                }
            }
        }else{
            // No packet after the wait is reported as an IOException rather than a zero return.
            throw new IOException("there is no data to read");
        }
        return len;
    }


}
