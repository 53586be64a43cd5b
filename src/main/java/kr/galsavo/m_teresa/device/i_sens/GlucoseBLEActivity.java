/*
 * Drives a Bluetooth LE glucose meter from one screen: it scans for bonded meters, connects, walks
 * the GATT setup as a chain of callbacks, downloads stored measurements through the Record Access
 * Control Point (RACP) and hands the last reading back to the caller as an activity result. Each
 * GATT callback starts the next step itself or sends an app broadcast that mGattUpdateReceiver
 * turns into the next request. The order is service discovery, software revision read, serial
 * read, RACP indication, measurement notification, context notification, time notification, time
 * write, record count, then record download. Measurement and context notifications are merged in
 * mRecords by sequence number, and results reach the views through mHandler or runOnUiThread
 * because views must be updated on the main thread.
 */
package kr.galsavo.m_teresa.device.i_sens;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.utils.StringUtil;

/**
 * 혈당 BLE 장비 사용 클래스
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GlucoseBLEActivity extends Activity {
    private static final String TAG = GlucoseBLEActivity.class.getName();
    /**
     * Request code that requestPermissions passes to ActivityCompat.requestPermissions.
     */
    public static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Request code for the system enable-Bluetooth screen; onActivityResult matches on it to open
     * the scanning dialog or to finish.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Substring that a bonded device's name must contain before checkBeforeStartScan starts a
     * scan.
     */
    private static final String CARESENS = "CareSens";

    // Value of Context.RECEIVER_NOT_EXPORTED (API 33)
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;

    /**
     * Compared with the major part of the meter's software revision in onCharacteristicRead. A
     * higher major version ends the session, and the same major version is accepted only when the
     * custom time characteristic exists.
     */
    private static final int SOFTWARE_REVISION_BASE = 1;
    private static final int SOFTWARE_REVISION_1 = 1;
    private static final int SOFTWARE_REVISION_2 = 0;

    /**
     * Record Access Control Point op codes, operators and response codes. setOpCode writes the
     * request op code and operator as the first two bytes, and onCharacteristicChanged matches the
     * response values.
     */
    private static final int OP_CODE_REPORT_STORED_RECORDS = 1;
    private static final int OP_CODE_DELETE_STORED_RECORDS = 2;
    private static final int OP_CODE_REPORT_NUMBER_OF_RECORDS = 4;
    private static final int OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE = 5;
    private static final int OP_CODE_RESPONSE_CODE = 6;
    private static final int OPERATOR_ALL_RECORDS = 1;
    private static final int OPERATOR_GREATER_OR_EQUAL_TO = 3;
    private static final int FILTER_TYPE_SEQUENCE_NUMBER = 1;
    private static final int RESPONSE_SUCCESS = 1;
    private static final int RESPONSE_OP_CODE_NOT_SUPPORTED = 2;
    private static final int RESPONSE_NO_RECORDS_FOUND = 6;
    private static final int RESPONSE_ABORT_UNSUCCESSFUL = 7;
    private static final int RESPONSE_PROCEDURE_NOT_COMPLETED = 8;
    private static final int COMPLETE_RESULT_FROM_METER = 0xC0;

    /**
     * Characteristic handles filled in by onServicesDiscovered. initCharacteristics clears them
     * before each discovery, so a meter lacking a service leaves the matching fields null, and the
     * enable and request methods check for null before use.
     */
    private BluetoothGattCharacteristic mGlucoseMeasurementCharacteristic;
    private BluetoothGattCharacteristic mGlucoseMeasurementContextCharacteristic;
    /**
     * Measurements keyed by sequence number, so a later context notification with the same number
     * can update its record. It is written and read inside mHandler posts and emptied by clear and
     * close.
     */
    private final SparseArray<GlucoseRecord> mRecords = new SparseArray<>();
    private BluetoothGattCharacteristic mRACPCharacteristic;
    private BluetoothGattCharacteristic mDeviceSerialCharacteristic;
    private BluetoothGattCharacteristic mDeviceSoftwareRevisionCharacteristic;
    private BluetoothGattCharacteristic mCustomTimeCharacteristic;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private ProgressBar mProgressBar;
    private Handler mHandler;
    /**
     * True from startScan until stopScan or the 10-second timeout; stopScan and onDestroy test it
     * so that a scan that is not running is not stopped.
     */
    private boolean isScanning = false;
    private static final int SCAN_PERIOD = 10 * 1000;    // 10 sec.
    private ScanCallback scanCallback;

    /**
     * Stored-record count taken from the meter's number-of-records response. It stays -1 until
     * that response arrives and serves as the sequence-number filter for getLastRecord.
     */
    private int number = -1;
    /**
     * Address of the last device passed to connectGatt; connect reuses mBluetoothGatt instead of
     * opening a new connection when asked for this same address.
     */
    private String mBluetoothDeviceAddress;

    private TextView textSerialNum, textData, textDttm;
    private String serialNum;
    private String deviceName;
    /**
     * Concentration and formatted time of the last measurement that had no pending context; both
     * are shown on screen, and sendData returns the concentration.
     */
    private float lastData;
    private String lastDttm;

    /**
     * Scan callback used below Lollipop. It connects only to devices that are already bonded and
     * whose advertising data ScannerServiceParser.decodeDeviceAdvData accepts; a parsing exception
     * is printed and that result is dropped.
     */
    private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                if (device != null && ScannerServiceParser.decodeDeviceAdvData(scanRecord)) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        connect(device.getAddress());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Turns the app's own broadcasts into the next protocol step or a toast. It is registered in
     * onCreate without a handler, so the steps it starts run on the main thread.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Absent when broadcastUpdate was given an empty string, because the extra is only put
            // for non-empty data.
            final String extraData = intent.getStringExtra("com.isens.standard.ble.BLE_EXTRA_DATA");

            switch (action) {
                case "com.isens.standard.ble.BLE_CONNECTED_DEVICE":
                    if (!extraData.equals("")) {
                        connect(extraData);
                    }
                    break;
                case "air.SmartLog.android.ble.BLE_BOND_NONE":
                    showToast(R.string.bond_none);
                    break;
                case "air.SmartLog.android.ble.BLE_SERVICEDISCOVERED":
                    // A fresh service discovery empties the record list before new measurements
                    // arrive.
                    clear();
                    break;
                // The extra holds the readable error text built by the sender, and it is shown as
                // is.
                case "air.SmartLog.android.ble.BLE_ERROR":
                    Toast.makeText(GlucoseBLEActivity.this, extraData, Toast.LENGTH_SHORT).show();
                    break;
                case "air.SmartLog.android.ble.BLE_DEVICENOTSUPPORTED":
                    showToast(R.string.not_supported);
                    break;
                case "air.SmartLog.android.ble.BLE_OPERATEFAILED":
                    showToast(R.string.gls_operation_failed);
                    break;
                case "air.SmartLog.android.ble.BLE_OPERATENOTSUPPORTED":
                    showToast(R.string.gls_operation_not_supported);
                    break;
                case "air.SmartLog.android.ble.BLE_READ_SOFTWARE_REVISION":
                    showToast(R.string.error_software_revision);
                    break;
                case "air.SmartLog.android.ble.BLE_RACPINDICATIONENABLED":
                    if (!getCustomTimeSync()) {
                        try {
                            Thread.sleep(500);
                            getCustomTimeSync();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Sent when the meter answers the time write with a number-of-records op code on
                // the custom time characteristic. The handler asks the RACP for the record count
                // and tries once more after 500 ms if the write is refused.
                case "air.SmartLog.android.ble.BLE_REQUESTCOUNT":
                    if (!getSequenceNumber()) {
                        try {
                            Thread.sleep(500);
                            getSequenceNumber();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // The record count has arrived. The download starts only once the serial number
                // has been read, so a meter that never got through the serial read is not asked
                // for records.
                case "air.SmartLog.android.ble.BLE_SEQUENCECOMPLETED":
                    if (getSerialNumber() != null) {
                        requestLastBle();
                    }
                    break;
                // The meter reported no matching records, so the session ends here; the last
                // reading stays available to the result button.
                case "air.SmartLog.android.ble.BLE_READCOMPLETED":
                    disconnect();
                    break;
                // These actions are registered in the filter but need no handling here.
                case "air.SmartLog.android.ble.BLE_BONDED":
                case "air.SmartLog.android.ble.BLE_DEVICECONNECTED":
                case "air.SmartLog.android.ble.BLE_DEVICEDISCONNECTED":
                case "air.SmartLog.android.ble.BLE_OPERATESTARTED":
                case "air.SmartLog.android.ble.BLE_OPERATECOMPLETED":
                case "air.SmartLog.android.ble.BLE_DATASETCHANGED":
                case "air.SmartLog.android.ble.BLE_READ_MANUFACTURER":
                case "air.SmartLog.android.ble.BLE_READ_SERIALNUMBER":
                default:
                    break;
            }
        }
    };

    /**
     * Registered by connect for bond-state changes, and it reacts only to the device of the
     * current mBluetoothGatt. A completed bond restarts service discovery, while a lost bond is
     * reported and the connection is released through close.
     */
    private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bond_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

            if (device != null && mBluetoothGatt != null) {
                if (device.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
                    if (bond_state == BluetoothDevice.BOND_BONDED) {
                        broadcastUpdate("air.SmartLog.android.ble.BLE_BONDED", device.getAddress());
                        mBluetoothGatt.discoverServices();
                    } else if (bond_state == BluetoothDevice.BOND_NONE) {
                        broadcastUpdate("air.SmartLog.android.ble.BLE_BOND_NONE", "");
                        close();

                    }
                }
            }
        }
    };

    /**
     * Callbacks for the single GATT connection. Each successful read or descriptor write issues
     * the next request, which keeps only one GATT operation in flight, since BluetoothGatt refuses
     * a new request while one is pending.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Scanning stops once a link is up. The gatt passed in is stored so that later
                // requests use the connected object.
                stopScan();
                mBluetoothGatt = gatt;
                broadcastUpdate("air.SmartLog.android.ble.BLE_DEVICECONNECTED", "");
                gatt.discoverServices();
                setVisibleProgressBar(true);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("air.SmartLog.android.ble.BLE_DEVICEDISCONNECTED", "");
                setVisibleProgressBar(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Clears all six handles before the loop, so values from an earlier device do not
                // survive when this one lacks a service.
                initCharacteristics();
                broadcastUpdate("air.SmartLog.android.ble.BLE_SERVICEDISCOVERED", "");

                // Each service is matched by UUID and the characteristics it owns are kept;
                // getCharacteristic yields null for one that the service does not have.
                for (BluetoothGattService service : gatt.getServices()) {

                    if (BluetoothConst.BLE_SERVICE_GLUCOSE.equals(service.getUuid())) {
                        mGlucoseMeasurementCharacteristic = service.getCharacteristic(BluetoothConst.BLE_CHAR_GLUCOSE_MEASUREMENT);
                        mGlucoseMeasurementContextCharacteristic = service.getCharacteristic(BluetoothConst.BLE_CHAR_GLUCOSE_CONTEXT);
                        mRACPCharacteristic = service.getCharacteristic(BluetoothConst.BLE_CHAR_GLUCOSE_RACP);

                    } else if (BluetoothConst.BLE_SERVICE_DEVICE_INFO.equals(service.getUuid())) {
                        mDeviceSerialCharacteristic = service.getCharacteristic(BluetoothConst.BLE_CHAR_GLUCOSE_SERIAL_NUM);
                        mDeviceSoftwareRevisionCharacteristic = service.getCharacteristic(BluetoothConst.BLE_CHAR_SOFTWARE_REVISION);

                    } else if (BluetoothConst.BLE_SERVICE_CUSTOM.equals(service.getUuid())) {
                        mCustomTimeCharacteristic = service.getCharacteristic(BluetoothConst.BLE_CHAR_CUSTOM_TIME);

                        if (mCustomTimeCharacteristic != null) {
                            // Only the local notification switch is set here; the descriptor write
                            // for this characteristic comes later, in enableTimeSyncIndication.
                            gatt.setCharacteristicNotification(mCustomTimeCharacteristic, true);
                        }
                    }
                }

                // The measurement and RACP characteristics are the minimum, and without them the
                // meter is reported as unsupported. When they exist but the software revision
                // characteristic is missing, no read is issued and the setup chain stops here.
                if (mGlucoseMeasurementCharacteristic != null && mRACPCharacteristic != null) {
                    if (mDeviceSoftwareRevisionCharacteristic != null) {
                        readDeviceSoftwareRevision(gatt);    // read ISENS firmware version
                    }
                } else {
                    broadcastUpdate("air.SmartLog.android.ble.BLE_DEVICENOTSUPPORTED", "");
                }

            } else {
                // The status code is appended to the message so the toast shows which GATT error
                // occurred.
                broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR", getResources().getString(R.string.ERROR_DISCOVERY_SERVICE) + " (" + status + ")");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BluetoothConst.BLE_CHAR_SOFTWARE_REVISION.equals(characteristic.getUuid())) {
                    // Splits a version string such as 1.2.3 on its dots; only the first part, the
                    // major version, is parsed, giving 1 in this example.
                    String[] splitResult = characteristic.getStringValue(0).split("\\.");

                    int version_1 = Integer.parseInt(splitResult[0]);

                    // With SOFTWARE_REVISION_BASE at 1, a major version of 2 or more is refused
                    // and the link dropped. A major version of 1 is refused only when no custom
                    // time characteristic was found. A major version of 0, or 1 with that
                    // characteristic present, goes on to the serial read.
                    if (version_1 > SOFTWARE_REVISION_BASE) {
                        broadcastUpdate("air.SmartLog.android.ble.BLE_READ_SOFTWARE_REVISION", "");
                        gatt.disconnect();
                    } else if (version_1 >= SOFTWARE_REVISION_BASE && version_1 == SOFTWARE_REVISION_1
                            && mCustomTimeCharacteristic == null) {

                        // This refusal carries the revision text as its extra, while the first
                        // branch sends none.
                        broadcastUpdate("air.SmartLog.android.ble.BLE_READ_SOFTWARE_REVISION", characteristic.getStringValue(0));
                        gatt.disconnect();

                    } else if (mDeviceSerialCharacteristic != null) {
                        readDeviceSerial(gatt);
                    }

                } else if (BluetoothConst.BLE_CHAR_GLUCOSE_SERIAL_NUM.equals(characteristic.getUuid())) {
                    // The serial text is kept for getSerialNumber, which gates the record
                    // download, and it is shown through mHandler because views must be updated on
                    // the main thread.
                    serialNum = characteristic.getStringValue(0);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            textSerialNum.setText(serialNum);
                        }
                    });
                    // Starts the descriptor chain with the RACP indication; each onDescriptorWrite
                    // then enables the next characteristic.
                    enableRecordAccessControlPointIndication(gatt);
                }
            }
        }

        // The result arrives in onCharacteristicRead, which branches on the characteristic UUID.
        private void readDeviceSoftwareRevision(BluetoothGatt gatt) {
            gatt.readCharacteristic(mDeviceSoftwareRevisionCharacteristic);
        }

        private void readDeviceSerial(BluetoothGatt gatt) {
            gatt.readCharacteristic(mDeviceSerialCharacteristic);
        }

        // Successful writes proceed in this order: RACP, measurement, context, custom time, then
        // the broadcast that writes the time. If the context or custom time characteristic is
        // missing, its enable method writes nothing, no further callback arrives and the chain
        // stops there.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BluetoothConst.BLE_CHAR_GLUCOSE_MEASUREMENT.equals(descriptor.getCharacteristic().getUuid())) {
                    // When the glucose measurement CCCD is set, enable Glucose Measurement Context notifications if such exists.
                    enableGlucoseContextNotification(gatt);
                }

                if (BluetoothConst.BLE_CHAR_GLUCOSE_CONTEXT.equals(descriptor.getCharacteristic().getUuid())) {
                    enableTimeSyncIndication(gatt);
                }

                if (BluetoothConst.BLE_CHAR_GLUCOSE_RACP.equals(descriptor.getCharacteristic().getUuid())) {
                    enableGlucoseMeasurementNotification(gatt);
                }

                if (BluetoothConst.BLE_CHAR_CUSTOM_TIME.equals(descriptor.getCharacteristic().getUuid())) {
                    // The last descriptor write starts the time write. The receiver of this
                    // broadcast calls getCustomTimeSync and retries once after 500 ms if the
                    // write is refused.
                    broadcastUpdate("air.SmartLog.android.ble.BLE_RACPINDICATIONENABLED", "Custom_Flag");
                }

            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // An authentication failure is reported only for a device that is bonding or
                // bonded; for an unbonded device the status is not acted on here.
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                    broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR", getResources().getString(R.string.ERROR_AUTH_ERROR_WHILE_BONDED) + " (" + status + ")");
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();

            // The custom time characteristic answers the time write. Only its first byte, an op
            // code, is read, and op code 5 starts the record count request.
            if (BluetoothConst.BLE_CHAR_CUSTOM_TIME.equals(uuid)) {
                int offset = 0;
                final int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);

                if (opCode == OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE) {
                    broadcastUpdate("air.SmartLog.android.ble.BLE_REQUESTCOUNT","");
                }

            } else if (BluetoothConst.BLE_CHAR_GLUCOSE_MEASUREMENT.equals(uuid)) {
                int offset = 0;
                // Measurement layout read here: flags at byte 0, the sequence number at bytes 1-2
                // and the year at bytes 3-4, both little-endian, then month, day, hour, minute and
                // second in bytes 5 to 9. This leaves offset at 10 where the optional fields
                // start.
                final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
                final boolean timeOffsetPresent = (flags & 0x01) > 0;
                final boolean typeAndLocationPresent = (flags & 0x02) > 0;
                final boolean sensorStatusAnnunciationPresent = (flags & 0x08) > 0; // MR Hi/Low
                final boolean contextInfoFollows = (flags & 0x10) > 0;
                final GlucoseRecord record = new GlucoseRecord();
                record.sequenceNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                // The record starts out as waiting for its context and is set to 1 below when no
                // context notification will follow.
                record.flag_context = 0;
                offset += 2;
                final int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                final int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                final int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                final int hours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
                final int minutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
                final int seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
                offset += 7;
                final String dttm = String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hours, minutes, seconds);

                Calendar mCalendar = Calendar.getInstance();
                // Calendar months are zero-based, hence month - 1. The time uses the phone's
                // default time zone, and the milliseconds left over from getInstance are dropped
                // by the division by 1000.
                mCalendar.set(year, month - 1, day, hours, minutes, seconds);
                record.time = mCalendar.getTimeInMillis() / 1000;

                if (timeOffsetPresent) {
                    // The offset is a signed count of minutes; for example, -60 moves record.time
                    // back by 3600 seconds.
                    record.timeoffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
                    record.time += (record.timeoffset * 60);
                    offset += 2;
                }

                // The concentration is read only when flag bit 0x02 is set, together with the type
                // and location byte that follows it; otherwise no concentration is read from this
                // notification.
                if (typeAndLocationPresent) {
                    final byte[] data = characteristic.getValue();
                    record.glucoseData = bytesToFloat(data[offset], data[offset + 1]);
                    // The type is the high nibble of the byte after the concentration. For
                    // example, 0xA1 gives type 0x0A and sets flag_cs to 1.
                    final int typeAndLocation = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2);
                    final int type = (typeAndLocation & 0xF0) >> 4;
                    record.flag_cs = (type == 0x0A) ? 1 : 0;
                    offset += 3;
                }

                if (sensorStatusAnnunciationPresent) {
                    // Read as one uint16. Only the exact values 0x0040 and 0x0020 set flag_hilow,
                    // to -1 and 1 respectively; any other value leaves it untouched.
                    final int hilow = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                    if (hilow == 0x0040) record.flag_hilow = -1;
                    if (hilow == 0x0020) record.flag_hilow = 1;
                }

                // With no context to wait for, the record counts as complete right away.
                if (!contextInfoFollows) {
                    record.flag_context = 1;
                }

                final boolean contextFollows = contextInfoFollows;

                // The record is stored on mHandler's thread. Only a record without a following
                // context updates lastData and the views, so a record whose context follows is
                // kept in mRecords but does not become the displayed reading here.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRecords.put(record.sequenceNumber, record);

                        if (!contextFollows) {
                            broadcastUpdate("air.SmartLog.android.ble.BLE_DATASETCHANGED", "");

                            lastData = record.glucoseData;
                            lastDttm = dttm;
                            textData.setText(String.valueOf(lastData));
                            textDttm.setText(lastDttm);
                        }
                    }
                });
            } else if (BluetoothConst.BLE_CHAR_GLUCOSE_CONTEXT.equals(uuid)) {
                int offset = 0;
                // Context layout: flags at byte 0 and the sequence number at bytes 1-2, followed
                // by optional extended flags (1 byte) and carbohydrate fields (3 bytes), which are
                // skipped to reach the meal byte. For example, flags 0x83 put the meal at 3 + 1 +
                // 3 = 7, while flags 0x02 put it at 3.
                final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
                final boolean carbohydratePresent = (flags & 0x01) > 0;
                final boolean mealPresent = (flags & 0x02) > 0;
                final boolean moreFlagsPresent = (flags & 0x80) > 0;
                final int sequenceNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;

                if (moreFlagsPresent)
                    offset += 1;

                if (carbohydratePresent)
                    offset += 3;

                // -1 marks a missing meal field, and in that case the posted code leaves the
                // record alone.
                final int meal = mealPresent ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset) : -1;

                final boolean hasMeal = mealPresent;
                final int meal1 = meal;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Looks the measurement up by sequence number; a context whose measurement
                        // is not in mRecords, or that has no meal field, changes nothing.
                        final GlucoseRecord record = mRecords.get(sequenceNumber);

                        if (record != null && hasMeal) {
                            record.flag_context = 1;

                            // Meal values not listed still mark the context as received through
                            // flag_context. Value 0x00 sets flag_nomark only for records whose
                            // flag_cs is 0.
                            switch (meal1) {
                                case 0x00:
                                    if (record.flag_cs == 0)
                                        record.flag_nomark = 1;
                                    break;
                                case 0x01:
                                    record.flag_meal = -1;
                                    break;
                                case 0x02:
                                    record.flag_meal = 1;
                                    break;
                                case 0x03:
                                    record.flag_fasting = 1;
                                    break;
                                case 0x06:
                                    record.flag_ketone = 1;
                                    break;
                            }
                            broadcastUpdate("air.SmartLog.android.ble.BLE_DATASETCHANGED", "");
                        }
                    }
                });
            } else if (BluetoothConst.BLE_CHAR_GLUCOSE_RACP.equals(uuid)) {
                int offset = 0;
                final int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);

                offset++; // skip the operator (null)

                // Count response: the op code, the operator, then the count as a uint16 at offset
                // 2; for example, 05 00 25 00 gives 37.
                if (opCode == OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE) {
                    if (mBluetoothGatt != null && mRACPCharacteristic != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // clear is posted to mHandler, so it runs after this callback
                                // returns rather than before the broadcasts below.
                                clear();
                            }
                        });
                        broadcastUpdate("air.SmartLog.android.ble.BLE_OPERATESTARTED", "");

                        number = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                        // The count travels as the broadcast's extra; the receiver checks only the
                        // serial number before requesting records.
                        broadcastUpdate("air.SmartLog.android.ble.BLE_SEQUENCECOMPLETED", Integer.toString(number));

                    } else {
                        broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR", getResources().getString(R.string.ERROR_CONNECTION_STATE_CHANGE));
                    }
                } else if (opCode == OP_CODE_RESPONSE_CODE) {

                    // the response code follows the request op code
                    final int responseCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 1);
                    // The response code sits at byte 3 because byte 2 echoes the request op code.
                    // For example, 06 00 01 06 means the report request found no records.
                    switch (responseCode) {
                        case RESPONSE_SUCCESS:
                            break;
                        case RESPONSE_OP_CODE_NOT_SUPPORTED:
                            broadcastUpdate("air.SmartLog.android.ble.BLE_OPERATENOTSUPPORTED", "");
                            break;
                        case RESPONSE_NO_RECORDS_FOUND:
                            // Besides the READCOMPLETED broadcast, whose receiver disconnects, the
                            // link is also acted on here after a 100 ms pause. From Lollipop on it
                            // disconnects; below Lollipop it writes the received RACP value back
                            // to the meter.
                            broadcastUpdate("air.SmartLog.android.ble.BLE_READCOMPLETED", "");

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                try {
                                    Thread.sleep(100);
                                    mBluetoothGatt.disconnect();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                try {
                                    Thread.sleep(100);
                                    mBluetoothGatt.writeCharacteristic(characteristic);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            break;
                        // Abort failure, an incomplete procedure and any unknown code all end in
                        // the operation-failed toast.
                        case RESPONSE_ABORT_UNSUCCESSFUL:
                            // fall
                        case RESPONSE_PROCEDURE_NOT_COMPLETED:
                            // fall
                        default:
                            broadcastUpdate("air.SmartLog.android.ble.BLE_OPERATEFAILED", "");
                            break;
                    }
                }
            }
        }
    };

    /**
     * Called at the start of each successful discovery, so handles left from an earlier connection
     * never reach the enable methods.
     */
    private void initCharacteristics() {
        mGlucoseMeasurementCharacteristic = null;
        mGlucoseMeasurementContextCharacteristic = null;
        mRACPCharacteristic = null;
        mDeviceSerialCharacteristic = null;
        mDeviceSoftwareRevisionCharacteristic = null;
        mCustomTimeCharacteristic = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_glucose_ble_activity);

        // BLE setup and the update receiver registration happen only on devices that have BLE and
        // run API 19 or higher; otherwise mBluetoothManager and mBluetoothAdapter stay null.
        boolean ble_feature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (ble_feature && runningOnKitkatOrHigher()) {
            mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            // A null adapter only produces a toast, and the activity keeps running.
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.not_supported, Toast.LENGTH_SHORT).show();
            }

            // From API 33, this flag keeps other apps' broadcasts out; below it, a signature
            // permission that only this app holds does. The app's own sendBroadcast still reaches
            // the receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), FLAG_RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                        getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }
        setConditions();
    }

    /**
     * Binds the views, loads the digital font asset for the reading and wires the four buttons; it
     * also asks to turn Bluetooth on when it is off.
     */
    private void setConditions() {
        textSerialNum = (TextView) findViewById(R.id.text_serial_num);
        textData = (TextView) findViewById(R.id.text_data);
        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "DS-DIGII.TTF");
        textData.setTypeface(font);
        textDttm = (TextView) findViewById(R.id.text_dttm);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar_glucose_ble);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setBluetoothEnable();

        // The launching intent is reused as the result intent, so the caller receives its own
        // extras plus result_data and data_type.
        final Intent intent = getIntent();

        findViewById(R.id.btn_get_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The float reading is cast to int. Values from bytesToFloat are whole numbers, so
                // the cast loses nothing, and -1 reaches the caller when no reading is available.
                intent.putExtra("result_data", (int)sendData());
                intent.putExtra("data_type", "glucose");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Search clears the views and opens the scanning dialog when Bluetooth is on; otherwise it
        // asks to enable Bluetooth, and after that onActivityResult opens the dialog.
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textSerialNum.setText("");
                textData.setText("---");
                textDttm.setText("");

                if(isBLEEnabled())
                    showDeviceScanningDialog();

                setBluetoothEnable();
            }
        });

        // Retry clears the views and scans again directly for bonded, name-matching meters,
        // without the dialog.
        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textSerialNum.setText("");
                textData.setText("---");
                textDttm.setText("");
                checkBeforeStartScan();
            }
        });
    }

    private void setBluetoothEnable() {
        if (!isBLEEnabled())
            showRequestEnableBLEDialog();
    }

    /**
     * Returns the last reading only when one was shown with its time. lastDttm is set together
     * with lastData in the measurement handler, so an empty lastDttm means there is no reading
     * yet.
     */
    private float sendData() {
        if (lastData != -1 && !StringUtil.isEmpty(lastDttm)) {
            return lastData;
        }
        return -1;
    }

    /**
     * Scans only when BLE exists, the API level is 19 or higher and the adapter is on. startScan
     * runs once for each bonded device whose name contains the CARESENS text, so two such devices
     * start it twice.
     */
    private void checkBeforeStartScan() {
        boolean ble_feature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (ble_feature && runningOnKitkatOrHigher()) {
            if (mBluetoothAdapter.isEnabled()) {
                // 0x0c is 12, the same value as BluetoothDevice.BOND_BONDED.
                final int BOND_BONDED = 0x0000000c;
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                for (BluetoothDevice device : pairedDevices) {
                    // After the loop, deviceName holds the name of the last bonded device visited.
                    deviceName = device.getName();

                    if (device.getBondState() == BOND_BONDED && deviceName != null && deviceName.contains(CARESENS)) {
                        startScan();
                    }
                }
            }
        }
    }

    /**
     * Each return to the foreground tries a new scan for bonded meters.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkBeforeStartScan();
    }

    /**
     * Creates the Lollipop scan callback once. Scan results are filtered the same way as in
     * mLEScanCallback, while batch results and failures go only to the base class.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initCallbackLollipop() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (result != null) {
                        try {
                            // PID / VID 검사
                            if (ScannerServiceParser.decodeDeviceAdvData(result.getScanRecord().getBytes())) {
                                if (result.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                                    String address = result.getDevice().getAddress();
                                    connect(address);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }
    }

    /**
     * Creates mHandler if needed. From Lollipop on it starts an unfiltered low-latency scan and
     * posts a stop for 10 seconds later; below Lollipop it starts the legacy scan with no timer.
     * isScanning becomes true even when the adapter is not on.
     */
    public void startScan() {
        if (mHandler == null)
            mHandler = new Handler();

        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (scanCallback == null) {
                    initCallbackLollipop();
                }

                // An empty filter list makes the scan report every device; filtering happens in
                // the callback instead.
                List<ScanFilter> filters = new ArrayList<>();
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0)
                        .build();

                mProgressBar.setVisibility(View.VISIBLE);

                // Drops any results still queued for this callback from an earlier scan before the
                // new one starts.
                mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
                mHandler.postDelayed(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        // The timeout always stops the scanner, but it hides the progress bar only
                        // if a connection has not already stopped the scan; after a connection the
                        // GATT callbacks control the progress bar.
                        if (isScanning) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);

                        isScanning = false;

                        // No serial after 10 seconds means no meter got as far as the serial read,
                        // so the serial field shows the no-device message.
                        if (serialNum == null) {
                            textSerialNum.setText(getResources().getString(R.string.msg_no_device));
                        }
                    }
                }, SCAN_PERIOD);

                isScanning = true;
                mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);

            } else {
                mBluetoothAdapter.startLeScan(mLEScanCallback);
            }
        }
        isScanning = true;
    }

    /**
     * Stops the scan type that matches the API level. The isScanning guard makes repeated calls do
     * nothing.
     */
    public void stopScan() {
        if (isScanning) {
            isScanning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(mLEScanCallback);
            }
        }
    }

    /**
     * Both receivers are unregistered inside one try. mBondingBroadcastReceiver is registered only
     * by connect, so without a connection its unregister throws IllegalArgumentException, which is
     * caught; close then releases the GATT connection.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isScanning) {
            stopScan();
        }

        try {
            unregisterReceiver(mGattUpdateReceiver);
            unregisterReceiver(mBondingBroadcastReceiver);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        close();
    }

    @SuppressWarnings("unused")
    public boolean checkPermission(String[] permissions){
        boolean result = true;

        for(String permission : permissions){
            int per = ContextCompat.checkSelfPermission(getApplicationContext(),permission);

            if(per < 0){
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Requests the whole array once, at the first permission for which no rationale should be
     * shown; if a rationale applies to every permission, nothing is requested.
     */
    public void requestPermissions(String[] permissions){
        for(String permission : permissions){
            boolean requestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            if(!requestPermission){
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
                break;
            }
        }
    }

    /**
     * Reads the adapter fresh from mBluetoothManager rather than using mBluetoothAdapter, and
     * treats a missing adapter as disabled.
     */
    private boolean isBLEEnabled() {
        final BluetoothAdapter adapter = mBluetoothManager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Shows the device scanning dialog.
     */
    private void showDeviceScanningDialog() {
        ScannerFragment dialog = ScannerFragment.getInstance(getApplicationContext());
        // setCancelable(false) keeps the back key and outside touches from dismissing the dialog.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "scan_fragment");
    }

    /**
     * Shows a dialog with information that is used to enable the BLE.
     */
    private void showRequestEnableBLEDialog() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    showDeviceScanningDialog();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_not_available_bluetooth), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean runningOnKitkatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Only asks the stack to disconnect. The connection object stays open until close, and
     * onConnectionStateChange reports the change.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
            return;

        mBluetoothGatt.disconnect();
    }

    public String getSerialNumber() {
        return serialNum;
    }

    /**
     * Lists every action that broadcastUpdate sends, and also registers the extra key's name as an
     * action; the receiver's switch acts on only some of them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.isens.standard.ble.BLE_EXTRA_DATA");
        intentFilter.addAction("com.isens.standard.ble.BLE_CONNECTED_DEVICE");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_BOND_NONE");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_BONDED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_DEVICECONNECTED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_DEVICEDISCONNECTED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_SERVICEDISCOVERED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_ERROR");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_DEVICENOTSUPPORTED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_OPERATESTARTED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_OPERATECOMPLETED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_OPERATEFAILED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_OPERATENOTSUPPORTED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_DATASETCHANGED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_RACPINDICATIONENABLED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_READ_MANUFACTURER");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_READ_SOFTWARE_REVISION");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_READ_SERIALNUMBER");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_READCOMPLETED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_SEQUENCECOMPLETED");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_REQUESTCOUNT");

        return intentFilter;
    }

    /**
     * Calls BluetoothGatt's non-public refresh method through reflection, which clears the stack's
     * cached services. Any failure, including a missing method, is logged and returns false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return ((Boolean) localMethod.invoke(gatt)).booleanValue();
            }
        } catch (Exception localException) {
            Log.d("exception", "refreshing device");
        }
        return false;
    }

    /**
     * Returns false without doing anything for a null adapter or address, an unknown device, or a
     * device already connected over GATT. For the last address with a live mBluetoothGatt it
     * reconnects that object and returns its result; otherwise it opens a new connection and
     * returns true before the link is up.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null)
            return false;

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            return false;
        }

        if (mBluetoothManager != null) {
            final int connectionState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                return false;
            }
        }

        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            if (mBluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }

        } else {
            if (mHandler == null)
                mHandler = new Handler();

            IntentFilter intent_filter_bond = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // Registered on every new connection, and unregistered only in onDestroy.
            registerReceiver(mBondingBroadcastReceiver, intent_filter_bond);

            // With autoConnect true, the stack connects whenever the device becomes available
            // instead of making a single direct attempt; the outcome arrives in
            // onConnectionStateChange.
            mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
            refreshDeviceCache(mBluetoothGatt);
            mBluetoothDeviceAddress = address;

            return true;
        }
    }

    /**
     * Empties the record list and notifies listeners; each request method calls it first so
     * records from an earlier download are not mixed in.
     */
    public void clear() {
        mRecords.clear();
        broadcastUpdate("air.SmartLog.android.ble.BLE_DATASETCHANGED", "");
    }

    /**
     * Releases the connection and forgets the handles. mBluetoothDeviceAddress is kept, but with
     * mBluetoothGatt null the next connect opens a fresh connection.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }

        if (mRecords != null) {
            mRecords.clear();
        }

        mGlucoseMeasurementCharacteristic = null;
        mGlucoseMeasurementContextCharacteristic = null;
        mRACPCharacteristic = null;
        mDeviceSerialCharacteristic = null;
        mBluetoothGatt = null;
    }

    /**
     * Each enable method sets the local notification switch and writes the client configuration
     * descriptor, and completion of that write in onDescriptorWrite triggers the next step. A null
     * characteristic skips both, so no callback follows.
     */
    private void enableGlucoseMeasurementNotification(BluetoothGatt gatt) {
        if (mGlucoseMeasurementCharacteristic != null) {
            gatt.setCharacteristicNotification(mGlucoseMeasurementCharacteristic, true);
            BluetoothGattDescriptor descriptor = mGlucoseMeasurementCharacteristic.getDescriptor(BluetoothConst.BLE_DESCRIPTOR_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    private void enableGlucoseContextNotification(BluetoothGatt gatt) {
        if (mGlucoseMeasurementContextCharacteristic != null) {
            gatt.setCharacteristicNotification(mGlucoseMeasurementContextCharacteristic, true);
            BluetoothGattDescriptor descriptor = mGlucoseMeasurementContextCharacteristic.getDescriptor(BluetoothConst.BLE_DESCRIPTOR_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    private void enableRecordAccessControlPointIndication(BluetoothGatt gatt) {
        if (mRACPCharacteristic != null) {
            gatt.setCharacteristicNotification(mRACPCharacteristic, true);
            BluetoothGattDescriptor descriptor = mRACPCharacteristic.getDescriptor(BluetoothConst.BLE_DESCRIPTOR_DESCRIPTOR);
            // The RACP uses the indication value, while the other three characteristics use the
            // notification value.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    private void enableTimeSyncIndication(BluetoothGatt gatt) {
        if (mCustomTimeCharacteristic != null) {
            gatt.setCharacteristicNotification(mCustomTimeCharacteristic, true);
            BluetoothGattDescriptor descriptor = mCustomTimeCharacteristic.getDescriptor(BluetoothConst.BLE_DESCRIPTOR_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Empties the records, announces the start and writes the phone's current time. It returns
     * whether the write was queued, which the receiver uses to retry once; a missing connection or
     * characteristic is reported as an error and returns false.
     */
    private boolean getCustomTimeSync() {
        if (mBluetoothGatt != null && mCustomTimeCharacteristic != null) {
            clear();
            broadcastUpdate("air.SmartLog.android.ble.BLE_OPERATESTARTED", "");

            setCustomTimeSync(mCustomTimeCharacteristic);
            return mBluetoothGatt.writeCharacteristic(mCustomTimeCharacteristic);
        } else {
            broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR", getResources().getString(R.string.ERROR_CONNECTION_STATE_CHANGE) + " null");
            return false;
        }
    }

    /**
     * Writes the count request, op code 4 with operator 1, two bytes in all; the answer arrives as
     * RACP op code 5 in onCharacteristicChanged.
     */
    private boolean getSequenceNumber() {
        if (mBluetoothGatt != null && mRACPCharacteristic != null) {
            clear();
            broadcastUpdate("air.SmartLog.android.ble.BLE_OPERATESTARTED", "");
            setOpCode(mRACPCharacteristic, OP_CODE_REPORT_NUMBER_OF_RECORDS, OPERATOR_ALL_RECORDS);
            return mBluetoothGatt.writeCharacteristic(mRACPCharacteristic);
        } else {
            broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR",
                    getResources().getString(R.string.ERROR_CONNECTION_STATE_CHANGE) + " null");
            return false;
        }
    }

    /**
     * Writes op code 1 with operator 1, two bytes in all. The meter answers with measurement
     * notifications for its records and then a response code.
     */
    private boolean getAllRecords() {
        if (mBluetoothGatt != null && mRACPCharacteristic != null) {
            clear();
            broadcastUpdate("air.SmartLog.android.ble.BLE_OPERATESTARTED", "");
            setOpCode(mRACPCharacteristic, OP_CODE_REPORT_STORED_RECORDS, OPERATOR_ALL_RECORDS);
            return mBluetoothGatt.writeCharacteristic(mRACPCharacteristic);
        } else {
            broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR",
                    getResources().getString(R.string.ERROR_CONNECTION_STATE_CHANGE) + " null");
            return false;
        }
    }

    /**
     * Filters by sequence number from number upward; with number 37 the written value is 01 03 01
     * 25 00.
     */
    private boolean getLastRecord() {
        if (mBluetoothGatt != null && mRACPCharacteristic != null) {
            clear();
            broadcastUpdate("air.SmartLog.android.ble.BLE_OPERATESTARTED", "");

            setOpCode(mRACPCharacteristic, OP_CODE_REPORT_STORED_RECORDS, OPERATOR_GREATER_OR_EQUAL_TO, number);
            return mBluetoothGatt.writeCharacteristic(mRACPCharacteristic);
        } else {
            broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR",
                    getResources().getString(R.string.ERROR_CONNECTION_STATE_CHANGE) + "null");
            return false;
        }
    }

    /**
     * Builds an 11-byte value: four fixed leading bytes, the year with its low byte first, the
     * one-based month, then the day, 24-hour hour, minute and second of the phone's local time.
     * For example, 14:05:09 becomes 0E 05 09 in the last three bytes.
     */
    private void setCustomTimeSync(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            Calendar mCalendar = new GregorianCalendar();

            byte bCurrYear1 = (byte) (mCalendar.get(Calendar.YEAR) & 0xff);
            byte bCurrYear2 = (byte) (mCalendar.get(Calendar.YEAR) >> 8 & 0xff);
            // Calendar.MONTH is zero-based, so one is added.
            byte bCurrMonth = (byte) ((mCalendar.get(Calendar.MONTH) + 1) & 0xff);
            byte bCurrDay = (byte) (mCalendar.get(Calendar.DATE) & 0xff);
            byte bCurrHour = (byte) (mCalendar.get(Calendar.HOUR_OF_DAY) & 0xff);
            byte bCurrMin = (byte) (mCalendar.get(Calendar.MINUTE) & 0xff);
            byte bCurrSec = (byte) (mCalendar.get(Calendar.SECOND) & 0xff);

            byte op_code_1 = (byte) 0xC0;
            byte op_code_2 = (byte) 0x03;
            byte op_code_3 = (byte) 0x01;
            byte op_code_4 = (byte) 0x00;

            byte[] time_data = {
                    op_code_1,
                    op_code_2,
                    op_code_3,
                    op_code_4,
                    bCurrYear1,
                    bCurrYear2,
                    bCurrMonth,
                    bCurrDay,
                    bCurrHour,
                    bCurrMin,
                    bCurrSec
            };

            characteristic.setValue(new byte[time_data.length]);
            for (int i = 0; i < time_data.length; i++) {
                characteristic.setValue(time_data);
            }
        }
    }

    /**
     * The value is 2 bytes without parameters; otherwise it is 3 bytes plus two per parameter: op
     * code, operator, filter type, then each parameter as a little-endian uint16. One parameter
     * gives 5 bytes.
     */
    private void setOpCode(final BluetoothGattCharacteristic characteristic, final int opCode, final int operator,
                           final Integer... params) {
        if (characteristic != null) {
            final int size = 2 + (params.length > 0 ? 1 + params.length * 2 : 0);
            // A zeroed array of the final size is set first because the offset-based setValue
            // calls write into the existing array and fail when it is too short.
            characteristic.setValue(new byte[size]);

            int offset = 0;
            characteristic.setValue(opCode, BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
            characteristic.setValue(operator, BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
            if (params.length > 0) {
                characteristic.setValue(FILTER_TYPE_SEQUENCE_NUMBER, BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
                for (final Integer i : params) {
                    characteristic.setValue(i, BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                    offset += 2;
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    public String getDateTime(long t) {
        // localized date
        DateFormat df = android.text.format.DateFormat.getDateFormat(this);
        String strDate = df.format(t * 1000);

        // localized time
        df = android.text.format.DateFormat.getTimeFormat(this);
        return strDate + " " + df.format(t * 1000);
    }

    /**
     * byte -> float
     *
     * @param b0 최하위 1바이트
     * @param b1 최상위 1바이트
     * @return 데이터 값, float
     */
    private float bytesToFloat(byte b0, byte b1) {
        // Takes b0 as the low eight bits and the low four bits of b1 as bits 8 to 11, giving 0 to
        // 4095, and the high four bits of b1 play no part. For example, b0 0x78 with b1 0xB0 gives
        // 120, and with b1 0x01 gives 376.
        return (float) unsignedByteToInt(b0) + ((unsignedByteToInt(b1) & 0xF) << 8);
    }

    private int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread, including GATT
     * callbacks.
     */
    private void showToast(final int messageResId) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(GlucoseBLEActivity.this, messageResId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends an app-wide broadcast that mGattUpdateReceiver picks up through its filter. data must
     * be non-null, and callers pass an empty string when there is no extra.
     */
    private void broadcastUpdate(final String action, String data) {
        final Intent intent = new Intent(action);
        if (!data.equals("")) {
            intent.putExtra("com.isens.standard.ble.BLE_EXTRA_DATA", data);
        }
        sendBroadcast(intent);
    }

    /**
     * Asks for all records first. If that write is refused, it waits 500 ms on the calling thread
     * and then asks for records from sequence number number upward.
     */
    private void requestLastBle() {
        boolean result = getAllRecords();
        if (!result) {
            try {
                Thread.sleep(500);
                getLastRecord();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Can be called from GATT callbacks; a short-lived thread hands the visibility change to the
     * UI thread through runOnUiThread.
     */
    private void setVisibleProgressBar(final boolean visible) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (visible) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        } else {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
