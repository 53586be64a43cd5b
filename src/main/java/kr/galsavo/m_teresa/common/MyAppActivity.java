/*
 * Base activity that builds the shared screen frame: it sets a home layout, plugs the subclass
 * layout into a view stub, and wires up the toolbar, the navigation drawer and patient search.
 * Toolbar picks and drawer picks both pass through showDialog, which asks before leaving a
 * NewPatientFragment. They then go to selectNavigationOrOptionsItem, which swaps fragments inside
 * HomeActivity or starts another activity. Session, database and sync objects all come from the
 * MyApp application object. An unfinished new-patient form is kept as a temp file per user and
 * group: it is saved when the user declines to leave and deleted when they confirm. The drawer,
 * navigation view and toolbar fields stay null until initLayout runs.
 */
package kr.galsavo.m_teresa.common;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import kr.galsavo.m_teresa.DataExportFragment;
import kr.galsavo.m_teresa.FormManagerActivity;
import kr.galsavo.m_teresa.HomeActivity;
import kr.galsavo.m_teresa.LibraryActivity;
import kr.galsavo.m_teresa.MainActivity;
import kr.galsavo.m_teresa.MyApp;
import kr.galsavo.m_teresa.NewPatientFragment;
import kr.galsavo.m_teresa.OutreachActivity;
import kr.galsavo.m_teresa.PatientsFragment;
import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.SettingActivity;
import kr.galsavo.m_teresa.StatisticsActivity;
import kr.galsavo.m_teresa.TimeSeriesDisplayActivity;
import kr.galsavo.m_teresa.TimeSeriesManagerActivity;
import kr.galsavo.m_teresa.WorklistFragment;
import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.db.TPatient;

public abstract class MyAppActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = MyAppActivity.class.getName();
    protected DrawerLayout mDrawer;
    protected NavigationView mNavigationView;
    protected Toolbar mToolbar;
    /**
     * Set to this in onCreate; used by the instanceof checks in onBackPressed and handed to
     * getSession, so getSession called before onCreate passes null.
     */
    MyAppActivity mActivity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        mActivity = this;
    }

    /**
     * Layout resource that setActivityView inflates into the stub inside activity_home.
     */
    protected abstract int getActivityViewID();

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; the null check covers activities whose initLayout has
        // not run.
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (mActivity instanceof TimeSeriesManagerActivity
                || mActivity instanceof TimeSeriesDisplayActivity || mActivity instanceof  OutreachActivity) {
                // The time series and outreach activities take the platform back behavior; every
                // other subclass decides through its own backPressed.
                super.onBackPressed();
        }
        else {
            backPressed();
        }
    }
    protected abstract void backPressed();

    protected void setActivityView(int activityViewID) {
        // The common frame goes in first because the stub with id layout_stub only exists in it;
        // the subclass layout then replaces that stub.
        setContentView(R.layout.activity_home);
        ViewStub stub = (ViewStub) findViewById(R.id.layout_stub);
        stub.setLayoutResource(activityViewID);
        stub.inflate();
    }

    protected void initLayout() {
        Log.d(TAG, "initLayout: DDD");
        // Must run before the findViewById calls below, since the toolbar, drawer and navigation
        // view exist only once the content view is set.
        setActivityView(getActivityViewID());

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mDrawer = findViewById(R.id.home_drawer_layout);

        // The two string ids are the toggle's open and close descriptions for accessibility; the
        // ok and cancel texts are reused for them.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, mToolbar, R.string.btn_ok, R.string.btn_cancel);
        mDrawer.setDrawerListener(toggle);
        // Makes the toolbar's drawer icon match whether the drawer is currently open.
        toggle.syncState();

        mNavigationView = findViewById(R.id.home_drawer_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        View headerLayout = mNavigationView.inflateHeaderView(R.layout.navigation_header);
        headerLayout.findViewById(R.id.button_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer header's home button leaves for MainActivity at once, without the
                // leave-page question the toolbar home button asks.
                Intent intent = new Intent(getActivityContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // home button on toolbar: goes to MainActivity, asking first when leaving NewPatientFragment
        mToolbar.findViewById(R.id.toolbar_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);

                // Yes deletes the temp patient file and leaves; No stays on the form but stores
                // its current input as the temp patient.
                if (currentFragment instanceof NewPatientFragment) {
                    new AlertDialog.Builder(currentFragment.getActivity())
                            .setMessage(getString(R.string.msg_leave_page))
                            .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    deleteTempPatientFile();
                                    Intent intent = new Intent(getActivityContext(), MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }).setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            TPatient tempPatient =((NewPatientFragment)currentFragment).createTempPatientFromInput();
                            saveTempPatient(tempPatient);                            }
                    }).show();
                } else {

                    Intent intent = new Intent(getActivityContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        ((TextView) headerLayout.findViewById(R.id.text_user_id)).setText(getSession().getSignInUserEmail());
        ((TextView) headerLayout.findViewById(R.id.text_user_group)).setText(getSession().getvGroupName());
        getSession().setFormTitlesValues();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);

        // The title shows the language in brackets, e.g. "[ko]"; lang is null only if
        // LanguageSelector.initailize has not run yet.
        String lang = LanguageSelector.getCurrentLanguage();
        menu.findItem(R.id.toolbar_language)
                .setTitle(getString(R.string.language) + (lang != null ? " [" + lang + "]" : ""));
        // The language item is always disabled here, and its icon alpha of 100 out of 255 dims it.
        menu.findItem(R.id.toolbar_language).setEnabled(false);
        menu.findItem(R.id.toolbar_language).getIcon().setAlpha(100);

        MenuItem searchViewItem = menu.findItem(R.id.search_view_patient);

        final SearchView searchView = (SearchView) searchViewItem.getActionView();
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.search_Patient));
        // Caps the search field at 500 pixels.
        searchView.setMaxWidth(500);


        // Three sign-in states: online gets sync and search, offline gets search with sync forced
        // off, and no sign-in gets neither.
        if (getSession().isOnlineSignIn()) {
            menu.findItem(R.id.toolbar_sign_in).setTitle(getString(R.string.btn_sign_out));
            menu.findItem(R.id.toolbar_sign_in).setIcon(R.drawable.ic_online);

            if (getSync().isSyncOn()) {
                menu.findItem(R.id.toolbar_sync).setIcon(R.drawable.ic_sync_on);
                // Re-applies the state the sync manager already reports, so the icon and the
                // manager agree.
                getSync().setSyncOnOff(true);
            } else {
                menu.findItem(R.id.toolbar_sync).setIcon(R.drawable.ic_sync_off);
                getSync().setSyncOnOff(false);
            }

            searchView.setEnabled(true);
            // Submit hides the keyboard and searches; typing only searches when the field is
            // cleared. For example, typing "kim" searches nothing until submit, and deleting back
            // to "" reruns the search with an empty string.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                String searchKey = "";

                @Override
                public boolean onQueryTextSubmit(String s){
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                    patientSearch(s);

                    return true;
                }
                @Override
                public boolean onQueryTextChange(String s){
                    searchKey = s;
                    if (searchKey.isEmpty()) {
                        patientSearch(s);
                    }
                    return true;
                }
            });

        } else if (getSession().isOfflineSignIn()) {
            menu.findItem(R.id.toolbar_sign_in).setTitle(getString(R.string.btn_sign_out));
            menu.findItem(R.id.toolbar_sign_in).setIcon(R.drawable.ic_offline);
            menu.findItem(R.id.toolbar_sync).setIcon(R.drawable.ic_sync_off);
            // Offline sign-in cannot sync, so the flag is switched off whatever it was before.
            getSync().setSyncOnOff(false);
            searchView.setEnabled(true);
            // Same as the online listener, except onQueryTextChange returns false for non-empty
            // text, which leaves the change to the SearchView's default handling.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                String searchKey = "";

                @Override
                public boolean onQueryTextSubmit(String s){
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                    patientSearch(s);

                    return true;
                }
                @Override
                public boolean onQueryTextChange(String s){
                    searchKey = s;
                    boolean rVal = false;
                    if (searchKey.isEmpty()) {
                        patientSearch(s);
                        rVal = true;
                    }
                    return rVal ;
                }
            });
        } else {
            // With no sign-in the search view gets no query listener, so typing triggers no
            // search.
            menu.findItem(R.id.toolbar_sign_in).setIcon(R.drawable.ic_sign_in);
            menu.findItem(R.id.toolbar_sync).setIcon(R.drawable.ic_sync_off);
        }

        return true;
    }


    /**
     * Receives the submitted text, or the empty string when the field is cleared.
     */
    protected abstract void patientSearch(String s);


    public void signOutGoMain() {
        // The sign-out gets the sync manager along with it. CLEAR_TOP then removes any activities
        // above an existing MainActivity before this one finishes.
        getSession().signOut(getSync());
        Intent intent = new Intent(getActivityContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    protected abstract Context getActivityContext();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The dialog or the action runs first; the result still comes from the superclass.
        showDialog(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        showDialog(item);

        // Returning true lets the NavigationView show the item as selected.
        return true;
    }

    private void showDialog(final MenuItem item) {

        final Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);

        // Sync, language and the action_settings item do not leave the form, so they skip the
        // question; every other item, navigation_settings included, asks first.
        if(currentFragment instanceof NewPatientFragment && item.getItemId() != R.id.toolbar_sync
                && item.getItemId() != R.id.toolbar_language && item.getItemId() != R.id.action_settings) {

            Log.d(TAG, "onClick: NewPatientFragment");
            new AlertDialog.Builder(currentFragment.getActivity())
                    .setMessage(getString(R.string.msg_leave_page))
                    .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The chosen item runs only after the temp file is gone; a No answer
                            // saves the input and runs nothing.
                            deleteTempPatientFile();
                            selectNavigationOrOptionsItem(item);
                        }
                    }).setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    TPatient tempPatient =((NewPatientFragment)currentFragment).createTempPatientFromInput();
                    saveTempPatient(tempPatient);
                }
            }).show();
        } else {
            selectNavigationOrOptionsItem(item);
        }
    }

    private void selectNavigationOrOptionsItem(MenuItem item) {
        int id = item.getItemId();
        // One empty Intent serves every case; callHomeFragment or the activity cases below fill in
        // its target.
        Intent intent = new Intent();

        switch (id) {
            case R.id.toolbar_medical_records:
                callHomeFragment(intent, new WorklistFragment());
                break;
            case R.id.toolbar_patients:
                callHomeFragment(intent, new PatientsFragment());
                break;
            case R.id.toolbar_new_patient:
                callHomeFragment(intent, new NewPatientFragment());
                break;
            case R.id.toolbar_sync:
                //Sync ON/OFF
                if (getSession().isOnlineSignIn()) {
                    if (getSync().isSyncOn()) {
                        // Turning sync off swaps the icon to ic_sync_off and shows a short toast;
                        // turning it on does the reverse.
                        System.gc();
                        getSync().setSyncOnOff(false);
                        item.setIcon(R.drawable.ic_sync_off);
                        Toast.makeText(getActivityContext(), getString(R.string.msg_sync_off), Toast.LENGTH_SHORT).show();
                    } else {
                        getSync().setSyncOnOff(true);
                        item.setIcon(R.drawable.ic_sync_on);
                        Toast.makeText(getActivityContext(), getString(R.string.msg_sync_on), Toast.LENGTH_SHORT).show();
                    }
                } else if (getSession().isOfflineSignIn()) {
                    Toast.makeText(getActivityContext(), getString(R.string.msg_online_sign_in_required), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.toolbar_sign_in:
                // Signs out and returns to MainActivity in every sign-in state, even when no one
                // is signed in.
                signOutGoMain();
                break;
            // Drawer items and toolbar items for the same screen lead to the same fragment.
            case R.id.navigation_medical_records:
                callHomeFragment(intent, new WorklistFragment());
                break;
            case R.id.navigation_patients:
                callHomeFragment(intent, new PatientsFragment());
                break;
            case R.id.navigation_new_patient:
                callHomeFragment(intent, new NewPatientFragment());
                break;
            case R.id.navigation_data_export:
                callHomeFragment(intent, new DataExportFragment());
                break;
            case R.id.navigation_statistics:
                intent.setClass(getActivityContext(), StatisticsActivity.class);
                // CLEAR_TOP brings back an existing StatisticsActivity by removing the activities
                // above it rather than stacking a second copy; the library, form manager and time
                // series cases do the same.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.navigation_library:
                intent.setClass(getActivityContext(), LibraryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.navigation_settings:
                intent.setClass(getActivityContext(), SettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Of the cases that start another activity, only settings also finishes this one.
                finish();
                break;
            case R.id.navigation_form_manager:
                intent.setClass(getActivityContext(), FormManagerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.navigation_time_series_manager:
                intent.setClass(getActivityContext(), TimeSeriesManagerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
           case R.id.navigation_outreach:
               // Outreach is started without CLEAR_TOP, so each pick adds a new instance on top.
               intent.setClass(getActivityContext(), OutreachActivity.class);
               startActivity(intent);
                break;
            default:
                       break;
        }
    }


    /**
     * Shows the fragment in HomeActivity: replaces it in place when already there,
     * otherwise starts HomeActivity with a "call" extra naming the fragment.
     *
     * @param intent
     * @param fragment(WorklistFragment, PatientsFragment, NewPatientFragment, DataExportFragment)
     */
    private void callHomeFragment(Intent intent, Fragment fragment) {
        Log.d(TAG, "callHomeFragment: " + fragment.getClass().getName());

        // Inside HomeActivity the fragment is swapped in place; anywhere else HomeActivity is
        // started and builds the fragment itself from the "call" code.
        if (getActivityContext() instanceof HomeActivity) {
            // Adding to the back stack lets Back return to the previous fragment; the drawer is
            // closed because the pick may have come from it.
            getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragment).commit();
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            intent.setClass(getActivityContext(), HomeActivity.class);
            // Codes: worklist 1, patients 2, new patient 3, data export 5; any other fragment
            // falls back to 1. The fragment object passed in is not handed over on this path.
            if (fragment instanceof WorklistFragment) intent.putExtra("call", 1);
            else if (fragment instanceof PatientsFragment) intent.putExtra("call", 2);
            else if (fragment instanceof NewPatientFragment) intent.putExtra("call", 3);
            else if (fragment instanceof DataExportFragment) intent.putExtra("call", 5);
            else intent.putExtra("call", 1);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This activity finishes before HomeActivity starts, so it will not be on the back
            // stack.
            finish();
            startActivity(intent);
        }
    }

    public Toolbar getToolbar() {
        // Looks the toolbar up each time instead of returning mToolbar, so it does not depend on
        // initLayout having assigned the field.
        return findViewById(R.id.toolbar);
    }

    public void setOfflineSignIn() {
        Log.d(TAG, "setOfflineSignIn");
        // Changes the icon on the sync item through mToolbar's menu, so initLayout must have run
        // first.
        mToolbar.getMenu().findItem(R.id.toolbar_sync).setIcon(R.drawable.ic_offline);
    }

    public void setOnlineSignIn() {
        Log.d(TAG, "setOnlineSignIn");
        mToolbar.getMenu().findItem(R.id.toolbar_sync).setIcon(R.drawable.ic_online);
    }

    public DBManager getDb() {
        return ((MyApp) getApplication()).getDb();
    }

    public MySyncManager getSync() {
        return ((MyApp) getApplication()).getSync();
    }

    public Session getSession() {
        // Passes mActivity, which is null until onCreate has run.
        return ((MyApp) getApplication()).getSession(mActivity);
    }

    public SharedPreferences getPref() {
        // Preference file name derived from the signed-in user key, so each user gets separate
        // session preferences.
        return getSharedPreferences(Session.getSessionPreName(getSession().getSignInUserKey()), Context.MODE_PRIVATE);
    }


    ///////////////////////////////////////////////////////////////////
    // Temp Patient Object
    ///////////////////////////////////////////////////////////////////
    public void saveTempPatient(TPatient tp) {
        // The path depends on both user and group key, so each pair has its own temp patient and a
        // group switch will not load another group's form.
        File outFile = getTempPatientFile(getSession().getSignInUserKey(),
                getSession().getvGroupKey());
        try {
            // A failed write is only logged; the caller gets no sign of it.
            tp.saveObject(outFile);
        } catch (IOException e) {
            Log.e(TAG, "saveTempPatient: Could not save a temp patient.", new UnsupportedOperationException());
            e.printStackTrace();
        }
    }

    public TPatient loadTempPatient() {
        File inFile = getTempPatientFile(getSession().getSignInUserKey(),
                getSession().getvGroupKey());
        // Stays null when the file is missing or cannot be read or cast, so callers must handle
        // null.
        TPatient tp = null;
        if (inFile.exists()) {
            try {
                tp = (TPatient) TPatient.loadObject(inFile);
            } catch (IOException e) {
                Log.e(TAG, "saveTempPatient: Could not save a temp patient.", new UnsupportedOperationException());
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "saveTempPatient: Could not find TPatient.", new UnsupportedOperationException());
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "loadTempPatient: Temp patient file is not found.");
        }
        return tp;
    }

    public void deleteTempPatientFile() {
        File file = getTempPatientFile(getSession().getSignInUserKey(),
                getSession().getvGroupKey());
        if (file.exists()) {
            // The boolean result of delete is ignored.
            file.delete();
        }
    }

    public static File getTempPatientFile(long signInUserKey, long signInVgroupKey) {
        // Example: user 12 and group 3 give temp_patiet_object_file_user_12_vgroup_3.bin inside
        // MyKey.TEMP_DIR_PATH; the misspelt name must stay unchanged or existing temp files will
        // not be found.
        String fileName = String.format("temp_patiet_object_file_user_%d_vgroup_%d.bin",
                signInUserKey, signInVgroupKey);
        return new File(MyKey.TEMP_DIR_PATH, fileName);
    }

}
