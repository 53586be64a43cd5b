/*
 * Moves legacy app data from external storage into private internal storage after an app update,
 * then serves as the signed-in home screen. On creation it checks two things: whether the stored
 * version code differs from the installed one, and whether the external data folder still exists.
 * If both hold, it copies that folder on a background thread and recreates itself. Otherwise it
 * builds the drawer layout, requests permissions, starts sync for a signed-in user and fills a
 * per-group dashboard comparing local and remote counts. Taps on icons, drawer entries and toolbar
 * items open other activities. Session, database and sync manager all come from the application
 * object, and a "check_update" preference holding the last handled version code ties the migration
 * and update checks together.
 */
package kr.galsavo.m_teresa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer's item listener itself, so initLayout can register this activity on each
 * freshly inflated NavigationView.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Tag for every log call in this class, set to the fully qualified class name.
     */
    String TAG = MainActivity.class.getName();

    /**
     * Cached once in onCreate and read by most handlers; userGroupChange and a few other spots
     * call getSession() instead, which asks the application again.
     */
    private Session mSession;
    private DrawerLayout mDrawer;
    private NavigationView mNavigationView;
    /**
     * Lets anonymous listeners and the migration thread reach this activity; onCreate assigns it
     * before moveDirectoryMain or any dialog can use it.
     */
    private MainActivity mActivity;

    /**
     * Header of the current navigation view, replaced each time initLayout inflates the layout;
     * the group picker updates it after a group change.
     */
    private View mNavigationHeader;

    Toolbar mToolbar;

    /**
     * Parallel to mMyGroupNames: setMyGroupInfo fills both in the same order, so the index the
     * picker returns for a name is the index of its group key here.
     */
    long[] mMyGroupKeys;
    String[] mMyGroupNames;

    /**
     * Set at the start of onCreate; getDb depends on it, so no database call may come before that
     * assignment.
     */
    private MyApp mMyApp;

    /**
     * Requests every permission in MyApp.permissionsRequired in one prompt with request code 1;
     * the answer comes back through onRequestPermissionsResult. The parameter shadows the field of
     * the same name.
     */
    protected void checkPermissions(Activity mActivity) {
        ActivityCompat.requestPermissions(mActivity, MyApp.permissionsRequired, 1);
    }

    /**
     * Ignores the request code and the arrays passed in, and reads the current grant state of each
     * required permission instead. Only the external storage write permission is acted upon: if it
     * is denied, a dialog that cannot be cancelled offers a single button, and that button
     * finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        HashMap<String, Integer> grantPermissions = new HashMap<>();

        for (String p : MyApp.permissionsRequired) {
            grantPermissions.put(p, ContextCompat.checkSelfPermission(mActivity, p));
        }

        // Assumes WRITE_EXTERNAL_STORAGE is one of MyApp.permissionsRequired; if it is not, the
        // map lookup returns null and unboxing it for the comparison throws.
        boolean permissionStorage = grantPermissions.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!permissionStorage) {
            // The storage label is passed three times to fill the placeholders of the
            // msg_permission_denied format string.
            new AlertDialog.Builder(mActivity)
                    .setTitle(getString(R.string.app_name))
                    .setCancelable(false)
                    .setMessage(String.format(getString(R.string.msg_permission_denied), getString(R.string.storage), getString(R.string.storage), getString(R.string.storage)))
                    .setPositiveButton(getString(R.string.btn_app_finish), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mActivity.finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Delegates to the application-wide DBManager, so every screen in the app shares the same
     * database object.
     */
    public DBManager getDb() {
        return mMyApp.getDb();
    }

    /**
     * Each callback only logs its own name; none of them updates the dashboard or any other state
     * of this activity.
     */
    MySyncManager.SyncManagerCallback mSyncCallback = new MySyncManager.SyncManagerCallback() {
        @Override
        public void onGetMe(JSONObject me, boolean isSuccess) {
            Log.i(TAG, "onGetMe");
        }

        @Override
        public void onSyncPatient(List<Long> synchedPatientKeys) {
            Log.i(TAG, "onSyncPatient");
        }

        @Override
        public void onSyncDocset(List<Long> synchedDocsetKeys) {
            Log.i(TAG, "onSyncDocset");
        }

        @Override
        public void onSyncDocument(List<Long> synchedDocumentKeys) {
            Log.i(TAG, "onSyncDocument");
        }

        @Override
        public void onSyncFailed(String vgroup, String vgroup_id, String message) {

            Log.i(TAG, "onSyncFailed");
        }

        @Override
        public void onNoMoreDocsetsToFetch(long vgroup_key) {
            Log.i(TAG, "onNoMoreDocsetsToFetch");
        }

        @Override
        public void onSyncDocumentFailed(List<Long> document_keys) {

            Log.i(TAG, "onSyncDocumentFailed");
        }
    };

    /**
     * Goes through the application object on every call, passing this activity as the context
     * argument.
     */
    public MySyncManager getSync() {
        return ((MyApp) getApplication()).getSync(this);
    }

    /**
     * Same route as getSync: each call asks the application, handing it this activity.
     */
    public Session getSession() {
        return ((MyApp) getApplication()).getSession(this);
    }


    /**
     * Runs the data migration off the UI thread. On success it deletes the source folder and
     * recomputes MyKey's paths; on failure it deletes the partial copy and shows a toast. In every
     * case it then stores the current version code and calls recreate, which reruns onCreate.
     * After a successful move that second run finds no external folder; after a failure it finds
     * the folder still there and no pending update, so it shows the failed-move toast.
     */
    private void moveDirectoryMain(){

        final ProgressDialog progressDialog = new ProgressDialog(mActivity);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog can only be shown from the UI thread, so the show is posted
                // there; the copy on this thread may already have begun by the time the dialog
                // appears.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage(getString(R.string.msg_during_moving_directory));
                        progressDialog.show();
                    }
                });

                // The source folder sits at the external storage root, and the target folder of
                // the same name sits in the app's private files directory.
                File moveDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+ "m-Teresa");
                File toDirectory = new File (getFilesDir().getAbsolutePath() + File.separator+ "m-Teresa");

                // The copy is attempted only if the source exists and the free internal space is
                // larger than the total size of its files.
                if(isMemorySizeEnough(moveDirectory)){

                    // Clears leftovers in the target from an earlier attempt before copying, so
                    // the new copy does not mix with stale files. removeAllFiles also deletes the
                    // folder itself, so it is made again for moveDir's top-level files.
                    FileUtil.removeAllFiles(toDirectory);
                    toDirectory.mkdirs();

                    // moveDir returns true only if no exception occurred anywhere in the tree;
                    // only then is the original folder removed.
                    if(moveDir(moveDirectory, toDirectory)){
                        FileUtil.removeAllFiles(moveDirectory);
                        // Called after the source is deleted, so MyKey recomputes its paths once
                        // the external folder is already gone.
                        MyKey.changeRootPath(MainActivity.this);
                    }
                    else{
                        FileUtil.removeAllFiles(toDirectory);
                        showErrorMessage(getString(R.string.msg_during_moving_directory));
                    }
                }
                else{

                    showErrorMessage(getString(R.string.msg_directory_small_size));
                }
                // Saved on success, on failure and when space is short alike. The next launch
                // therefore no longer counts as the first run after an update, and the migration
                // is not attempted again on its own.
                saveUpdateFlag();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            // Recreating reruns onCreate, which this time takes the non-migration
                            // branch and builds the layout that the migration branch skipped.
                            recreate();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Free bytes on the data partition, computed as block size times available blocks. Both values
     * are held in longs before the multiplication, so large disks do not overflow an int; for
     * example, 4096-byte blocks with 1,000,000 blocks free give 4,096,000,000.
     */
    private long getAvailableInternalMemorySize() {
        File file = Environment.getDataDirectory();
        StatFs stat = new StatFs(file.getPath());
        long blockSize = stat.getBlockSize();
        long avilableblock = stat.getAvailableBlocks();
        return blockSize*avilableblock;
    }

    /**
     * Recursively sums the lengths of all regular files under the folder; directories add nothing
     * themselves. A folder holding a.txt of 100 bytes and sub/b.txt of 50 bytes gives 150. A
     * missing path, or one whose listing is null, gives 0.
     */
    private long getExternalTeresaSize( File fileOrDirectory){
        long result = 0;
        long divideDirectorySize = 0;
        if (fileOrDirectory.exists()) {
            File[] childFileList = fileOrDirectory.listFiles();
            if (childFileList != null) {
                for (File childFile : childFileList) {
                    if (childFile.isDirectory()) divideDirectorySize += getExternalTeresaSize(childFile);
                    else divideDirectorySize += childFile.length();
                }
                result = divideDirectorySize;
            }
        }
        return result;
    }

    /**
     * Returns true whenever the external folder is absent, whether its contents were moved or the
     * folder never existed on this device.
     */
    public boolean isMigrated(){

        File externalDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "m-Teresa");

        return !externalDirectory.exists();

    }

    /**
     * Posts the toast to the UI thread, so it may be called from the migration thread.
     */
    private void showErrorMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores the installed versionCode under "version_code" in the "check_update" preferences. If
     * the package lookup fails, it stores -1, which checkFirstRunAfterUpdate reads the same way as
     * a value that was never saved. commit writes synchronously, so the value is on disk before
     * the recreate that follows.
     */
    private void saveUpdateFlag() {
        SharedPreferences prefv = getSharedPreferences(
                "check_update", Activity.MODE_PRIVATE);

        PackageInfo pi = null;

        int currentVersionCode = -1;
        try {
            pi = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersionCode = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "saveUpdateFlag: currentVersionCode: " + currentVersionCode);
        prefv.edit().putInt("version_code", currentVersionCode).commit();
    }

    /**
     * Reports a first run after an update when no code has been saved (-1) or when the installed
     * code is higher than the saved one. With 36 saved and 37 installed it returns true; once
     * saveUpdateFlag stores 37, it returns false. A lower installed code, as after a downgrade,
     * also returns false.
     */
    public boolean checkFirstRunAfterUpdate() {

        int currentVersionCode = 0;
        PackageInfo pi = null;
        try {
            pi = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersionCode = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences prefv = getSharedPreferences("check_update", Activity.MODE_PRIVATE);
        int savedVersionCode = prefv.getInt("version_code", -1);


        Log.d(TAG, "checkFirstRunAfterUpdate: currentVersionCode: " + currentVersionCode + ",  savedVersionCode" + savedVersionCode);
        boolean result = false;
        // Equal codes mean this version has already been handled, and the check stops here.
        if (currentVersionCode == savedVersionCode) return false;

        if (savedVersionCode == -1 || currentVersionCode > savedVersionCode) result =  true;

        return result;

    }

    /**
     * Returns false for a missing folder even though its size would count as 0. Otherwise it
     * requires strictly more free internal space than the folder's total size, so an exact match
     * also fails.
     */
    private boolean isMemorySizeEnough(File teresaDirectory){
        long internalMemorySize = getAvailableInternalMemorySize();
        long externalTeresaSize = getExternalTeresaSize(teresaDirectory);
        Log.d(TAG, "isMemorySizeEnough: internal: " + internalMemorySize + ", external: " + externalTeresaSize);
        return teresaDirectory.exists() && (internalMemorySize > externalTeresaSize);
    }


    /**
     * Shared by all nested moveDir calls, so a failure deep in the tree makes every level report
     * false. Nothing in the shown class sets it back to true; while it is false, moveDir returns
     * false without copying anything.
     */
    private boolean continueCopy = true;
    /**
     * Copies the contents of startDir into dest, recursing into subfolders; it never deletes the
     * source, and moveDirectoryMain does that. The return value of each nested call is ignored;
     * failure travels up through continueCopy instead. Existing files in dest with the same name
     * are overwritten.
     */
    public boolean moveDir(File startDir, File dest) {
        boolean result = false;

        if (continueCopy) {

            File[] files = startDir.listFiles();

            for (File f : files) {
                try {
                    // The target keeps the entry's own name inside dest, so the tree layout is
                    // preserved level by level.
                    File temp = new File(dest.getAbsolutePath() + File.separator + f.getName());
                    if (!f.isDirectory()) {
                        FileInputStream fis = new FileInputStream(f);
                        try {
                            FileOutputStream fos = new FileOutputStream(temp);
                            try {
                                // Copies in 4096-byte chunks and writes only the count actually
                                // read, since the final read is usually short. A 10,000-byte file
                                // is copied as 4096, 4096 and 1808 bytes.
                                byte[] buf = new byte[4096];
                                int i = 0;
                                while ((i = (fis.read(buf))) != -1) {
                                    fos.write(buf, 0, i);
                                }
                            } finally {
                                fos.close();
                            }
                        } finally {
                            fis.close();
                        }
                    } else {
                        // Creates the subfolder before recursing, because the files copied inside
                        // it need their parent directory to exist.
                        temp.mkdirs();
                        moveDir(f, temp);
                    }
                } catch (Exception e) {
                    continueCopy = false;
                    e.printStackTrace();
                }
            }
            result = continueCopy;
        }
        return result;

    }


    /**
     * Chooses among three paths from the update and migration flags. An update with the external
     * folder still present starts the migration and skips all layout work, since recreate rebuilds
     * the screen later. An update with no external folder just records the version. With no
     * update, it shows the failed-move toast if the folder is still there. Except in the migration
     * case, it then builds the UI, requests permissions, starts sync and wires the listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: Main Activity");
        super.onCreate(savedInstanceState);

        mMyApp = (MyApp) getApplication();
        // Sets MyKey's root path before the session and database are first reached below; each
        // later branch sets it again.
        MyKey.changeRootPath(this);

        mSession = getSession();
        mActivity = this;

        boolean updateFlag = checkFirstRunAfterUpdate();
        boolean migrationFlag = isMigrated();

        Log.d(TAG, "onCreate: updateFlag: " + updateFlag + ", migrationFlag: " + migrationFlag);

        // Taking this branch leaves the activity without a content view until moveDirectoryMain
        // calls recreate.
        if(updateFlag && !migrationFlag) {

            moveDirectoryMain();

        }

        else {
            if (updateFlag && migrationFlag){

                saveUpdateFlag();
                // The root path is recomputed after the version is recorded, matching what a
                // successful migration does.
                MyKey.changeRootPath(this);

            }
            else {

                MyKey.changeRootPath(this);

                // No pending update while the external folder still exists means an earlier
                // migration failed or lacked space, which is reported with this toast.
                if (!updateFlag && !migrationFlag){

                    Toast.makeText(this, R.string.msg_failed_move_direcoty, Toast.LENGTH_SHORT).show();

                }
            }

            // Builds the layout once here; the signed-in and signed-out branches below call
            // initLayout again, so the views and listeners set later belong to that final
            // hierarchy.
            initLayout();

            // Runtime permission prompts apply only on API 23 and later; older versions grant
            // permissions at install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissions(mActivity);

                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // Starts the sync manager only for a signed-in session that has not been initialized
            // yet, so recreating the activity does not start it twice.
            if (!getSync().isInitialized() && getSession().isSignedIn())
                getSync().init();

            if (mSession.isSignedIn()) {

                // The temp file is keyed by user key and group key. When it exists, the user is
                // asked whether to resume. "Yes" opens HomeActivity with call code 3, the same
                // code the new-patient icon sends. "No" closes the dialog and leaves the file in
                // place.
                File tempPatient = HomeActivity.getTempPatientFile(mSession.getSignInUserKey(), mSession.getvGroupKey());

                if (tempPatient.exists()) {
                    new AlertDialog.Builder(this).setMessage(R.string.title_temp_patient)
                            .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(mActivity, HomeActivity.class);
                                    intent.putExtra("call", 3);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .show();
                }
            }
            // The rest of the signed-in setup is chosen by a non-empty stored email, not by
            // isSignedIn as above.
            if (!StringUtil.isEmpty(mSession.getSignInUserEmail())) {

                getDb().setSignedInSession(mSession);

                // Applies the user's saved language before initLayout rebuilds the views.
                LanguageSelector.initailize(mActivity, mSession.getSignInUserKey());

                initLayout();

                ((TextView) findViewById(R.id.text_user_id)).setText(mSession.getSignInUserEmail());
                ((TextView) findViewById(R.id.text_user_group)).setText(" (" + mSession.getvGroupName() + ") ");


                // Captured as final so the group picker's handler redraws into this same
                // container.
                final LinearLayout dashboardLayout = (LinearLayout) findViewById(R.id.layout_dashboard_patients_number);

                drawDashBoard(dashboardLayout);


                // Rebuilds the group list from the local database on every tap, so groups synced
                // since the last tap appear. Picking a group switches the session to it, then
                // redraws the dashboard and the drawer header.
                findViewById(R.id.user_info).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setMyGroupInfo();

                                new AlertDialog.Builder(mActivity)
                                        .setTitle(getResources().getString(R.string.msg_group_select))
                                        .setItems(mMyGroupNames, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int selctedIndex) {

                                                // The picked index maps to a key through the
                                                // parallel array filled by setMyGroupInfo just
                                                // before the dialog opened.
                                                JSONObject selVgroup = getDb().getVgroupLocal(mMyGroupKeys[selctedIndex]);
                                                mSession.changeVgroupKeyPreference(selVgroup, mActivity);

                                                drawDashBoard(dashboardLayout); // 대시보드 그리기

                                                if (mNavigationHeader != null)
                                                    userGroupChange(mNavigationHeader);
                                            }
                                        })
                                        .show();
                            }
                        }
                );
            }
            else {
                // Signed-out users still get a fresh layout, and the user id and group fields are
                // left for userGroupChange to clear.
                initLayout();
            }

            // Opens the about dialog; its text views are filled after show, from the dialog's own
            // content view.
            findViewById(R.id.image_irm_logo).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Dialog dialog_app_info = new Dialog(mActivity);

                            dialog_app_info.setContentView(R.layout.view_irm_info);
                            dialog_app_info.setTitle("About m-Teresa");
                            dialog_app_info.show();

                            ((TextView) dialog_app_info.findViewById(R.id.text_app_info_build_no)).setText(String.valueOf(37));
                            ((TextView) dialog_app_info.findViewById(R.id.text_app_info_version)).setText("2.7.0.0(37)");
                        }
                    }
            );

            String versionName = "ver.2.7.0.0(37)";

            // Test builds add a DEBUG marker to the version label.
            if (MyApp.isTest)
                versionName = versionName + " DEBUG ";

            ((TextView) findViewById(R.id.text_version_name)).setText(versionName);

            // Only for the accounts listed here, a long press opens HomeActivity with call code 4,
            // a code no other path in this class sends. Returning false leaves the long press
            // unconsumed, so click handling for the logo can still follow.
            findViewById(R.id.image_irm_logo).setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Log.d(TAG, "long click");

                            String candidates[] = {"tester.a@mail.example", "tester.b@mail.example", "tester.c@mail.example"};
                            ArrayList<String> testUser = new ArrayList<String>(Arrays.asList(candidates));

                            if (testUser.contains(mSession.getSignInUserEmail())) {
                                Intent intent = new Intent(mActivity, HomeActivity.class);
                                intent.putExtra("call", 4);
                                startActivity(intent);
                            }
                            return false;
                        }
                    }
            );
        }
    }

    /**
     * Every call replaces the whole content view, so the drawer, toolbar, navigation view and
     * header fields all point at new objects afterward. Any listener set on the old views has to
     * be set again.
     */
    private void initLayout(){
        setContentView(R.layout.activity_main);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The two string resources serve as the accessibility descriptions for opening and closing
        // the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.btn_ok, R.string.btn_cancel);
        mDrawer.setDrawerListener(toggle);
        // Makes the toolbar's drawer indicator match whether the drawer is currently open.
        toggle.syncState();

        mNavigationView = (NavigationView) findViewById(R.id.main_drawer_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Adds a header to the newly inflated navigation view; its home button is hidden because
        // this is already the home screen.
        mNavigationHeader = mNavigationView.inflateHeaderView(R.layout.navigation_header);
        mNavigationHeader.findViewById(R.id.button_home).setVisibility(View.INVISIBLE);
        userGroupChange(mNavigationHeader);

    }

    /**
     * Fills the user and group labels both on the main screen and in the drawer header. It uses
     * the signed-in email to decide between clearing them and showing the session's values. The
     * main screen wraps the group name in parentheses; the header shows it plain.
     */
    private void userGroupChange(View headerLayout) {
        if (StringUtil.isEmpty(getSession().getSignInUserEmail())) {
            ((TextView) headerLayout.findViewById(R.id.text_user_id))
                    .setText(getString(R.string.msg_sign_in_required));

            ((TextView) findViewById(R.id.text_user_id)).setText(null);
            ((TextView) findViewById(R.id.text_user_group)).setText(null);
            ((TextView) headerLayout.findViewById(R.id.text_user_id)).setText(null);
            ((TextView) headerLayout.findViewById(R.id.text_user_group)).setText(null);
        }
        else {
            ((TextView) findViewById(R.id.text_user_id))
                    .setText(mSession.getSignInUserEmail());
            ((TextView) findViewById(R.id.text_user_group))
                    .setText(" (" + mSession.getvGroupName() + ") ");

            ((TextView) headerLayout.findViewById(R.id.text_user_id))
                    .setText(mSession.getSignInUserEmail());
            ((TextView) headerLayout.findViewById(R.id.text_user_group))
                    .setText(mSession.getvGroupName());
        }
    }


    /**
     * Shows today's visitor count for the current group and a last-updated stamp set to the
     * current time in the user's date format. It then adds one row per group in the session, each
     * reading "local / remote" for patients and for documents. A group missing from a count map
     * shows "-". A row showing 12 local and 15 remote turns orange; "- / -" stays dark.
     */
    private void drawDashBoard(LinearLayout dashboardLayout) {
        ((TextView) findViewById(R.id.text_dashboard_title1)).setText(getString(R.string.today_visits));

        int todayVisitor = getDb().getVgroupTodayVisitorsCount(true);
        ((TextView) findViewById(R.id.text_visitors_group)).setText(String.format(getString(R.string.msg_dashboard_today_count), mSession.getvGroupName()));
        ((TextView) findViewById(R.id.text_visitors_number)).setText(String.valueOf(todayVisitor));

        final String lastUpdated = DateUtil.convertUTCStringToUserSettingFormat(DateUtil.getTodayUTC(), mActivity);
        ((TextView) findViewById(R.id.text_last_updated)).setText(new StringBuilder().append(getString(R.string.last_updated)).append(" ").append(lastUpdated).toString());


        // Clears the old rows first so that a redraw after a refresh or group change does not
        // duplicate them.
        dashboardLayout.removeAllViews();

        HashMap<Long, Integer> localGeneralSyncedPatientCountSet = getDb().getDashboardDataLocalGeneralSyncedPatientCount();
        HashMap<Long, Integer> localGeneralSyncedDocsetCountSet = getDb().getDashboardDataLocalGeneralSyncedDocsetCount();
        HashMap<Long, Integer> localSpecialSyncedDocsetCountSet = getDb().getDashboardDataLocalSpecialSyncedDocsetCount();
        Log.d(TAG, "drawDashBoard: " + localGeneralSyncedDocsetCountSet);
        HashMap<Long, Integer> remoteGeneralPatientCountSet = getSync().getDashboardDataRemoteGeneralPatientCount();
        HashMap<Long, Integer> remoteGeneralDocsetCountSet = getSync().getDashboardDataRemoteGeneralDocsetCount();
        HashMap<Long, Integer> remoteSpecialDocsetCountSet = getSync().getDashboardDataRemoteSpecialDocsetCount();

        int numbering = 1;

        for (Long vk : mSession.getMyVgroupKeys()) {

            String vgroupName = mSession.getvGroupName(vk);

            String localPatientCount = "-";
            if (localGeneralSyncedPatientCountSet.containsKey(vk))
                localPatientCount = localGeneralSyncedPatientCountSet.get(vk).toString();

            String localDocsetCount = "-";
            if (localGeneralSyncedDocsetCountSet.containsKey(vk))
                localDocsetCount = localGeneralSyncedDocsetCountSet.get(vk).toString();

            if (localSpecialSyncedDocsetCountSet.containsKey(vk))
                localSpecialSyncedDocsetCountSet.get(vk).toString();

            // Remote counts are keyed by the remote group key, so each local key is translated
            // first. A group without a mapping yields null, which no map contains, so its remote
            // values show "-".
            Long remote_vgroup_key = mSession.getmMyRemoteVgroupKeys().get(vk);

            String remotePatientCount = "-";
            if (remoteGeneralPatientCountSet.containsKey(remote_vgroup_key))
                remotePatientCount = remoteGeneralPatientCountSet.get(remote_vgroup_key).toString();

            String remoteDocsetCount = "-";
            if (remoteGeneralDocsetCountSet.containsKey(remote_vgroup_key))
                remoteDocsetCount = remoteGeneralDocsetCountSet.get(remote_vgroup_key).toString();

            if (remoteSpecialDocsetCountSet.containsKey(remote_vgroup_key))
                remoteSpecialDocsetCountSet.get(remote_vgroup_key).toString();

            LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.dashboard_row, null);
            TextView textTitle = (TextView) row.findViewById(R.id.dashboard_title);
            TextView textPatientsCount = (TextView) row.findViewById(R.id.dashboard_patient_count);
            TextView textMedicalRecordsCount = (TextView) row.findViewById(R.id.dashboard_medical_record_count);

            // The row of the currently selected group gets the highlighted background and dark
            // text.
            if (vk == mSession.getvGroupKey()) {
                row.findViewById(R.id.layout_count).setBackgroundColor(getResources().getColor(R.color.colorSelectedBackground));
                textTitle.setBackgroundColor(getResources().getColor(R.color.colorSelectedBackground));
                textTitle.setTextColor(getResources().getColor(R.color.colorTextDark));
                textPatientsCount.setTextColor(getResources().getColor(R.color.colorTextDark));
                textMedicalRecordsCount.setTextColor(getResources().getColor(R.color.colorTextDark));
            }

            // Rows are numbered from 1 in the order of the session's group keys.
            textTitle.setText(numbering + ".  " + vgroupName);
            textPatientsCount.setText(String.format("  %s / %s", localPatientCount, remotePatientCount));

            // Compares the display strings, so two missing values ("-" and "-") count as matching
            // and stay dark.
            if (!localPatientCount.equals(remotePatientCount))
                textPatientsCount.setTextColor(getResources().getColor(R.color.colorOrange));
            else
                textPatientsCount.setTextColor(getResources().getColor(R.color.colorTextDark));

            textMedicalRecordsCount.setText(String.format("  %s / %s", localDocsetCount, remoteDocsetCount));

            if (!localDocsetCount.equals(remoteDocsetCount))
                textMedicalRecordsCount.setTextColor(getResources().getColor(R.color.colorOrange));
            else
                textMedicalRecordsCount.setTextColor(getResources().getColor(R.color.colorTextDark));

            dashboardLayout.addView(row);

            numbering++;
        }
    }

    /**
     * Sizes both arrays to the number of local groups. If an entry lacks a field, a JSONException
     * leaves that slot as null for the name or 0 for the key while the other entries still load.
     */
    private void setMyGroupInfo() {

        JSONArray myVgroupInfo = getDb().getVgroupsLocal();

        mMyGroupKeys = new long[myVgroupInfo.length()];
        mMyGroupNames = new String[myVgroupInfo.length()];

        for (int i = 0; i < myVgroupInfo.length(); i++) {
            try {
                mMyGroupNames[i] = myVgroupInfo.getJSONObject(i).getString("vgroup_name");
                mMyGroupKeys[i] = myVgroupInfo.getJSONObject(i).getLong("vgroup_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");

    }

    /**
     * Rebuilds the toolbar menu for one of three states: online sign-in, offline sign-in or signed
     * out. Only the two signed-in states relabel the sign-in item as sign-out, which
     * onOptionsItemSelected relies on. Only those two states also attach a search listener, whose
     * submit opens HomeActivity with call code 2 and the query under "patientsSearchKey". The
     * language item shows the current code in brackets when one is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu: ");
        getMenuInflater().inflate(R.menu.menu_main, menu);

        final String lang = LanguageSelector.getCurrentLanguage();
        MenuItem settingLanguage = menu.findItem(R.id.toolbar_language);
        settingLanguage.setTitle(getString(R.string.language) + (lang != null ? " [" + lang + "]" : ""));

        final MenuItem searchViewItem = menu.findItem(R.id.search_view_patient);
        SearchView searchView = (SearchView) searchViewItem.getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.search_Patient));
        searchView.setMaxWidth(600);

        // Online, the sync icon follows the manager's current state, and that same state is
        // written back through setSyncOnOff.
        if (mSession.isOnlineSignIn()) {

            menu.findItem(R.id.toolbar_sign_in).setTitle(getString(R.string.btn_sign_out));
            menu.findItem(R.id.toolbar_sign_in).setIcon(R.drawable.ic_online);

            // 동기화 버튼 세팅
            if (getSync().isSyncOn()) {
                menu.findItem(R.id.toolbar_sync).setIcon(R.drawable.ic_sync_on);

                getSync().setSyncOnOff(true);
            } else {
                menu.findItem(R.id.toolbar_sync).setIcon(R.drawable.ic_sync_off);

                getSync().setSyncOnOff(false);
            }

            searchView.setEnabled(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String s) {
                    Intent intent = new Intent(mActivity, HomeActivity.class);
                    intent.putExtra("call", 2); // 환자 검색 액티비티 호출
                    intent.putExtra("patientsSearchKey", s);
                    startActivity(intent);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }

            });

            // Called in both signed-in states after the menu is set up; the signed-out state skips
            // it.
            mSession.setFormTitlesValues();

        } else if (mSession.isOfflineSignIn()) {

            menu.findItem(R.id.toolbar_sign_in).setTitle(getString(R.string.btn_sign_out));
            menu.findItem(R.id.toolbar_sign_in).setIcon(R.drawable.ic_offline);

            menu.findItem(R.id.toolbar_sync).setIcon(R.drawable.ic_sync_off);
            getSync().setSyncOnOff(false);

            searchView.setEnabled(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String s) {
                    Intent intent = new Intent(mActivity, HomeActivity.class);
                    intent.putExtra("call", 2); // 환자 검색 액티비티 호출
                    intent.putExtra("patientsSearchKey", s);
                    startActivity(intent);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }

            });

            mSession.setFormTitlesValues();

        } else {

            menu.findItem(R.id.toolbar_sign_in).setIcon(R.drawable.ic_sign_in);
            menu.findItem(R.id.toolbar_sync).setIcon(R.drawable.ic_sync_off);

        }


        return true;
    }

    /**
     * The sync item toggles only for an online sign-in; an offline sign-in gets a toast, and a
     * signed-out user gets nothing. Every case ends by passing the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case R.id.toolbar_sync:

                if (mSession.isOnlineSignIn()) {
                    if (getSync().isSyncOn()) {
                        getSync().setSyncOnOff(false);
                        item.setIcon(R.drawable.ic_sync_off);

                        System.gc();

                        Toast.makeText(mActivity, getString(R.string.msg_sync_off), Toast.LENGTH_SHORT).show();
                    } else {
                        getSync().setSyncOnOff(true);
                        item.setIcon(R.drawable.ic_sync_on);

                        Toast.makeText(mActivity, getString(R.string.msg_sync_on), Toast.LENGTH_SHORT).show();
                    }
                    break;
                } else if (mSession.isOfflineSignIn()) {
                    Toast.makeText(mActivity, getString(R.string.msg_online_sign_in_required), Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.toolbar_sign_in:

                // The title set in onCreateOptionsMenu decides what happens: the sign-in label
                // opens the dialog, and any other label signs out.
                if (item.getTitle().equals(getString(R.string.btn_sign_in))) {
                    openSignInDialog();
                } else {
                    getSession().signOut(getSync());

                    Toast.makeText(this, getString(R.string.msg_sign_out_success), Toast.LENGTH_SHORT).show();

                    // Finishing and then starting this activity's own intent rebuilds the home
                    // screen in the signed-out state.
                    mActivity.finish();

                    startActivity(getIntent()); // Refresh...
                }

                break;

            case R.id.toolbar_language:
                final String[] strLangValues = getResources().getStringArray(R.array.appLanguageSet_values);
                final String[] strLangTitles = new String[strLangValues.length];

                for (int i = 0; i < strLangValues.length; i++) {
                    final Locale locale = new Locale(strLangValues[i]);

                    // Each title shows the code, the language name in that language and its
                    // English name; for "fr" that is "[fr] français ( French )".
                    strLangTitles[i] = "[" + strLangValues[i] + "] " + locale.getDisplayLanguage(locale) + " ( " + locale.getDisplayLanguage(new Locale("en")) + " )";
                }

                new AlertDialog.Builder(mActivity)
                        .setTitle(getResources().getString(R.string.msg_select_app_language))
                        .setItems(strLangTitles, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Re-reads the same array, so the tapped index lines up with the
                                // titles built above.
                                String selLang = getResources().getStringArray(R.array.appLanguageSet_values)[which];

                                LanguageSelector.setCurrentLanguage(selLang);

                                LanguageSelector.setLanguageOnScreen(mActivity);

                                // Signed-in users have the choice saved in their own settings
                                // preferences under "APP_LANGUAGE_SET"; for anyone else it applies
                                // only until it is changed.
                                if (!StringUtil.isEmpty(mSession.getSignInUserEmail())) {
                                    String prefName = Session.getSettingPreName(mSession.getSignInUserKey());

                                    SharedPreferences prefs = getSharedPreferences(prefName, Activity.MODE_PRIVATE);
                                    prefs.edit().putString("APP_LANGUAGE_SET", selLang).commit();
                                }
                                recreate();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.btn_cancel), null)
                        .show();

                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes any fragment already tagged "dialog" in the same transaction before showing a new
     * SignInFragment, so repeated taps do not stack sign-in dialogs. show commits the transaction.
     */
    private void openSignInDialog() {

        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag("dialog");

        if (prev != null) {
            ft.remove(prev);
        }

        DialogFragment newFragment = new SignInFragment();
        newFragment.show(ft, "dialog");
    }


    /**
     * A signed-out user gets the sign-in dialog whichever icon is tapped. Signed in, the
     * HomeActivity icons pass call codes: 1 for the work list, 2 for patients, 3 for a new patient
     * and 5 for data export. The other icons open their own activities, and the refresh button
     * redraws the dashboard.
     */
    @SuppressLint("StringFormatInvalid")
    public void iconOnClick(View v) {
        if (StringUtil.isEmpty(mSession.getSignInUserEmail())) {
            openSignInDialog();
        } else {
            switch (v.getId()) {
                case R.id.button_worklist:
                    Intent intent = new Intent(mActivity, HomeActivity.class);
                    intent.putExtra("call", 1);
                    startActivity(intent);
                    break;

                case R.id.button_patients:
                    Intent intent2 = new Intent(mActivity, HomeActivity.class);
                    intent2.putExtra("call", 2);
                    startActivity(intent2);
                    break;

                case R.id.main_new_patient:
                    Intent intent3 = new Intent(mActivity, HomeActivity.class);
                    intent3.putExtra("call", 3);
                    startActivity(intent3);
                    break;

                case R.id.button_main_statistics:
                    Intent intentT = new Intent(mActivity, StatisticsActivity.class);
                    startActivity(intentT);
                    break;

                case R.id.button_main_data_export:
                    Intent intent4 = new Intent(mActivity, HomeActivity.class);
                    intent4.putExtra("call", 5);
                    startActivity(intent4);
                    break;

                case R.id.button_main_library:
                    Intent intentLibrary = new Intent(mActivity, LibraryActivity.class);
                    startActivity(intentLibrary);
                    break;

                case R.id.button_main_setting:
                    Intent intentSet = new Intent(mActivity, SettingActivity.class);
                    // With CLEAR_TOP, an existing SettingActivity instance further up the task is
                    // brought back and the activities above it are closed.
                    intentSet.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intentSet);
                    break;

                case R.id.button_main_form:
                    Intent intentForm = new Intent(mActivity, FormManagerActivity.class);
                    startActivity(intentForm);
                    break;

                case R.id.button_main_time_series:
                    Intent intentTimeSeries = new Intent(mActivity, TimeSeriesManagerActivity.class);
                    startActivity(intentTimeSeries);
                    break;

                case R.id.button_main_outreach:
                    Intent intentOutreach = new Intent(mActivity, OutreachActivity.class);
                    startActivity(intentOutreach);
                    break;

                case R.id.button_main_referral:
                    // The referral button only logs the current paths and runs the space check,
                    // whose result shows up only in the log, before the "coming soon" message.
                    Log.d(TAG, "iconOnClick: 파일이동 root_path: " + MyKey.ROOT_PATH + ", DB_FILE_PATH : " + MyKey.DB_FILE_PATH);
                    isMemorySizeEnough(new File(getFilesDir() + File.separator + "m-Teresa"));
                    Snackbar.make(findViewById(R.id.layout_main_right), R.string.coming_soon, Snackbar.LENGTH_SHORT).show();
                    break;

                case R.id.button_dashboard_refresh:
                    LinearLayout dashboardLayout = (LinearLayout) findViewById(R.id.layout_dashboard_patients_number);
                    drawDashBoard(dashboardLayout);
                    Snackbar.make(findViewById(R.id.layout_main_right), String.format(getString(R.string.refresh), getString(R.string.dashboard)), Snackbar.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Mirrors iconOnClick, using the same call codes. Signed out, it shows a toast and returns
     * false so the item is not marked selected; otherwise it returns true, including for entries
     * that only show "coming soon".
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        boolean result = false;
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (StringUtil.isEmpty(mSession.getSignInUserEmail())) {
            Toast.makeText(mActivity, getString(R.string.msg_sign_in_required), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();

            switch (id) {
                case R.id.navigation_medical_records:
                    intent.setClass(mActivity, HomeActivity.class);
                    intent.putExtra("call", 1);
                    startActivity(intent);
                    break;

                case R.id.navigation_patients:
                    intent.setClass(mActivity, HomeActivity.class);
                    intent.putExtra("call", 2);
                    startActivity(intent);
                    break;

                case R.id.navigation_new_patient:
                    intent.setClass(mActivity, HomeActivity.class);
                    intent.putExtra("call", 3);
                    startActivity(intent);
                    break;

                case R.id.navigation_data_export:
                    intent.setClass(mActivity, HomeActivity.class);
                    intent.putExtra("call", 5);
                    startActivity(intent);
                    break;

                case R.id.navigation_statistics:
                    intent.setClass(mActivity, StatisticsActivity.class);
                    startActivity(intent);
                    break;

                case R.id.navigation_library:
                    intent.setClass(mActivity, LibraryActivity.class);
                    startActivity(intent);
                    break;

                case R.id.navigation_settings:
                    intent.setClass(mActivity, SettingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);

                    // Opening settings from the drawer also finishes this activity, unlike the
                    // settings icon.
                    this.finish();
                    break;

                case R.id.navigation_form_manager:
                    intent.setClass(mActivity, FormManagerActivity.class);
                    startActivity(intent);
                    break;

                case R.id.navigation_time_series_manager:
                    Intent intentTimeSeries = new Intent(mActivity, TimeSeriesManagerActivity.class);
                    startActivity(intentTimeSeries);
                    break;

                case R.id.navigation_outreach:
                    Intent intentOutreach = new Intent(mActivity, OutreachActivity.class);
                    startActivity(intentOutreach);
                    break;

                default:
                    Snackbar.make(findViewById(R.id.layout_main_right), R.string.coming_soon, Snackbar.LENGTH_SHORT).show();
                    break;
            }

            result = true;
        }

        return result;
    }

    /**
     * An open drawer is closed first. Otherwise the user is asked to confirm exit; confirming
     * signs out, finishes every activity in the task and ends the process.
     */
    @Override
    public void onBackPressed() {
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.msg_exit))
                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSession.signOut(getSync());
                            ActivityCompat.finishAffinity(mActivity);
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(getString(R.string.btn_cancel), null)
                    .show();
        }
    }

    /**
     * Marks the toolbar's sync item with the offline icon; mToolbar must already be set by
     * initLayout and its menu inflated.
     */
    public void setOfflineSignIn() {
        Log.d(TAG, "setOfflineSignIn");
        mToolbar.getMenu().findItem(R.id.toolbar_sync).setIcon(R.drawable.ic_offline);
    }

    /**
     * Counterpart of setOfflineSignIn that puts the online icon on the same sync item.
     */
    public void setOnlineSignIn() {
        Log.d(TAG, "setOnlineSignIn");
        mToolbar.getMenu().findItem(R.id.toolbar_sync).setIcon(R.drawable.ic_online);
    }


    /**
     * Saves the session to storage whenever the system saves this activity's state; an IOException
     * is only logged, and the state save still completes.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: ");
        super.onSaveInstanceState(outState);

        try {
            getSession().saveSession();
        } catch (IOException e) {
            Log.e(TAG, "onSaveInstanceState: io exception");
            e.printStackTrace();
        }

    }

}
