/*
 * Signs in through MainActivity's sign-in dialog against a StubServer started fresh for each test.
 * It then checks what sign-in, sign-out and refusal leave in the session, the local database and
 * the saved session file. Before each test, ServerSupport.startServer grants the app's
 * permissions, creates one user in one group on the server and points ServerEndpoint at it. After
 * each test the app's sync is destroyed and the server stopped. Online outcomes are awaited with
 * ServerSupport.waitFor; offline attempts are checked after one idle of the main looper.
 */
package kr.galsavo.m_teresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.db.MySerializer;
import kr.galsavo.stubserver.StubServer;

/** Sign-in from MainActivity's dialog (SignInFragment, MySignInTask) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Created fresh for each test and stopped in stopServer.
     */
    private StubServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ServerSupport.startServer();
    }

    @After
    public void stopServer() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // The application's sync is torn down before the server is stopped.
        app.getSync().destroy();
        mServer.stop();
    }

    private static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    /** Opens the sign-in dialog from the dashboard and submits it. */
    private static Dialog submitSignIn(MainActivity main, String email, String password, boolean offline) {
        // With no one signed in, the patients button here opens the sign-in dialog. Idling lets
        // the dialog show before it is read.
        main.findViewById(R.id.button_patients).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_user_id)).setText(email);
        ((EditText) dialog.findViewById(R.id.edit_user_password)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.check_offline_sign_in)).setChecked(offline);
        // Only the click is made here; the caller idles or waits for the outcome.
        dialog.findViewById(R.id.button_sign_in).performClick();
        return dialog;
    }

    @Test
    public void signInOnlineThenOutThenOffline() throws Exception {
        // Waits up to 30 seconds for the online sign-in, then picks the first group.
        ServerSupport.signInOnline(ServerSupport.EMAIL, ServerSupport.PASSWORD);
        final Session session = app().getSession(null);

        // the user and group of ME_URL are mirrored, with the server's group key and the special patients
        DBManager db = app().getDb();
        // getUserLocal finds, by email, the user copied from the server, carrying the server's
        // user name.
        JSONObject user = db.getUserLocal(ServerSupport.EMAIL);
        assertEquals("Online Nurse", user.getString("user_name"));
        JSONObject group = db.getVgroupLocal("Ward_S", "LOCAL");
        long groupKey = group.getLong("vgroup_key");
        // The local group keeps its own vgroup_key and the server's key apart. The session maps
        // the local key to the remote one.
        assertTrue(group.getLong("remote_vgroup_key") > 0);
        assertEquals(groupKey, session.getvGroupKey());
        assertEquals(Long.valueOf(group.getLong("remote_vgroup_key")), session.getmMyRemoteVgroupKeys().get(groupKey));
        // Three reserved patients, one for each MyKey id, exist in the signed-in group.
        for (String special : new String[]{MyKey.M_TERESA_TEMPLATE_PATIENT_ID, MyKey.M_TERESA_OUTREACH_PATIENT_ID,
                MyKey.M_TERESA_TIME_SERIES_PATIENT_ID})
            assertNotNull(special, db.getPatientLocal(special, groupKey));
        assertTrue(app().getSync().isInitialized());
        assertFalse(session.getRefreshToken().isEmpty());

        // sign out, then in again offline with the same user; the refresh token goes, also from the saved session
        session.signOut(app().getSync());
        assertFalse(session.isSignedIn());
        assertEquals("", session.getRefreshToken());
        assertEquals("", ((Session) MySerializer.loadObject(new File(Session.getSessionPath()))).getRefreshToken());
        // The offline sign-in reuses what the online one mirrored: the same user key and group
        // key.
        TestSupport.signIn(ServerSupport.EMAIL, ServerSupport.PASSWORD);
        assertTrue(session.isOfflineSignIn());
        assertEquals(user.getLong("user_key"), session.getSignInUserKey());
        assertEquals(groupKey, session.getvGroupKey());
    }

    @Test
    public void signOutFromTheToolbarLastsIntoTheNextStart() {
        MainActivity main = TestSupport.signedInMain().get();
        // Selecting the toolbar's sign-in item while signed in signs the user out.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.toolbar_sign_in));
        assertFalse(app().getSession(null).isSignedIn());
        // a new process rebuilds its Session from the file
        assertFalse(new MyApp().getSession(null).isSignedIn());
    }

    @Test
    public void wrongPasswordIsRefusedOnlineAndOffline() throws Exception {
        // A local copy of the user gives the offline attempts a known email to compare against.
        TestSupport.createLocalUser(ServerSupport.EMAIL, ServerSupport.PASSWORD, ServerSupport.GROUP);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Session session = app().getSession(null);

        Dialog online = submitSignIn(main, ServerSupport.EMAIL, "wrong", false);
        final EditText password = online.findViewById(R.id.edit_user_password);
        // A refused online sign-in empties the password field. That is the signal this test waits
        // for, up to 30 seconds.
        ServerSupport.waitFor("refusal", 30000, () -> password.getText().length() == 0);
        assertTrue(hasText(online.getWindow().getDecorView(), main.getString(R.string.msg_sign_in_fail)));
        assertFalse(session.isSignedIn());

        // Offline, with a known email and a wrong password: a mismatch message appears instead of
        // the online failure text.
        Dialog offline = submitSignIn(main, ServerSupport.EMAIL, "wrong", true);
        ShadowLooper.idleMainLooper();
        assertTrue(hasText(offline.getWindow().getDecorView(), main.getString(R.string.msg_email_pass_not_matched)));

        // An email with no local user gets a not-recognized message, and the session stays signed
        // out throughout.
        Dialog unknown = submitSignIn(main, "nobody@ward.example", "wrong", true);
        ShadowLooper.idleMainLooper();
        assertTrue(hasText(unknown.getWindow().getDecorView(), main.getString(R.string.msg_email_not_recognized)));
        assertFalse(session.isSignedIn());
    }

    private static boolean hasText(View v, String text) {
        // contentEquals compares the TextView's CharSequence directly, so styled text matches by
        // its characters.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }
}
