package kr.galsavo.m_teresa;

import static kr.galsavo.m_teresa.HomeFixture.current;
import static kr.galsavo.m_teresa.HomeFixture.open;
import static kr.galsavo.m_teresa.HomeFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dashboard buttons and drawer items of the home screens open HomeActivity on the right fragment. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void dashboardButtonsOpenTheirFragments() {
        MainActivity main = HomeFixture.signedInMain();
        int[] buttons = {R.id.button_worklist, R.id.button_patients, R.id.main_new_patient, R.id.button_main_data_export};
        Class<?>[] fragments = {WorklistFragment.class, PatientsFragment.class, NewPatientFragment.class, DataExportFragment.class};
        int[] titles = {R.string.worklist, R.string.patients, R.string.patient_new, R.string.data_export};
        int[] colors = {R.color.colorMedicalRecord, R.color.colorPatients, R.color.colorNewPatient, R.color.colorDataExport};
        for (int i = 0; i < buttons.length; i++) {
            HomeActivity home = open(main, buttons[i]);
            assertEquals(fragments[i], current(home).getClass());
            assertEquals(home.getString(titles[i]), ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
            assertEquals(home.getResources().getColor(colors[i]),
                    ((ColorDrawable) home.findViewById(R.id.toolbar).getBackground()).getColor());
        }
    }

    @Test
    public void drawerItemsOpenTheirFragments() {
        MainActivity main = HomeFixture.signedInMain();
        NavigationView mainDrawer = main.findViewById(R.id.main_drawer_view);
        main.onNavigationItemSelected(mainDrawer.getMenu().findItem(R.id.navigation_data_export));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        HomeActivity home = HomeFixture.start(started);
        assertTrue(current(home) instanceof DataExportFragment);

        // inside HomeActivity the drawer swaps the fragment in place
        NavigationView drawer = home.findViewById(R.id.home_drawer_view);
        int[] items = {R.id.navigation_medical_records, R.id.navigation_patients, R.id.navigation_new_patient, R.id.navigation_data_export};
        Class<?>[] fragments = {WorklistFragment.class, PatientsFragment.class, NewPatientFragment.class, DataExportFragment.class};
        for (int i = 0; i < items.length; i++) {
            if (current(home) instanceof NewPatientFragment) {
                // leaving the new-patient form asks first; "yes" drops the draft and goes on
                home.onNavigationItemSelected(drawer.getMenu().findItem(items[i]));
                settle();
                ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                home.onNavigationItemSelected(drawer.getMenu().findItem(items[i]));
            }
            settle();
            assertEquals(fragments[i], current(home).getClass());
        }
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; )
            assertTrue(i.getComponent() == null || !HomeActivity.class.getName().equals(i.getComponent().getClassName()));
    }
}
