/*
 * Lists, installs and shares XML question forms for either the general or the outreach area,
 * chosen by whether the launching intent carries an "isOutreach" extra. Three lists draw on shared
 * state: a Basic list of forms bundled as assets, built by a background task; an Extended list
 * backed by a database cursor of documents stored under a template patient; and an Installed list
 * of files in LOCAL_ROOT_PATH. Installing copies a form from assets or from an Extended document's
 * file into LOCAL_ROOT_PATH on a background task, then rebinds the lists so download buttons hide.
 * Editing, creating and viewing hand off to QAFormActivity. onCreate must set both root paths and
 * mTemplatePatientKey before any adapter or task reads them.
 */
package kr.galsavo.m_teresa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.model.AssetFile;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.DocsetUtil;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getSession(), getDb(), mToolbar and initLayout() are used here without being declared, so they
 * come from the MyAppActivity base class.
 */
public class FormManagerActivity extends MyAppActivity {

    /**
     * Log tag
     */
    private String TAG = getClass().getName();

    /**
     * General Form asset & local root path constants
     */
    private String GENERAL_FORM = "form/general";

    /**
     * Outreach Form asset & local root path constants
     */
    private String OUTREACH_FORM = "form/outreach";

    /**
     * Asset & local root path
     */
    private String ASSET_ROOT_PATH;
    /**
     * Every assignment ends this path with File.separator, because file names are appended to it
     * directly (LOCAL_ROOT_PATH + fileName) in the install task and in the adapters' existence
     * checks.
     */
    private String LOCAL_ROOT_PATH;

    /**
     * Variables for Asset File View
     */
    private ArrayList<AssetFile> mAssetArray;
    /**
     * Assigned only when GetAssetList finishes. Until then mBasicListAdapter is also null, which
     * is why code outside that task null-checks it before notifying.
     */
    private ListView mAssetListView;

    /**
     * local or asset file adapters
     */
    private BasicListAdapter mBasicListAdapter;
    /**
     * Created in onCreate over the list returned by getLocalLibrary. refreshLocalAdapter later
     * replaces its contents in place rather than building a new adapter.
     */
    private InstalledListAdapter mInstalledListAdapter;

    /**
     * Asset - extended list adapter
     */
    private ExtendedListAdapter mExtendedAdapter;

    /**
     * Selected local form directory (General/Outreach)
     */
    private File mSelectedFormDir;

    /**
     * Current display language
     */
    private String mLanguage = LanguageSelector.getCurrentLanguage();

    /**
     * Language array
     */
    private ArrayList<String> mLanguageArray = new ArrayList<String>();

    /**
     * template patient key
     */
    private long mTemplatePatientKey = -1;

    /**
     * Coming back from QAFormActivity or any other screen rescans the local directory, so forms
     * saved or deleted there show up. Passing null keeps the current root paths.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        refreshAllList(null);
    }

    /**
     * changeCursor(null) closes the cursor the Extended adapter currently holds, releasing it
     * before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (mExtendedAdapter != null) {
            mExtendedAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();

        // (1) Define directory dependent on general/outreach forms
        if (getIntent().hasExtra("isOutreach")) {
            // In outreach mode, assets are read from form/outreach and installed files go to the
            // session's outreach form directory. The toolbar is recoloured and retitled to match.
            ASSET_ROOT_PATH = OUTREACH_FORM;
            LOCAL_ROOT_PATH = getSession().getOutreachFormDirPath() + File.separator;
            mSelectedFormDir = new File(getSession().getOutreachFormDirPath());

            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.colorOutreach));
            TextView title = (TextView)mToolbar.findViewById(R.id.toolbar_title);
            title.setText(R.string.outreach_form_manager);
            getSupportActionBar().setBackgroundDrawable (colorDrawable);

        } else {
            // This is the default whenever the extra is absent: assets come from form/general and
            // files go to the general form directory.
            ASSET_ROOT_PATH = GENERAL_FORM;
            LOCAL_ROOT_PATH = getSession().getGeneralFormDirPath() + File.separator;
            mSelectedFormDir = new File(getSession().getGeneralFormDirPath());

            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.colorFormManager));
            TextView title = (TextView)mToolbar.findViewById(R.id.toolbar_title);
            title.setText(R.string.form_manager);
            getSupportActionBar().setBackgroundDrawable (colorDrawable);
        }

        /* Set Tabs */
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() has to run before addTab when the TabHost is looked up by id rather than hosted
        // by a TabActivity.
        tabHost.setup();

        // The localized labels serve as both tab tags and indicators. The Basic tab shows
        // R.id.tab1 and the Extended tab shows R.id.tab2.
        TabHost.TabSpec spec = tabHost.newTabSpec(getString(R.string.basic));
        spec.setIndicator(getString(R.string.basic));
        spec.setContent(R.id.tab1);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(getString(R.string.extended));
        spec.setIndicator(getString(R.string.extended));
        spec.setContent(R.id.tab2);
        tabHost.addTab(spec);


        // (2) Get template patientKey
        JSONObject templatePatient = getDb().getPatientLocal("@@template", getSession().getvGroupKey());
        // If the signed-in group has no template patient, mTemplatePatientKey stays -1. That value
        // is then what the Extended query and shareForm receive.
        if (templatePatient != null) {
            try {
                mTemplatePatientKey = templatePatient.getLong("patient_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // (3) Display list from asset & local folders
        ListView listView;

        // - 1) Extended list
        listView = (ListView)findViewById(R.id.webview_form_download);
        Cursor cursor;

        // The document-type code passed to getSpecialDocumentList differs between outreach and
        // general. The same two codes are chosen again in shareForm and its list refresh, so they
        // must stay in step.
        if (ASSET_ROOT_PATH.equals(OUTREACH_FORM)) {
            cursor = getDb().getSpecialDocumentList(mTemplatePatientKey, "1.2.410.200055.140.3.20^^ISO");
            // With autoRequery set to true, the adapter requeries when the cursor's content
            // observer reports a change.
            mExtendedAdapter = new ExtendedListAdapter(this, cursor, true);
        } else {
            cursor = getDb().getSpecialDocumentList(mTemplatePatientKey, "1.2.410.200055.140.3.10^^ISO");
            mExtendedAdapter = new ExtendedListAdapter(this, cursor, true);
        }
        listView.setAdapter(mExtendedAdapter);


        // - 2) Asset list
        GetAssetList getAssetListTask = new GetAssetList();
        // Asset scanning runs off the UI thread. mBasicListAdapter stays null until this task's
        // onPostExecute creates it.
        getAssetListTask.execute();

        // - 3) Installed list
        mInstalledListAdapter = new InstalledListAdapter(this, R.layout.view_local_file_row, getLocalLibrary(LOCAL_ROOT_PATH));
        listView = (ListView)findViewById(R.id.layout_local_library);
        listView.setAdapter(mInstalledListAdapter);

        // Tapping a directory row replaces the Installed list with that directory's children.
        // Tapping a file row does nothing; its buttons carry the actions instead.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the File that InstalledListAdapter.getView stored on the row.
                File fileView = (File)view.getTag();

                if (fileView.isDirectory()) {
                    mInstalledListAdapter.refreshLocalAdapter(fileView.listFiles());
                }
            }
        });

    }

    @Override
    protected int getActivityViewID() {
        return R.layout.activity_form_manager;
    }

    /**
     * Get activity context
     * @return context
     */
    @Override
    protected Context getActivityContext() {
        return this;
    }

    /**
     * Search patients on the home screen
     * @param rawSearchKey
     */
    @Override
    protected void patientSearch(String rawSearchKey) {
        // Searching hands off to HomeActivity with call=2. A non-empty key is forwarded as
        // patientsSearchKey with a toast; an empty key opens HomeActivity without one.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("call", 2);
        if (!StringUtil.isEmpty(rawSearchKey)) {
            intent.putExtra("patientsSearchKey", rawSearchKey);
            Toast.makeText(this, getString(R.string.search_Patient) + ": " + rawSearchKey, Toast.LENGTH_SHORT).show();
            startActivity(intent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Go to main, not patient page
     */
    @Override
    protected void backPressed() {
        //Go to MainActivity (Exit to home)
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP returns to an existing MainActivity and removes the activities above it
        // instead of stacking a new one. finish() then closes this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Edit an installed form in design mode
     * @param xmlFileName installed file name
     */
    public void onEditForm(String xmlFileName) {
        // Opens an installed file in design mode. SourceDir and ResultDir are both
        // mSelectedFormDir, so the editor reads from and writes into the same form directory.
        Intent intent = new Intent(this, QAFormActivity.class);

        intent.putExtra("DesignMode", true);
        intent.putExtra("ActionMode", QAFormActivity.RELOAD_FROM_FILE);
        intent.putExtra("ResultDir", mSelectedFormDir);             // set target path
        intent.putExtra("SourceDir", mSelectedFormDir);             // set base form path
        intent.putExtra("SourceFilename", xmlFileName);             // set base form filename

        startActivityForResult(intent, 0);            // go to QAFormActivity
    }

    /**
     * Create new form on clicking 'newForm' button
     */
    public void onNewForm(View v) {
        // Design mode with no source file. Only the result directory is given, so the new form is
        // written into the selected form directory.
        Intent intent = new Intent(this, QAFormActivity.class);

        intent.putExtra("DesignMode", true);
        intent.putExtra("ActionMode", QAFormActivity.CREATE_FROM_SCRATCH);
        intent.putExtra("ResultDir", mSelectedFormDir);         // set target path

        startActivityForResult(intent, 0);            // go to QAFormActivity
    }

    /**
     * Go to QAFormActivity for viewing a specified form
     *
     * @param actionMode ActionMode
     * @param sourceFileName XForm file name
     * @param sourceDirPath Base XForm directory (used only for action mode 2)
     */
    public void onViewForm(int actionMode, String sourceFileName, File sourceDirPath) {
        // Opens a form for viewing in the current display language. SourceDir is added only for
        // CREATE_FROM_FILE. For CREATE_FROM_ASSET, used by the Basic list, the file name already
        // carries the asset path, e.g. form/general/x.xml.
        Intent intent = new Intent(this, QAFormActivity.class);

        intent.putExtra("ActionMode", actionMode);          // set intent for ActionMode
        intent.putExtra("ViewMode", true);
        intent.putExtra("DisplayLang", mLanguage);          // set language
        intent.putExtra("ResultDir", mSelectedFormDir);
        intent.putExtra("SourceFilename", sourceFileName);  // set source form file name
        if (actionMode == QAFormActivity.CREATE_FROM_FILE) intent.putExtra("SourceDir", sourceDirPath);
        startActivityForResult(intent, 0);            // go to QAFormActivity
    }

    /**
     * Delete all installed forms (not counting the extended tabs' files)
     *
     * @param view
     */
    public void deleteAllInstalledForm(View view) {
        // After confirmation, deletes each entry directly under LOCAL_ROOT_PATH and then rescans.
        // File.delete does not remove a non-empty subdirectory, so such folders remain.
        new AlertDialog.Builder(getActivityContext())
                .setTitle(R.string.msg_title_delete)
                .setMessage(getString(R.string.msg_delete_file, getString(R.string.all_installed_forms)))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File dir = new File(LOCAL_ROOT_PATH);
                        if (dir.isDirectory()) {
                            String[] children = dir.list();
                            for (int i = 0; i <children.length; i++) {
                                new File(dir, children[i]).delete();
                            }

                            // 새로고침
                            refreshAllList(null);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Refresh local & asset list by given path parameter
     * @param newAssetRoot change asset/local root path to newPath
     */
    private void refreshAllList(String newAssetRoot) {
        // (0) Initialize language array
        mLanguageArray.clear();

        // (1) Upadate asset root path
        if (!StringUtil.isEmpty(newAssetRoot)) {
            // A non-empty newAssetRoot switches both roots together. The local root is rebuilt
            // under the signed-in user's directory and given a trailing separator. Passing null or
            // an empty string leaves the roots as onCreate set them.
            ASSET_ROOT_PATH = newAssetRoot;
            LOCAL_ROOT_PATH = getSession().getSignInUserDirPath() + File.separator + newAssetRoot + File.separator;
        }

        // (2) Refresh list views
        if (mBasicListAdapter != null) {
            // Notifying makes each visible row rebind, so it rechecks whether its file now exists
            // locally and shows or hides its download button accordingly.
            mBasicListAdapter.notifyDataSetChanged();
        }

        if (mExtendedAdapter != null) {
            mExtendedAdapter.notifyDataSetChanged();
        }

        // This rescan also refills mLanguageArray, which was cleared at the start of this method.
        ArrayList<File> localLibrary = getLocalLibrary(LOCAL_ROOT_PATH);
        mInstalledListAdapter.refreshLocalAdapter(localLibrary.toArray(new File[localLibrary.size()]));
    }

    /**
     * List installed form files
     *
     * @return an arraylist of sorted files by the descent of time modified
     */
    private ArrayList getLocalLibrary(String localPath) {
        // Every matching file is parsed with QuestionSet only to collect its languages into
        // mLanguageArray. Names qualify if they contain ".xml" anywhere, so "x.xml.bak" is
        // included too.
        ArrayList<File> xmlForms = new ArrayList<File>();

        File directory = new File(localPath);

        // A missing path or a plain file yields an empty list, which is then sorted and returned.
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();

            for (File file : files) {
                // only xml form
                if (file.getName().contains(".xml")) {
                    xmlForms.add(file);

                    QuestionSet qSet = new QuestionSet();
                    qSet.importFromFile(file);

                    // 1) Get all file language list
                    mLanguageArray.addAll(qSet.getLanguageList());
                }
            }
        }

        // sort list by descent
        Collections.sort(xmlForms, new Comparator<File>() {
            // The arguments are swapped so newer files come first. With times 100 and 200,
            // compare(file100, file200) is Long(200).compareTo(100), which is positive, so the 200
            // file sorts earlier.
            public int compare(File left, File right) {
                return Long.valueOf(right.lastModified()).compareTo(Long.valueOf(left.lastModified()));
            }
        });

        return xmlForms;
    }

    /**
     * Get asset files from given asset path (one level). files are saved in keyword(ASSET_ROOT_PATH) folder.
     * @param itemPath XForm path (example: form/general)
     * @return ArrayList of matched asset files for comparison
     */
    private ArrayList getAssetFiles(AssetFile directory, String itemPath) {
        // Lists one level of assets. When directory is given, the listed path is built from its
        // own path and name, and each found entry is also attached to it as a subfile. Otherwise
        // itemPath is listed directly; GetAssetList calls it this way with ASSET_ROOT_PATH.
        ArrayList<AssetFile> resultArray = new ArrayList<>();
        String absolutePath;

        if (directory != null) {
            if (StringUtil.isEmpty(directory.getPath())) {
                // A directory with an empty path sits at the asset root, so its name alone is the
                // path.
                absolutePath = directory.getName();
            } else {
                absolutePath = directory.getPath() + File.separator + directory.getName();
            }
        } else {
            absolutePath = itemPath;
        }

        // Make manager for asset
        AssetManager assetManager = getAssets();

        try {
            // make array of asset file list
            String [] assetFiles = assetManager.list(absolutePath);

            for (String fileItem : assetFiles) {
                // if path doesn't contain root directory name, skip file
                if ( ! (absolutePath.contains(ASSET_ROOT_PATH) ||  fileItem.contains(ASSET_ROOT_PATH)) ) {
                    // An entry is kept only if the listed path or the entry name contains
                    // ASSET_ROOT_PATH. Listing ASSET_ROOT_PATH itself always passes; for example,
                    // absolutePath "form/general" contains "form/general".
                    continue;
                }

                // check directory or file by extension
                String subItems[] = assetManager.list(fileItem);

                AssetFile asset = new AssetFile();
                asset.setFromAsset(true);
                asset.setPath(absolutePath);

                // The subItems lookup lists fileItem by its bare name, relative to the asset root
                // rather than absolutePath. A non-empty result marks the entry as a directory
                // whose size is its child count.
                if (subItems.length > 0) {
                    asset.setName(fileItem);
                    asset.setDirectory(true);
                    asset.initSubFileArray();
                    asset.setSize(subItems.length);
                } else {
                    // An entry with no listed children and no dot in its name is still treated as
                    // a directory, for example an empty folder. Only names with an extension are
                    // opened and parsed as forms.
                    int extensionIndex = fileItem.lastIndexOf(".");

                    if (extensionIndex < 0) {
                        asset.setName(fileItem);
                        asset.setDirectory(true);
                        asset.initSubFileArray();

                    } else {
                        asset.setName(fileItem);

                        QuestionSet qSet = new QuestionSet();

                        //assetManager
                        InputStream is;

                        // An empty path opens the name at the asset root. Otherwise path and name
                        // are joined with "/", the separator AssetManager paths use.
                        if (StringUtil.isEmpty(absolutePath)) {
                            is = assetManager.open(fileItem);
                        } else {
                            is = assetManager.open(absolutePath + "/"  +  fileItem);
                        }

                        // The value of available() before any read is recorded as the size. The
                        // stream is closed in finally even if parsing throws.
                        try {
                            asset.setSize(is.available());

                            qSet.importFromStream(is);
                        } finally {
                            is.close();
                        }
                        // The uid, the title in mLanguage and the language list all come from the
                        // parsed form. The languages are also appended to mLanguageArray, which
                        // can therefore hold the same language more than once across files.
                        asset.setUid(qSet.getUniqueId());
                        asset.setDirectory(false);

                        // 2) Asset file title in display language
                        asset.setTitle(qSet.getDisplay(mLanguage));

                        // 3) Get all file language list
                        List<String> fileLanguages = qSet.getLanguageList();
                        asset.setLanguage(fileLanguages);
                        mLanguageArray.addAll(fileLanguages);
                    }
                }

                // add sub files for parents
                if (directory != null) {
                    // Attaching the entry to its parent is what builds a tree when a directory is
                    // passed in; a top-level call only returns the flat list.
                    directory.addSubFile(asset);
                }

                // add parent value
                resultArray.add(asset);
            }

        } catch (IOException e) {
            // An IOException stops the loop but keeps the entries already added, so a partial list
            // is returned rather than an empty one.
            e.printStackTrace();
        }

        return resultArray;
    }

    /** local library(installed) item list adapter **/
    private class InstalledListAdapter extends ArrayAdapter {
        private int layoutId;
        /**
         * This is the same list passed to the ArrayAdapter superclass. Removing or clearing here
         * changes what the adapter shows once notifyDataSetChanged runs.
         */
        private ArrayList<File> items;

        public InstalledListAdapter(Context context, int textViewResourceId, ArrayList item) {
            super(context, textViewResourceId, item);
            layoutId = textViewResourceId;
            items = item;
        }

        /**
         * Reuses convertView when one is given, and tags the row with its File so the list's click
         * listener can tell directories from files. XML files get a parsed title, modified date,
         * language list and working Edit, Delete and Share buttons. Any other entry shows only its
         * name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final File localFile = items.get(position);

            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (v == null) {
                v = vi.inflate(layoutId, null);
            }

            v.setTag(localFile);

            ImageView iconView = (ImageView) v.findViewById(R.id.image_icon_file);
            TextView titleView = (TextView) v.findViewById(R.id.text_file_name);
            TextView updatedView = (TextView) v.findViewById(R.id.text_local_form_date);
            TextView languageView = (TextView) v.findViewById(R.id.text_file_lang);
            Button btnEdit = (Button)v.findViewById(R.id.btn_edit);
            Button btnDeleteLocal = (Button) v.findViewById(R.id.btn_delete);
            Button btnShareCloud = (Button)v.findViewById(R.id.btn_share);

            if (localFile.isFile() && localFile.getName().contains(".xml")) {
                QuestionSet questionSet = new QuestionSet();

                questionSet.importFromFile(localFile);

                String filePath = localFile.getName();
                String subject = questionSet.getDisplay(mLanguage);
                // The date is the file's lastModified time, the same value both sort comparators
                // use, so the topmost row shows the newest date.
                String updated = DateUtil.convertMillisecondsToDateTimeString(localFile.lastModified(), FormManagerActivity.this);

                iconView.setBackgroundResource(R.drawable.ic_default_form);
                titleView.setText(subject);
                updatedView.setText(updated);
                languageView.setText(questionSet.getLanguageList().toString());

                // Edit file
                btnEdit.setVisibility(View.VISIBLE);
                btnEdit.setTag(localFile.getName());
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEditForm(localFile.getName());
                    }
                });

                // Delete local file
                btnDeleteLocal.setTag(subject);
                // The button's tag holds the form's display title, which is read back for the
                // confirmation message. A directory would get the folder wording instead of the
                // file wording.
                btnDeleteLocal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String msgFileName;
                        if (localFile.isDirectory()) {
                            msgFileName = String.format(getString(R.string.msg_delete_folder), localFile.getName());
                        } else {
                            // A null tag falls back to an empty title. The file name is always
                            // appended in parentheses, e.g. "... \n(intake.xml) ".
                            String fileTitle = (v.getTag() != null) ? v.getTag().toString() : "";
                            msgFileName = String.format(getString(R.string.msg_delete_file), fileTitle) + " \n(" + localFile.getName() + ") ";
                        }

                        new AlertDialog.Builder(FormManagerActivity.this)
                                .setMessage(msgFileName)
                                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletion runs only from the OK button; Cancel just
                                        // dismisses the dialog.
                                        deleteLocalFile(localFile);
                                    }
                                })
                                .setNegativeButton(getString(R.string.btn_cancel), null)
                                .show();
                    }
                });


                // Share with clients
                btnShareCloud.setTag(subject);
                // Offers every locally stored vgroup by name. The chosen index picks the matching
                // key from vgroupKeyArray, so both arrays must be filled in step. A JSONException
                // on either field skips both adds for that entry, because the adds come after both
                // reads.
                btnShareCloud.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // vGroup list
                        JSONArray vgroupArray = getDb().getVgroupsLocal();
                        final ArrayList<String> vgroupNameArray = new ArrayList<String>();
                        final ArrayList<Long> vgroupKeyArray = new ArrayList<Long>();

                        // Save vgroup info in arrays
                        for (int i=0; i< vgroupArray.length(); i++) {
                            try {
                                JSONObject vgroupObj = vgroupArray.getJSONObject(i);
                                String groupName = vgroupObj.getString("vgroup_name");
                                long groupKey = vgroupObj.getLong("vgroup_key");

                                vgroupNameArray.add(groupName);
                                vgroupKeyArray.add(groupKey);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Make select dialog
                        new AlertDialog.Builder(FormManagerActivity.this)
                                .setTitle(getString(R.string.title_share_form) + " " + getString(R.string.msg_group_select))
                                .setItems(vgroupNameArray.toArray(new String[vgroupNameArray.size()]), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int itemIdx)
                                    {
                                        // save form files -> share form
                                        long vgroupKey = vgroupKeyArray.get(itemIdx);
                                        // shareForm does its own duplicate check and reports the
                                        // outcome with toasts, so its boolean result is not needed
                                        // here.
                                        shareForm(vgroupNameArray.get(itemIdx), vgroupKey, localFile);
                                    }
                                }).show();
                    }
                });



            } else {
                titleView.setText(localFile.getName());
                updatedView.setText("");
                languageView.setText("");
                // Listeners are cleared here because a recycled row may still carry handlers bound
                // to a different file.
                btnEdit.setOnClickListener(null);
                btnDeleteLocal.setOnClickListener(null);
                btnShareCloud.setOnClickListener(null);
            }
            return v;
        }


        /**
         * Delete local file from list and device external directory
         *
         * @param localFile
         */
        public void deleteLocalFile(File localFile) {
            // The entry is removed from the list even when the file is already gone. Only when the
            // file existed is it deleted and are all three lists notified, so Basic and Extended
            // rows can show their download buttons again.
            if (localFile.exists()) {
                items.remove(localFile);
                localFile.delete();
                notifyDataSetChanged();

                if (mBasicListAdapter != null) {
                    mBasicListAdapter.notifyDataSetChanged();
                }

                mExtendedAdapter.notifyDataSetChanged();
            } else {
                items.remove(localFile);
            }
        }

        /**
         * Add list items from listAdapter for comparison
         * @param items
         */
        public void refreshLocalAdapter(File[] items) {
            // Copies the given files into the shared items list, then sorts them newest first, the
            // same order getLocalLibrary uses. Unlike getLocalLibrary it applies no .xml filter,
            // so a directory's contents show every entry.
            this.items.clear();

            for (File item : items) {
                this.items.add(item);
            }

            // sort list by descent
            Collections.sort(this.items, new Comparator<File>() {
                public int compare(File left, File right) {
                    return Long.valueOf(right.lastModified()).compareTo(Long.valueOf(left.lastModified()));
                }
            });
            notifyDataSetChanged();
        }


        /**
         * Share form with vgroup (create docset/document under the template patient)
         *
         * @param vgroupName name
         * @param vgroupKey vgroupKey
         * @param xmlFile xml form file
         */
        public boolean shareForm(String vgroupName, long vgroupKey, File xmlFile) {
            // (1) DB transaction for creating docset/document for shared form

            // parse file before create docset in DB
            QuestionSet qSet = new QuestionSet();
            // The form is parsed first so its unique id can be checked. If the target vgroup's
            // template patient already has a document with this uid, only a "file already exists"
            // toast is shown and false is returned.
            qSet.importFromFile(xmlFile);

            // Defaults to the signed-in group's template patient. When sharing to another vgroup,
            // that vgroup's own template patient key replaces it if one is found.
            long newPatientKey = mTemplatePatientKey;

            if (getDb().documentUidNotExist(vgroupKey, "@@template", qSet.getUniqueId())) {
                if (vgroupKey != getDb().getSignInVgroupKey()) {
                    JSONObject templatePatient = getDb().getPatientLocal("@@template", vgroupKey);
                    if (templatePatient != null) {
                        try {
                            newPatientKey = templatePatient.getLong("patient_key");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // (1) create docset for creating form
                long docsetKey = getDb().createDocsetLocal(vgroupKey, newPatientKey, qSet.getTitle(), "A", qSet.getUniqueId(), null,
                        ASSET_ROOT_PATH.equals(GENERAL_FORM) ? "1.2.410.200055.140.3.10^^ISO" : "1.2.410.200055.140.3.20^^ISO");

                // A docset was just created with status "A" and the general or outreach code. Its
                // key names a per-docset directory, and the XML is copied into it under the same
                // file name.
                File documentDir = FileUtil.getDirectoryFromRemoteDocument(docsetKey);
                documentDir.mkdirs();

                File newXmlFile = new File(documentDir, xmlFile.getName());

                try {
                    FileUtil.fileCopy(xmlFile, newXmlFile);
                    // The stored location is a relative path. Its extension also determines the
                    // mime type recorded with the document.
                    String relativePath = FileUtil.getLocationPath(newXmlFile);

                    // A non-positive docsetKey skips the document record and falls through to the
                    // error toast. The file copied above is left in place.
                    if (docsetKey > 0) {
                        // (2) create Document for parsed xml file
                        getDb().createDocumentLocal(
                                vgroupKey,                                      // remote vgroup
                                newPatientKey,                                  // template patient key for vgroup
                                docsetKey,                                      // generated docset key
                                qSet.getUniqueId(),                             // document uid
                                ASSET_ROOT_PATH.equals(GENERAL_FORM) ?
                                        "1.2.410.200055.140.3.10^^ISO"
                                        : "1.2.410.200055.140.3.20^^ISO",
                                "A",
                                newXmlFile.getName(),                           // file name,
                                null,
                                null,
                                mLanguage,                                      // file language
                                qSet.getTemplateId(),
                                FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(relativePath)),
                                relativePath,                                   // doc location path
                                newXmlFile.length(),                            // file size
                                null,
                                null,
                                getSession().getSignInUserEmail(),
                                getSession().getSignInUserName()
                        );

                        Toast.makeText(FormManagerActivity.this, getString(R.string.msg_form_shared_success), Toast.LENGTH_SHORT).show();

                        // update list
                        if (ASSET_ROOT_PATH.equals(OUTREACH_FORM)) {
                            // The Extended list gets a fresh cursor for the signed-in group's
                            // template patient, whichever vgroup received the share. changeCursor
                            // closes the previous cursor.
                            mExtendedAdapter.changeCursor(getDb().getSpecialDocumentList(mTemplatePatientKey, "1.2.410.200055.140.3.20^^ISO"));
                        } else {
                            mExtendedAdapter.changeCursor(getDb().getSpecialDocumentList(mTemplatePatientKey, "1.2.410.200055.140.3.10^^ISO"));
                        }
                        return true;
                    }
                } catch (Exception e) {
                    // Any exception from the copy or the database calls leads to the error toast
                    // and a false return.
                    e.printStackTrace();
                }
                Toast.makeText(FormManagerActivity.this, getString(R.string.msg_form_shared_error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(FormManagerActivity.this, getString(R.string.file_already_exist) + "(" + vgroupName + ")", Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    }

    /** Extended documents download **/
    private class ExtendedListAdapter extends CursorAdapter {
        Context mContext;
        /**
         * getCursor is overridden to return this field, which is assigned only in the constructor.
         */
        Cursor mCursor;

        public ExtendedListAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mContext = context;
            mCursor = c;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout v = (LinearLayout) inflater.inflate(R.layout.view_download_file_row, null);
            return v;
        }

        /**
         * Each cursor row is a document record. location_path is resolved under MyKey.ROOT_PATH,
         * and if it names a file, the file is parsed for its title and languages. The sync status
         * text is appended to the title in parentheses. If the file is missing, the row's widgets
         * are not set.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            LinearLayout row = (LinearLayout) view;

            String locPath = cursor.getString(cursor.getColumnIndex("location_path"));
            int syncStatus = cursor.getInt(cursor.getColumnIndex("sync_status"));

            final File xmlFile = new File(MyKey.ROOT_PATH + "/" + locPath);


            if (xmlFile.isFile()) {
                String syncStatusString = DocsetUtil.getSyncStatusString(mContext, syncStatus);

                QuestionSet qSet = new QuestionSet();
                qSet.importFromFile(xmlFile);

                String subject = qSet.getDisplay(mLanguage);

                ImageView imageIcon = (ImageView) row.findViewById(R.id.image_icon_file);
                imageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_form));

                TextView nameText = (TextView) row.findViewById(R.id.text_file_name);
                nameText.setText(subject + " (" + syncStatusString + ")");

                TextView sizeText = (TextView) row.findViewById(R.id.text_file_size);
                // The size is shown as a raw byte count with no grouping or unit, unlike the Basic
                // list.
                sizeText.setText(String.valueOf(xmlFile.length()));

                TextView langText = (TextView) row.findViewById(R.id.text_file_lang);
                langText.setText("[" + TextUtils.join(",", qSet.getLanguageList()) + "]");

                final ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progressbar_file);
                final Button btnDownload = (Button) row.findViewById(R.id.button_download);

                // The progress bar and download button start hidden and are shown only when no
                // file with the same name is installed, so recycled rows never keep a stale
                // download button.
                progressBar.setVisibility(View.INVISIBLE);
                btnDownload.setVisibility(View.INVISIBLE);

                // validate desired local file
                File localFileTest = new File(LOCAL_ROOT_PATH + xmlFile.getName());
                // Whether a form counts as installed depends on its file name alone under
                // LOCAL_ROOT_PATH. A Basic asset installed with the same name therefore also
                // counts.
                Boolean isExistLocalFile = false;

                if (localFileTest.exists() && localFileTest.isFile()) {
                    isExistLocalFile = true;
                }

                if (!isExistLocalFile) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);

                    btnDownload.setVisibility(View.VISIBLE);
                    btnDownload.setBackgroundResource(R.drawable.ic_get_data);
                    btnDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InstallFormFromBasic installer = new InstallFormFromBasic(progressBar, (Button)v);
                            // Passing the absolute path as the second parameter makes the
                            // installer read from this file instead of from assets. The
                            // thread-pool executor lets several installs run at once.
                            installer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xmlFile.getName(), xmlFile.getAbsolutePath());
                        }
                    });
                }
            }

            // The tag is the adapter's shared cursor, not a snapshot, so it points at whatever row
            // the cursor was last moved to.
            view.setTag(cursor);
        }

        @Override
        public Cursor getCursor() {
            return mCursor;
        }
    }

    /** Basic (asset) forms list adapter **/
    private class BasicListAdapter extends ArrayAdapter {
        private int layoutId;
        private ArrayList<AssetFile> items;

        public BasicListAdapter(Context context, int textViewResourceId, ArrayList<AssetFile> item) {
            super(context, textViewResourceId, item);
            layoutId = textViewResourceId;
            items = item;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            AssetFile item = items.get(position);

            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (v == null) {
                v = vi.inflate(layoutId, null);
            }

            v.setTag(item);

            TextView titleView = (TextView) v.findViewById(R.id.text_file_name);
            TextView languageView = (TextView) v.findViewById(R.id.text_file_lang);
            ImageView iconView = (ImageView) v.findViewById(R.id.image_icon_file);
            TextView sizeView = (TextView) v.findViewById(R.id.text_file_size);
            final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressbar_file);
            final Button btnDownload = (Button) v.findViewById(R.id.button_download);
            // The button's tag carries the AssetFile, so the click handler reads the name from the
            // clicked view instead of from a captured variable.
            btnDownload.setTag(item);

            progressBar.setVisibility(View.INVISIBLE);
            btnDownload.setVisibility(View.INVISIBLE);

            if (!item.isDirectory()) {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_form));

                // US grouping is used whatever the device locale; for example, 12345 becomes
                // "12,345" followed by the localized "bytes" word.
                String sizeFormat = NumberFormat.getNumberInstance(Locale.US).format(item.getSize());
                sizeView.setText(sizeFormat + " " + getString(R.string.bytes));
                languageView.setText(item.getLanguage().toString());

                // Existence is checked by file name directly under LOCAL_ROOT_PATH, the same place
                // InstallFormFromBasic writes.
                File localFileTest = new File(LOCAL_ROOT_PATH + item.getName());
                Boolean isExistLocalFile = false;

                if (localFileTest.exists() && localFileTest.isFile()) {
                    isExistLocalFile = true;
                }

                if (!isExistLocalFile) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);

                    btnDownload.setVisibility(View.VISIBLE);
                    btnDownload.setBackgroundResource(R.drawable.ic_get_data);
                    btnDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AssetFile selFile = (AssetFile)v.getTag();
                            InstallFormFromBasic installer = new InstallFormFromBasic(progressBar, (Button)v);
                            // Only the name is passed, so the installer opens ASSET_ROOT_PATH/name
                            // from the assets.
                            installer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selFile.getName());
                        }
                    });
                }
            }

            titleView.setText(item.getTitle());

            return v;
        }

        /**
         * Add list items from listAdapter for comparison
         * @param items
         */
        public void refreshBasicAdapter(ArrayList<AssetFile> items) {
            // Replaces the adapter's contents in place with the given items, keeping their order,
            // then notifies.
            this.items.clear();

            for (AssetFile item : items) {
                this.items.add(item);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Install basic file to local file system
     *
     * String(1): file name (and optional source file path)
     * String(2): progress
     * File(3): installed file info
     */
    private class InstallFormFromBasic extends AsyncTask<String, String, File> {
        ProgressBar mProgressbar;
        Button mBtnDownload;

        public InstallFormFromBasic(ProgressBar pBar, Button btnDownload) {
            this.mProgressbar = pBar;
            this.mBtnDownload = btnDownload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected File doInBackground(String... params) {
            InputStream is = null;
            OutputStream os = null;
            // params[0] is the name the file gets under LOCAL_ROOT_PATH. An optional params[1] is
            // an absolute source path; when it is absent, the source is read from the assets.
            String fileName = params[0].toString();
            String absolutePath = null;

            if (params.length > 1) {
                absolutePath = params[1].toString();
            }

            // saved file - local (installed) file
            File installedFile = null;

            try {
                installedFile = new File(LOCAL_ROOT_PATH + fileName);

                // Parent directories are created first, so the output stream can open even when
                // the form directory does not exist yet.
                if (!installedFile.exists()) {
                    installedFile.getParentFile().mkdirs();
                    installedFile.createNewFile();
                }

                // select input stream by asset/external files
                if (absolutePath != null) {
                    // open extended attached file
                    is = new FileInputStream(new File(absolutePath));
                } else {
                    // open basic assets
                    is = getAssets().open(ASSET_ROOT_PATH + File.separator + fileName);
                }
                // FileOutputStream truncates the target, so an installed file with the same name
                // is overwritten.
                os = new FileOutputStream(installedFile);

                // file length
                int totalSize = is.available();

                byte[] buffer = new byte[1024];
                int length;
                int cumulSize = 0;
                // Progress is published as a whole percent after each chunk. With totalSize 4096,
                // the first 1024-byte chunk gives 1024*100/4096 = 25, and the last gives 100.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                    cumulSize += length;

                    // report copy progress
                    publishProgress("progress", String.valueOf(cumulSize*100/totalSize));
                }
            } catch (IOException e) {
                // On failure this returns null, and onPostExecute then skips refreshing the
                // Installed list.
                e.printStackTrace();
                return null;
            } finally {
                // close the streams using close method
                try {
                    // Each stream is closed in its own try block, so a failing close on one still
                    // lets the other close.
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ignored) {
                }
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException ignored) {
                }
            }

            return installedFile;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // "progress" is the only tag doInBackground publishes. A "max" tag would set the
            // progress value the same way.
            if (values[0].equals("progress")) {
                mProgressbar.setProgress(Integer.parseInt(values[1]));
            } else if (values[0].equals("max")) {
                mProgressbar.setProgress(Integer.parseInt(values[1]));
            }
        }

        @Override
        protected void onPostExecute(File xFile) {
            // Rebinding the Basic and Extended rows hides the download button for the file that is
            // now present. The Installed list reloads from the new file's parent directory, which
            // is LOCAL_ROOT_PATH.
            mExtendedAdapter.notifyDataSetChanged();
            if (mBasicListAdapter != null) {
                mBasicListAdapter.notifyDataSetChanged();
            }
            if (xFile != null) {
                mInstalledListAdapter.refreshLocalAdapter(xFile.getParentFile().listFiles());
            }
        }
    }

    /**
     * Get asset files under the asset root and update to list
     */
    private class GetAssetList extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            final View assetProgress = findViewById(R.id.progressbar_asset);
            assetProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread. The result is stored in mAssetArray, and onPostExecute
            // reads it on the UI thread. The scan also appends languages to mLanguageArray.
            mAssetArray = getAssetFiles(null, ASSET_ROOT_PATH);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            final View assetProgress = findViewById(R.id.progressbar_asset);
            assetProgress.setVisibility(View.GONE);

            mAssetListView = (ListView)findViewById(R.id.layout_asset_library);
            // The Basic adapter is created only now, after scanning, and holds mAssetArray itself
            // as its backing list.
            mBasicListAdapter = new BasicListAdapter(FormManagerActivity.this, R.layout.view_download_file_row, mAssetArray);
            mAssetListView.setAdapter(mBasicListAdapter);

            mAssetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AssetFile selectedItem = (AssetFile)view.getTag();
                    // Tapping a row views the asset form. The name is prefixed with
                    // ASSET_ROOT_PATH, e.g. form/general/x.xml, and CREATE_FROM_ASSET means no
                    // SourceDir is sent.
                    onViewForm(QAFormActivity.CREATE_FROM_ASSET, ASSET_ROOT_PATH + File.separator + selectedItem.getName(), null);
                }
            });
        }
    }
}
