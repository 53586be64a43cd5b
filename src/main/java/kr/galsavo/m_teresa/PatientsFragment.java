/*
 * Shows patients as a paged, sortable, searchable table, and lets the user open a patient, resend
 * one patient to the cloud, or write the list to a CSV file in Downloads. onAttach seeds the
 * search from the fragment arguments. onCreateView then builds the table from that search, the
 * sort stored in preferences and the saved page. Page and search are copied back from the table on
 * row click and in onDestroyView, so coming back from the detail screen restores them. Export runs
 * in DataExportTask off the UI thread, and mExportCursor with mCloseExportCursor lets the table's
 * own cursor outlive the view until the export ends.
 */
package kr.galsavo.m_teresa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import kr.galsavo.m_teresa.common.MyFragment;
import kr.galsavo.m_teresa.model.table.PatientsTableView;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientsFragment extends MyFragment {
    private PatientsTableView mTableView;
    /**
     * Column and direction that order the rows, for example {"patient_name", "asc"}; the first
     * entry is null when an empty sort is stored.
     */
    private String[] mPatientsSort;
    /**
     * Argument key whose value becomes the initial search text.
     */
    public static final String PATIENT_SEARCH_KEY = "patientsSearchKey";
    String TAG = getClass().getName();
    private View mView;
    /**
     * Table page reopened when the view is rebuilt; it starts at 1 and is refreshed from the table
     * before the view goes away.
     */
    int mPage = 1;
    /**
     * Maps column names to search text; handed to the table and copied back from it on row click
     * and in onDestroyView.
     */
    JSONObject mSearch = new JSONObject();
    /**
     * Set to the table's cursor for a display-only export and cleared to null when any export
     * finishes.
     */
    Cursor mExportCursor;
    /**
     * Set by onDestroyView when the view goes away while that cursor is still being exported, so
     * that onPostExecute closes it.
     */
    boolean mCloseExportCursor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so the search is already filled in when the table is
        // built.
        Bundle bd = getArguments();
        if (bd != null && bd.containsKey(PATIENT_SEARCH_KEY)) {
            String searchKey = bd.getString(PATIENT_SEARCH_KEY);
            try {
                // The one search text is stored under the id, name and birth-date keys alike.
                mSearch.put("patient_name", searchKey);
                mSearch.put("patient_id_value", searchKey);
                mSearch.put("patient_birth_dttm", searchKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a HomeActivity; the cast throws for any other activity.
        mHomeActivity = (HomeActivity) getActivity();
        mHomeActivity.changeToolbar(R.string.patients, R.color.colorPatients);

        mView = inflater.inflate(R.layout.fragment_patients, container, false);
        mTableView = (PatientsTableView) mView.findViewById(R.id.table_patients);

        // "patient_name,asc" splits to {"patient_name", "asc"}, while a value without a comma such
        // as "created_dttm" becomes {"created_dttm", "asc"}.
        String strSort = mHomeActivity.getPref().getString("PATIENTS_SORT", "patient_name,asc");
        if (strSort.contains(",")) {
            mPatientsSort = strSort.split(",");
        } else if (!StringUtil.isEmpty(strSort)) {
            mPatientsSort = new String[2];
            mPatientsSort[0] = strSort;
            mPatientsSort[1] = "asc";
        } else {
            mPatientsSort = new String[2];
            mPatientsSort[0] = null;
        }
        // Writes into mView, so it has to come after the inflate above.
        setPatientSyncStatus();

        // Keys, titles and the nine weights below are paired by position, so a change to one array
        // needs the same change in the others.
        String[] colKey = {"rowid", "patient_id_value", "patient_name", "patient_birth_dttm", "patient_sex", "patient_address", "patient_guardian",
                "created_dttm", "action_new_document"};
        String[] colTitle = {"No", getString(R.string.id), getString(R.string.name),
                getString(R.string.birth_dttm), getString(R.string.sex), getString(R.string.address),
                getString(R.string.guardian), getString(R.string.created_dttm), getString(R.string.action)};
        mTableView.setColumnKey(colKey);
        mTableView.setColumnTitle(colTitle);
        mTableView.setSort(mPatientsSort);
        // mSearch may hold a search saved from an earlier view of this fragment.
        mTableView.setSearch(mSearch);

        // Only shows the text in the toolbar search box; passing false means the query is not
        // submitted again.
        if (mSearch.has("patient_id_value")) {
            try {
                SearchView searchView = (SearchView) mHomeActivity.getToolbar().findViewById(R.id.search_view_patient);
                searchView.setQuery(mSearch.getString("patient_id_value"), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mTableView.setColumnWeight(new float[]{0.5f, 1, 1, 0.7f, 0.5f, 1, 1, 1, 1});
        mTableView.setHeader();
        // Opens the page saved in onDestroyView or on row click, or page 1 the first time.
        mTableView.setBody(mPage);
        mTableView.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout v = (LinearLayout) view;
                Bundle bundle = new Bundle();
                // Each row view carries a Cursor as its tag; getColumnIndex gives -1 for an absent
                // column, and that key is then left out of the bundle.
                Cursor tag = (Cursor) v.getTag();

                if (tag.getColumnIndex("patient_key") > 0) {
                    bundle.putLong("patient_key", tag.getLong(tag.getColumnIndex("patient_key")));
                }
                if (tag.getColumnIndex("docset_key") > 0) {
                    bundle.putLong("docset_key", tag.getLong(tag.getColumnIndex("docset_key")));
                }
                // Saved before the replace so the page and search survive while this fragment
                // waits on the back stack.
                mPage = mTableView.getPage();
                mSearch = mTableView.getSearch();
                Fragment fr = new DetailFragment();
                fr.setArguments(bundle);
                getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fr).commit();
            }
        });
        mView.findViewById(R.id.button_refresh_patients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPatients();
            }
        });
        mView.findViewById(R.id.button_refresh_patients).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press shows the last patient sync time for the session's vgroup as the
                // dialog title.
                new AlertDialog.Builder(mView.getContext())
                        .setTitle(
                                getSync().getLastSyncDateTimePatient(getSession().getvGroupKey())
                        ).show();
                return true;
            }
        });

        mTableView.setItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Cursor cursor = (Cursor) view.getTag();
                int syncStatus = cursor.getInt(cursor.getColumnIndex("sync_status"));
                String statusMessage = "";
                // Values 0 to 5 map to the labels below; any other value leaves the label empty.
                switch (syncStatus) {
                    case 0: {
                        statusMessage = getString(R.string.created);
                    }
                    break;
                    case 1: {
                        statusMessage = getString(R.string.updated);
                    }
                    break;
                    case 2: {
                        statusMessage = getString(R.string.synced);
                    }
                    break;
                    case 3: {
                        statusMessage = getString(R.string.sent_lock);
                    }
                    break;
                    case 4: {
                        statusMessage = getString(R.string.delete_lock);
                    }
                    break;
                    case 5: {
                        statusMessage = getString(R.string.deleted);
                    }
                    break;
                }
                new AlertDialog.Builder(mHomeActivity)
                        .setTitle(getString(R.string.msg_select_extended_action))
                        .setItems(new String[]{getString(R.string.sync) + " (" +
                                        getString(R.string.msg_sync_status) + ": " + statusMessage + ")",
                                getString(R.string.btn_delete)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Item 0 is sync; item 1, delete, falls through to default
                                        // and only shows a coming-soon toast.
                                        switch (which) {
                                            case 0: {
                                                // Read on the UI thread from the row's cursor and
                                                // the local database; only the cloud calls run in
                                                // the new thread.
                                                final long patientKey = cursor.getLong(cursor.getColumnIndex("patient_key"));
                                                final JSONObject patient = getDb().getPatientLocal(patientKey);
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            JSONObject vgroup = getDb().getVgroupLocal(patient.getLong("vgroup_key"));
                                                            String vgroup_id = vgroup.getString("vgroup_id");
                                                            String vgroup_id_type = vgroup.getString("vgroup_id_type");
                                                            // The vgroup id and its type are added to the
                                                            // patient record before it is pushed.
                                                            patient.put("vgroup_id", vgroup_id);
                                                            patient.put("vgroup_id_type", vgroup_id_type);
                                                            JSONArray patients = new JSONArray();
                                                            patients.put(patient);
                                                            // Pushes this single patient, then fetches it back
                                                            // by id value and vgroup so the local copy reflects
                                                            // the cloud.
                                                            getSync().pushPatientsToCloudByUser(patients, false);
                                                            String patient_id_value = patient.getString("patient_id_value");
                                                            long vgroup_key = patient.getLong("vgroup_key");
                                                            getSync().fetchPatientsFromCloud(patient_id_value, vgroup_key);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }).start();
                                            }
                                            break;
                                            default:
                                                Toast.makeText(mHomeActivity, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    }
                                })
                        .setNegativeButton(getString(R.string.btn_cancel), null)
                        .show();
                return true;
            }
        });

        mView.findViewById(R.id.button_export_patients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mHomeActivity)
                        .setTitle(getString(R.string.msg_save_patients_table))
                        .setItems(new String[]{getString(R.string.display_only), getString(R.string.all_data)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Option 0 exports the rows the table shows; option 1
                                        // exports every patient that matches the search and sort.
                                        switch (which) {
                                            case 0: {
                                                DataExportTask task = new DataExportTask();
                                                // The table still owns this cursor: with a single
                                                // parameter the task does not close it, and keeping
                                                // it here lets onDestroyView defer its close.
                                                mExportCursor = mTableView.getBodyAdapterCursor();
                                                mCloseExportCursor = false;
                                                task.execute(mExportCursor);
                                            }
                                            break;
                                            case 1: {
                                                DataExportTask task = new DataExportTask();
                                                // A fresh cursor; the extra Boolean makes params two
                                                // long, so the task closes the cursor when done.
                                                task.execute(getDb().getPatientsLocal(mSearch, mPatientsSort, -1), Boolean.TRUE);
                                            }
                                            break;
                                            default:
                                                break;
                                        }
                                    }
                                })
                        .setNegativeButton(getString(R.string.btn_cancel), null)
                        .show();
            }
        });
        return mView;
    }

    private void setPatientSyncStatus() {
        // The text shown is the two formatted counts joined by a slash inside parentheses.
        int localCount = (int) getDb().countGeneralPatientLocal();
        String localPatientCount = String.format(getString(R.string.local_count), localCount);
        String remotePatientCount = String.format(getString(R.string.remote_count),
                getSync().getRemoteGeneralPatientCountByLocalVgroupKey(getSession().getvGroupKey()));
        ((TextView) mView.findViewById(R.id.text_patients_total))
                .setText("(" + localPatientCount + "/" + remotePatientCount + ")");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Copied back from the table so the next onCreateView reopens the same page and search.
        mPage = mTableView.getPage();
        mSearch = mTableView.getSearch();
        // The table's cursor is closed after an export that still reads it.
        Cursor bodyCursor = mTableView.getBodyAdapterCursor();
        // An export of the display-only kind is still reading this cursor, so closing is left to
        // onPostExecute.
        if (bodyCursor == mExportCursor) {
            mCloseExportCursor = true;
        } else {
            bodyCursor.close();
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void refreshPatients() {
        MenuItem patientSearch = mHomeActivity.getToolbar().getMenu().findItem(R.id.search_view_patient);
        ((SearchView) patientSearch.getActionView()).setQuery(null, false);
        mTableView.removeAllSearch();
        // Reloads the rows with the search removed, then the counts are recomputed.
        mTableView.refreshData();
        setPatientSyncStatus();
        Snackbar.make(mView, String.format(getString(R.string.refresh), getString(R.string.patients)), Snackbar.LENGTH_SHORT).show();
    }

    private File exportPatientsToCSV(Cursor cursor) {
        // The current date and time in the file name gives each export its own file in the public
        // Downloads folder.
        String today = DateUtil.getCurrentDateTimeForFileName();
        File csvFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                today + "_patients.csv");
        FileWriter fw = null;
        try {
            fw = new FileWriter(csvFile);
            // First line of the file gives the row count and export time, for example the title
            // string followed by "(25 / " plus the time and ")".
            String title = getString(R.string.patients) + "("
                    + cursor.getCount() + " / " + DateUtil.getCurrentDateTimeForFileName() + ")\n";
            // Header order is id, name, sex, birth, address, guardian, created, which the row
            // below follows, not the table's column order.
            String columnHeader = getString(R.string.id) + ","
                    + getString(R.string.name) + ","
                    + getString(R.string.sex) + ","
                    + getString(R.string.birth_dttm) + ","
                    + getString(R.string.address) + ","
                    + getString(R.string.guardian) + ","
                    + getString(R.string.created_dttm)
                    + "\n";
            fw.append(title);
            fw.append(columnHeader);

            String patientIdValue;
            String patientName;
            String patientSex;
            String patientBirth;
            String patientAdress;
            String patientGuardian;
            // On an empty cursor moveToFirst fails and isAfterLast is true, so only the title and
            // header are written.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // A column the cursor does not carry gives an empty field instead of an error.
                if (cursor.getColumnIndex("patient_id_value") > 0) {
                    patientIdValue = cursor.getString(cursor.getColumnIndex("patient_id_value"));
                } else {
                    patientIdValue = "";
                }
                if (cursor.getColumnIndex("patient_name") > 0) {
                    patientName = cursor.getString(cursor.getColumnIndex("patient_name"));
                } else {
                    patientName = "";
                }
                if (cursor.getColumnIndex("patient_sex") > 0) {
                    patientSex = cursor.getString(cursor.getColumnIndex("patient_sex"));
                } else {
                    patientSex = "";
                }
                if (cursor.getColumnIndex("patient_birth_dttm") > 0) {
                    patientBirth = cursor.getString(cursor.getColumnIndex("patient_birth_dttm"));
                } else {
                    patientBirth = "";
                }
                // Keeps only the date part, so "1980-05-01T00:00:00" becomes "1980-05-01".
                if (!StringUtil.isEmpty(patientBirth) && patientBirth.contains("T")) {
                    patientBirth = patientBirth.substring(0, patientBirth.indexOf("T"));
                }
                if (cursor.getColumnIndex("patient_address") > 0) {
                    patientAdress = cursor.getString(cursor.getColumnIndex("patient_address"));
                } else {
                    patientAdress = "";
                }
                if (cursor.getColumnIndex("patient_guardian") > 0) {
                    patientGuardian = cursor.getString(cursor.getColumnIndex("patient_guardian"));
                } else {
                    patientGuardian = "";
                }
                String createdDatetime;
                if (cursor.getColumnIndex("created_dttm") > 0) {
                    createdDatetime = cursor.getString(cursor.getColumnIndex("created_dttm"));
                    // The stored UTC value is shown in the user's chosen date format.
                    createdDatetime = DateUtil.convertUTCStringToUserSettingFormat(createdDatetime, mHomeActivity);
                } else {
                    createdDatetime = "";
                }
                // Every field is wrapped in double quotes after passing through escapeCsv, so
                // commas inside a value do not split it.
                String row = "\""
                        + StringUtil.escapeCsv(patientIdValue) + "\",\""
                        + StringUtil.escapeCsv(patientName) + "\",\""
                        + StringUtil.escapeCsv(patientSex) + "\",\""
                        + StringUtil.escapeCsv(patientBirth) + "\",\""
                        + StringUtil.escapeCsv(patientAdress) + "\",\""
                        + StringUtil.escapeCsv(patientGuardian) + "\",\""
                        + StringUtil.escapeCsv(createdDatetime) + "\""
                        + "\n";
                fw.append(row);
                cursor.moveToNext();
            }
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure returns null, and onPostExecute then shows the failure toast.
            return null;
        } finally {
            // Runs on success and on failure, so the writer is released either way.
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return csvFile;
    }

    /**
     * Raw AsyncTask: params[0] is the cursor to export and the result is the CSV File or null.
     */
    private class DataExportTask extends AsyncTask {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mHomeActivity);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Shown on the UI thread before the export starts and dismissed in onPostExecute.
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Any second parameter means the task owns the cursor and must close it.
            Cursor cursor = (Cursor) params[0];
            try {
                return exportPatientsToCSV(cursor);
            } finally {
                // Inside finally, so an owned cursor is closed even when the export throws.
                if (params.length > 1) {
                    cursor.close();
                }
            }
        }

        @Override
        protected void onPostExecute(Object file) {
            super.onPostExecute(file);
            // Closes the table's cursor only if the view was destroyed while this export was
            // reading it.
            if (mCloseExportCursor && mExportCursor != null) {
                mExportCursor.close();
            }
            // Cleared so that a later onDestroyView does not match it and leave the table's cursor
            // open.
            mExportCursor = null;
            progressDialog.dismiss();
            File csvFile = (File) file;
            if (csvFile != null && csvFile.isFile()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the file in whatever installed app handles text/csv; without one, the
                // catch below shows a toast.
                intent.setDataAndType(Uri.fromFile(csvFile), "text/csv");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mHomeActivity, getString(R.string.msg_error_open_viewer), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mHomeActivity, getString(R.string.msg_docset_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
