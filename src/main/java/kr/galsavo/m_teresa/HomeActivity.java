package kr.galsavo.m_teresa;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.utils.DocsetUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

/**
 * Hosts the home fragments in content_frame. The int extra "call" picks one: 1 worklist,
 * 2 patients (with the optional "patientsSearchKey"), 3 new patient, 4 sync test, 5 data export.
 */
public class HomeActivity extends MyAppActivity {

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
        if (savedInstanceState == null)
            showFragment(getIntent().getIntExtra("call", 1), getIntent().getStringExtra(PatientsFragment.PATIENT_SEARCH_KEY));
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
        if (requestCode == 10 && (resultCode == 1 || resultCode == 2)) {
            DocsetUtil.saveDocsetLocal(this, data.getExtras(), resultCode);
            Fragment current = getFragmentManager().findFragmentById(R.id.content_frame);
            if (current != null)
                getFragmentManager().beginTransaction().detach(current).attach(current).commit();
        }
    }
}
