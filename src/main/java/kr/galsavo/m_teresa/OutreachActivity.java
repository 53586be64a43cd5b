/*
 * Runs the outreach screen for the signed-in group: it loads the group's outreach patient record,
 * lists that patient's docsets in a filterable table, and shows the questionnaire document of one
 * selected docset, or of every matching docset when the show-all box is ticked, in a QAFormView.
 * The fields selPatientKey, selDocsetKey and mShowAll are shared by all handlers. onCreate must
 * set the patient key before it builds the title radio buttons, the docset list and the form file
 * list, since each of these queries by that key. New, edited and reloaded documents open in
 * QAFormActivity, and onActivityResult stores completed or partial results and refreshes the
 * table. Language choice, PDF export and save-as-form actions hang off buttons that are rewired
 * each time a view is shown.
 */
package kr.galsavo.m_teresa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.model.Common;
import kr.galsavo.m_teresa.model.QAFormView;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.model.pdf.CreateDocumentPDF;
import kr.galsavo.m_teresa.model.table.WorklistTableView;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.DocsetUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutreachActivity extends MyAppActivity {

    private String TAG = this.getClass().getName();

    /**
     * Key of the outreach patient, read once in onCreate; stays 0 if that lookup throws, and every
     * docset and question-set query below is scoped by it.
     */
    private long selPatientKey;
    /**
     * Key of the docset currently shown in single mode; -1 when the filtered list is empty (see
     * getFirstDocsetKey), and read by the edit, language and launch handlers when they fire, not
     * when they are wired.
     */
    private long selDocsetKey;
    private WorklistTableView mDocsetTable;
    private QAFormView mQaformView;

    /**
     * When true, the form view holds a list of question sets, the overflow and edit buttons are
     * hidden, and the language and has-value handlers reload the list instead of a single set.
     */
    private boolean mShowAll = false;  // 조건충족 모두 조사

    @Override
    protected int getActivityViewID() {
        return R.layout.activity_outreach;
    }

    @Override
    protected Context getActivityContext() {
        return this;
    }

    /**
     * Always opens HomeActivity with call=2; the search key and the toast are added only for a
     * non-empty key, so an empty key just returns to the unfiltered home screen.
     */
    @Override
    protected void patientSearch(String key) {
        Intent intent = new Intent(OutreachActivity.this, HomeActivity.class);
        intent.putExtra("call", 2);

        if(!StringUtil.isEmpty(key)) {
            intent.putExtra("patientsSearchKey", key);
            Toast.makeText(this, getString(R.string.search_Patient) + ": " + key, Toast.LENGTH_SHORT).show();
            startActivity(intent);
        }
        else
            startActivity(intent);
    }

    @Override
    protected void backPressed() {
    }

    /**
     * Order matters here: the patient key must be resolved before the radio buttons, the docset
     * table and the form file list are built, because all three query by it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLayout();

        // The outreach colour replaces the default action bar background so this screen can be
        // told apart from the regular patient screens.
        ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.colorOutreach));
        // Set toolbar title
        ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(R.string.outreach);

        getSupportActionBar().setBackgroundDrawable(drawable);

        TextView groupInfo = (TextView) findViewById(R.id.text_group_info);
        groupInfo.setText(getSession().getvGroupName());

        // The outreach patient is looked up by a fixed identifier within the current group instead
        // of being chosen by the user.
        JSONObject patientObj = getDb().getPatientLocal("@@outreach", getSession().getvGroupKey());

        try {
            selPatientKey = patientObj.getLong("patient_key");
            // A negative key means the group has no outreach patient, so the screen closes with a
            // message instead of showing an empty list.
            if (selPatientKey < 0) {
                Toast.makeText(this, R.string.msg_outreach_patient_not_exist, Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDocsetTable = (WorklistTableView) findViewById(R.id.layout_docset_list);
        mQaformView = (QAFormView) findViewById(R.id.qaform_view);


        ((CheckBox) findViewById(R.id.toggle_show_condition)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking switches to list mode: the edit button is hidden and disabled because
                // there is no single docset to edit, and showAllQuestionSet rebuilds the view from
                // every matching docset.
                mShowAll = isChecked;
                if (mShowAll) {
                    findViewById(R.id.button_docset_edit).setVisibility(View.GONE);
                    findViewById(R.id.button_docset_edit).setEnabled(false);
                    showAllQuestionSet(null);
                    // A key of -1 clears the row highlight, since the list view now stands for
                    // every matching docset at once.
                    mDocsetTable.setSelectedItemKey(-1);
                    buttonView.setTypeface(Typeface.DEFAULT_BOLD);
                }
                else {
                    // Unticking restores the previously selected docset's highlight and reloads
                    // just that one question set.
                    buttonView.setTypeface(Typeface.DEFAULT);
                    mDocsetTable.setSelectedItemKey(selDocsetKey);
                    showOneQuestionSet(selDocsetKey, null);
                }
            }
        });

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup_detail);

        // One radio button is added per docset title returned for this patient, and each button's
        // tag later serves as the title filter.
        JSONArray titles = getDb().getDocsetTitles(selPatientKey);
        drawRadioButtons(radioGroup, titles);

        // The table must be configured and filled before its cursor count is read for the label
        // below.
        displayDocsetList();
        RadioButton radioButton = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
        TextView docsetSelectText = (TextView) findViewById(R.id.text_selected_docset);
        // The label combines the checked button's text with the raw row count, e.g. "Exam(12)";
        // the radio listener later caps this at "100+".
        docsetSelectText.setText(radioButton.getText()+"("+mDocsetTable.getBodyAdapterCursor().getCount()+")");


        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                ((CheckBox) findViewById(R.id.toggle_show_condition)).setChecked(false);
                // If the show-all box was ticked, the uncheck above has already fired its
                // listener, which reloaded the old docset; the code below then replaces that view.
                // Every button is reset to the normal typeface so that only the newly checked one
                // ends up bold.
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child instanceof RadioButton) {
                        ((RadioButton) child).setTypeface(Typeface.DEFAULT);
                    }
                }
                RadioButton selectedButton = (RadioButton) group.findViewById(checkedId);
                selectedButton.setTypeface(selectedButton.isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // The tag picks the filter: "all" keeps only the patient filter, "today" adds a
                // created-date filter using the SQL expression date('now'), and any other tag is
                // matched against docset_title.
                String query = selectedButton.getTag().toString();

                // Filters are cleared and rebuilt from scratch, so the patient key must be
                // re-added every time or the list would span all patients.
                mDocsetTable.removeAllSearch();
                mDocsetTable.addSearch("patient_key", String.valueOf(selPatientKey));
                if (query.equals("all")) {
                    // do nothing
                }else if (query.equals("today")) {
                    mDocsetTable.addSearch("created_dttm", "date('now')");
                }
                else {
                    mDocsetTable.addSearch("docset_title", query);
                }
                // After changeData the table holds the new rows; the first one, the newest given
                // the descending date sort, becomes the selection, or -1 when nothing matches.
                mDocsetTable.changeData();

                selDocsetKey = getFirstDocsetKey();

                mDocsetTable.setSelectedItemKey(selDocsetKey);
                showOneQuestionSet(selDocsetKey, null);

                String count;
                // Counts of 100 or more are shown as "100+", e.g. 150 rows give "Title (100+) ",
                // while 37 rows give "Title (37) ".
                if(mDocsetTable.getBodyAdapterCursor().getCount()>= 100)
                    count = "100+";
                else
                    count =  String.valueOf(mDocsetTable.getBodyAdapterCursor().getCount());
                TextView docsetSelectText = (TextView) findViewById(R.id.text_selected_docset);
                docsetSelectText.setText(selectedButton.getText() + " (" + count +") ");
            }
        });

        ((CheckBox) findViewById(R.id.check_has_value)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The has-value flag is set before reloading, so the reload applies it; the reload
                // matches the current mode, a list when show-all is on and a single set otherwise.
                if(isChecked) {
                    mQaformView.setHasValueMode(true);
                }
                else{
                    mQaformView.setHasValueMode(false);
                }

                if(mShowAll) {
                    mQaformView.loadQuestionSetList();
                }
                else{
                    mQaformView.loadQuestionSet();
                }
            }
        });

        // Hands the form view every questionnaire file this patient has, regardless of the current
        // filter.
        setXmlFilesToQaformView();

    }

    /**
     * Builds one equal-weight, fixed-width, single-line toggle button per title; the radio circle
     * is replaced by a transparent drawable and the selector background shows the checked state. A
     * row without docset_title gets an empty title and tag, and a row that fails to parse is
     * skipped while the rest are still added.
     */
    private void drawRadioButtons(RadioGroup radioGroup, JSONArray titles) {
        for (int i = 0; i < titles.length(); i++) {
            try {
                JSONObject docset = titles.getJSONObject(i);

                String title = "";
                if (docset.has("docset_title")) {
                    title = docset.getString("docset_title");
                }

                RadioButton radioButton = new RadioButton(this);
                radioButton.setText(title);
                radioButton.setTag(title);
                radioButton.setSingleLine(true);

                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                radioButton.setWidth((int) this.getResources().getDimension(R.dimen.dp100));
                int padding = (int) this.getResources().getDimension(R.dimen.dp8);
                radioButton.setPadding(padding, padding, padding, padding);

                radioButton.setButtonDrawable(android.R.color.transparent);
                radioButton.setBackgroundResource(R.drawable.selector_btn_radio);

                radioButton.setGravity(Gravity.CENTER);
                radioButton.setLayoutParams(params);
                radioButton.setTextColor(getResources().getColorStateList(R.color.selector_btn_radio_text));
                radioGroup.addView(radioButton);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Configures the docset table for outreach mode with four columns whose keys, titles and
     * weights are parallel arrays of equal length, sorted newest first; setHeader and setBody
     * follow the column settings they use.
     */
    private void displayDocsetList() {
        mDocsetTable.setIsOutreach(true);
        mDocsetTable.setColumnKey(new String[]{"rowid", "created_dttm", "docset_title", "docset_comments"});
        mDocsetTable.setColumnTitle(new String[]{"No", getString(R.string.created_dttm), getString(R.string.form_type), getString(R.string.comments)});
        mDocsetTable.setColumnWeight(new float[]{0.2f, 1, 1, 0.5f});
        mDocsetTable.setSort(new String[]{"created_dttm", "desc"});
        mDocsetTable.setHeader();
        mDocsetTable.setBody(1);

        mDocsetTable.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((CheckBox) findViewById(R.id.toggle_show_condition)).setChecked(false);
                // A row click always leaves show-all mode, because a tapped row stands for exactly
                // one docset.
                mShowAll = false;

                if (!mShowAll) {
                    LinearLayout docsetInfo = (LinearLayout) view;
                    // Each row view carries in its tag a cursor positioned on that row, from which
                    // the docset key and title are read.
                    Cursor cursor = (Cursor) docsetInfo.getTag();

                    selDocsetKey = cursor.getLong(cursor.getColumnIndex("docset_key"));
                    String title = cursor.getString(cursor.getColumnIndex("docset_title"));
                    ((TextView) findViewById(R.id.text_docset_title)).setText(title);

                    mDocsetTable.setSelectedItemKey(selDocsetKey);
                    showOneQuestionSet(selDocsetKey, null);
                }
            }
        });
    }

    /**
     * Reads the first row of the current table contents, which is the newest given the descending
     * created_dttm sort, sets the title label from it and returns its docset_key. An empty table
     * clears the label and returns -1.
     */
    public long getFirstDocsetKey() {

        long key;
        if (mDocsetTable.getBodyAdapter().getCount() > 0) {
            Cursor cursor = (Cursor) mDocsetTable.getItem(0);
            key = cursor.getLong(cursor.getColumnIndex("docset_key"));
            String title = cursor.getString(cursor.getColumnIndex("docset_title"));
            ((TextView) findViewById(R.id.text_docset_title)).setText(title);
        } else {
            ((TextView) findViewById(R.id.text_docset_title)).setText("");
            key = -1;
        }
        return key;
    }

    /**
     * Loads a docset's documents and displays the first one with the questionnaire class code and
     * status "A" or "T". The display flag stops any later match from being loaded, so later
     * matches and every other document with a document_title go into the attachment map as
     * title-to-path entries. possibleDisplay, when non-empty, overrides the document's own
     * language code.
     */
    private void showOneQuestionSet(long docsetKey, String possibleDisplay) {
        long userKey = getSession().getSignInUserKey();
        SharedPreferences pref = getSharedPreferences(Session.getSessionPreName(userKey), MODE_PRIVATE);

        boolean isNull = true;
        boolean display = true;

        JSONArray docList = getDb().getDocumentListLocal(docsetKey, false, true);
        Map<String, String> attachmentMap = new HashMap<>();

        String language = "";
        File resultDir = new File("");
        QuestionSet qs = new QuestionSet();

        for (int i = 0; i < docList.length(); i++) {
            try {
                JSONObject obj = docList.getJSONObject(i);
                String docClass = "";

                if (obj.has("class_code")) {
                    docClass = obj.getString("class_code");
                }

                // A document with no status counts as "D", which never matches the displayed
                // statuses, so it can only end up in the attachment map.
                String docstatus = "D";
                if (obj.has("document_status")) {
                    docstatus = obj.getString("document_status");
                }

                if (docClass.equals("1.2.410.200055.140.3.3^^ISO") && (docstatus.equals("A") || docstatus.equals("T")) && display) {
                    String filename = obj.getString("location_path");
                    // Files stored with an XML mime type but no extension get ".xml" appended,
                    // e.g. "forms/ab12" with mime "text/xml" becomes "forms/ab12.xml".
                    if (obj.getString("mime_type").contains("xml") && !filename.contains(".xml")) {
                        filename += ".xml";
                    }
                    File file = new File(MyKey.ROOT_PATH + "/" + filename);
                    // The parent directory of the form file is kept as the result directory so
                    // that files referenced by the questionnaire resolve next to it.
                    resultDir = file.getAbsoluteFile().getParentFile();
                    qs.setCreatedDttm(obj.getString("created_dttm"));
                    qs.importFromFile(file);

                    qs.setResultDir(resultDir);

                    // Language precedence: an explicit possibleDisplay beats the document's
                    // language_code, and when both are empty the saved DOCUMENT_LANGUAGE_SET
                    // preference is used, falling back to the current app language.
                    if (obj.has("language_code")) {
                        language = obj.getString("language_code");
                    } else {
                        language = "";
                    }

                    if (possibleDisplay != null && !possibleDisplay.isEmpty()) {
                        language = possibleDisplay;
                    }

                    if (StringUtil.isEmpty(language)) {
                        language = pref.getString("DOCUMENT_LANGUAGE_SET", LanguageSelector.getCurrentLanguage());
                    }

                    List<String> languageList = qs.getLanguageList();

                    // The language, edit and overflow buttons are rewired for this document, so
                    // their handlers capture this question set, language and directory.
                    setLanguageButton(languageList, false);

                    setDocsetEditButtonEnable(docstatus);

                    setOverFlowButton(qs, language, qs.getResultDir().getPath());
                    ((Button) findViewById(R.id.button_docset_language)).setText("[" + language + "]");

                    // The soft keyboard is hidden so it does not cover the newly loaded form.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mQaformView.getWindowToken(), 0);

                    isNull = false;
                    display = false;

                } else {
                    if (obj.has("document_title")) {
                        Log.d(TAG, obj.getString("document_uid"));

                        attachmentMap.put(obj.getString("document_title"), obj.getString("location_path"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // isNull stays true when no document qualified, including an empty list such as the one
        // for key -1, so the form is cleared with a message instead of showing stale content.
        if (isNull) {
            Toast.makeText(this, getString(R.string.msg_no_medical_record), Toast.LENGTH_SHORT).show();
            mQaformView.clear();
        } else {
            // The language and attachment map are set before the question set so they are in place
            // when it is handed over; the has-value mode then follows the checkbox.
            mQaformView.setViewMode(true);

            mQaformView.setLanguage(language);
            mQaformView.setLegacyInfoMap(attachmentMap);
            mQaformView.setQuestionSet(qs);

            if(((CheckBox)findViewById(R.id.check_has_value)).isChecked()){
                mQaformView.setHasValueMode(true);
            }
            else{
                mQaformView.setHasValueMode(false);
            }
        }
    }


    /**
     * Builds list mode from every questionnaire document of the patient that matches the checked
     * radio button's filter, using the same "today", title and "all" rules as the radio listener
     * but with "s."-prefixed column names. prefLanguage, when non-empty, fixes the display
     * language; otherwise the first row's language_code sets it, or the current app language when
     * that row has none.
     */
    private void showAllQuestionSet(String prefLanguage) {

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup_detail);
        RadioButton selectedButton = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
        String docsetTitle = selectedButton.getTag().toString();

        JSONObject searchObj = new JSONObject();
        try {
            if (docsetTitle.equals("today")) {
                searchObj.put("s.created_dttm", "date('now')");
            } else if (!StringUtil.isEmpty(docsetTitle) && !docsetTitle.equals("all") && !docsetTitle.equals("today")) {
                searchObj.put("s.docset_title", docsetTitle);
            }
            ((TextView) findViewById(R.id.text_docset_title)).setText(selectedButton.getText() + " (" + getString(R.string.show_all) + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Cursor cursor = getDb().getQuestionSetList(selPatientKey, searchObj, "1.2.410.200055.140.3.3^^ISO");

        List<QuestionSet> listQuestionSet = new ArrayList<>();
        List<String> languageList = new ArrayList<>();
        String language = prefLanguage;
        // Each row becomes its own QuestionSet with a localized creation time and status, and its
        // languages are pooled so the language button offers every language used by any of them.
        while (cursor.moveToNext()) {
            QuestionSet qs = new QuestionSet();
            String path = cursor.getString(cursor.getColumnIndex("location_path"));

            File file = new File(MyKey.ROOT_PATH + path);

            qs.importFromFile(file);
            qs.setResultDir(file.getParentFile());
            qs.setCreatedDttm(DateUtil.convertUTCStringToUserSettingFormat(cursor.getString(cursor.getColumnIndex("created_dttm")),this));
            qs.setStatus(cursor.getString(cursor.getColumnIndex("document_status")));
            listQuestionSet.add(qs);
            languageList.addAll(qs.getLanguageList());

            String temp = cursor.getString(cursor.getColumnIndex("language_code"));

            // The first row decides the language when none was given
            if(StringUtil.isEmpty(language)){
                if(StringUtil.isEmpty(temp)){
                    language = LanguageSelector.getCurrentLanguage();
                }
                else{
                    language = temp;
                }
            }
        }

        // Duplicates are removed through a HashSet; the sort runs after the list is handed to
        // setLanguageButton but still applies, because that list is only turned into the dialog
        // items when the button is clicked.
        List<String> uniqueLangList = new ArrayList<String>(new HashSet(languageList));
        ((Button) findViewById(R.id.button_docset_language)).setText("[" + language + "]");
        setLanguageButton(uniqueLangList, true);
        Collections.sort(uniqueLangList);

        // In show-all mode setOverFlowButton hides the button, so the null question set and path
        // are never used.
        setOverFlowButton(null, language, null);

        // The view is cleared before the list is set so no single-set content from the previous
        // mode remains.
        mQaformView.clear();
        mQaformView.setViewMode(true);
        mQaformView.setLanguage(language);

        mQaformView.setQuestionSetList(listQuestionSet);

        if(((CheckBox)findViewById(R.id.check_has_value)).isChecked()){
            mQaformView.setHasValueMode(true);
        }
        else{
            mQaformView.setHasValueMode(false);
        }
        cursor.close();
    }

    /**
     * Collects the file of every questionnaire document of the patient, with no docset filter,
     * joining the root path and stored location with a separator, and passes the list to the form
     * view.
     */
    public void setXmlFilesToQaformView(){
        Cursor cursor = getDb().getQuestionSetList(selPatientKey, null, "1.2.410.200055.140.3.3^^ISO");
        List<File> listQuestionSet = new ArrayList<>();

        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex("location_path"));
            File file = new File(MyKey.ROOT_PATH + File.separator + path);
            listQuestionSet.add(file);
        }
        cursor.close();
        mQaformView.setQuestionSetFileList(listQuestionSet);
    }

    /**
     * Shows and enables the edit button and rewires it to reopen the selected docset; the click
     * reads selDocsetKey when it fires, so it always targets the current selection.
     */
    public void setDocsetEditButtonEnable(final String docstatus) {
        final Button editButton = (Button) findViewById(R.id.button_docset_edit);
        editButton.setEnabled(true);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every document in the docset whose status is not "D" is reopened through
                // callQAFormActivity; an empty list gets a message instead.
                JSONArray docList = getDb().getDocumentListLocal(selDocsetKey, true, true);
                if (docList.length() > 0) {
                    for (int i = 0; i < docList.length(); i++) {
                        try {
                            JSONObject doc = docList.getJSONObject(i);
                            if (doc.has("document_status")) {
                                String status = doc.getString("document_status");
                                if (!status.equals("D")) {
                                    callQAFormActivity(doc.getString("location_path"), selDocsetKey, status);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(OutreachActivity.this, getString(R.string.msg_no_xml), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * In show-all mode the overflow button is hidden and disabled; otherwise it opens a popup menu
     * whose actions use the question set, language and directory captured at the time of this
     * call.
     */
    public void setOverFlowButton(final QuestionSet finalQuestionSet, final String language, final String path) {

        final Button overflowButton = (Button) findViewById(R.id.button_docset_overflow);

        if (mShowAll) {
            overflowButton.setEnabled(false);
            overflowButton.setVisibility(View.GONE);
        }
        else {
            overflowButton.setEnabled(true);
            overflowButton.setVisibility(View.VISIBLE);

            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(OutreachActivity.this, overflowButton);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.detail_popup_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemID = item.getItemId();
                            switch (itemID) {
                                case R.id.save_as_form:
                                    // Save-as-form needs a concrete question set; with a null one,
                                    // as passed in show-all mode, the item does nothing.
                                    if (finalQuestionSet != null) {
                                        final View dialogView = getLayoutInflater().inflate(R.layout.view_save_as_new_form, null);

                                        TextView nameView = (TextView) dialogView.findViewById(R.id.text_message);

                                        // A fresh unique id names the copy, and the dialog shows
                                        // both the source and new file names, e.g. "Survey
                                        // (ab12.xml)" and "Survey (copied) (cd34.xml)".
                                        String id = Common.randomUID();
                                        final String title = finalQuestionSet.getTitle() + " (" + getString(R.string.copied) + ")";
                                        nameView.setText(getString(R.string.original_form) + " : " + finalQuestionSet.getTitle() + " (" + finalQuestionSet.getUniqueId() + ".xml) \n\n" + getString(R.string.new_form) + ": " + title + " (" + id + ".xml)");
                                        final String newUid = id;

                                        AlertDialog.Builder builder = new AlertDialog.Builder(OutreachActivity.this);
                                        builder
                                                .setTitle(getResources().getString(R.string.save_document_as_form))
                                                .setView(dialogView)
                                                .setNegativeButton(getResources().getString(R.string.btn_cancel), null)
                                                .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        CheckBox check = (CheckBox) dialogView.findViewById(R.id.check_save_value);
                                                        boolean save = check.isChecked();

                                                        // The copy gets the suffixed title, every display
                                                        // string in every language gets the same suffix, and
                                                        // the new unique id becomes its file name.
                                                        finalQuestionSet.setTitle(title);

                                                        Map<String, String> displayMap = finalQuestionSet.getDisplayMap();
                                                        Set<String> keys;
                                                        keys = displayMap.keySet();
                                                        Iterator<String> keysIter = keys.iterator();
                                                        String lang = "";
                                                        while (keysIter.hasNext()) {
                                                            lang = keysIter.next();
                                                            finalQuestionSet.setDisplay(lang, displayMap.get(lang) + " (" + getString(R.string.copied) + ")");
                                                        }

                                                        finalQuestionSet.setUniqueId(newUid);

                                                        // Leaving the checkbox clear strips all answers so
                                                        // the copy is a blank form; ticking it keeps answers
                                                        // but drops audio and image values.
                                                        if (!save) {
                                                            finalQuestionSet.removeAllValues();
                                                        } else {
                                                            finalQuestionSet.removeAudioImageValues();
                                                        }

                                                        // The copy is written as <uniqueId>.xml into the
                                                        // outreach form directory, the same folder
                                                        // setFormTitlesValues scans, so it appears among the
                                                        // new-document choices.
                                                        finalQuestionSet.setResultDir(new File(getSession().getOutreachFormDirPath()));
                                                        finalQuestionSet.exportToFile(new File(getSession().getOutreachFormDirPath(), finalQuestionSet.getUniqueId() + ".xml"));

                                                        Toast.makeText(OutreachActivity.this, getString(R.string.msg_form_saved_success), Toast.LENGTH_SHORT).show();
                                                    }
                                                }).show();
                                    }
                                    break;
                                case R.id.create_document_pdf:
                                    // PDF export is offered only from KitKat on; older versions
                                    // get a not-supported message.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        final View inner = getLayoutInflater().inflate(R.layout.dialog_save_file, null);
                                        RadioButton radioShow = (RadioButton) inner.findViewById(R.id.radio_show);
                                        radioShow.setText(getString(R.string.include_image));
                                        String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

                                        TextView explain = (TextView) inner.findViewById(R.id.text_explain);
                                        explain.setText(getString(R.string.download_location) + downloadDir);

                                        EditText filenameEdit = (EditText) inner.findViewById(R.id.edit_file_name);
                                        // The default file name is the form title plus a
                                        // timestamp, and it can be edited in the dialog before
                                        // confirming.
                                        filenameEdit.setText(finalQuestionSet.getTitle() + "_" + DateUtil.getCurrentDateTimeForFileName());

                                        AlertDialog alertDialog = new AlertDialog.Builder(OutreachActivity.this)
                                                .setTitle(getString(R.string.create_document_pdf))
                                                .setView(inner)
                                                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        final ProgressDialog myDialog = new ProgressDialog(OutreachActivity.this);
                                                        myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                        myDialog.setMessage(getString(R.string.loading));
                                                        myDialog.setCanceledOnTouchOutside(false);
                                                        myDialog.show();
                                                        // PDF drawing and writing run on a worker thread
                                                        // behind a spinner so the UI thread is not blocked;
                                                        // the file name and image option are read from the
                                                        // dialog at that point.
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                String filename = ((EditText) inner.findViewById(R.id.edit_file_name)).getText().toString();
                                                                CreateDocumentPDF generator = new CreateDocumentPDF(OutreachActivity.this, finalQuestionSet, null);
                                                                generator.setQuestionSetDirPath(path);

                                                                boolean includeImage = (((RadioButton) inner.findViewById(R.id.radio_show)).isChecked());
                                                                generator.drawPDF(language, includeImage, getSession().getvGroupName());

                                                                // Every character outside the allowed set is
                                                                // replaced with "_" before ".pdf" is added, e.g. "a
                                                                // b/c" becomes "a_b_c.pdf", and the file goes to the
                                                                // public Downloads folder.
                                                                File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename.replaceAll("[^가-힣xfe0-9a-zA-Z]", "_") + ".pdf");
                                                                pdfFile = generator.writePDF(pdfFile);

                                                                myDialog.dismiss();
                                                                generator.openPDF(pdfFile);
                                                            }
                                                        }).start();
                                                    }
                                                }).setNegativeButton(getString(R.string.btn_cancel), null).show();
                                    } else {
                                        Toast.makeText(OutreachActivity.this, getString(R.string.msg_not_supported), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }
    }

    /**
     * Enables the language button only when at least one language is known; showAll decides
     * whether a choice reloads the list view or the selected docset.
     */
    public void setLanguageButton(final List<String> languageList, final Boolean showAll) {
        if (languageList.size() > 0) {
            findViewById(R.id.button_docset_language).setEnabled(true);
            findViewById(R.id.button_docset_language).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final String[] languageCodeArray = languageList.toArray(new String[languageList.size()]);
                    List<String> displayList = new ArrayList<>();
                    String display;

                    // Only the labels are normalized: "kh" becomes "km" and longer codes keep
                    // their first two letters, e.g. "en-US" shows as "[en] English (English) ".
                    // The reassigned loop variable leaves the array alone, so the raw code is what
                    // gets selected.
                    for (String lang : languageCodeArray) {
                        if (lang.equals("kh")) {
                            lang = "km";
                        } else if (lang.length() > 2) {
                            lang = lang.substring(0, 2);
                        }
                        Locale locale = new Locale(lang);
                        display = "[" + lang + "] " + locale.getDisplayLanguage(locale) + " (" + locale.getDisplayLanguage(new Locale("en")) + ") ";
                        displayList.add(display);
                    }

                    final String[] languageArray = displayList.toArray(new String[displayList.size()]);
                    new AlertDialog.Builder(OutreachActivity.this)
                            .setTitle(getString(R.string.msg_select_form_language))
                            .setItems(languageArray, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The chosen raw code reloads the view, labels the button and
                                    // is stored as DOCUMENT_LANGUAGE_SET, so later views and new
                                    // documents default to it.
                                    String language = languageCodeArray[whichButton];
                                    if (showAll) {
                                        showAllQuestionSet(language);
                                    } else {
                                        showOneQuestionSet(selDocsetKey, language);
                                    }
                                    ((Button) findViewById(R.id.button_docset_language)).setText("[" + language + "]");

                                    getPref().edit().putString("DOCUMENT_LANGUAGE_SET", language).commit();
                                }
                            }).setNegativeButton(R.string.btn_cancel, null).show();
                }
            });
        } else {
            findViewById(R.id.button_docset_language).setEnabled(false);
        }
    }

    /**
     * Dispatches the screen's icon buttons; the form titles and paths are gathered on every click
     * so newly saved forms appear immediately.
     */
    public void iconOnclick(View v) {
        final ArrayList<String> form_titles = new ArrayList<>();
        final ArrayList<String> form_values = new ArrayList<>();
        setFormTitlesValues(form_titles, form_values);
        Intent intent;
        switch (v.getId()) {
            case R.id.button_new_document:
                // The quick new-document button uses the first template found; with no templates
                // it does nothing.
                if (form_values.size() > 0) {
                    callQAFormActivity(form_values.get(0), -1, null);
                }
                break;
            case R.id.button_new_document_dialog:
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.msg_select_docset_type)) // select document type
                        .setItems(form_titles.toArray(new String[form_titles.size()]), new DialogInterface.OnClickListener() {
                            // The dialog index maps directly into form_values because
                            // setFormTitlesValues fills both lists in step.
                            public void onClick(DialogInterface dialog, int which) {
                                String path = form_values.get(which);
                                callQAFormActivity(path, -1, null);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.btn_cancel), null)
                        .show();
                break;
            case R.id.button_time_series_display:
                intent = new Intent(this, TimeSeriesDisplayActivity.class);
                intent.putExtra("patient_info", selPatientKey);
                intent.putExtra("isOutreach",true);
                startActivity(intent);
                break;
            case R.id.edit_form :
                intent = new Intent(getActivityContext(), FormManagerActivity.class);
                intent.putExtra("isOutreach", true);
                startActivity(intent);
                break;
            case R.id.edit_time_series :
                intent = new Intent(getActivityContext(), TimeSeriesManagerActivity.class);
                intent.putExtra("isOutreach", true);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Fills two parallel lists, display title at index i and file path at index i, from every file
     * in the outreach form directory whose name contains ".xml". Titles are in the current app
     * language, and the order follows File.listFiles, which is not guaranteed. A missing directory
     * leaves both lists empty.
     */
    public void setFormTitlesValues(ArrayList<String> titles, ArrayList<String> values) {

        String outreachDirPath = getSession().getOutreachFormDirPath();

        final File folder = new File(outreachDirPath);
        if (folder.isDirectory()) {
            for (final File fileEntry : folder.listFiles()) {
                if(fileEntry.isFile()&& fileEntry.getName().contains(".xml")) {
                    QuestionSet qs = new QuestionSet();
                    qs.importQuestionSetInfo(fileEntry);
                    String language = LanguageSelector.getCurrentLanguage();
                    String title = qs.getDisplay(language);
                    titles.add(title);
                    values.add(fileEntry.getPath());
                }
            }
        }
    }

    /**
     * A negative docsetKey creates a new document from a template path given in full, writing into
     * the temp directory under a fresh docset uid. Otherwise the stored path is relative to the
     * root path, results go beside the source file, and the docset key sent is selDocsetKey.
     * Status "A" reopens the docset in edit mode under its existing uid, while any other status
     * gets a fresh uid.
     */
    private void callQAFormActivity(String origQApath, long docsetKey, String status) {
        Intent intent = new Intent(this, QAFormActivity.class);
        long userKey = getSession().getSignInUserKey();
        SharedPreferences pref = getSharedPreferences(Session.getSessionPreName(userKey), MODE_PRIVATE);
        String language = pref.getString("DOCUMENT_LANGUAGE_SET", LanguageSelector.getCurrentLanguage());
        File origQAForm;
        // The display language comes from the saved preference, falling back to the current app
        // language.
        intent.putExtra("DisplayLang", language);

        if (docsetKey < 0) {
            origQAForm = new File(origQApath);
            intent.putExtra("ResultDir", new File(MyKey.TEMP_DIR_PATH));
            intent.putExtra("ActionMode", QAFormActivity.CREATE_FROM_FILE);
            intent.putExtra("DocSetUid", Common.randomUID());
        } else {
            origQAForm = new File(MyKey.ROOT_PATH + origQApath);
            intent.putExtra("ActionMode", QAFormActivity.RELOAD_FROM_FILE);
            intent.putExtra("ResultDir", new File(origQAForm.getParent()));
            intent.putExtra("DocSetKey", selDocsetKey);

            if (status.equals("A")) {
                intent.putExtra("EditMode", true);
                intent.putExtra("DocSetUid", getDb().getDocsetUid(selDocsetKey));
            } else {
                intent.putExtra("DocSetUid", Common.randomUID());
            }
        }

        intent.putExtra("SourceDir", new File(origQAForm.getParent()));
        intent.putExtra("SourceFilename", origQAForm.getName());

        // Patient data and the full list of the patient's questionnaire files are sent only for a
        // positive patient key.
        if (selPatientKey > 0) {
            JSONObject patientObj = getDb().getPatientLocal(selPatientKey);

            Cursor cursor = getDb().getQuestionSetList(selPatientKey, null, "1.2.410.200055.140.3.3^^ISO");
            List<String> listQuestionSet = new ArrayList<>();

            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("location_path"));
                listQuestionSet.add(MyKey.ROOT_PATH + path);
            }
            cursor.close();

            intent.putExtra("QuestionSetFiles", listQuestionSet.toArray(new String[listQuestionSet.size()]));
            intent.putExtra("PatientKey", patientObj.toString());
        }

        // The current UTC time is sent as the service start, and the request code ties the result
        // back to onActivityResult.
        intent.putExtra("ServiceStartTime", DateUtil.getTodayUTC());
        startActivityForResult(intent, MyKey.REQUESTCODE_QAFORM_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only completed or partial results are saved under the questionnaire class code, after
        // which the table is refreshed so the new or updated docset appears; any other result code
        // changes nothing.
        if (requestCode == MyKey.REQUESTCODE_QAFORM_ACTIVITY) {
            switch (resultCode) {
                case QAFormActivity.COMPLETED:
                case QAFormActivity.PARTIAL:
                    DocsetUtil.saveDocsetLocal(this, data.getExtras(), resultCode, "1.2.410.200055.140.3.3^^ISO");
                    ((WorklistTableView) findViewById(R.id.layout_docset_list)).changeData();
                    break;
                default:
                    break;

            }
        }
    }

}
