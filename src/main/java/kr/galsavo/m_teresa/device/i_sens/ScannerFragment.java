/*
 * Lists bonded CareSens meters at once, then runs a Bluetooth LE scan that keeps only devices
 * whose advertisement ScannerServiceParser accepts. mDevices is the single list behind the
 * adapter: addBondedDevices and addOrUpdate change it, then notify the adapter. mIsScanning and
 * the delayed stop task tie startScan, stopScan and onDismiss together, so a second scan is not
 * started while one runs. The timeout, a scan failure, a choice and dismissal each end the scan.
 */
package kr.galsavo.m_teresa.device.i_sens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kr.galsavo.m_teresa.R;

/**
 * Dialog that scans for glucose meters and lists them, the bonded CareSens meters first. Choosing
 * one that is not bonded yet starts bonding; GlucoseBLEActivity follows the bond through
 * ACTION_BOND_STATE_CHANGED and its own scan of bonded meters.
 */
public class ScannerFragment extends DialogFragment {
    /**
     * Length of one scan; startScan posts mStopScanTask this far ahead, so every scan stops on its
     * own after ten seconds.
     */
    private static final long SCAN_DURATION = 10 * 1000;
    /**
     * A bonded device is listed up front only when its name contains this text; scanned devices
     * are not filtered by name.
     */
    private static final String CARESENS = "CareSens";

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Shared with the adapter as its backing list, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private final List<ExtendedDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<ExtendedDevice> mAdapter;
    /**
     * Bound to the main looper so the timed stop and its removal run on the UI thread, where the
     * status text is changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by startScan and cleared only by stopScan; it keeps a second startScan from
     * starting another scan and makes stopScan a no-op when idle.
     */
    private boolean mIsScanning = false;
    private TextView mStatusView;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result missing its device or scan record is dropped before any bytes are read.
            if (result == null || result.getDevice() == null || result.getScanRecord() == null) {
                return;
            }
            if (ScannerServiceParser.decodeDeviceAdvData(result.getScanRecord().getBytes())) {
                addOrUpdate(result.getDevice(), result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed start goes through stopScan so the flag is cleared and the status shows
            // none or select; the scan button can then try again.
            stopScan();
        }
    };

    private final Runnable mStopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * The context lives in a field, not in the arguments, so a fragment recreated by the system
     * has it null; onCreateDialog then uses getActivity.
     */
    public static ScannerFragment getInstance(Context context) {
        ScannerFragment fragment = new ScannerFragment();
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = mContext != null ? mContext : getActivity();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager != null ? manager.getAdapter() : null;

        ListView listView = new ListView(getActivity());
        mStatusView = new TextView(getActivity());
        // Converts 16 dp to pixels: on a screen of density 2.0 the status text gets 32 px of
        // padding on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        mStatusView.setPadding(padding, padding, padding, padding);
        // The status line is a non-selectable header, so list positions are shifted by one against
        // mDevices.
        listView.addHeaderView(mStatusView, null, false);

        // simple_list_item_2 has two text views; text1 is given as the field id, and getView
        // overwrites both texts after the base class fills text1.
        mAdapter = new ArrayAdapter<ExtendedDevice>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, mDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ExtendedDevice item = getItem(position);
                // A device without a name shows its address in the first line instead.
                String name = item.device.getName();
                ((TextView) view.findViewById(android.R.id.text1)).setText(name != null ? name : item.device.getAddress());
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.isBonded
                        ? getString(R.string.scanner_bonded, item.device.getAddress())
                        : getString(R.string.scanner_rssi, item.device.getAddress(), item.rssi));
                return view;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the header-aware adapter, so the header's offset
                // is taken into account; indexing mDevices with position directly would pick the
                // wrong device.
                onDeviceSelected((ExtendedDevice) parent.getItemAtPosition(position));
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.scanner_title)
                .setView(listView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.scanner_scan, null)
                .create();
        // The dialog's buttons exist only once it is shown, so the positive button's listener is
        // replaced here and not at build time.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The scan button scans again instead of closing the dialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startScan();
                    }
                });
            }
        });

        // Bonded meters are added before scanning starts, so they appear first, with rssi 0 and
        // marked bonded.
        addBondedDevices();
        startScan();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops a running scan and removes the pending stop task when the dialog goes away by any
        // means.
        stopScan();
        super.onDismiss(dialog);
    }

    private void addBondedDevices() {
        // Without an adapter the list stays empty.
        if (mBluetoothAdapter == null) {
            return;
        }
        Set<BluetoothDevice> bonded = mBluetoothAdapter.getBondedDevices();
        if (bonded == null) {
            return;
        }
        for (BluetoothDevice device : bonded) {
            // Devices with no name are skipped, as are bonded devices whose name lacks CareSens.
            if (device.getName() != null && device.getName().contains(CARESENS)) {
                mDevices.add(new ExtendedDevice(device, 0, true));
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void addOrUpdate(BluetoothDevice device, int rssi) {
        // ArrayList.indexOf calls equals on the comparator against each entry, so an entry already
        // listed, bonded ones included, is matched by address through AddressComparator.
        ExtendedDevice.AddressComparator comparator = new ExtendedDevice.AddressComparator();
        comparator.address = device.getAddress();
        int index = mDevices.indexOf(comparator);
        if (index >= 0) {
            // A repeat result only updates the signal strength, so a device is listed once however
            // often it advertises.
            mDevices.get(index).rssi = rssi;
        } else {
            // Bonded state is read when the device is first seen and not updated afterwards.
            mDevices.add(new ExtendedDevice(device, rssi, device.getBondState() == BluetoothDevice.BOND_BONDED));
        }
        mAdapter.notifyDataSetChanged();
        // Any accepted result switches the status from scanning to the selection prompt.
        mStatusView.setText(R.string.scanner_select);
    }

    private void onDeviceSelected(ExtendedDevice item) {
        // The scan is stopped before bonding starts and before the dialog closes.
        stopScan();
        if (item.device.getBondState() != BluetoothDevice.BOND_BONDED) {
            // Only an unbonded device gets a bond request; a bonded one just closes the dialog,
            // and GlucoseBLEActivity picks up the result either way.
            item.device.createBond();
        }
        dismiss();
    }

    private void startScan() {
        // No scanner when there is no adapter or Bluetooth is off, and then the status reports not
        // supported and nothing starts.
        BluetoothLeScanner scanner = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            mStatusView.setText(R.string.not_supported);
            return;
        }
        // Pressing scan during a running scan does nothing; the timer of the current scan is left
        // as it was.
        if (mIsScanning) {
            return;
        }
        mIsScanning = true;
        mStatusView.setText(R.string.scanner_scanning);
        scanner.startScan(mScanCallback);
        // Schedules the automatic stop SCAN_DURATION after this start.
        mHandler.postDelayed(mStopScanTask, SCAN_DURATION);
    }

    private void stopScan() {
        // The pending stop is removed before the flag check, so no stale task is left even when no
        // scan is running.
        mHandler.removeCallbacks(mStopScanTask);
        if (!mIsScanning) {
            return;
        }
        mIsScanning = false;
        // The scanner is fetched again because Bluetooth may have been turned off since the start,
        // in which case there is nothing to stop.
        BluetoothLeScanner scanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        // The status text is set only if the dialog view has been built.
        if (mStatusView != null) {
            // After any stop the status reads none when the list is empty, and select otherwise.
            mStatusView.setText(mDevices.isEmpty() ? R.string.scanner_none : R.string.scanner_select);
        }
    }
}
