/*
 * Shows the local document sets as a paged, sortable, searchable table, and lets the user open a
 * record, sync or inspect it, refresh counts, and export rows to a CSV file. onCreateView binds
 * the table view to column keys, a stored sort preference, and the page and search state kept in
 * fields. The search box and the form-type spinner both edit the table's search object and reload
 * from page 1. onDestroyView saves page and search and sets afterResume so the recreated view
 * restores them instead of reloading. Export picks a cursor and hands it to an AsyncTask that
 * writes the CSV off the main thread, closes the cursor when the fragment owns it, and opens the
 * file in a viewer.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import kr.galsavo.m_teresa.common.MyFragment;
import kr.galsavo.m_teresa.model.table.WorklistTableView;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorklistFragment extends MyFragment {

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    String TAG = this.getClass().getName();
    private View mView;
    private WorklistTableView mTableView;
    /**
     * mPage and mSearch carry the table's page and filters across view recreation: they are copied
     * from the table on row click and in onDestroyView, and handed back in onCreateView.
     */
    int mPage = 1;
    JSONObject mSearch = new JSONObject();
    /**
     * The preference holds "column,direction"; the default "created_dttm,desc" splits into
     * {"created_dttm", "desc"}.
     */
    String[] mMedicalRecordsSort;
    /**
     * True from onDestroyView until the first spinner selection in the recreated view; while set,
     * neither the spinner nor a cleared search box resets the table to page 1.
     */
    boolean afterResume = false;
    /**
     * mExportCursor is the cursor being exported, and mCloseExportCursor tells onPostExecute
     * whether to close it. It is true when the export ran its own query, or when the view was
     * destroyed while its table cursor was still being exported.
     */
    Cursor mExportCursor;
    boolean mCloseExportCursor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The cast requires the host activity to be a HomeActivity.
        mHomeActivity = (HomeActivity) getActivity();
        mHomeActivity.changeToolbar(R.string.worklist, R.color.colorMedicalRecord);

        mView = inflater.inflate(R.layout.fragment_worklist, container, false);

        mTableView = mView.findViewById(R.id.test_table);
        // Must run after mView is inflated, because it looks up the count label inside mView.
        setDocsetSyncStatus();

        // The keys, titles and weights are parallel eight-entry arrays: index 0 is "rowid", shown
        // as "No" with weight 0.5, and "docset_title" gets the widest weight of 2.
        String[] columnsKey = {"rowid", "patient_name", "patient_id_value", "patient_sex", "patient_age", "created_dttm", "docset_title", "docset_comments"};
        String[] columnsTitle = new String[]{"No", getString(R.string.name), getString(R.string.id), getString(R.string.sex), getString(R.string.age), getString(R.string.created_dttm), getString(R.string.title), getString(R.string.comments)};
        mTableView.setColumnKey(columnsKey);
        mTableView.setColumnTitle(columnsTitle);
        mTableView.setColumnWeight(new float[]{0.5f ,1,1, 0.5f, 0.5f, 1,2,1});
        mMedicalRecordsSort = mHomeActivity.getPref().getString("MEDICAL_RECORDS_SORT","created_dttm,desc").split(",");
        mTableView.setSort(mMedicalRecordsSort);

        mTableView.setSearch(mSearch);
        // setBody(mPage) loads the saved page, so returning from a detail screen shows the same
        // page rather than page 1.
        mTableView.setHeader();
        mTableView.setBody(mPage);
        mTableView.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout v = (LinearLayout)view;
                Bundle bundle = new Bundle();

                // Each row view carries a Cursor as its tag; key and title are read from it for
                // the detail screen.
                Cursor cursor = (Cursor) v.getTag();

                // With an empty cursor the bundle stays empty, and DetailFragment is still opened
                // with no keys.
                if (cursor.getCount() > 0) {
                    bundle.putLong("patient_key", cursor.getLong(cursor.getColumnIndex("patient_key")));
                    bundle.putLong("docset_key", cursor.getLong(cursor.getColumnIndex("docset_key")));

                    bundle.putString("docset_title", cursor.getString(cursor.getColumnIndex("docset_title")));
                }

                // Page and search are saved before the replace, because going back recreates this
                // fragment's view from these fields.
                mPage = mTableView.getPage();
                mSearch = mTableView.getSearch();

                Fragment fr = new DetailFragment();
                fr.setArguments(bundle);
                mHomeActivity.changeToolbar(R.string.patient, R.color.colorPatients);
                // addToBackStack lets Back return here; the replaced view goes through
                // onDestroyView and is rebuilt by onCreateView.
                getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fr).commit();
            }
        });
        mTableView.setItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Cursor cursor = (Cursor)view.getTag();
                // Maps the row's sync_status code to a label; a code outside -2 to 5 leaves the
                // label empty.
                int syncStatus = cursor.getInt(cursor.getColumnIndex("sync_status"));
                String statusMessage = "";
                switch (syncStatus) {
                    case -2:
                        statusMessage = getString(R.string.receiving_error);
                        break;
                    case -1:
                        statusMessage = getString(R.string.sending_error);
                        break;
                    case 0:
                        statusMessage = getString(R.string.none);
                        break;
                    case 1:
                        statusMessage = getString(R.string.sent);
                        break;
                    case 2:
                        statusMessage = getString(R.string.received);
                        break;
                    case 3:
                        statusMessage = getString(R.string.sending);
                        break;
                    case 4:
                        statusMessage = getString(R.string.receiving);
                        break;
                    case 5:
                        statusMessage = getString(R.string.updated);
                        break;
                }

                String[] buttons;
                // A third "Get Docset Info" entry appears only for one specific signed-in account.
                // "which" indexes this array: 0 sync, 1 delete, 2 info.
                if (getSession().getSignInUserEmail().equals("reviewer@demo.example")) {
                    buttons = new String[]{getString(R.string.sync) + " (" + getString(R.string.msg_sync_status) + ": " + statusMessage + ")", getString(R.string.btn_delete), "Get Docset Info"};
                } else {
                    buttons = new String[]{getString(R.string.sync) + " (" + getString(R.string.msg_sync_status) + ": " + statusMessage + ")", getString(R.string.btn_delete)};
                }
                new AlertDialog.Builder(mHomeActivity).setTitle(getString(R.string.msg_select_extended_action))
                        .setItems(buttons, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The docset JSON is loaded from the local database by uid and
                                // vgroup key before branching, so every choice uses a fresh copy.
                                String docsetUid = cursor.getString(cursor.getColumnIndex("docset_uid"));
                                long local_vgroup_key = cursor.getLong(cursor.getColumnIndex("vgroup_key"));
                                final JSONObject localDocset = getDb().getDocsetLocal(docsetUid, local_vgroup_key);

                                switch (which) {
                                    case 0:
                                        // The push runs on a new thread so it does not block the
                                        // UI; the toast appears at once and does not wait for the
                                        // result.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                getSync().pushDocsetToCloud(localDocset, false);
                                            }
                                        }).start();
                                        Toast.makeText(mHomeActivity, getString(R.string.sync), Toast.LENGTH_SHORT).show();
                                        break;
                                    // Attaches the docset's local documents to the JSON and shows
                                    // it indented by two spaces; on a JSONException nothing is
                                    // shown.
                                    case 2:
                                        StringBuilder docsetInfo = new StringBuilder();
                                        try {
                                            localDocset.put("documents", getDb().getDocumentsLocal(localDocset.getLong("docset_key")));
                                            docsetInfo.append(localDocset.toString(2));
                                            new AlertDialog.Builder(mHomeActivity).setTitle("Docset Info").setMessage(docsetInfo.toString()).show();
                                            break;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    // Index 1, the delete entry, lands here and only shows a
                                    // "coming soon" toast.
                                    default:
                                        Toast.makeText(mHomeActivity, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton(getString(R.string.btn_cancel), null).show();

                return true;
            }
        });

        final SearchView searchView = mView.findViewById(R.id.search_view_worklist);
        searchView.setFocusable(false);
        // Looks up the platform's internal query text view by resource name to set its font size
        // to 14.
        int queryTextViewId = getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText queryTextView = searchView.findViewById(queryTextViewId);
        queryTextView.setTextSize(14f);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                InputMethodManager imm = (InputMethodManager)mHomeActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                // The same query becomes the filter for both name and patient ID, and the page is
                // reset to 1 so results start at the top.
                mTableView.addSearch("patient_name", query);
                mTableView.addSearch("patient_id_value", query);
                mTableView.setPage(1);
                mTableView.changeData();
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Clearing the text removes both filters; a non-empty change does nothing, so
                // filtering only applies on submit. While afterResume is set, the reload is
                // skipped so the restored page is kept.
                if (StringUtil.isEmpty(newText)) {
                    InputMethodManager imm = (InputMethodManager) mHomeActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    mTableView.removeSearch("patient_name");
                    mTableView.removeSearch("patient_id_value");

                    if (!afterResume) {
                        mTableView.setPage(1);
                        mTableView.changeData();
                    }

                    return false;
                } else {
                    return true;
                }
            }
        });

        Spinner spinnerFormType = mView.findViewById(R.id.spinner_form_type);
        // titleArr has one more slot than titleValueArr for "all forms" at position 0, so spinner
        // position p maps to titleValueArr[p-1]. For titles A (3) and B (5): titleArr is {all, "A
        // (3)", "B (5)"}, titleValueArr is {"A", "B"}, and position 2 filters on "B".
        JSONArray titles = getDb().getDocsetTitles(-1);
        final String[] titleArr = new String[titles.length() +1];
        final String[] titleValueArr = new String[titles.length()];

        String title;
        titleArr[0] = getString(R.string.all_form);
        // If an entry fails to parse, its slots in both arrays stay null.
        for (int i = 0; i < titles.length(); i++) {
            try {
                JSONObject object = titles.getJSONObject(i);
                title = object.getString("docset_title") + " (" + object.getInt("count") + ")";
                titleArr[i+1] = title;
                titleValueArr[i] = object.getString("docset_title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ArrayAdapter adapter = new ArrayAdapter<>(mHomeActivity, android.R.layout.simple_spinner_dropdown_item, titleArr);
        spinnerFormType.setAdapter(adapter);
        spinnerFormType.setSelection(Integer.MIN_VALUE, false);
        spinnerFormType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Position 0 removes the title filter; any other position filters on the bare
                // title, without the count suffix.
                if (view != null) {
                    final String searchType = ((TextView)view).getText().toString();
                    if (position < 1) {
                        mTableView.removeSearch("docset_title");
                    } else {
                        mTableView.addSearch("docset_title", titleValueArr[position -1]);
                    }

                    // The first selection after the view is recreated restores state instead of reloading
                    if (afterResume) {
                        afterResume = false;
                    } else {
                        mTableView.setPage(1);
                        mTableView.changeData();
                    }
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        mView.findViewById(R.id.button_refresh_worklist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A tap resets the filters and reloads; a long press shows vgroup sync details
                // instead.
                refreshMedicalRecordSyncStatus();
            }
        });
        mView.findViewById(R.id.button_refresh_worklist).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                long vGroupKey = getSession().getvGroupKey();
                // The session map translates the current local vgroup key into its remote key for
                // the info dialog.
                long remote_vgroup_key = getSession().getmMyRemoteVgroupKeys().get(getSession().getvGroupKey());
                String message = String.format("Local vgroup key: %d\nvgroup_name: %s\nremote_vgroup_key: %d\n last sync: %s", getSession().getvGroupKey(), getSession().getvGroupName(), remote_vgroup_key, getSync().getLastSyncDateTimeDocset(vGroupKey));
                new AlertDialog.Builder(mView.getContext()).setTitle("Vgroup Sync Info").setMessage(message).show();
                return true;
            }
        });
        mView.findViewById(R.id.button_export_worklist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Choice 0 exports the table's own cursor, which the table still uses, so the task
                // must not close it. Choice 1 runs a new query with the table's current search and
                // sort, and the task closes that cursor when it finishes.
                new AlertDialog.Builder(mHomeActivity).setTitle(getString(R.string.msg_save_medical_records_table))
                        .setItems(new String[]{getString(R.string.display_only), getString(R.string.all_data)}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        mExportCursor = mTableView.getBodyAdapterCursor();
                                        mCloseExportCursor = false;
                                        new DataExportTask().execute(mExportCursor);
                                        break;
                                    case 1:
                                        mExportCursor = getDb().getDocsetListLocal(mTableView.getSearch(), mTableView.getSort(),-1,false);
                                        mCloseExportCursor = true;
                                        new DataExportTask().execute(mExportCursor);
                                        break;
                                }
                            }
                        }).setNegativeButton(getString(R.string.btn_cancel), null).show();
            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Saves page and search so the next onCreateView restores them.
        mPage = mTableView.getPage();
        mSearch = mTableView.getSearch();
        afterResume = true;

        // If the table's cursor is still being exported, closing it is left to onPostExecute by
        // setting the flag; otherwise it is closed now.
        Cursor bodyCursor = mTableView.getBodyAdapterCursor();
        if (bodyCursor == mExportCursor) {
            mCloseExportCursor = true;
        } else {
            bodyCursor.close();
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void refreshMedicalRecordSyncStatus() {
        Spinner spinnerFormType = mView.findViewById(R.id.spinner_form_type);
        // Resets the spinner to "all forms", clears the query without submitting it, drops every
        // filter, reloads, and recounts.
        spinnerFormType.setSelection(0);
        SearchView searchView = mView.findViewById(R.id.search_view_worklist);
        searchView.setQuery(null, false);
        mTableView.removeAllSearch();
        mTableView.refreshData();
        setDocsetSyncStatus();

        Snackbar.make(mView, String.format(getString(R.string.refresh), getString(R.string.worklist)), Snackbar.LENGTH_SHORT).show();
    }

    private void setDocsetSyncStatus() {
        TextView tvTotalCount = mView.findViewById(R.id.text_docset_total);
        // The label reads "(local/remote)": the local synced count, cast to int for the format,
        // and the remote count for the current vgroup.
        String localSyncedCount = String.format(getString(R.string.local_count), ((int) getDb().countSyncedDocsetLocal()));
        String remoteCount = String.format(getString(R.string.remote_count), getSync().getRemoteGeneralDocsetCountByLocalVgroupKey(getSession().getvGroupKey()));

        tvTotalCount.setText("(" + localSyncedCount + "/" + remoteCount + ")");
    }

    private File exportWorklistToCSV(Cursor cursor) {

        // Writes to the public Downloads folder with a timestamped name; it is called from
        // doInBackground, so it runs off the main thread.
        File csvFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DateUtil.getCurrentDateTimeForFileName() + "_medical_records.csv");

        FileWriter fw = null;
        try {
            fw = new FileWriter(csvFile);
            // The first line holds the title, row count and timestamp, followed by a seven-column
            // header; the table's "No" column is not exported.
            String title = getString(R.string.worklist) + " (" + cursor.getCount() + " / " + DateUtil.getCurrentDateTimeForFileName() + ")\n";
            String headers = getString(R.string.name) + "," + getString(R.string.id) + "," + getString(R.string.sex) + "," + getString(R.string.age) + "," + getString(R.string.created_dttm) + "," + getString(R.string.title) + "," + getString(R.string.comments) + "\n";

            fw.append(title);
            fw.append(headers);

            // On an empty cursor, moveToFirst fails and isAfterLast is already true, so only the
            // title and header are written.
            cursor.moveToFirst();
            String patientName, patientIdValue, patientSex, patientBirth, docsetCreated, docsetTitle, docsetComments;
            while (!cursor.isAfterLast()) {

                // A column whose index is not above 0, such as a missing column at -1, is written
                // as an empty string.
                patientName = cursor.getColumnIndex("patient_name") > 0 ? cursor.getString(cursor.getColumnIndex("patient_name")) : "";
                patientIdValue = cursor.getColumnIndex("patient_id_value") > 0 ? cursor.getString(cursor.getColumnIndex("patient_id_value")) : "";
                patientSex = cursor.getColumnIndex("patient_sex") > 0 ? cursor.getString(cursor.getColumnIndex("patient_sex")) : "";
                patientBirth = cursor.getColumnIndex("patient_birth_dttm") > 0 ? cursor.getString(cursor.getColumnIndex("patient_birth_dttm")) : "";
                docsetCreated = cursor.getColumnIndex("created_dttm") > 0 ? cursor.getString(cursor.getColumnIndex("created_dttm")) : "";
                docsetTitle = cursor.getColumnIndex("docset_title") > 0 ? cursor.getString(cursor.getColumnIndex("docset_title")) : "";
                docsetComments = cursor.getColumnIndex("docset_comments") > 0 ? cursor.getString(cursor.getColumnIndex("docset_comments")) : "";

                // Birth date column is written as date plus age in years at creation time
                if (!StringUtil.isEmpty(patientBirth)) {
                    // The day difference is computed before any "T" time part is stripped. When it
                    // is positive, the age is appended, so "2000-05-01T00:00:00" becomes
                    // "2000-05-01 (age)".
                    int days = DateUtil.getDaysDiff(patientBirth, docsetCreated);
                    if (patientBirth.contains("T")) {
                        patientBirth = patientBirth.substring(0, patientBirth.indexOf("T"));
                    }
                    if (days > 0) patientBirth = patientBirth + " (" + String.valueOf(DateUtil.getAgeInYears(patientBirth, days)) + ")";
                }

                if (!StringUtil.isEmpty(docsetCreated)) {
                    // Creation time is stored in UTC and converted to the user's chosen display
                    // format.
                    docsetCreated = DateUtil.convertUTCStringToUserSettingFormat(docsetCreated, mHomeActivity);
                }
                // All seven fields are escaped and then wrapped in double quotes, one record per
                // line.
                String data = "\"" + StringUtil.escapeCsv(patientName) + "\",\"" + StringUtil.escapeCsv(patientIdValue) + "\",\"" + StringUtil.escapeCsv(patientSex) + "\",\"" + StringUtil.escapeCsv(patientBirth) + "\",\"" + StringUtil.escapeCsv(docsetCreated) + "\",\"" + StringUtil.escapeCsv(docsetTitle) + "\",\"" + StringUtil.escapeCsv(docsetComments) + "\"\n";
                fw.append(data);

                cursor.moveToNext();
            }
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();
            // A null result makes onPostExecute show the failure toast instead of opening a
            // viewer.
            return null;
        } finally {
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
     * Raw AsyncTask: the only parameter is the Cursor to export, and the result is the written
     * File or null.
     */
    private class DataExportTask extends AsyncTask {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground and blocks with a spinner until
            // onPostExecute dismisses it.
            progressDialog = new ProgressDialog(mHomeActivity);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return exportWorklistToCSV((Cursor)params[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The cursor is closed only when the fragment owns it, and the field is cleared so
            // onDestroyView no longer matches it against the table cursor.
            if (mCloseExportCursor && mExportCursor != null) {
                mExportCursor.close();
            }
            mExportCursor = null;
            progressDialog.dismiss();

            File csvFile = (File)o;
            if (csvFile != null && csvFile.isFile()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the file by file URI as text/csv; if no app can view it, a toast is shown
                // instead.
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
