/*
 * Tests sync between the app and a StubServer that is started before each test and stopped after
 * it. They drive the real activities, DBManager and MySyncManager under Robolectric and use
 * ServerSupport.waitFor to poll until the background sync threads reach the expected state. The
 * covered paths are pulling a patient uploaded by another device, and pushing a patient and record
 * made offline, then reading them back in a second instance with its own files, DB and
 * preferences. They also cover a send error when the record's file is absent, per-row sync from
 * list dialogs, sync after a sign-out and new sign-in, and the sync test screen. The DB, session
 * and sync manager live in the application object, and MyKey's root path is static, so teardown
 * has to reset both.
 */
package kr.galsavo.m_teresa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.core.MySignInTask;
import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.core.ServerEndpoint;
import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.stubserver.StubServer;

/**
 * Sync through the stand-in server between two app instances: the app signed in online on
 * MainActivity (instance 1), and a second instance with its own files, DB and preferences, built
 * from the same classes (MySignInTask, MySyncManager, DBManager).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Created anew by startServer for each test, so server-side users, groups and uploads never
     * carry over between tests.
     */
    private StubServer mServer;
    /**
     * Set only by patientAndRecordReachTheSecondInstance and null in every other test, which is
     * why stop checks it before destroying.
     */
    private MySyncManager mSecondSync;

    @Before
    public void startServer() throws Exception {
        mServer = ServerSupport.startServer();
    }

    /**
     * Destroys both sync managers before stopping the server. It also points MyKey's root path
     * back at the application, because the second-instance test redirected it to a temporary
     * directory.
     */
    @After
    public void stop() {
        if (mSecondSync != null)
            mSecondSync.destroy();
        app().getSync().destroy();
        MyKey.changeRootPath(app());
        mServer.stop();
    }

    /**
     * The application object owns the DB, session and sync manager that every activity in a test
     * shares, so all tests read state through it.
     */
    private static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    /** A second device: its own files dir (so its own DB and documents) and preferences. */
    static class SecondDevice extends ContextWrapper {
        /**
         * Root for everything the second instance writes, so its DB and document files live apart
         * from instance 1's.
         */
        private final File mFiles;

        SecondDevice(Context base, File files) {
            super(base);
            mFiles = files;
        }

        /**
         * Creates the directory on every call, so the temporary directory exists before anything
         * resolves paths under it.
         */
        @Override
        public File getFilesDir() {
            mFiles.mkdirs();
            return mFiles;
        }

        /**
         * Prefixes every preferences name, so a file "x" becomes "second_x" and the second
         * instance keeps its own preferences while sharing the base context.
         */
        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences("second_" + name, mode);
        }
    }

    @Test
    public void dashboardShowsLocalAndRemoteCountsOfTheGroup() throws Exception {
        // Uploads before signing in, so the first sync after sign-in finds the patient already on
        // the server.
        ServerSupport.uploadPatientFromAnotherDevice("P-200", "Lee Jun");
        MainActivity main = ServerSupport.signInOnline(ServerSupport.EMAIL, ServerSupport.PASSWORD).get();
        // the patient arrives by sync; the remote count comes from COUNT_OBJECTS (special patients apart)
        final MySyncManager sync = app().getSync();
        final DBManager db = app().getDb();
        final long group = app().getSession(null).getvGroupKey();
        // Dashboard counts from the server are keyed by the server's group key, not by the local
        // one.
        final long remoteGroup = db.getVgroupLocal(group).getLong("remote_vgroup_key");
        // Waits for both the local row and a remote count of 1, so the refresh below reads settled
        // values.
        ServerSupport.waitFor("patient and remote counts", 40000, () -> db.getPatientLocal("P-200", group) != null
                && Integer.valueOf(1).equals(sync.getDashboardDataRemoteGeneralPatientCount().get(remoteGroup)));
        // Refreshes so the dashboard re-reads both counts; the expected text joins the local and
        // remote counts, here 1 each.
        main.findViewById(R.id.button_dashboard_refresh).performClick();
        TextView patients = main.findViewById(R.id.layout_dashboard_patients_number).findViewById(R.id.dashboard_patient_count);
        assertEquals("  1 / 1", patients.getText().toString());
    }

    @Test
    public void patientAndRecordReachTheSecondInstance() throws Exception {
        // instance 1: a patient and a record with its file made offline, then online with sync on
        byte[] content = "<questionset title=\"Visit\"><answer>120/80</answer></questionset>".getBytes("UTF-8");
        MainActivity main = recordOfflineThenSyncOnline(content);
        final DBManager db = app().getDb();
        final Session session = app().getSession(null);
        final long group = session.getvGroupKey();
        long patient = db.getPatientLocal("P-100", group).getLong("patient_key");
        // The record must be sent first; only then does the test poll the server for the patient.
        ServerSupport.waitFor("record sent", 40000,
                () -> db.getDocsetSyncStatus("1.2.3.4.100", group) == DBManager.DOCSET_SYNC_STATUS_SENT);
        final String remoteGroup = String.valueOf(db.getVgroupLocal(group).getLong("remote_vgroup_key"));
        // Queries the server's patient list by remote group key and patient id, and polls until
        // the response contains the patient's name.
        ServerSupport.waitFor("patient sent", 40000, () -> ServerSupport.get(ServerEndpoint.PATIENT_URL
                + ".json?vgroup_key=" + remoteGroup + "&patient_id_value=P-100", session.getAccessToken()).contains("Kim Minji"));
        // Signs instance 1 out before the second instance signs in with the same account.
        session.signOut(app().getSync());

        // the second instance signs in online and syncs
        Context second = new SecondDevice(app(), Files.createTempDirectory("second").toFile());
        // From here MyKey.ROOT_PATH points under the second directory; the file check at the end
        // of the test resolves the received document through it.
        MyKey.changeRootPath(second);
        final DBManager db2 = new DBManager(second);
        Session session2 = new Session();
        mSecondSync = new MySyncManager(second, db2, null, session2);
        // A one-element array lets the anonymous callback set the flag. It stores isOnline, so an
        // offline success leaves it false and the wait below times out.
        final boolean[] signedIn = {false};
        new MySignInTask(main, db2, new MySignInTask.SignInCallback() {
            @Override
            public void onSignInSuccess(boolean isOnline, Session s) {
                signedIn[0] = isOnline;
            }

            @Override
            public void onSignInFailure(String reason) {
            }
        }, session2, mSecondSync).signIn(ServerSupport.EMAIL, ServerSupport.PASSWORD);
        ServerSupport.waitFor("second sign-in", 40000, () -> signedIn[0]);
        // init runs only after the online sign-in has filled session2; the sleep then lets the
        // handler threads start before sync is switched on.
        mSecondSync.init();
        Thread.sleep(1000); // its handler threads get their loopers
        mSecondSync.setSyncOnOff(true);

        // Finds the group by its code and type in the second DB, since its local key can differ
        // from instance 1's.
        final long group2 = db2.getVgroupLocal("Ward_S", "LOCAL").getLong("vgroup_key");
        // The status changes to RECEIVED once the record has been stored in the second instance.
        ServerSupport.waitFor("record received", 40000,
                () -> db2.getDocsetSyncStatus("1.2.3.4.100", group2) == DBManager.DOCSET_SYNC_STATUS_RECEIVED);
        ServerSupport.waitFor("patient received", 40000,
                () -> "12 River Road".equals(db2.getPatientLocal("P-100", group2).optString("patient_address")));

        // Compares each listed field as a string between the two instances' patient rows.
        JSONObject p1 = db.getPatientLocal(patient);
        JSONObject p2 = db2.getPatientLocal("P-100", group2);
        for (String f : new String[]{"patient_name", "patient_sex", "patient_birth_dttm", "patient_address",
                "patient_phone", "patient_guardian"})
            assertEquals(f, p1.getString(f), p2.getString(f));
        JSONObject d2 = db2.getDocsetLocal("1.2.3.4.100", group2);
        assertEquals("Visit", d2.getString("docset_title"));
        // The docset was created with a class code but arrives with the matching class UID
        // constant.
        assertEquals(MyKey.M_TERESA_DOCSET_CLASS_UID, d2.getString("docset_class_uid"));
        assertEquals(p2.getLong("patient_key"), d2.getLong("patient_key"));
        JSONArray docs = db2.getDocumentsLocal(d2.getLong("docset_key"));
        assertEquals(1, docs.length());
        assertEquals("text/xml", docs.getJSONObject(0).getString("mime_type"));
        // location_path is relative to ROOT_PATH, which now belongs to the second instance, so
        // this reads the received copy.
        File received = new File(MyKey.ROOT_PATH, docs.getJSONObject(0).getString("location_path"));
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
    }

    /**
     * Signs in offline, makes patient P-100 with record 1.2.3.4.100 (document 1.2.3.4.101.xml holding
     * content, or no file when content is null), signs out, signs in online and turns sync on from
     * the toolbar (the offline sign-in turned it off).
     */
    private MainActivity recordOfflineThenSyncOnline(byte[] content) throws Exception {
        TestSupport.createLocalUser(ServerSupport.EMAIL, ServerSupport.PASSWORD, ServerSupport.GROUP);
        TestSupport.signIn(ServerSupport.EMAIL, ServerSupport.PASSWORD);
        DBManager db = app().getDb();
        Session session = app().getSession(null);
        long group = session.getvGroupKey();
        // The birth date is in ISO form with a UTC offset; it is compared as stored text in the
        // second instance.
        long patient = db.createPatientLocal("P-100", "Kim Minji", "F", null, "1980-02-03T00:00:00.000+0000",
                "12 River Road", "010-1234", "Kim Sr");
        long docset = db.createDocsetLocal(group, patient, "Visit", "A", "1.2.3.4.100", null, MyKey.M_TERESA_DOCSET_CLASS_CODE);
        // The file goes into the docset's own directory, and location_path is derived from it
        // below.
        File file = new File(FileUtil.getDirectoryFromRemoteDocument(docset), "1.2.3.4.101.xml");
        if (content != null)
            Files.write(file.toPath(), content);
        // When content is null, the row still records a size of 10, so the record looks complete
        // even though no file exists.
        db.createDocumentLocal(group, patient, docset, "1.2.3.4.101", MyKey.M_TERESA_DOCSET_CLASS_CODE, "A", "Visit",
                DateUtil.getTodayUTC(), DateUtil.getTodayUTC(), "en", "1.2.410.200055.140.3.1", "text/xml",
                FileUtil.getLocationPath(file), content == null ? 10 : content.length, null, null, ServerSupport.EMAIL, "Online Nurse");
        // Signs out and back in online, so the group picked offline must come back as the
        // session's group.
        session.signOut(app().getSync());
        MainActivity main = ServerSupport.signInOnline(ServerSupport.EMAIL, ServerSupport.PASSWORD).get();
        assertEquals(group, session.getvGroupKey());
        // The offline sign-in switched sync off and the online sign-in keeps it off, so the
        // toolbar item is needed to turn it on.
        assertFalse(app().getSync().isSyncOn());
        MenuItem syncItem = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.toolbar_sync);
        main.onOptionsItemSelected(syncItem);
        assertTrue(app().getSync().isSyncOn());
        return main;
    }

    @Test
    public void recordWithoutItsFileIsASendingErrorAndStaysOffTheServer() throws Exception {
        recordOfflineThenSyncOnline(null);
        final DBManager db = app().getDb();
        final Session session = app().getSession(null);
        final long group = session.getvGroupKey();
        ServerSupport.waitFor("sending error", 40000,
                () -> db.getDocsetSyncStatus("1.2.3.4.100", group) == DBManager.DOCSET_SYNC_STATUS_SENDING_ERROR);
        // An empty JSON array means the server holds no docset with this UID.
        assertEquals("[]", ServerSupport.get(ServerEndpoint.DOCSET_URL + ".json?docset_uid=1.2.3.4.100", session.getAccessToken()));
        // the document itself stays failed, not sending
        JSONObject doc = db.getDocumentsLocal(db.getDocsetLocal("1.2.3.4.100", group).getLong("docset_key")).getJSONObject(0);
        // The document row's sync_status is stored as text, so the constant is compared as a
        // string.
        assertEquals(String.valueOf(DBManager.DOCSET_SYNC_STATUS_SENDING_ERROR), doc.getString("sync_status"));
    }

    @Test
    public void rowsOfThePatientAndWorklistListsSyncOnRequest() throws Exception {
        MainActivity main = ServerSupport.signInOnline(ServerSupport.EMAIL, ServerSupport.PASSWORD).get();
        // the sync switch off: only the rows' own sync sends
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.toolbar_sync));
        assertFalse(app().getSync().isSyncOn());
        final DBManager db = app().getDb();
        final Session session = app().getSession(null);
        final long group = session.getvGroupKey();
        long patient = db.createPatientLocal("P-300", "Choi Ara", "F", null, null, null, null, null);
        long docset = db.createDocsetLocal(group, patient, "Visit", "A", "1.2.3.4.300", null, MyKey.M_TERESA_DOCSET_CLASS_CODE);
        File file = new File(FileUtil.getDirectoryFromRemoteDocument(docset), "1.2.3.4.301.xml");
        Files.write(file.toPath(), "<questionset/>".getBytes("UTF-8"));
        db.createDocumentLocal(group, patient, docset, "1.2.3.4.301", MyKey.M_TERESA_DOCSET_CLASS_CODE, "A", "Visit",
                DateUtil.getTodayUTC(), DateUtil.getTodayUTC(), "en", "1.2.410.200055.140.3.1", "text/xml",
                FileUtil.getLocationPath(file), file.length(), null, null, ServerSupport.EMAIL, "Online Nurse");

        // Long-clicks the first row and picks the first dialog item, which starts sync for that
        // patient alone.
        HomeActivity patients = HomeFixture.open(main, R.id.button_patients);
        assertTrue(HomeFixture.longClickRow((ListView) patients.findViewById(R.id.layout_table_body), 0));
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ServerSupport.waitFor("patient synced", 40000, () -> db.getPatientSyncStatus("P-300", group) == DBManager.PATIENT_SYNC_STATUS_SYNCED);

        HomeActivity worklist = HomeFixture.open(main, R.id.button_worklist);
        // The same action on the worklist sends the record, including its document, as the server
        // query checks.
        assertTrue(HomeFixture.longClickRow((ListView) worklist.findViewById(R.id.layout_table_body), 0));
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ServerSupport.waitFor("record sent", 40000,
                () -> db.getDocsetSyncStatus("1.2.3.4.300", group) == DBManager.DOCSET_SYNC_STATUS_SENT);
        assertTrue(ServerSupport.get(ServerEndpoint.DOCSET_URL + ".json?docset_uid=1.2.3.4.300", session.getAccessToken())
                .contains("\"document_uid\":\"1.2.3.4.301\""));
    }

    @Test
    public void syncRunsAgainAfterASignOutAndANewOnlineSignIn() throws Exception {
        MainActivity main = ServerSupport.signInOnline(ServerSupport.EMAIL, ServerSupport.PASSWORD).get();
        assertTrue(app().getSync().isSyncOn());
        // While signed in, the sign-in toolbar item signs out, stopping the first session's sync
        // loops.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.toolbar_sign_in));
        // Uploaded after the sign-out, so only sync started by the next sign-in can fetch it.
        ServerSupport.uploadPatientFromAnotherDevice("P-200", "Lee Jun");
        // The controller is not kept, because the check below reads only the DB.
        ServerSupport.signInOnline(ServerSupport.EMAIL, ServerSupport.PASSWORD);
        final DBManager db = app().getDb();
        final long group = app().getSession(null).getvGroupKey();
        // well inside the first sign-in's fetch interval (60 s), so only newly started loops fetch it
        ServerSupport.waitFor("patient fetched", 20000, () -> db.getPatientLocal("P-200", group) != null);
    }

    @Test
    public void syncTestScreenShowsTheSyncInfoToATestAccount() throws Exception {
        TestSupport.createLocalUser("tester.a@mail.example", "tester-pass", "Ward T");
        MainActivity main = TestSupport.signIn("tester.a@mail.example", "tester-pass").get();
        // Long-clicking the logo as a test account starts HomeActivity with the extra "call" set
        // to 4.
        main.findViewById(R.id.image_irm_logo).performLongClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(4, intent.getIntExtra("call", 0));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Runs pending main-thread work so the sync info text is filled before it is read.
        ShadowLooper.idleMainLooper();
        String info = ((TextView) home.findViewById(R.id.text_sync_info)).getText().toString();
        assertTrue(info, info.contains("\"email\": \"tester.a@mail.example\"") && info.contains("Ward T"));

        long group = app().getSession(null).getvGroupKey();
        long patient = app().getDb().createPatientLocal("P-400", "Kim Dana", "F", null, null, null, null, null);
        // For a patient whose key is 7 in group 2, the status check must end with "2 : 7 , P-400 ,
        // 3". The final field shows this SENT_LOCK status as 3.
        app().getDb().setPatientSyncStatus("P-400", group, DBManager.PATIENT_SYNC_STATUS_SENT_LOCK);
        home.findViewById(R.id.button_status_check).performClick();
        info = ((TextView) home.findViewById(R.id.text_sync_info)).getText().toString();
        assertTrue(info, info.endsWith(group + " : " + patient + " , P-400 , 3\n"));
    }

    @Test
    public void createDocsetStartMakesADocsetOfTheServersFiveSamples() throws Exception {
        // Fixes the device id before the online sign-in.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // addGroup returns the server's group key, which links the new user to it.
        mServer.addUser("Tester A", "tester.a@mail.example", "tester-pass", mServer.addGroup("name01", "WARD", "name01", "LOCAL"));
        MainActivity main = ServerSupport.signInOnline("tester.a@mail.example", "tester-pass").get();
        main.findViewById(R.id.image_irm_logo).performLongClick();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        home.findViewById(R.id.button_create_docset_start).performClick();
        ShadowLooper.idleMainLooper();
        // An empty filter lists every local docset; exactly one must exist, holding five
        // documents.
        Cursor docsets = app().getDb().getDocsetListLocal(new JSONObject(), new String[]{""}, 0, false);
        assertEquals(1, docsets.getCount());
        docsets.moveToFirst();
        assertEquals("Sync test sample", docsets.getString(docsets.getColumnIndex("docset_title")));
        assertEquals(5, app().getDb().getDocumentsLocal(docsets.getLong(docsets.getColumnIndex("docset_key"))).length());
    }
}
