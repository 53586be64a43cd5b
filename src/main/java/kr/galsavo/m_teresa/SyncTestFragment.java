/*
 * Drives a manual sync test screen: it shows the device id and a local sync summary, and lets a
 * tester start or stop timed creation of local test patients and docsets, list patients whose sync
 * status is 3, and restart the sync from scratch. Two Handlers run self-rescheduling one-minute
 * loops, each gated by a boolean flag that the start and stop buttons set; the flags belong to the
 * fragment, so they outlive the view. Each docset tick first creates a patient through the same
 * method the patient loop uses, and both write into the same log view. Database and session access
 * goes through getDb() and getSession() from MyFragment, and mView must be inflated before any
 * loop tick or button handler runs.
 */
package kr.galsavo.m_teresa;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.galsavo.m_teresa.common.MyFragment;
import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.utils.TestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTestFragment extends MyFragment {
    private String TAG = SyncTestFragment.class.getCanonicalName();

    private Context mContext;
    private View mView;
    /**
     * The docset loop compares this against the selected vgroup's vgroup_name and refuses to
     * create docsets in any other vgroup.
     */
    public static final String NAME01 = "name01";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Stored here because onAttach runs before onCreateView; the toasts and displaySyncInfo
        // use this context.
        mContext = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        mHomeActivity = (HomeActivity) getActivity();
        mView = inflater.inflate(R.layout.fragment_sync_test, null);

        // On first creation both flags are false, so these messages are handled with no effect and
        // no loop starts.
        docsetHandler.sendEmptyMessage(0);
        patientHandler.sendEmptyMessage(0);

        ((TextView) mView.findViewById(R.id.tvAndroidId)).setText(MySyncManager.getAndroidId());

        mView.findViewById(R.id.button_create_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(mContext, "Create Patient START", Toast.LENGTH_SHORT).show();
                // The message is queued, not handled at once. It runs on this same thread after
                // onClick returns, so the flag set below is already true when it is checked. Each
                // press restarts the single 60-second chain.
                patientHandler.removeMessages(0);
                patientHandler.sendEmptyMessage(0);
                canCreatePatient = true;
            }
        });

        mView.findViewById(R.id.button_create_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(mContext, "Create Patient END", Toast.LENGTH_SHORT).show();
                // The pending delayed message is left queued; when it fires it sees the flag is
                // false and does not reschedule, so the chain ends within 60 seconds without
                // creating anything more.
                canCreatePatient = false;
            }
        });

        mView.findViewById(R.id.button_create_docset_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(mContext, "Create Docset Start", Toast.LENGTH_SHORT).show();

                // Dropping any queued tick first keeps a single chain running, so repeated presses
                // do not multiply the creation rate.
                docsetHandler.removeMessages(0);
                docsetHandler.sendEmptyMessage(0);
                canCreateDocset = true;
            }
        });

        mView.findViewById(R.id.button_create_docset_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(mContext, "Create Docset End", Toast.LENGTH_SHORT).show();
                canCreateDocset = false;
            }
        });

        final TextView textSyncInfo = (TextView) mView.findViewById(R.id.text_sync_info);
        // The summary is computed once here; a long press recomputes it with setText, which also
        // wipes any lines patientCompare has appended to this view.
        textSyncInfo.setText(displaySyncInfo());
        textSyncInfo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(mContext, "Display Sync Info (Refresh)", Toast.LENGTH_SHORT).show();
                ((TextView) view).setText(displaySyncInfo());
                return true;
            }
        });

        mView.findViewById(R.id.button_status_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                patientCompare();
            }
        });

        mView.findViewById(R.id.button_resync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press builds a new manager with two null arguments and the current session,
                // then asks it to start the sync over.
                MySyncManager mySyncManager = new MySyncManager(mContext,null,null,getSession());
                mySyncManager.syncStartOver();
            }
        });

        // Get patients, docsets and documents with abnormal status
        JSONArray abnormalPatients = getDb().getAbnormalPatients();
        JSONArray abnormalDocsets = getDb().getAbnormalDocsets();
        JSONArray abnormalDocuments = getDb().getAbnormalDocuments();

        // toString(2) pretty-prints with a two-space indent and can throw JSONException, so the
        // logging is wrapped; the arrays are logged only and not shown on screen.
        try {
            Log.d(TAG, abnormalPatients.toString(2));
            Log.d(TAG, abnormalDocsets.toString(2));
            Log.d(TAG, abnormalDocuments.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Loops restart from onCreateView while their flags are still true.
        patientHandler.removeCallbacksAndMessages(null);
        docsetHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    /**
     * patient, docset 을 auto run 으로 생성하기 (1분 간격)
     */

    boolean canCreatePatient = false;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, so ticks
     * run on that thread and may touch views directly. Only message code 0 is used.
     */
    Handler patientHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            if (canCreatePatient) {
                createPatient();
                // The handler reschedules itself only after a successful flag check, so each tick
                // creates one patient and queues the next one a minute later.
                sendEmptyMessageDelayed(0, 60*1000);
            }
        }
    };

    boolean canCreateDocset = false;
    Handler docsetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (canCreateDocset) {
                createDocset();
                // Every docset tick also creates a patient, so with both loops running two
                // patients appear per minute.
                sendEmptyMessageDelayed(0, 60 * 1000);
            }
        }
    };

    /**
     * Create Patient with all info in Selected vgroup
     *
     * @return created patient key
     */
    private long createPatient() {
        // The result is appended to this view rather than replacing it, so the log grows with
        // every tick until the view is recreated.
        TextView textView = (TextView) mView.findViewById(R.id.text_create_patient_docset_info);
        String log = "";

        // Gives second resolution, 14 digits, so the name, phone, address and guardian share one
        // suffix; two patients created in the same second get identical values, and only
        // patient_id_value comes from the database.
        String dateString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        long selected_vgroup_key = getSession().getvGroupKey();
        String patient_id_value = getDb().generatePatientIdValue();
        String patient_name = "sync_test" + dateString;
        String patient_sex = "M";
        String patient_phone = "phone" + dateString;
        String patient_address = "address" + dateString;
        String patient_guardian = "guardian" + dateString;
        // A key greater than zero is treated as success; zero or a negative value takes the error
        // branch below.
        long patient_key = getDb().testCreatePatientLocal(selected_vgroup_key,
                patient_id_value,
                patient_name,
                patient_sex,
                null,
                null,
                patient_address,
                patient_phone,
                patient_guardian);

        // check
        if (patient_key > 0) {
            JSONObject jsonPatient = getDb().getPatientLocal(patient_key);
            try {
                log = log + "\n\n Created Patient : vgroup_key - " + selected_vgroup_key + "\n" + jsonPatient.toString(2) + "\n\n";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Test Create Patient Error : patient key - " + selected_vgroup_key);
            log = log + "\n\n Test Create Patient Error : patient key - " + selected_vgroup_key;
        }
        textView.append(log);
        return patient_key;
    }


    /**
     * Create Docset + Documents (1 Call)를 local 로 만들기
     *
     * @return created docset key
     */
    private long createDocset() {
        TextView textView = (TextView) mView.findViewById(R.id.text_create_patient_docset_info);
        long docset_key = -1;

        try {
            // If the vgroup JSON has no vgroup_name, getString throws JSONException, which the
            // catch below swallows, leaving the key at -1 and nothing appended to the view.
            if (!NAME01.equals(getDb().getVgroupLocal(getSession().getvGroupKey()).getString("vgroup_name"))) {
                textView.append("Test Create Docset Error : Selected vgroup != name01");
                return docset_key;
            }

            // A docset needs a freshly created local patient; this call also appends that
            // patient's details to the log view.
            long local_patient_key = createPatient();
            // if patient creation success
            if (local_patient_key > 0) {
                // The mock docset and its documents are built in one call by TestHelper against
                // the same database.
                docset_key = TestHelper.createMockDocset(getDb(), local_patient_key);
            } else {
                textView.append("Test Create Docset Error: could not create patient");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns -1 when the vgroup check fails, patient creation fails or any exception is
        // caught; otherwise the value from createMockDocset.
        return docset_key;
    }

    /**
     * Display Sync Info of whole local
     * @return sync info text, empty on error
     */
    private String displaySyncInfo() {
        String log = "";
        try {
            // Any JSONException leaves the text empty, so the info view shows nothing rather than
            // a partial summary.
            log = TestHelper.displaySyncInfo(getDb(), mContext, getSession());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return log;
    }


    // Lists patients with sync status 3
    public String patientCompare() {
        // The result is appended below the sync summary in the same view, separated by a newline,
        // and the method returns null in both cases.
        Cursor cursor = getDb().getTestPatientsStatus3();
        TextView textView = (TextView) mView.findViewById(R.id.text_sync_info);
        textView.append("\n");
        try {
            if (cursor.getCount() == 0) {
                // The session's vgroup keys are joined with commas, for example keys 3 and 7 give
                // "3,7", to show which vgroups were searched.
                String myVgroupKeys = TextUtils.join(",", getSession().getMyVgroupKeys());
                textView.append("patient (sync_status = 3) dose not exist in " + myVgroupKeys + " vgroups \n ");
                return null;
            }

            // Each row is written as "vgroup_key : patient_key , patient_id_value , sync_status",
            // all read as strings from columns looked up by name.
            while (cursor.moveToNext()) {
                String patient_key = cursor.getString(cursor.getColumnIndex("patient_key"));
                String patient_id = cursor.getString(cursor.getColumnIndex("patient_id_value"));
                String sync_status = cursor.getString(cursor.getColumnIndex("sync_status"));
                String vgroup_key = cursor.getString(cursor.getColumnIndex("vgroup_key"));

                textView.append(vgroup_key + " : " + patient_key + " , " + patient_id + " , " + sync_status + "\n");
            }
        } finally {
            // The finally block closes the cursor on both the early return for an empty result and
            // the normal path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;

    }


}
