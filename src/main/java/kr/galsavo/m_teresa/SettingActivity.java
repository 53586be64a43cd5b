package kr.galsavo.m_teresa;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import kr.galsavo.m_teresa.common.MyAppActivity;

/**
 * Hosts SettingsFragment. The "settings" extra (my_profile, general or app_information) picks
 * the screen; general is the default.
 */
public class SettingActivity extends MyAppActivity {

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
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("call", 2);
        intent.putExtra("patientsSearchKey", searchKey);
        startActivity(intent);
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
        ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(R.string.settings);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorSettings)));
        if (savedInstanceState == null) {
            String settings = getIntent().getStringExtra("settings");
            Bundle args = new Bundle();
            args.putString("settings", settings == null ? "general" : settings);
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }
}
