/*
 * Exercises the new-patient form inside HomeActivity through HomeFixture, whose helpers create
 * patients, fill and save the form, open screens and return the fragment on show. settle is called
 * after each step that posts work. Results are read back from the local database with patient, so
 * each check is against the stored row rather than the screen. The tests cover creating then
 * editing a patient, editing one whose sending failed, and refused IDs. They also cover a draft
 * kept in a temp file for each user and group and offered on the next MainActivity start, and a
 * photo from the camera.
 */
package kr.galsavo.m_teresa;

import static kr.galsavo.m_teresa.HomeFixture.current;
import static kr.galsavo.m_teresa.HomeFixture.open;
import static kr.galsavo.m_teresa.HomeFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.db.DBManager;

/** Creating and editing a patient: TPatient rows, refused input, the kept draft and the photo. */
@RunWith(RobolectricTestRunner.class)
public class NewPatientFragmentTest {

    /**
     * Lookups are scoped by the session's group key; a missing patient gives null, which the
     * reserved-ID test relies on.
     */
    private static JSONObject patient(HomeActivity home, String id) {
        return HomeFixture.db().getPatientLocal(id, home.getSession().getvGroupKey());
    }

    @Test
    public void createsAPatientAndEditsItFromTheDetail() throws Exception {
        MainActivity main = HomeFixture.signedInMain();
        // The birth date is typed without zero padding.
        HomeActivity home = HomeFixture.createPatient(main, "N-1", "Jung Hotel", "1985-3-4");

        JSONObject saved = patient(home, "N-1");
        assertEquals("Jung Hotel", saved.getString("patient_name"));
        // The stored date is normalized, so "1985-3-4" becomes "1985-03-04T00:00:00.000Z", and
        // with no sex chosen the stored sex is "O".
        assertEquals("1985-03-04T00:00:00.000Z", saved.getString("patient_birth_dttm"));
        assertEquals("O", saved.getString("patient_sex"));
        // then the list shows the new patient, searched by its ID
        assertTrue(current(home) instanceof PatientsFragment);
        assertEquals("N-1", current(home).getArguments().getString(PatientsFragment.PATIENT_SEARCH_KEY));

        // detail -> edit: the stored ID is locked, the changes update the same row
        HomeFixture.clickRow((ListView) home.findViewById(R.id.layout_table_body), 0);
        home.findViewById(R.id.button_patient_edit).performClick();
        settle();
        View form = current(home).getView();
        // When editing, the ID field is disabled, and the birth date is shown back as the padded
        // date only.
        assertFalse(form.findViewById(R.id.edit_patient_id_value).isEnabled());
        assertEquals("1985-03-04", ((EditText) form.findViewById(R.id.edit_patient_birth_dttm)).getText().toString());
        ((EditText) form.findViewById(R.id.edit_patient_name)).setText("Jung Hotel-Kim");
        form.findViewById(R.id.radio_patient_sex_f).performClick();
        form.findViewById(R.id.button_patient_save).performClick();
        settle();
        // A count of one general patient proves the save updated the row instead of adding a
        // second.
        assertEquals(1, HomeFixture.db().countGeneralPatientLocal());
        assertEquals("Jung Hotel-Kim", patient(home, "N-1").getString("patient_name"));
        assertEquals("F", patient(home, "N-1").getString("patient_sex"));
    }

    @Test
    public void editingAPatientWhoseSendingFailedDoesNotStopTheApp() throws Exception {
        MainActivity main = HomeFixture.signedInMain();
        HomeActivity home = HomeFixture.createPatient(main, "N-2", "Kang Echo", "1990-1-2");
        long group = home.getSession().getvGroupKey();
        // The status is forced to SENDING_ERROR before the edit, so the edit starts from that
        // state.
        HomeFixture.db().setPatientSyncStatus("N-2", group, DBManager.PATIENT_SYNC_STATUS_SENDING_ERROR);

        HomeFixture.clickRow((ListView) home.findViewById(R.id.layout_table_body), 0);
        home.findViewById(R.id.button_patient_edit).performClick();
        settle();
        View form = current(home).getView();
        ((EditText) form.findViewById(R.id.edit_patient_name)).setText("Kang Echo-Lee");
        form.findViewById(R.id.button_patient_save).performClick();
        settle();
        // the sync rules have no user edit for this state: it stays marked for sending again
        assertTrue(current(home) instanceof PatientsFragment);
        assertEquals(DBManager.PATIENT_SYNC_STATUS_SENDING_ERROR, HomeFixture.db().getPatientSyncStatus("N-2", group));
    }

    @Test
    public void refusesAnEmptyIdAndAReservedId() {
        MainActivity main = HomeFixture.signedInMain();
        HomeActivity home = open(main, R.id.main_new_patient);
        EditText id = current(home).getView().findViewById(R.id.edit_patient_id_value);

        HomeFixture.savePatient(home, "", "No Id", "");
        // The error is set on the ID field, and the form stays on screen.
        assertEquals(home.getString(R.string.msg_patient_id_empty), id.getError().toString());
        assertTrue(current(home) instanceof NewPatientFragment);

        // "@@" IDs are the groups' special patients: a new patient cannot take one
        HomeFixture.savePatient(home, "@@ward", "Reserved", "");
        assertEquals(home.getString(R.string.msg_same_patient_id_vaule), id.getError().toString());
        assertTrue(current(home) instanceof NewPatientFragment);
        // Neither refused attempt wrote a row.
        assertEquals(0, HomeFixture.db().countGeneralPatientLocal());
        assertNull(patient(home, "@@ward"));
    }

    @Test
    public void keepsTheDraftAndMainActivityOffersIt() {
        MainActivity main = HomeFixture.signedInMain();
        HomeActivity home = open(main, R.id.main_new_patient);
        View form = current(home).getView();
        ((EditText) form.findViewById(R.id.edit_patient_id_value)).setText("D-7");
        ((EditText) form.findViewById(R.id.edit_patient_name)).setText("Draft India");

        // leaving by the toolbar's home button asks; "no" keeps the input as the draft
        home.findViewById(R.id.toolbar_home).performClick();
        settle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // The draft's path depends on both the signed-in user key and the group key.
        File draft = HomeActivity.getTempPatientFile(home.getSession().getSignInUserKey(), home.getSession().getvGroupKey());
        assertTrue(draft.isFile());

        // the next start of the app offers the draft; "yes" reopens the form with it
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(next.getString(R.string.title_temp_patient), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent reopen = shadowOf(next).getNextStartedActivity();
        // "call" 3 asks HomeActivity to reopen the new-patient form filled from the draft.
        assertEquals(3, reopen.getIntExtra("call", 0));
        HomeActivity resumed = HomeFixture.start(reopen);
        form = current(resumed).getView();
        assertEquals("D-7", ((EditText) form.findViewById(R.id.edit_patient_id_value)).getText().toString());
        assertEquals("Draft India", ((EditText) form.findViewById(R.id.edit_patient_name)).getText().toString());

        // saving it makes the patient and drops the draft
        form.findViewById(R.id.button_patient_save).performClick();
        settle();
        assertNotNull(patient(resumed, "D-7"));
        // After a successful save the draft file is removed.
        assertFalse(draft.exists());
    }

    @Test
    public void takesThePhotoFromTheCamera() throws Exception {
        MainActivity main = HomeFixture.signedInMain();
        HomeActivity home = open(main, R.id.main_new_patient);
        View form = current(home).getView();
        ((EditText) form.findViewById(R.id.edit_patient_id_value)).setText("C-5");

        form.findViewById(R.id.btn_add_picture).performClick();
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its picture where the form asked
        File picture = new File(MyKey.TEMP_DIR_PATH + "/temp_new_patient_photo.png");
        assertEquals(picture.getPath(), ((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap shot = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data, so the form reads the picture from that fixed path.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        settle();

        // the form restarts from the draft, which now holds the photo
        assertTrue(home.isFinishing());
        HomeActivity restarted = HomeFixture.start(shadowOf(home).getNextStartedActivity());
        // The restarted screen has taken the picture into the draft and removed the temp file.
        assertFalse(picture.exists());
        HomeFixture.savePatient(restarted, "C-5", "Photo Juliet", "");
        String photo = patient(restarted, "C-5").getString("patient_photo");
        // A stored photo longer than 100 characters shows that image data was kept, not an empty
        // value.
        assertTrue(photo.length() > 100);
    }
}
