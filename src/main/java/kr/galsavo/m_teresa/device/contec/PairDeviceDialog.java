/*
 * Shows a Bluetooth picker dialog that lists bonded and discovered devices and connects the one
 * the user taps through a BluetoothService, and it also connects on its own to any device whose
 * name holds a code picked from the measuring activity's class name. The constructor builds the
 * buffer, callback and service chain and registers the broadcast receiver at once, so unregister()
 * must be called when the owning activity ends. Each discovery result is added to the visible list
 * and goes through the same name match that getBondedDevices uses when given a null adapter.
 * Connecting cancels discovery, restarts the service and shows the progress bar, while call() logs
 * the shared static buffer.
 */
package kr.galsavo.m_teresa.device.contec;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Set;
import java.util.Vector;

import kr.galsavo.m_teresa.R;

public class PairDeviceDialog implements ICallBack {
    private static final String TAG = PairDeviceDialog.class.getName();

    Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private ArrayAdapter<String> mDeviceAdapter;
    private BluetoothService mBluetoothService;
    private ProgressBar mProgressBar;
    /**
     * Created per dialog and handed to the CallBack, so received data lands in this buffer.
     */
    public ContecBuffer mContecBuffer;

    // Request to turn on bluetooth
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Passed to both the buffer and the service.
     */
    private String mDataType;
    /**
     * Matched by substring to choose the device-name code, so it must not be null.
     */
    private String mClassName;

    /**
     * The context must be an Activity, because setBluetoothEnable casts it, and a ContecActivity
     * on the null-adapter path of getBondedDevices. The progress bar must not be null, because
     * connectDevice shows it.
     */
    public PairDeviceDialog(Context context, ProgressBar progressBar, String dataType, String className) {
        Log.d(TAG, "PairDeviceDialog: 프로그레스바: " + progressBar);
        mContext = context;
        mProgressBar = progressBar;
        // 디바이스 종류
        mDataType = dataType;
        // 측정 액티비티 이름
        mClassName = className;

        // The order matters: the callback wraps the buffer and the service wraps the callback.
        mContecBuffer = new ContecBuffer(mDataType, mClassName, mContext);
        CallBack callBack = new CallBack(mContecBuffer, this);
        mBluetoothService = new BluetoothService(mContext, callBack, mDataType, mClassName);

        // Null on hardware without Bluetooth, which later methods check for.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    public void showDialog() {
        LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout dialogView = (LinearLayout) factory.inflate(R.layout.view_bluetooth, null);

        final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(dialogView).create();
        // The dialog only closes through a list tap or the close button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        ListView mDeviceList = (ListView) dialogView.findViewById(R.id.available_list);
        ListView mPairedList = (ListView) dialogView.findViewById(R.id.paired_list);

        // Kept in a field so the receiver can add discoveries to it, while the paired adapter
        // stays local and final for its listener.
        mDeviceAdapter = new ArrayAdapter<>(mContext, R.layout.device_list_empty);
        final ArrayAdapter<String> mPairedAdapter = new ArrayAdapter<>(mContext, R.layout.device_list_empty);

        mDeviceList.setAdapter(mDeviceAdapter);
        mPairedList.setAdapter(mPairedAdapter);

        getBondedDevices(mPairedAdapter);
        scanDevices();

        mPairedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each item has the form "name\naddress", as built by getBondedDevices and
                // onReceive.
                String positionData = (String) parent.getAdapter().getItem(position);
                connectFromDeviceList(mPairedAdapter, positionData);
                dialog.dismiss();
            }
        });

        mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String positionData = (String) parent.getAdapter().getItem(position);
                connectFromDeviceList(mDeviceAdapter, positionData);
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reloads the lists, then splits the tapped item at the first newline to get the MAC address.
     * For "WT-01\n00:11:22:33:44:55" the index is 5 and the address is "00:11:22:33:44:55". An
     * item with no newline is ignored.
     */
    private void connectFromDeviceList(ArrayAdapter<String> adapter, String positionData) {
        mDeviceAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();

        getBondedDevices(adapter);
        scanDevices();

        // Get the device address
        if (positionData.contains("\n")) {
            String deviceNmae = "";
            String deviceAddress = "";

            int index = positionData.indexOf("\n");
            deviceNmae = positionData.substring(0, index);
            deviceAddress = positionData.substring(index + 1);

            // getRemoteDevice throws IllegalArgumentException for a malformed address.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);

            connectDevice(device);
        }
    }

    /**
     * Works in two modes. With an adapter, it lists every bonded device. With null, it connects to
     * the first bonded device whose name contains the code for mClassName, and if none matches it
     * asks the ContecActivity to show its disconnected message. For example, a class name
     * containing "WeightScale" and a bonded "WT-100" gives a connection.
     */
    public void getBondedDevices(ArrayAdapter<String> adapter) {
        if (mBluetoothAdapter != null) {
            boolean isConnect = false;

            // 페어링 된 장치들의 집합을 얻는다
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            // An empty bonded set does nothing, not even the disconnected message.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (adapter != null) {
                        adapter.add(device.getName() + "\n" + device.getAddress());

                    } else if (adapter == null && !isConnect) {
                        // The first matching branch wins, so the order of these checks decides the
                        // code: a name containing "SpO2" uses "SpO2". A class name matching no
                        // branch leaves isConnect false.
                        if (mClassName.contains("WeightScale")) {
                            isConnect = checkDeviceName("WT", device);

                        } else if (mClassName.contains("Temperature")) {
                            isConnect = checkDeviceName("TEMP", device);

                        } else if (mClassName.contains("Pulmometer")) {
                            isConnect = checkDeviceName("PULMO", device);

                        } else if (mClassName.contains("SpO2")) {
                            isConnect = checkDeviceName("SpO2", device);

                        } else if (mClassName.contains("BloodPressure")) {
                            isConnect = checkDeviceName("NIBP", device);

                        } else if (mClassName.contains("ECG")) {
                            isConnect = checkDeviceName("PM", device);

                        } else if (mClassName.contains("FetalDoppler")) {
                            isConnect = checkDeviceName("FHR", device);

                        } else if (mClassName.contains("Glucose")) {
                            isConnect = checkDeviceName("BG01", device);

                        } else if (mClassName.contains("Urine")) {
                            isConnect = checkDeviceName("BC", device);
                        }
                    }
                }

                // Runs only in auto-connect mode, after every bonded device failed to match.
                if (adapter == null && !isConnect) {
                    ((ContecActivity) mContext).setBluetoothConnectionDisconnectedMessage();
                }
            }
        }
    }

    /**
     * Restarts discovery; a scan already running is cancelled first so a fresh one begins.
     */
    public void scanDevices() {
        setBluetoothEnable();

        // No bluetooth on this device: the activity is finishing
        if (mBluetoothAdapter == null) {
            return;
        }

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Results arrive as ACTION_FOUND broadcasts to mBroadcastReceiver.
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * With no adapter, shows a toast and finishes the activity. With the adapter off, asks the
     * system to enable it using request code 2. That request is asynchronous, so scanDevices goes
     * on to startDiscovery at once.
     */
    public void setBluetoothEnable() {
        if (mBluetoothAdapter == null) {
            Toast.makeText(mContext, mContext.getString(R.string.msg_not_available_bluetooth), Toast.LENGTH_SHORT).show();
            ((Activity) mContext).finish();

        } else {
            // 블루투스가 켜져있지 않은 경우
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) mContext).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * Android throws IllegalArgumentException if the same receiver is unregistered twice, so call
     * this once.
     */
    public void unregister() {
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    // Create a BroadcastReceiver for ACTION_FOUND
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Registered for four actions, but only ACTION_FOUND leads to any action; the rest are
        // only logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            // Logs every extra of the broadcast.
            Object[] lstName = bundle.keySet().toArray();

            // show all the values
            for (int i = 0; i < lstName.length; i++) {
                String keyName = lstName[i].toString();
                Log.d(TAG, keyName + ", " + bundle.get(keyName));
            }

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices with no name are skipped, both from the list and from auto-connect.
                if (device.getName() != null) {
                    // getPosition stops repeated discoveries of the same device from being added
                    // twice.
                    if (mDeviceAdapter != null && mDeviceAdapter.getPosition(device.getName() + "\n" + device.getAddress()) < 0) {
                        mDeviceAdapter.add(device.getName() + "\n" + device.getAddress());
                    }
                    Log.d(TAG, "onReceive: device name: " + device.getName() + ", addr: " + device.getAddress());

                    // Uses the same class-to-code mapping as getBondedDevices, but nothing stops
                    // after a match: each matching discovery calls connectDevice, which restarts
                    // the service.
                    if (mClassName.contains("WeightScale")) {
                        checkDeviceName("WT", device);

                    } else if (mClassName.contains("Temperature")) {
                        checkDeviceName("TEMP", device);

                    } else if (mClassName.contains("Pulmometer")) {
                        checkDeviceName("PULMO", device);

                    } else if (mClassName.contains("SpO2")) {
                        checkDeviceName("SpO2", device);

                    } else if (mClassName.contains("BloodPressure")) {
                        checkDeviceName("NIBP", device);

                    } else if (mClassName.contains("ECG")) {
                        checkDeviceName("PM", device);

                    } else if (mClassName.contains("FetalDoppler")) {
                        checkDeviceName("FHR", device);

                    } else if (mClassName.contains("Glucose")) {
                        checkDeviceName("BG01", device);

                    } else if (mClassName.contains("Urine")) {
                        checkDeviceName("BC", device);
                    }
                }
            }
        }
    };

    /**
     * The match is a case-sensitive substring test, so "TEMP" does not match "Temp-1". A match
     * connects at once and returns true.
     */
    private boolean checkDeviceName(String deviceType, BluetoothDevice device) {
        boolean isConnect = false;

        String deviceName = device.getName();
        if (deviceName.contains(deviceType)) {
            connectDevice(device);
            isConnect = true;
        }
        return isConnect;
    }

    /**
     * Shows the progress bar even if no service exists.
     */
    private void connectDevice(BluetoothDevice device) {
        mProgressBar.setVisibility(View.VISIBLE);

        if (mBluetoothService != null) {
            // Discovery is cancelled because an active scan slows down Bluetooth connections.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            // start bluetooth service
            mBluetoothService.stop();
            // stop() comes before start() so any earlier session is torn down before the new
            // connect.
            mBluetoothService.start();
            // start connection
            mBluetoothService.connect(device);
        }
    }

    /**
     * The ICallBack hook. It reads the static ContecBuffer.m_buf, shared by all instances, and
     * logs the low byte of each value as hex; 0x1A5 logs "a5".
     */
    @Override
    public void call() {
        Vector<Integer> vec = ContecBuffer.m_buf;
        for (int i = 0; i < vec.size(); i++) {
            Log.i("............", Integer.toHexString(((int)vec.get(i)) & 0xff));
        }
    }

    /**
     * Returns the service created in the constructor, which is never reassigned.
     */
    public BluetoothService getBluetoothService() {
        return mBluetoothService;
    }
}
