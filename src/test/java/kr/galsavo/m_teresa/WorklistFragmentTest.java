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
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.model.table.WorklistTableView;

/** Medical-records worklist: records made through the form are listed, filtered, searched, sorted, exported. */
@RunWith(RobolectricTestRunner.class)
public class WorklistFragmentTest {

    /** A new patient and one record for it made through QAFormActivity from the patient row. */
    static void patientWithRecord(MainActivity main, String id, String name) {
        patientWithRecord(main, id, name, "1980-02-03");
    }

    static void patientWithRecord(MainActivity main, String id, String name, String birth) {
        HomeActivity home = HomeFixture.createPatient(main, id, name, birth);
        ListView list = ((PatientsFragment) current(home)).getView().findViewById(R.id.layout_table_body);
        HomeFixture.rowAction(list, 0, 0).performClick();
        Intent form = shadowOf(home).getNextStartedActivityForResult().intent;
        HomeFixture.saveFormResult(home, form);
    }

    @Test
    public void listsFiltersSearchesAndSortsRecords() {
        MainActivity main = HomeFixture.signedInMain();
        patientWithRecord(main, "W-1", "Kim Alpha");
        patientWithRecord(main, "W-2", "Lee Beta");

        HomeActivity home = open(main, R.id.button_worklist);
        WorklistTableView table = current(home).getView().findViewById(R.id.test_table);
        assertEquals(2, table.getBodyAdapterCursor().getCount());

        // search by name or ID
        SearchView search = current(home).getView().findViewById(R.id.search_view_worklist);
        search.setQuery("W-2", true);
        settle();
        Cursor rows = table.getBodyAdapterCursor();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("Lee Beta", rows.getString(rows.getColumnIndex("patient_name")));
        // refresh drops the search
        home.findViewById(R.id.button_refresh_worklist).performClick();
        settle();
        assertEquals("", search.getQuery().toString());
        assertEquals(2, table.getBodyAdapterCursor().getCount());

        // the form filter: entry 1 is the form both records were made with
        Spinner forms = current(home).getView().findViewById(R.id.spinner_form_type);
        assertEquals(2, forms.getCount());
        forms.setSelection(1);
        settle();
        assertEquals("General check-up", table.getSearch().optString("docset_title"));
        assertEquals(2, table.getBodyAdapterCursor().getCount());

        // sorting by name is kept in the preferences
        home.findViewById(R.id.layout_table_header).findViewWithTag("patient_name").performClick();
        settle();
        assertEquals("patient_name,asc", home.getPref().getString("MEDICAL_RECORDS_SORT", null));
        rows = table.getBodyAdapterCursor();
        rows.moveToFirst();
        assertEquals("Kim Alpha", rows.getString(rows.getColumnIndex("patient_name")));

        // long-press: the extended actions of the record
        ListView list = home.findViewById(R.id.layout_table_body);
        assertTrue(HomeFixture.longClickRow(list, 1));
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

        // a row (not the last one bound) opens that patient's detail
        HomeFixture.clickRow(list, 0);
        assertTrue(current(home) instanceof DetailFragment);
        assertEquals(HomeFixture.db().getPatientLocal("W-1", home.getSession().getvGroupKey()).optLong("patient_key"),
                current(home).getArguments().getLong("patient_key"));
    }

    @Test
    public void exportsTheWorklistToCsv() throws Exception {
        MainActivity main = HomeFixture.signedInMain();
        patientWithRecord(main, "W-9", "Park Gamma");
        HomeActivity home = open(main, R.id.button_worklist);

        home.findViewById(R.id.button_export_worklist).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // all data
        settle();

        File csv = HomeFixture.download("_medical_records.csv");
        assertNotNull(csv);
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith(home.getString(R.string.worklist) + " (1 / "));
        assertTrue(lines.get(2).startsWith("\"Park Gamma\",\"W-9\","));
        assertTrue(lines.get(2).contains("\"1980-02-03 ("));
        // then it is handed to a CSV viewer
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(csv.getName(), view.getData().getLastPathSegment());
    }

    @Test
    public void exportQuotesANameWithAQuoteAndCountsBirthdays() throws Exception {
        MainActivity main = HomeFixture.signedInMain();
        // 20 years old in three days: the record made today gives age 19
        String birth = LocalDate.now(ZoneOffset.UTC).minusYears(20).plusDays(3).toString();
        patientWithRecord(main, "W-5", "Jung \"Kilo\"", birth);
        HomeActivity home = open(main, R.id.button_worklist);

        home.findViewById(R.id.button_export_worklist).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the rows shown
        settle();

        List<String> lines = Files.readAllLines(HomeFixture.download("_medical_records.csv").toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertTrue(lines.get(2), lines.get(2).startsWith("\"Jung \"\"Kilo\"\"\",\"W-5\",\"O\",\"" + birth + " (19)\","));
    }

    @Test
    public void allDataAfterARefreshExportsTheRowsShown() throws Exception {
        MainActivity main = HomeFixture.signedInMain();
        patientWithRecord(main, "W-3", "Cho Delta");
        Session session = main.getSession(); // the default form of a new record: the vital-signs sample
        session.getPref(main, session.getSignInUserKey()).edit().putString("DEFAULT_DOCUMENT",
                new File(session.getGeneralFormDirPath(), "2.25.301934662107181952214375460153628810002.xml").getPath()).commit();
        patientWithRecord(main, "W-4", "Han Echo");
        HomeActivity home = open(main, R.id.button_worklist);
        ((Spinner) home.findViewById(R.id.spinner_form_type)).setSelection(1);
        settle();
        home.findViewById(R.id.button_refresh_worklist).performClick();
        settle();
        home.findViewById(R.id.button_export_worklist).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // all data
        settle();
        WorklistTableView table = home.findViewById(R.id.test_table);
        assertEquals(2, table.getBodyAdapterCursor().getCount());
        assertEquals(4, Files.readAllLines(HomeFixture.download("_medical_records.csv").toPath()).size());
    }
}
