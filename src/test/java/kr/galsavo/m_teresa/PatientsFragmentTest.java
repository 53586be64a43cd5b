/*
 * Tests the patient list shown in HomeActivity. Patients are made through
 * HomeFixture.createPatient, and the list is then opened with open or started from an intent.
 * table reads the current fragment's PatientsTableView, whose body cursor is used for every count
 * and order check, so it must be called again after each settle. Exports click the first item of
 * the export dialog and read the written CSV back through HomeFixture.download.
 */
package kr.galsavo.m_teresa;

import static kr.galsavo.m_teresa.HomeFixture.current;
import static kr.galsavo.m_teresa.HomeFixture.open;
import static kr.galsavo.m_teresa.HomeFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import kr.galsavo.m_teresa.model.table.PatientsTableView;

/** Patient list: search from the toolbar, sort, the row buttons and the CSV export. */
@RunWith(RobolectricTestRunner.class)
public class PatientsFragmentTest {

    private static PatientsTableView table(HomeActivity home) {
        // The view belongs to whichever fragment is current, so this fails if a different fragment
        // is shown.
        return current(home).getView().findViewById(R.id.table_patients);
    }

    @Test
    public void listsSearchesFromTheToolbarAndSorts() {
        MainActivity main = HomeFixture.signedInMain();
        HomeFixture.createPatient(main, "P-100", "Choi Delta", "1975-06-07");
        HomeFixture.createPatient(main, "P-200", "Ahn Echo", "1990-11-12");

        HomeActivity home = open(main, R.id.button_patients);
        // Both patients are listed, and the name order puts the name starting with A first.
        assertEquals(2, table(home).getBodyAdapterCursor().getCount());
        // default order: by name
        Cursor rows = table(home).getBodyAdapterCursor();
        rows.moveToFirst();
        assertEquals("Ahn Echo", rows.getString(rows.getColumnIndex("patient_name")));

        // the toolbar search shows the matching patients, by ID, name or birth date
        SearchView search = (SearchView) home.getToolbar().getMenu().findItem(R.id.search_view_patient).getActionView();
        // Submitting runs the search: "P-100" matches one patient by ID, and "1990-11" matches one
        // by a birth-date prefix.
        search.setQuery("P-100", true);
        settle();
        rows = table(home).getBodyAdapterCursor();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("Choi Delta", rows.getString(rows.getColumnIndex("patient_name")));
        search.setQuery("1990-11", true);
        settle();
        assertEquals(1, table(home).getBodyAdapterCursor().getCount());

        // the search from MainActivity's toolbar opens the list with the key in the search box
        HomeActivity searched = HomeFixture.start(new Intent(main, HomeActivity.class)
                .putExtra("call", 2).putExtra("patientsSearchKey", "Delta"));
        assertEquals(1, table(searched).getBodyAdapterCursor().getCount());
        assertEquals("Delta", ((SearchView) searched.getToolbar().findViewById(R.id.search_view_patient)).getQuery().toString());

        // sort by ID descending (two clicks), kept in the preferences
        search.setQuery("", true);
        settle();
        for (int i = 0; i < 2; i++) {
            home.findViewById(R.id.layout_table_header).findViewWithTag("patient_id_value").performClick();
            settle();
        }
        // After two header clicks the stored sort is "patient_id_value,desc", which puts P-200
        // first.
        assertEquals("patient_id_value,desc", home.getPref().getString("PATIENTS_SORT", null));
        rows = table(home).getBodyAdapterCursor();
        rows.moveToFirst();
        assertEquals("P-200", rows.getString(rows.getColumnIndex("patient_id_value")));

        // a long press offers the patient's sync and delete
        assertTrue(HomeFixture.longClickRow((ListView) home.findViewById(R.id.layout_table_body), 0));
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

        // the first row (not the last one bound) opens that patient's detail
        HomeFixture.clickRow((ListView) home.findViewById(R.id.layout_table_body), 0);
        assertTrue(current(home) instanceof DetailFragment);
        // The detail gets the clicked patient's key as its argument.
        assertEquals(HomeFixture.db().getPatientLocal("P-200", home.getSession().getvGroupKey()).optLong("patient_key"),
                current(home).getArguments().getLong("patient_key"));
    }

    @Test
    public void rowButtonsStartANewRecordAndTheTimeSeries() {
        MainActivity main = HomeFixture.signedInMain();
        HomeActivity home = HomeFixture.createPatient(main, "P-300", "Yoon Foxtrot", "");
        long patientKey = HomeFixture.db().getPatientLocal("P-300", home.getSession().getvGroupKey()).optLong("patient_key");
        ListView list = home.findViewById(R.id.layout_table_body);

        // Button index 0 starts the form for a result with request code 10, ActionMode 2, a
        // PatientKey containing the ID, and a source form file that exists.
        HomeFixture.rowAction(list, 0, 0).performClick();
        ShadowActivity.IntentForResult form = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(QAFormActivity.class.getName(), form.intent.getComponent().getClassName());
        assertEquals(10, form.requestCode);
        assertEquals(2, form.intent.getIntExtra("ActionMode", 0));
        assertTrue(form.intent.getStringExtra("PatientKey").contains("P-300"));
        assertTrue(new File((File) form.intent.getSerializableExtra("SourceDir"), form.intent.getStringExtra("SourceFilename")).isFile());
        // a form closed without saving leaves no record
        shadowOf(home).receiveResult(form.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(0, HomeFixture.db().countGeneralDocsetLocal());

        // Button index 2 starts the time series with patient_info set to the patient's key.
        HomeFixture.rowAction(list, 0, 2).performClick();
        Intent series = shadowOf(home).getNextStartedActivity();
        assertEquals(TimeSeriesDisplayActivity.class.getName(), series.getComponent().getClassName());
        assertEquals(patientKey, series.getLongExtra("patient_info", -1));
    }

    @Test
    public void exportsThePatientsToCsv() throws Exception {
        MainActivity main = HomeFixture.signedInMain();
        HomeFixture.createPatient(main, "P-400", "Han Golf", "1969-01-30");
        HomeActivity home = open(main, R.id.button_patients);

        home.findViewById(R.id.button_export_patients).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the rows shown
        settle();

        // download finds the written file by its "_patients.csv" ending.
        File csv = HomeFixture.download("_patients.csv");
        assertNotNull(csv);
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // Three lines: a first line starting with the patients label and "(1 / ", a second line,
        // and one data row.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith(home.getString(R.string.patients) + "(1 / "));
        // Every field is quoted; a patient with no sex chosen exports "O", and empty fields export
        // as "".
        assertTrue(lines.get(2).startsWith("\"P-400\",\"Han Golf\",\"O\",\"1969-01-30\",\"\",\"\",\""));
    }

    @Test
    public void exportDoublesAQuoteInAName() throws Exception {
        MainActivity main = HomeFixture.signedInMain();
        HomeFixture.createPatient(main, "P-500", "Kang \"Hotel\"", "");
        HomeActivity home = open(main, R.id.button_patients);

        home.findViewById(R.id.button_export_patients).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the rows shown
        settle();

        List<String> lines = Files.readAllLines(HomeFixture.download("_patients.csv").toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        // A quote inside a value is doubled within the quoted field, e.g. a"b is written as
        // "a""b".
        assertTrue(lines.get(2), lines.get(2).startsWith("\"P-500\",\"Kang \"\"Hotel\"\"\",\"O\","));
    }
}
