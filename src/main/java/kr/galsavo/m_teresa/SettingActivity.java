package kr.galsavo.m_teresa;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.TextView;

import kr.galsavo.m_teresa.common.MyAppActivity;

/**
 * Hosts SettingsFragment. The "settings" extra (my_profile, general or app_information) picks
 * the screen; general is the default. The toolbar's "Settings" item (action_settings) switches
 * between the three.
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
            showSettings(settings == null ? "general" : settings);
        }
    }

    private void showSettings(String settings) {
        Bundle args = new Bundle();
        args.putString("settings", settings);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.settings)
                    .setItems(R.array.setting_screen_titles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSettings(getResources().getStringArray(R.array.setting_screen_values)[which]);
                        }
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
