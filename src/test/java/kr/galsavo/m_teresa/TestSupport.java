package kr.galsavo.m_teresa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import kr.galsavo.m_teresa.db.DBManager;

/**
 * Test fixture: a local user in one group, as an online sign-in would have mirrored them, signed in
 * offline through MainActivity's own sign-in dialog (SignInFragment, MySignInTask) and group picker.
 */
public final class TestSupport {
    public static final String EMAIL = "nurse@ward.example";
    public static final String PASSWORD = "nurse-pass";
    public static final String GROUP = "Ward A";

    private TestSupport() {
    }

    /** Creates the user and its group in the app's DB; returns the group's local key. */
    public static long createLocalUser(String email, String password, String group) {
        DBManager db = ((MyApp) RuntimeEnvironment.getApplication()).getDb();
        long userKey = db.createUserIfNotExist("Test Nurse", email, password);
        long vgroupKey = db.createVgroupIfNotExistsOrUpdate(group, "WARD", group.replace(' ', '_'), "LOCAL", -1);
        db.createVgroupUserIfNotExists(vgroupKey, userKey);
        return vgroupKey;
    }

    /** Starts MainActivity and signs in offline with the given account through the sign-in dialog. */
    public static ActivityController<MainActivity> signIn(String email, String password) {
        ActivityController<MainActivity> controller = submitSignIn(email, password, true);
        pickFirstGroup();
        return controller;
    }

    /** Starts MainActivity, opens its sign-in dialog from a dashboard button, fills it and signs in. */
    public static ActivityController<MainActivity> submitSignIn(String email, String password, boolean offline) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.button_patients).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_user_id)).setText(email);
        ((EditText) dialog.findViewById(R.id.edit_user_password)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.check_offline_sign_in)).setChecked(offline);
        dialog.findViewById(R.id.button_sign_in).performClick();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The group picker of a first sign-in, where it shows: takes the first group. */
    public static void pickFirstGroup() {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        if (picker != null && picker.isShowing() && picker.getListView() != null
                && picker.getListView().getAdapter() != null && picker.getListView().getAdapter().getCount() > 0) {
            org.robolectric.Shadows.shadowOf(picker).clickOnItem(0);
            picker.dismiss();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The usual fixture: the test user in "Ward A", signed in offline; returns MainActivity's controller. */
    public static ActivityController<MainActivity> signedInMain() {
        createLocalUser(EMAIL, PASSWORD, GROUP);
        return signIn(EMAIL, PASSWORD);
    }
}
