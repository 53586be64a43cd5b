/*
 * Drives GlucoseBLEActivity end to end under Robolectric's Bluetooth shadows. A form answer
 * launches the activity, and a faked scan result delivers the meter's advertisement to the app's
 * scan callbacks. StandInBleMeter then takes over the app's GATT callback, so every request the
 * app makes is answered in process. The meter's records arrive as measurement notifications, the
 * screen shows the newest, and the result goes back to the form, which saves it. Per-test setup
 * builds the enabled adapter, the named device and its advertisement; the other tests cover a
 * bonded meter that never connects and a reading whose announced context never arrives.
 */
package kr.galsavo.m_teresa.device.i_sens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kr.galsavo.m_teresa.FormAnswerFixture;
import kr.galsavo.m_teresa.QAFormActivity;
import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.TestSupport;

/**
 * i-SENS meter over the Bluetooth glucose profile, started from a form answer. Robolectric's
 * Bluetooth shadows are the host;
 * a plain stand-in meter (below) answers the app's GATT requests and feeds the measurement
 * characteristic with its stored readings.
 */
@RunWith(RobolectricTestRunner.class)
public class GlucoseBLEActivityTest {
    /**
     * Fixed device address; connect() reports the link on this same address, so the device and the
     * connection event agree.
     */
    private static final String ADDRESS = "00:09:1F:8A:22:C4";
    private BluetoothAdapter adapter;
    private BluetoothDevice meterDevice;
    /**
     * Built once per test in bluetoothOn and replayed by advertise() to every scan the activity
     * has started.
     */
    private ScanResult advertisement;

    @Before
    public void bluetoothOn() {
        TestSupport.signedInMain();
        // Declares Bluetooth LE support on the shadow package manager, then enables the adapter
        // and puts it in the on state, so the activity finds working LE hardware.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The shadowed device the tests later bond, inspect for GATT links and hand to
        // StandInBleMeter.
        meterDevice = adapter.getRemoteDevice(ADDRESS);
        shadowOf(meterDevice).setName("CareSens N Premier");
        // the meter advertises the glucose service (0x1808)
        byte[] adv = {0x02, 0x01, 0x06, 0x03, 0x03, 0x08, 0x18, 0x00};
        // ScanRecord.parseFromBytes is hidden from apps, so it is called reflectively to turn the
        // raw advertising bytes into a record.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, adv));
        advertisement = new ScanResult(meterDevice, record, -58, 0);
    }

    /** The meter's advertisement reaches every scan running now. */
    private void advertise() {
        // Calls every registered scan callback directly; if no scan is running, the advertisement
        // reaches no one, so callers start a scan before advertising.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
        // Runs whatever the callbacks posted to the main looper before the test looks at the
        // outcome.
        idle();
    }

    @Test
    public void meterIsFoundBondedAndItsNewestRecordSavedInTheForm() throws Exception {
        // GLUCOSE_ANSWER from the USB test is filled with GlucoseBLEActivity here, so the same
        // answer markup launches the Bluetooth reader.
        QAFormActivity qa = FormAnswerFixture.openForm(Files.createTempDirectory("ble").toFile(),
                String.format(GlucoseUSBActivityTest.GLUCOSE_ANSWER, "GlucoseBLEActivity"));
        while (shadowOf(qa).getNextStartedActivityForResult() != null) {
            // drops the form's own permission request
        }
        // click returns the recorded launch for the answer's button; its intent is later used to
        // hand the result back to the form.
        ShadowActivity.IntentForResult launch = FormAnswerFixture.click(qa, R.id.button_get_num_data);
        // setup() runs the create, start and resume steps with the form's intent, as if the form
        // had started it.
        GlucoseBLEActivity activity = Robolectric.buildActivity(GlucoseBLEActivity.class, launch.intent).setup().get();

        // find the meter in the scanner dialog and bond it
        activity.findViewById(R.id.btn_search).performClick();
        // Idling lets the search button's work start a scan before the advertisement is sent.
        idle();
        advertise();
        // The scanner dialog is found by its fragment tag, and its list by walking the dialog's
        // decor view with find.
        DialogFragment scanner = (DialogFragment) activity.getFragmentManager().findFragmentByTag("scan_fragment");
        ListView list = find(scanner.getDialog().getWindow().getDecorView(), ListView.class);
        assertNotNull(list);
        // Header rows are subtracted so the count covers devices alone: exactly one for the single
        // advertisement.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // Makes the shadow's bond request succeed; it is set before the click that picks the
        // device.
        shadowOf(meterDevice).setCreatedBond(true);
        // Position getHeaderViewsCount() is the first device row, which is the meter.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        idle();
        // Picking a device closes the dialog: either the dialog is already gone (null) or it is no
        // longer showing.
        assertTrue(scanner.getDialog() == null || !scanner.getDialog().isShowing());
        assertEquals(BluetoothDevice.BOND_BONDED, meterDevice.getBondState());
        // The adapter's bonded set is updated by hand so the following read finds the meter among
        // bonded devices.
        shadowOf(adapter).setBondedDevices(Collections.singleton(meterDevice));

        // read: the bonded meter is scanned and connected, the meter sends its records
        StandInBleMeter meter = new StandInBleMeter("1603E1234567");
        // Two readings stored oldest first; the later one, 187 mg/dL, is the one the screen and
        // the form must show.
        meter.store(2026, 12, 16, 21, 40, 0, 132);
        meter.store(2026, 12, 17, 7, 5, 30, 187);
        // Retry starts a new scan for the bonded meter; advertise() must follow the idle, or no
        // callback is registered yet.
        activity.findViewById(R.id.btn_retry).performClick();
        idle();
        advertise();
        List<BluetoothGatt> gatts = shadowOf(meterDevice).getBluetoothGatts();
        // Exactly one GATT link was opened for the meter; a second would mean the activity
        // connected twice.
        assertEquals(1, gatts.size());
        meter.connect(gatts.get(0));
        idle();
        // The screen shows the value with one decimal, while the result extra below is an int.
        assertEquals("187.0", text(activity, R.id.text_data));
        assertEquals("2026-12-17 07:05:30", text(activity, R.id.text_dttm));
        assertEquals("1603E1234567", text(activity, R.id.text_serial_num));

        activity.findViewById(R.id.btn_get_data).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(187, shadowOf(activity).getResultIntent().getIntExtra("result_data", -1));
        assertEquals("glucose", shadowOf(activity).getResultIntent().getStringExtra("data_type"));
        // Delivers the activity's result to the form under the launch intent, as the system would
        // when the activity finishes.
        shadowOf(qa).receiveResult(launch.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ShadowLooper.idleMainLooper();
        // save returns the form's XML; the empty Value element of GLUCOSE_ANSWER must now hold
        // 187.
        String xml = FormAnswerFixture.save(qa);
        assertTrue(xml, xml.contains("<Value>187</Value>"));
    }

    @Test
    public void bondedMeterThatNeverAnswersShowsNoDevice() {
        // Bonded but never advertising: the scan the activity starts on its own should find
        // nothing.
        shadowOf(meterDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(meterDevice));
        GlucoseBLEActivity activity = Robolectric.buildActivity(GlucoseBLEActivity.class).setup().get();
        // Right after setup exactly one scan is running, started by the activity itself for the
        // bonded meter.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        // Advances main-looper time by ten seconds with no advertisement; the assertions show the
        // activity has given up within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(activity.getString(R.string.msg_no_device), text(activity, R.id.text_serial_num));
        // The scan was stopped, not left running.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void readingsStillWaitingForTheirContextReturnNoValue() {
        shadowOf(meterDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(meterDevice));
        GlucoseBLEActivity activity = Robolectric.buildActivity(GlucoseBLEActivity.class).setup().get();
        // flags 0x12 keeps the concentration bit (0x02) and adds the context bit (0x10), as the
        // field's comment describes.
        StandInBleMeter meter = new StandInBleMeter("1603E1234567");
        meter.flags = 0x12;   // the reading announces a context record, which never comes
        meter.store(2026, 12, 17, 7, 5, 30, 187);
        // No search or retry click: the scan started during setup receives the advertisement.
        advertise();
        // The activity opened a GATT link by itself for the bonded meter; get(0) is that link.
        meter.connect(shadowOf(meterDevice).getBluetoothGatts().get(0));
        idle();
        // The link and the device-information read worked, so the serial number is shown even
        // though no value is.
        assertEquals("1603E1234567", text(activity, R.id.text_serial_num));

        activity.findViewById(R.id.btn_get_data).performClick();
        // The default of 0 in getIntExtra shows that -1 was actually put in the result, meaning no
        // value.
        assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("result_data", 0));
    }

    /**
     * Runs all tasks already due on the main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /**
     * Depth-first search, the root included, returning the first view of the type in child order;
     * null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A plain stand-in glucose meter (not i-SENS firmware): it offers the glucose, device
     * information and custom services GlucoseBLEActivity looks for, answers the time write with
     * op code 5, the RACP count request with its number of readings, and the RACP report request
     * with a Glucose Measurement notification per reading (oldest first) and a success response.
     */
    static class StandInBleMeter extends BluetoothGattCallback {
        /**
         * Each entry holds year, month, day, hour, minute, second and mg/dL in store() order; list
         * index plus one is the record's sequence number.
         */
        private final List<int[]> readings = new ArrayList<>();
        /**
         * Characteristics are created once and placed in the services connect() offers, so the
         * values notify() sets are the ones the app sees.
         */
        private final BluetoothGattCharacteristic measurement = characteristic(BluetoothConst.BLE_CHAR_GLUCOSE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        private final BluetoothGattCharacteristic context = characteristic(BluetoothConst.BLE_CHAR_GLUCOSE_CONTEXT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        private final BluetoothGattCharacteristic racp = characteristic(BluetoothConst.BLE_CHAR_GLUCOSE_RACP,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        private final BluetoothGattCharacteristic time = characteristic(BluetoothConst.BLE_CHAR_CUSTOM_TIME,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        private final BluetoothGattCharacteristic serial = characteristic(BluetoothConst.BLE_CHAR_GLUCOSE_SERIAL_NUM,
                BluetoothGattCharacteristic.PROPERTY_READ);
        private final BluetoothGattCharacteristic revision = characteristic(BluetoothConst.BLE_CHAR_SOFTWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ);
        /** Measurement flags: 0x02 concentration; 0x10 added, each reading announces a context record. */
        int flags = 0x02;
        private BluetoothGattCallback app;
        private BluetoothGatt gatt;

        StandInBleMeter(String serialNumber) {
            // Values the app receives when it reads these two characteristics.
            serial.setValue(serialNumber);
            revision.setValue("1.2.0");
        }

        void store(int year, int month, int day, int hour, int minute, int second, int mgdl) {
            readings.add(new int[]{year, month, day, hour, minute, second, mgdl});
        }

        /** Comes into range on the app's GATT link: offers its services and reports the link up. */
        void connect(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            shadow.addDiscoverableService(service(BluetoothConst.BLE_SERVICE_GLUCOSE, measurement, context, racp));
            shadow.addDiscoverableService(service(BluetoothConst.BLE_SERVICE_DEVICE_INFO, serial, revision));
            shadow.addDiscoverableService(service(BluetoothConst.BLE_SERVICE_CUSTOM, time));
            // The connection is reported last, so the services are already in place when the app
            // starts discovery.
            shadow.notifyConnection(ADDRESS);
        }

        /**
         * Pure pass-throughs; only characteristic writes get an answer.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The app is told its write completed before any answer is notified.
            app.onCharacteristicWrite(g, c, status);
            byte[] request = c.getValue();
            // Only a time write whose first byte is 0xC0 is answered, with {5, count, 0}; for
            // example {5, 2, 0} with two readings stored.
            if (c.getUuid().equals(BluetoothConst.BLE_CHAR_CUSTOM_TIME) && (request[0] & 0xFF) == 0xC0) {
                notify(time, new byte[]{5, (byte) readings.size(), 0});
            } else if (c.getUuid().equals(BluetoothConst.BLE_CHAR_GLUCOSE_RACP) && request[0] == 4) {
                notify(racp, new byte[]{5, 0, (byte) readings.size(), 0});
            } else if (c.getUuid().equals(BluetoothConst.BLE_CHAR_GLUCOSE_RACP) && request[0] == 1) {
                // An optional start sequence, little-endian in bytes 3 and 4, limits the report;
                // for example, a five-byte request ending 2, 0 gives from = 2 and sends only the
                // second reading, while a shorter request sends all readings from 1.
                int from = request.length >= 5 ? (request[3] & 0xFF) | ((request[4] & 0xFF) << 8) : 1;
                // Math.max keeps a start of 0 from indexing readings.get(-1).
                for (int seq = Math.max(from, 1); seq <= readings.size(); seq++) {
                    // Layout after flags: sequence number and year little-endian, then month, day,
                    // hour, minute and second, then the value's low byte, then its upper bits ORed
                    // under the 0xB0 nibble; 187 gives the bytes 187 and 0xB0.
                    int[] r = readings.get(seq - 1);
                    // concentration with type and location: SFLOAT mg/dL as kg/L (exponent -5)
                    notify(measurement, new byte[]{(byte) flags, (byte) seq, (byte) (seq >> 8), (byte) r[0], (byte) (r[0] >> 8),
                            (byte) r[1], (byte) r[2], (byte) r[3], (byte) r[4], (byte) r[5],
                            (byte) r[6], (byte) (0xB0 | (r[6] >> 8)), 0x11});
                }
                // The closing response (op code 6) is sent even when no reading matched, so an
                // empty meter still ends the report.
                notify(racp, new byte[]{6, 0, 1, 1});
            }
        }

        /**
         * The value is set first because onCharacteristicChanged hands the app the characteristic,
         * not the bytes.
         */
        private void notify(BluetoothGattCharacteristic c, byte[] value) {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c);
        }

        /**
         * Each characteristic carries one descriptor, so the app finds one to write for any
         * characteristic it subscribes to; those writes come back through onDescriptorWrite.
         */
        private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(BluetoothConst.BLE_DESCRIPTOR_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            return c;
        }

        private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
            BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (BluetoothGattCharacteristic c : characteristics) {
                s.addCharacteristic(c);
            }
            return s;
        }
    }
}
