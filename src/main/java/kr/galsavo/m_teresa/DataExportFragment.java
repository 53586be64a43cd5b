/*
 * Lets the user pick document types, a form language and a date range, then exports the matching
 * documents to a CSV file in the public Downloads folder and opens it in a viewer. onCreateView
 * loads the types from the database and the available languages from each type's question-set
 * file, and wires the list, date and export controls; the choices live in mSelectedTemplate and
 * mLanguageCode. The export dialog builds a JSON filter and hands it with the file name to
 * DataExportTask, which queries off the UI thread. scanData then turns each row into a map, and
 * exportToCSV writes the header rows and values.
 */
package kr.galsavo.m_teresa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.MyFragment;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.DateWatcher;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DataExportFragment extends MyFragment {

    String TAG = DataExportFragment.class.getCanonicalName();
    View mView;

    /**
     * Language codes gathered from every question set in onCreateView; duplicates pile up here and
     * are removed only when the language button is pressed.
     */
    List<String> mLanguageList = new ArrayList<>();
    /**
     * Passed to getAllValueList in scanData to choose the language of exported question text; it
     * starts as en and is replaced by the current app language when one is set.
     */
    String mLanguageCode = "en";
    /**
     * Type codes of the checked list rows, rebuilt on every item click; when empty, no type filter
     * is sent and every type is exported.
     */
    List<String> mSelectedTemplate = new ArrayList<>();

    public DataExportFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mHomeActivity = (HomeActivity) getActivity();
        mHomeActivity.changeToolbar(R.string.data_export, R.color.colorDataExport);

        mView = inflater.inflate(R.layout.fragment_data_export, container, false);

        // Each row's code goes into typeCodeList at the same position as its display title, so a
        // list position maps back to its code.
        Cursor cursor = getDb().getDocumentTypeList(null);
        ArrayList<String> typeTitleList = new ArrayList<>();
        final ArrayList<String> typeCodeList = new ArrayList<>();
        while(cursor.moveToNext()){
            String typeCode = cursor.getString(cursor.getColumnIndex("type_code"));
            String typeTitle = cursor.getString(cursor.getColumnIndex("docset_title"));
            typeCodeList.add(typeCode);
            // The title shows the code without the ^^ISO suffix; if it is still longer than 10
            // characters, only its last 10 appear behind an ellipsis, so a 14-character code shows
            // as ... plus its final 10.
            typeCode = typeCode.replace("^^ISO", "");
            typeTitleList.add(typeTitle+" ("+(typeCode.length()>10?"..."+typeCode.substring(typeCode.length()-10):typeCode)+") ");

            String location = cursor.getString(cursor.getColumnIndex("location_path"));
            QuestionSet questionSet = new QuestionSet();
            // Only question sets that import successfully add their languages to the picker.
            boolean isNotNull = questionSet.importFromFile( new File(MyKey.ROOT_PATH+location));
            if(isNotNull){
                mLanguageList.addAll(questionSet.getLanguageList());
            }
        }
        cursor.close();

        if (!StringUtil.isEmpty(LanguageSelector.getCurrentLanguage())) {
            mLanguageCode = LanguageSelector.getCurrentLanguage();
        }
        Button button = (Button) mView.findViewById(R.id.button_language);
        button.setText("["+mLanguageCode+"]");
        mView.findViewById(R.id.button_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deduplicates through a HashSet, which also drops the original order; the field
                // is replaced so the which index in the item handler refers to this same order.
                mLanguageList = new ArrayList<>(new HashSet<>(mLanguageList));
                String[] languageTitle = new String[mLanguageList.size()];
                for(int i=0; i<mLanguageList.size(); i++){
                    Locale locale = new Locale(mLanguageList.get(i));
                    // Each entry names the language in itself and in English, e.g. [de] Deutsch
                    // (German).
                    languageTitle[i] = "["+mLanguageList.get(i)+"] "+locale.getDisplayLanguage(locale)+" (" + locale.getDisplayLanguage(new Locale("en")) + ") ";
                }
                // With no languages found the button does nothing and mLanguageCode keeps its
                // value.
                if(mLanguageList.size() > 0) {
                    new AlertDialog.Builder(mHomeActivity)
                            .setTitle(getString(R.string.msg_select_form_language))
                            .setItems(languageTitle, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mLanguageCode = mLanguageList.get(which);
                                    Button selectedButton = (Button)mView.findViewById(R.id.button_language);
                                    selectedButton.setText("["+mLanguageCode+"]");
                                }
                            })
                            .setPositiveButton(getString(R.string.btn_ok), null)
                            .show();
                }
            }
        });

        final ListView listView = (ListView)mView.findViewById(R.id.list_template_id);
        // A multiple-choice list; the ListView holds the checked state, which the click handler
        // reads back.
        listView.setAdapter(new ArrayAdapter(mHomeActivity, android.R.layout.simple_list_item_multiple_choice, typeTitleList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getCheckedItemPositions can hold false entries for rows that were unchecked, so
                // only true values are kept.
                SparseBooleanArray selectedArray = listView.getCheckedItemPositions();
                mSelectedTemplate.clear();
                for(int i=0;i<selectedArray.size();i++){
                    if(selectedArray.valueAt(i)){
                        mSelectedTemplate.add(typeCodeList.get(selectedArray.keyAt(i)));
                    }
                }
                Log.d(TAG,"selected TypeCode\n"+selectedArray+"\n"+mSelectedTemplate);
            }
        });

        EditText editTextFrom = (EditText)mView.findViewById(R.id.edit_from);
        EditText editTextTo = (EditText)mView.findViewById(R.id.edit_to);
        editTextFrom.addTextChangedListener(new DateWatcher(mHomeActivity, editTextFrom));
        editTextTo.addTextChangedListener(new DateWatcher(mHomeActivity, editTextTo));

        Button buttonFrom = (Button) mView.findViewById(R.id.button_date_picker_from);
        Button buttonTo = (Button)mView.findViewById(R.id.button_date_picker_to);
        // The tag carries the field each button fills, so one shared listener serves both buttons.
        buttonFrom.setTag(editTextFrom);
        buttonTo.setTag(editTextTo);
        buttonFrom.setOnClickListener(buttonDatePicker);
        buttonTo.setOnClickListener(buttonDatePicker);

        mView.findViewById(R.id.button_export_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dialogView = mHomeActivity.getLayoutInflater().inflate(R.layout.dialog_save_file, null);
                dialogView.findViewById(R.id.layout_radio_btton).setVisibility(View.GONE);
                ((EditText)dialogView.findViewById(R.id.edit_file_name)).setText("m-Teresa_DataExport_"+ DateUtil.getCurrentDateTimeForFileName());
                // Tells the user that an empty selection exports all types; the download path is
                // appended in either case.
                if(mSelectedTemplate.size() <= 0){
                    ((TextView)dialogView.findViewById(R.id.text_explain)).setText(getString(R.string.msg_export_all_type)+"\n");
                }
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                ((TextView)dialogView.findViewById(R.id.text_explain)).append(getString(R.string.download_location)+path);
                new AlertDialog.Builder(mHomeActivity).setTitle(getString(R.string.data_export)).setView(dialogView)
                        .setNegativeButton(getString(R.string.btn_cancel), null)
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject paramJson = new JSONObject();
                        try {
                            // The class code filter is fixed; only the dates and type codes depend
                            // on user input.
                            paramJson.put("class_code",  "1.2.410.200055.140.3.1^^ISO");
                            String from = ((EditText)mView.findViewById(R.id.edit_from)).getText().toString();
                            String to = ((EditText)mView.findViewById(R.id.edit_to)).getText().toString();

                            // A date is sent only when DateUtil recognises it as yyyy-MM-dd; empty
                            // or other text leaves that end of the range open instead of failing.
                            String regexFrom = DateUtil.determineDateFormat(from);
                            String regexTo = DateUtil.determineDateFormat(to);
                            if(!StringUtil.isEmpty(regexFrom) && regexFrom.equals("yyyy-MM-dd")){
                                paramJson.put("from", from);
                            }
                            if(!StringUtil.isEmpty(regexTo) && regexTo.equals("yyyy-MM-dd")){
                                paramJson.put("to", to);
                            }
                            if(mSelectedTemplate.size() > 0){
                                // The list itself is the value, so the query receives every
                                // selected code under one key.
                                paramJson.put("type_code", mSelectedTemplate);
                            }
                        } catch (JSONException e) {
                            // A JSON failure is only logged; the task still runs with whatever
                            // keys were added before it.
                            e.printStackTrace();
                        }
                        final String fileName = ((EditText)dialogView.findViewById(R.id.edit_file_name)).getText().toString();
                        // Parameters are positional: index 0 is the filter and index 1 the file
                        // name, as doInBackground reads them.
                        new DataExportTask().execute(paramJson,fileName);
                    }
                })
                .show();
            }
        });
        return mView;
    }

    //Export DB to external storage CSV file
    public File scanData(Cursor cursor, String fileName){
        // Called from DataExportTask's background thread; the caller closes the cursor.
        Log.d(TAG, "scanData start");

        // DB columns to export in output order; location_path is not written itself but expanded
        // into the answers of the question file it points to.
        String[] dbColumns = new String[]{"patient_id_value",
                "patient_name",
                "patient_sex",
                "patient_birth_dttm",
                "patient_address",
                "patient_phone",
                "patient_guardian",
                "created_dttm",
                "location_path"
        };

        // Localised labels at the same positions as dbColumns, used for the second CSV header row.
        String[] dbColumnsHeader = new String[]{getString(R.string.id),
                getString(R.string.name),
                getString(R.string.sex),
                getString(R.string.birth_dttm),
                getString(R.string.address),
                getString(R.string.phone),
                getString(R.string.guardian),
                getString(R.string.created_dttm),
                getString(R.string.location)
        };

        // Shared across rows: key order is first-insertion order, which fixes the CSV column
        // order, and a key seen in any row becomes a column for every row.
        LinkedHashMap<String, String> headerMap = new LinkedHashMap<>();
        List<HashMap> contentList = new ArrayList<>();

        // Read once before the loop and passed to every question set.
        boolean showUID = ((CheckBox) mView.findViewById(R.id.check_show_uid)).isChecked();
        while (cursor.moveToNext()) {
            HashMap<String, String> rowMap = new HashMap<>();
            for (int i = 0; i < dbColumns.length; i++) {
                int index = cursor.getColumnIndex(dbColumns[i]);
                // Columns missing from the cursor are skipped and never get a header.
                if (index >= 0) {
                    String value = cursor.getString(index);
                    if (dbColumns[i].equals("location_path")) {
                        File xml = new File(MyKey.ROOT_PATH + value);
                        QuestionSet questionSet = new QuestionSet();
                        questionSet.importFromFile(xml);
                        LinkedHashMap<String, String> valueMap = new LinkedHashMap<>();
                        // headerMap goes in alongside valueMap, so the question set can add its
                        // header labels to the shared map while its values land in this row.
                        questionSet.getAllValueList(mLanguageCode, showUID, headerMap, valueMap);
                        for(String key : valueMap.keySet()){
                            rowMap.put(key, valueMap.get(key));
                        }
                    } else {
                        // Re-putting an existing key keeps its original position in the
                        // LinkedHashMap.
                        headerMap.put(dbColumns[i], dbColumnsHeader[i]);
                        // Null or empty values become an empty string, written as an empty quoted
                        // cell.
                        if (StringUtil.isEmpty(value)) {
                            value = "";
                        } else {
                            if (dbColumns[i].equals("patient_birth_dttm")) {
                                // Appends the age in whole years between birth and creation, e.g.
                                // born 1990-05-01 and created 2010-05-01 gives " (20)". It is left
                                // off when the day difference is negative.
                                String created = cursor.getString(cursor.getColumnIndex("created_dttm"));
                                // The day count uses the full stored value, before any time part
                                // is cut off.
                                int days = DateUtil.getDaysDiff(value, created);
                                // Keeps only the part before T, so a stored date-time shows as its
                                // date.
                                if (value.contains("T")) {
                                    value = value.substring(0, value.indexOf("T"));
                                }
                                if (days >= 0) {
                                    value += " (" + DateUtil.getAgeInYears(value, days) + ")";
                                }
                            }
                            if (dbColumns[i].equals("created_dttm")) {
                                // Stored creation times are treated as UTC text and rewritten in
                                // the user's chosen format.
                                value = DateUtil.convertUTCStringToUserSettingFormat(value, mHomeActivity);
                            }
                        }
                        rowMap.put(dbColumns[i], value);
                    }
                }
            }
            contentList.add(rowMap);
        }

        // Each character outside the class is replaced by an underscore; the default name's
        // hyphen, for instance, turns m-Teresa into m_Teresa.
        fileName = fileName.replaceAll("[^\uac00-\uD7A3xfe0-9a-zA-Z]","_");
        return exportToCSV(fileName, headerMap, contentList);
    }

    /**
     * Writes Downloads/title.csv, and FileWriter truncates any existing file of that name; returns
     * null when writing fails, which onPostExecute reports as a failure.
     */
    public File exportToCSV(String title, LinkedHashMap<String, String> headerMap, List<HashMap> contentList) {

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), title + ".csv");
        if(file.exists()){
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), title + ".csv");
        }
        FileWriter fw;
        try {
            fw = new FileWriter(file);
            //csv 헤더
            String headerCode = "";
            String headerMeaning = "";
            // The first header row holds the raw keys and the second the localised labels; every
            // header and data row ends with a trailing comma.
            for (String header : headerMap.keySet()) {
                headerCode += "\"" + header + "\",";
                headerMeaning += "\"" + StringUtil.escapeCsv(headerMap.get(header)) + "\",";
            }
            fw.append(headerCode + "\n");
            fw.append(headerMeaning + "\n");

            //csv 내용
            for (int i = 0; i < contentList.size(); i++) {
                // Columns follow headerMap order; a row without a key writes only a comma, leaving
                // an empty cell so later columns stay aligned.
                HashMap<String, String> map = contentList.get(i);
                for (String key : headerMap.keySet()) {
                    if (map.containsKey(key)) {
                        fw.append("\"" + StringUtil.escapeCsv(map.get(key)) + "\"");
                        fw.append(",");
                    } else {
                        fw.append(",");
                    }
                }
                fw.append("\n");
            }

            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Null is the failure signal that onPostExecute checks.
            file = null;
        }
        return file;
    }


    /**
     * Raw AsyncTask, so its parameters and result are plain Objects cast by position.
     */
    private class DataExportTask extends AsyncTask {
        private ProgressDialog mProgressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays up until onPostExecute dismisses it.
            mProgressDialog = new ProgressDialog(mHomeActivity);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] paramJson) {
            // The finally block closes the cursor even if scanData throws.
            Cursor cursor = getDb().getExportDocumentList((JSONObject)paramJson[0]);
            try {
                return scanData(cursor, paramJson[1].toString());
            } finally {
                cursor.close();
            }
        }

        @Override
        protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);

            mProgressDialog.dismiss();
            File file = (File)obj;
            // isFile also rejects a null result and a path that was not written as a file.
            if (file != null && file.isFile()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Hands the CSV to any app registered for text/csv through a file Uri; with none
                // installed, a toast is shown instead.
                intent.setDataAndType(Uri.fromFile(file), "text/csv");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mHomeActivity, getString(R.string.msg_error_open_viewer), Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(mHomeActivity, getString(R.string.msg_docset_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * One listener serves both date buttons; the target EditText comes from the clicked view's
     * tag.
     */
    View.OnClickListener buttonDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final EditText editText = (EditText) v.getTag();
            String tempDate = editText.getText().toString();
            // Defaults are today's date; Calendar months are 0-based, as are the picker's.
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // An empty field opens the picker at today.
            if(tempDate == null || tempDate.length() == 0) {
                new DatePickerDialog(mHomeActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is 0-based, hence the +1; the result matches the yyyy-MM-dd
                        // form the export accepts.
                        String msg = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                        editText.setText(msg);
                        editText.setError(null);
                    }
                }, year, month, day).show();
            }else{
                // Separators (dot, slash, hyphen) are removed, and the digits are read as a
                // four-digit year followed by an optional month and day.
                tempDate = tempDate.replaceAll("(\\.|\\/|\\-)","");
                // month becomes 1-based here to match the parsed text, and is turned back to
                // 0-based when the dialog is built.
                month++;
                try {
                if(tempDate.length() >= 4) {
                    year = Integer.valueOf(tempDate.substring(0,4));
                    tempDate = tempDate.substring(4, tempDate.length());
                    // The digits after the year decide the split: 5 gives month 5 with today's
                    // day; 57 is over 12, so month 5 and day 7; 123 gives month 12 and day 3; 512
                    // starts with 51 > 12, so month 5 and day 12; 1231 gives month 12 and day 31.
                    switch (tempDate.length()){
                        case 1:
                            month = Integer.valueOf(tempDate.substring(0,1));break;
                        case 2:
                            month = Integer.valueOf(tempDate.substring(0,2));
                            if(month > 12){
                                month = Integer.valueOf(tempDate.substring(0, 1));
                                day = Integer.valueOf(tempDate.substring(1, 2));
                            }
                            break;
                        case 3:
                            month = Integer.valueOf(tempDate.substring(0,2));
                            if(month > 12){
                                month = Integer.valueOf(tempDate.substring(0, 1));
                                day = Integer.valueOf(tempDate.substring(1, 3));
                            }else{
                                day = Integer.valueOf(tempDate.substring(2, 3));
                            }
                            break;
                        case 4:
                            month = Integer.valueOf(tempDate.substring(0,2));
                            day = Integer.valueOf(tempDate.substring(2, 4));
                            break;
                    }
                }else{
                    // Fewer than four digits are taken as the whole year, and month and day stay
                    // at today's.
                    year = Integer.valueOf(tempDate.substring(0,tempDate.length()));
                }
                } catch (NumberFormatException e) {
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH) + 1;
                    day = c.get(Calendar.DAY_OF_MONTH);
                }
                // The picker gets month-1 to return to 0-based months; a chosen date is written
                // back as yyyy-MM-dd and clears any error on the field.
                new DatePickerDialog(mHomeActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String msg = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                        editText.setText(msg);
                        editText.setError(null);
                    }
                }, year, month-1, day).show();
            }

        }
    };
}
