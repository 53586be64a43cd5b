package kr.galsavo.m_teresa;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.utils.DocsetUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

/**
 * Hosts the home fragments in content_frame. The int extra "call" picks one: 1 worklist,
 * 2 patients (with the optional "patientsSearchKey"), 3 new patient, 4 sync test, 5 data export.
 * It is also the screen an external imaging app returns to ("ActivityName" of
 * QAFormActivity.onCallImageActivity) with "image_file_locations" and "QuestionCode".
 */
public class HomeActivity extends MyAppActivity {

    /**
     * The uid of the docset partially saved before an external app was started, so the form can be
     * reopened when that app comes back (as QAFormActivity.TEMP_QUESTION_CODE keeps the question).
     */
    public static String TEMP_DOCSET_UID;

    /** The fragment to show once the toolbar menu (with its patient search box) exists; 0 = none. */
    private int mPendingCall = 0;
    private String mPendingSearchKey;

    @Override
    protected int getActivityViewID() {
        return R.layout.activity_home_content;
    }

    @Override
    protected Context getActivityContext() {
        return this;
    }

    @Override
    protected void patientSearch(String searchKey) {
        showFragment(2, searchKey);
    }

    @Override
    protected void backPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        if (savedInstanceState == null) {
            // PatientsFragment writes its search key into the toolbar's search box, which exists
            // only after onCreateOptionsMenu: the fragment is shown from there.
            mPendingCall = getIntent().getIntExtra("call", 1);
            mPendingSearchKey = getIntent().getStringExtra(PatientsFragment.PATIENT_SEARCH_KEY);
        }
        reopenFormWithExternalImages(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        reopenFormWithExternalImages(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean shown = super.onCreateOptionsMenu(menu);
        if (mPendingCall != 0) {
            int call = mPendingCall;
            mPendingCall = 0;
            showFragment(call, mPendingSearchKey);
        }
        return shown;
    }

    private void showFragment(int call, String searchKey) {
        Fragment fragment;
        switch (call) {
            case 2:
                fragment = new PatientsFragment();
                if (!StringUtil.isEmpty(searchKey)) {
                    Bundle args = new Bundle();
                    args.putString(PatientsFragment.PATIENT_SEARCH_KEY, searchKey);
                    fragment.setArguments(args);
                }
                break;
            case 3:
                fragment = new NewPatientFragment();
                break;
            case 4:
                fragment = new SyncTestFragment();
                break;
            case 5:
                fragment = new DataExportFragment();
                break;
            default:
                fragment = new WorklistFragment();
                break;
        }
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    public void changeToolbar(int titleStringRes, int colorRes) {
        ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(titleStringRes);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(colorRes)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result codes 1 (complete) and 2 (partial) of QAFormActivity are saved.
        if (requestCode == MyKey.REQUESTCODE_QAFORM_ACTIVITY && (resultCode == QAFormActivity.COMPLETED || resultCode == QAFormActivity.PARTIAL)) {
            Bundle extras = data.getExtras();
            DocsetUtil.saveDocsetLocal(this, extras, resultCode);
            Fragment current = getFragmentManager().findFragmentById(R.id.content_frame);
            if (current != null) {
                getFragmentManager().beginTransaction().detach(current).commitNow();
                getFragmentManager().beginTransaction().attach(current).commit();
            }

            // The form was saved partially to let an external app add images: start that app now.
            Bundle appExtras = extras.getBundle("activity_to_start_extras");
            if (appExtras != null) {
                QuestionSet questionSet = (QuestionSet) extras.getSerializable("QuestionSet");
                TEMP_DOCSET_UID = questionSet != null ? questionSet.getDocSetUid() : null;
                String activityClass = appExtras.getString("activity_to_start");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName(activityClass.substring(0, activityClass.lastIndexOf(".")), activityClass);
                intent.putExtras(appExtras);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * An external imaging app came back with the files it made: the partially saved docset is
     * opened again in QAFormActivity, which adds the files to the image answer of "QuestionCode".
     */
    private void reopenFormWithExternalImages(Intent intent) {
        ArrayList<String> imageFileLocations = intent.getStringArrayListExtra("image_file_locations");
        if (imageFileLocations == null || StringUtil.isEmpty(TEMP_DOCSET_UID))
            return;
        String questionCode = intent.hasExtra("QuestionCode") ? intent.getStringExtra("QuestionCode") : QAFormActivity.TEMP_QUESTION_CODE;
        JSONObject docset = getDb().getDocsetLocal(TEMP_DOCSET_UID);
        TEMP_DOCSET_UID = null;
        intent.removeExtra("image_file_locations");
        if (docset == null)
            return;
        try {
            long docsetKey = docset.getLong("docset_key");
            JSONArray documents = getDb().getDocumentListLocal(docsetKey, true, false);
            if (documents.length() > 0) {
                DocsetUtil.createQAForm(this, docset.getLong("patient_key"), QAFormActivity.RELOAD_FROM_FILE, -1, docsetKey,
                        documents.getJSONObject(0).getString("location_path"), docset.getString("docset_status"),
                        imageFileLocations, questionCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
