/*
 * Checks that HomeActivity, started from MainActivity's dashboard buttons or its drawer, shows the
 * expected fragment, toolbar title and toolbar color. It also checks that HomeActivity's own
 * drawer swaps fragments without starting activities. A third test follows a round trip through an
 * external imaging app: a partial save of a new record, the temporary docset, the start of the app
 * named on the form's intent, and the record reopened with the returned image paths. HomeFixture
 * does the starting, settling and patient creation.
 */
package kr.galsavo.m_teresa;

import static kr.galsavo.m_teresa.HomeFixture.current;
import static kr.galsavo.m_teresa.HomeFixture.open;
import static kr.galsavo.m_teresa.HomeFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/** The dashboard buttons and drawer items of the home screens open HomeActivity on the right fragment. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void dashboardButtonsOpenTheirFragments() {
        MainActivity main = HomeFixture.signedInMain();
        // The four arrays are read together by index: index i pairs a button with its fragment,
        // toolbar title and toolbar color.
        int[] buttons = {R.id.button_worklist, R.id.button_patients, R.id.main_new_patient, R.id.button_main_data_export};
        Class<?>[] fragments = {WorklistFragment.class, PatientsFragment.class, NewPatientFragment.class, DataExportFragment.class};
        int[] titles = {R.string.worklist, R.string.patients, R.string.patient_new, R.string.data_export};
        int[] colors = {R.color.colorMedicalRecord, R.color.colorPatients, R.color.colorNewPatient, R.color.colorDataExport};
        for (int i = 0; i < buttons.length; i++) {
            HomeActivity home = open(main, buttons[i]);
            assertEquals(fragments[i], current(home).getClass());
            assertEquals(home.getString(titles[i]), ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
            // The toolbar background must be a ColorDrawable, or the cast fails; its color is
            // compared with the resolved resource color.
            assertEquals(home.getResources().getColor(colors[i]),
                    ((ColorDrawable) home.findViewById(R.id.toolbar).getBackground()).getColor());
        }
    }

    @Test
    public void drawerItemsOpenTheirFragments() {
        MainActivity main = HomeFixture.signedInMain();
        NavigationView mainDrawer = main.findViewById(R.id.main_drawer_view);
        // The listener is called directly rather than by tapping a drawer row.
        main.onNavigationItemSelected(mainDrawer.getMenu().findItem(R.id.navigation_data_export));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        HomeActivity home = HomeFixture.start(started);
        assertTrue(current(home) instanceof DataExportFragment);

        // inside HomeActivity the drawer swaps the fragment in place
        NavigationView drawer = home.findViewById(R.id.home_drawer_view);
        int[] items = {R.id.navigation_medical_records, R.id.navigation_patients, R.id.navigation_new_patient, R.id.navigation_data_export};
        Class<?>[] fragments = {WorklistFragment.class, PatientsFragment.class, NewPatientFragment.class, DataExportFragment.class};
        // Trace: the test starts on DataExport, then i=0 goes to worklist, 1 to patients and 2 to
        // new patient. At i=3 the current fragment is NewPatientFragment, so only that step takes
        // the dialog branch.
        for (int i = 0; i < items.length; i++) {
            if (current(home) instanceof NewPatientFragment) {
                // leaving the new-patient form asks first; "yes" drops the draft and goes on
                home.onNavigationItemSelected(drawer.getMenu().findItem(items[i]));
                // Settles first so that the confirmation dialog exists before it is fetched.
                settle();
                ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                home.onNavigationItemSelected(drawer.getMenu().findItem(items[i]));
            }
            settle();
            assertEquals(fragments[i], current(home).getClass());
        }
        // Drains every activity the home started. None may be another HomeActivity, which proves
        // the drawer swapped fragments in place. A null component stands for an implicit intent.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; )
            assertTrue(i.getComponent() == null || !HomeActivity.class.getName().equals(i.getComponent().getClassName()));
    }

    @Test
    public void externalImagingAppStartsAfterThePartialSaveAndReopensTheForm() throws Exception {
        MainActivity main = HomeFixture.signedInMain();
        // An empty birth string is accepted for the new patient.
        HomeActivity home = HomeFixture.createPatient(main, "X-1", "Lim Oscar", "");
        // Action button 0 of the first patient row opens a new record for that patient.
        HomeFixture.rowAction((ListView) home.findViewById(R.id.layout_table_body), 0, 0).performClick();
        Intent formIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        QAFormActivity form = Robolectric.buildActivity(QAFormActivity.class, formIntent).setup().get();
        // what QAFormActivity.onCallImageActivity leaves on the form's intent, then its temp save
        Bundle app = new Bundle();
        app.putString("activity_to_start", "com.example.imaging.CaptureActivity");
        app.putString("QuestionCode", "10154-3");
        app.putString("PackageName", home.getPackageName());
        app.putString("ActivityName", HomeActivity.class.getName());
        form.getIntent().putExtra("activity_to_start_extras", app);
        // Opens the save drop-down, then calls the temp_save item's listener directly rather than
        // tapping the popup.
        form.onSaveDropDown(form.findViewById(R.id.button_save_dropdown));
        PopupMenu save = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(save).getOnMenuItemClickListener().onMenuItemClick(save.getMenu().findItem(R.id.temp_save));
        // A temp save ends the form with the PARTIAL result code.
        assertEquals(QAFormActivity.PARTIAL, shadowOf(form).getResultCode());

        // Hands the form's result back to the home as an activity result, which stores the record
        // and launches the imaging app.
        shadowOf(home).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        settle();
        JSONObject docset = HomeFixture.db().getDocsetLocal(HomeActivity.TEMP_DOCSET_UID);
        // The temporary record is kept with docset_status "T".
        assertEquals("T", docset.getString("docset_status"));
        Intent started = shadowOf(home).getNextStartedActivity();
        // The home started the activity named in the bundle and forwarded the question code.
        assertEquals("com.example.imaging.CaptureActivity", started.getComponent().getClassName());
        assertEquals("10154-3", started.getStringExtra("QuestionCode"));

        // the imaging app comes back to HomeActivity with its files: the saved record reopens
        ArrayList<String> images = new ArrayList<>(Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"));
        // A fresh HomeActivity receives the image paths and the question code, as the imaging
        // app's return would deliver them.
        HomeActivity back = HomeFixture.start(new Intent(main, HomeActivity.class)
                .putStringArrayListExtra("image_file_locations", images).putExtra("QuestionCode", "10154-3"));
        Intent reopened = shadowOf(back).getNextStartedActivityForResult().intent;
        assertEquals(QAFormActivity.class.getName(), reopened.getComponent().getClassName());
        // ActionMode 3 with this DocSetKey reopens the same temporary record instead of creating a
        // new one.
        assertEquals(3, reopened.getIntExtra("ActionMode", 0));
        assertEquals(docset.getLong("docset_key"), reopened.getLongExtra("DocSetKey", -1));
        assertEquals(images, reopened.getStringArrayListExtra("image_file_locations"));
        assertEquals("10154-3", reopened.getStringExtra("QuestionCode"));
    }
}
