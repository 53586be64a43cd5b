/*
 * Shows a sign-in dialog, signs in online or offline through MySignInTask, and readies the user's
 * folders and group before recreating MainActivity. onCreateDialog builds the dialog, fills in the
 * last email, checks input, saves the email and starts the task, whose callbacks handle success
 * and failure. On success it creates the user and form folders, copying bundled XML forms from
 * assets when a form folder is new, then checks the stored group key against the user's groups and
 * asks for a group when none is valid. onStart sizes the dialog from the activity's visible frame,
 * and every accessor goes through the MainActivity cast in onAttach.
 */
package kr.galsavo.m_teresa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.core.MySignInTask;
import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInFragment extends DialogFragment {

    private static final String TAG = SignInFragment.class.getName();

    private static final String[] mDevelopers = new String[] {
            "dev1@devteam.example",
            "dev2@devteam.example"
    };

    /**
     * Set in onAttach; a host that is not a MainActivity makes that cast throw ClassCastException.
     */
    private MainActivity mMainActivity;

    public SignInFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMainActivity = (MainActivity)activity;
    }

    public DBManager getDb() {
        return mMainActivity.getDb();
    }

    public MySyncManager getSync() {
        return mMainActivity.getSync();
    }

    public Session getSession() {
        return mMainActivity.getSession();
    }

    /**
     * Delegates to the default; the visible content is built in onCreateDialog.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "Sing In Fragment open ");
        final Dialog dialog = new Dialog(mMainActivity);
        // The no-title feature must be requested before setContentView, since Android rejects
        // window feature requests after content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View dialogView = mMainActivity.getLayoutInflater().inflate(R.layout.fragment_signin, null);
        dialog.setContentView(dialogView);
        dialog.setTitle(getResources().getString(R.string.btn_sign_in));
        dialog.setCanceledOnTouchOutside(true);
        // An alpha of 0.9 makes the window slightly see-through, and pan mode shifts it so the
        // focused field stays visible above the keyboard.
        dialog.getWindow().getAttributes().alpha = 0.9f;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The last email is kept in the default preferences because no user is known yet at this
        // point.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
        String lastUserEmail = pref.getString("LAST_USER_ID","");
        final EditText et_id = (EditText)dialog.findViewById(R.id.edit_user_id);
        et_id.setText(lastUserEmail);
        final EditText et_pass = (EditText)dialog.findViewById(R.id.edit_user_password);

        dialog.findViewById(R.id.button_cancel)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        dialog.findViewById(R.id.button_sign_in)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String id = et_id.getText().toString();
                        String pass = et_pass.getText().toString();

                        // The email is checked first, so only one error shows at a time; a
                        // password error appears only once the email is filled.
                        if (StringUtil.isEmpty(id)) {
                            et_id.setError(getString(R.string.msg_user_id_empty));
                        } else if (StringUtil.isEmpty(pass)) {
                            et_pass.setError(getString(R.string.msg_user_pass_empty));
                        } else {

                            // The email is saved before the result is known, so even a failed
                            // attempt is filled in next time.
                            PreferenceManager.getDefaultSharedPreferences(mMainActivity)
                                    .edit()
                                    .putString("LAST_USER_ID", id)
                                    .commit();

                            final ProgressDialog signInProgressDialog = new ProgressDialog(mMainActivity);

                            signInProgressDialog.setCanceledOnTouchOutside(false);

                            MySignInTask signInTask = new MySignInTask(mMainActivity, getDb(), new MySignInTask.SignInCallback() {

                                @Override
                                public void onSignInSuccess(boolean isOnline, Session session) {

                                    try {

                                        // Sync is initialised only after an online sign-in; an
                                        // offline one leaves it alone.
                                        if (isOnline) {
                                            getSync().init();
                                        }

                                        final File signInUserDir = new File(getSession().getSignInUserDirPath());
                                        if (!signInUserDir.isDirectory())
                                            signInUserDir.mkdirs();

                                        final File generalFormDir = new File(getSession().getGeneralFormDirPath());
                                        // Forms are copied only when the folder did not exist yet,
                                        // so later sign-ins never overwrite files already in it,
                                        // and deleting the folder brings a fresh copy on the next
                                        // sign-in.
                                        if (!generalFormDir.isDirectory()) {
                                            generalFormDir.mkdirs();
                                            moveGeneralFormToUserFolder();
                                        }

                                        final File outreachFormDir = new File(getSession().getOutreachFormDirPath());
                                        if (!outreachFormDir.isDirectory()) {
                                            outreachFormDir.mkdirs();
                                            moveOutreachFormToUserFolder();
                                        }

                                        final JSONArray localVgroups = getDb().getVgroupsLocal();
                                        final SharedPreferences pref = mMainActivity.getSharedPreferences(Session.getSettingPreName(getSession().getSignInUserKey())
                                                , Context.MODE_PRIVATE);
                                        // A missing key gives -1, which is treated below as no
                                        // group chosen.
                                        Long setting_vgroup_key = pref.getLong("SETTING_VGROUP_KEY", -1);

                                        // 처음 Setting에서 그룹에 넣은 값이 현재 사용자의 그룹에 없는 값일시에는 Setting값을 초기화 해준다.
                                        if(!getSession().getMyVgroupKeys().contains(setting_vgroup_key)){
                                            getSession().setvGroupKey(-1L);
                                            setting_vgroup_key = (long)-1;
                                        }

                                        dialog.dismiss();
                                        signInProgressDialog.dismiss();

                                        // Any negative key means no usable group: users with
                                        // groups must pick one, users with none just get the
                                        // success message.
                                        if (setting_vgroup_key < 0) {
                                            if (getSession().getMyVgroupKeys().size() > 0) {

                                                // Names are built in the order of localVgroups, so
                                                // the index a tap returns maps straight back to that
                                                // array; the list holds every local group, and a
                                                // malformed element leaves a null name.
                                                String[] vgroupNames = new String[localVgroups.length()];
                                                for (int i = 0 ; i < localVgroups.length() ; i++) {
                                                    try {
                                                        JSONObject vgroup = localVgroups.getJSONObject(i);
                                                        vgroupNames[i] = vgroup.getString("vgroup_name");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                new AlertDialog.Builder(mMainActivity)
                                                        .setTitle(getResources().getString(R.string.msg_group_not_selected))
                                                        .setItems(vgroupNames, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    // A picked group's id, name and id type go into the
                                                                    // session, its key is committed to the setting file
                                                                    // and set on the session, then the activity is
                                                                    // recreated.
                                                                    JSONObject selectedGroup = localVgroups.getJSONObject(which);
                                                                    setSessionVgroupInfo(selectedGroup);
                                                                    long vgroupKey = selectedGroup.getLong("vgroup_key");
                                                                    pref.edit().putLong("SETTING_VGROUP_KEY", vgroupKey).commit();
                                                                    getSession().setvGroupKey(vgroupKey);
                                                                    mMainActivity.recreate();
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }).show().setCanceledOnTouchOutside(false);
                                            } else {
                                                // With no groups the session key stays -1 and the
                                                // activity is recreated.
                                                Toast.makeText(mMainActivity, getResources().getString(R.string.msg_sign_in_success), Toast.LENGTH_SHORT).show();
                                                mMainActivity.recreate();
                                            }

                                        } else {

                                            // Setting Pref를 기존 서버 정보 Preference에 업데이트 해주는 Part
                                            pref.edit().putLong("SETTING_VGROUP_KEY",setting_vgroup_key).commit();
                                            // A stored key that is still valid is written back,
                                            // and the group's id, name and id type are taken from
                                            // its local database row.
                                            getSession().setvGroupKey(setting_vgroup_key);
                                            setSessionVgroupInfo(getDb().getVgroupLocal(setting_vgroup_key));


                                            if(mMainActivity == null){
                                                Log.e(TAG, "onSignInSuccess: mHomeActivity is null");
                                            }else {
                                                Log.e(TAG, "onSignInSuccess: mHomeActivity is not null");
                                            }

                                            Toast.makeText(mMainActivity, getResources().getString(R.string.msg_sign_in_success), Toast.LENGTH_SHORT).show();
                                            mMainActivity.recreate();
                                        }
                                    } catch (Exception e) {
                                        // Any failure in the steps above is logged, the progress
                                        // dialog is closed and the failure text is shown. The
                                        // sign-in dialog stays open if the failure came before it
                                        // was dismissed.
                                        Log.e(TAG, "onSignInSuccess: error");
                                        e.printStackTrace();
                                        signInProgressDialog.dismiss();
                                        Toast.makeText(mMainActivity, getString(R.string.msg_sign_in_fail), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onSignInFailure(String reason) {
                                    try {

                                        signInProgressDialog.dismiss();

                                        if (reason.equals("Unauthorized Local")) {
                                            Snackbar.make(dialogView, getString(R.string.msg_email_pass_not_matched), Snackbar.LENGTH_SHORT).show();
                                        } else if (reason.equals("Email Not Recognized")) {
                                            Snackbar.make(dialogView, getString(R.string.msg_email_not_recognized), Snackbar.LENGTH_SHORT).show();
                                        } else {
                                            Snackbar.make(dialogView, getString(R.string.msg_sign_in_fail), Snackbar.LENGTH_SHORT).show();
                                        }

                                        // Only the password is cleared, and the sign-in dialog
                                        // stays open for another try.
                                        et_pass.setText("");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, getSession(), getSync());

                            // The checkbox picks local sign-in with no progress dialog or remote
                            // sign-in with one. This click handler already runs on the UI thread,
                            // so runOnUiThread runs the block at once.
                            if(((CheckBox)dialog.findViewById(R.id.check_offline_sign_in)).isChecked()) {
                                signInTask.signInLocal(id, pass);
                            } else {
                                signInTask.signIn(id, pass);
                                mMainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        signInProgressDialog.setMessage(getString(R.string.loading));
                                        signInProgressDialog.show();
                                    }
                                });
                            }
                        }
                    }
                });

        return dialog;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // getDialog is checked because onStart can run when there is no dialog to size. The dialog
        // takes 60% of the visible width and 55% of the height, so a 1000 by 800 frame gives 600
        // by 440.
        if (getDialog() != null) {
            Rect displayRectangle = new Rect();
            Window window = mMainActivity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int)(displayRectangle.width() * 0.6f);
            params.height = (int)(displayRectangle.height() * 0.55f);
            getDialog().getWindow().setAttributes(params);
        }
    }

    /**
     * Fields are set in order, so a missing key stops at that field and leaves the later session
     * fields unchanged.
     */
    private void setSessionVgroupInfo(JSONObject vgroup) {
        try {
            getSession().setvGroupId(vgroup.getString("vgroup_id"));
            getSession().setvGroupName(vgroup.getString("vgroup_name"));
            getSession().setvGroupIdType(vgroup.getString("vgroup_id_type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each entry under form/general whose listing is empty and whose name contains ".xml"
     * anywhere, so "a.xml.bak" too, is copied under the same name into the general form folder. A
     * failed copy is logged and the loop goes on; a failed listing ends the method.
     */
    private void moveGeneralFormToUserFolder(){
        AssetManager assetManager = mMainActivity.getAssets();
        try {
            for(String file : assetManager.list("form/general")){
                String[] subFile = assetManager.list(file);

                if(subFile.length <= 0){
                    if(file.contains(".xml")){
                        String newPath = getSession().getGeneralFormDirPath();
                        try {
                            InputStream in;
                            in = assetManager.open("form/general/" + file);
                            File resultFile = new File(newPath,file);
                            FileUtil.fileCopy(in, resultFile);
                        } catch( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the general version, but reads form/outreach and writes into the outreach form
     * folder.
     */
    private void moveOutreachFormToUserFolder(){
        AssetManager assetManager = mMainActivity.getAssets();
        try {
            for(String file : assetManager.list("form/outreach")){
                String[] subFile = assetManager.list(file);

                if(subFile.length <= 0){
                    if(file.contains(".xml")){
                        String newPath = getSession().getOutreachFormDirPath();
                        try {
                            InputStream in;
                            in = assetManager.open("form/outreach/" + file);
                            File resultFile = new File(newPath,file);
                            FileUtil.fileCopy(in, resultFile);
                        } catch( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
