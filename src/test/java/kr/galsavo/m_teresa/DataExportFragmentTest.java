/*
 * Robolectric tests of the data export screen that drive it through HomeFixture: sign in, make
 * patients with records, open the screen, press export, name the file in the dialog, then read the
 * CSV from the downloads. A file's rows are checked against the database's export query for the
 * same date, along with CSV quoting, the age shown next to a birth date and the date picker's
 * fallback.
 */
package kr.galsavo.m_teresa;

import static kr.galsavo.m_teresa.HomeFixture.current;
import static kr.galsavo.m_teresa.HomeFixture.open;
import static kr.galsavo.m_teresa.HomeFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Data export: the answers of the chosen form type in a date range, as a CSV with two header rows. */
@RunWith(RobolectricTestRunner.class)
public class DataExportFragmentTest {

    @Test
    public void exportsTheDocumentsOfAFormTypeWithTwoHeaderRows() throws Exception {
        MainActivity main = HomeFixture.signedInMain();
        // Two patients, each with one record made through the form, so the export has two data
        // rows.
        WorklistFragmentTest.patientWithRecord(main, "E-1", "Oh Lima");
        WorklistFragmentTest.patientWithRecord(main, "E-2", "Bae Mike");
        HomeActivity home = open(main, R.id.button_main_data_export);
        View screen = current(home).getView();

        ListView types = screen.findViewById(R.id.list_template_id);
        // Exactly one form type is offered; clicking row 0 selects it for the export.
        assertEquals(1, types.getAdapter().getCount());
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        ((EditText) screen.findViewById(R.id.edit_from)).setText("2000-01-01");
        screen.findViewById(R.id.button_export_file).performClick();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_file_name)).setText("export test");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // The name typed as "export test" is expected as export_test.csv: the space becomes an
        // underscore and the .csv extension is added.
        File csv = HomeFixture.download("export_test.csv");
        assertNotNull(csv);
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // row 1: column keys, row 2: their titles, then one row per document in the DB
        assertTrue(lines.get(0).startsWith("\"patient_id_value\",\"patient_name\","));
        assertTrue(lines.get(1).startsWith("\"" + home.getString(R.string.id) + "\",\"" + home.getString(R.string.name) + "\","));
        // Both header rows need one cell per column, compared by their comma-separated field
        // counts.
        assertEquals(lines.get(0).split(",").length, lines.get(1).split(",").length);
        assertTrue(lines.get(0).split(",").length > 9);

        // The same query with the same start date gives the expected row count, independent of the
        // screen.
        Cursor documents = HomeFixture.db().getExportDocumentList(new JSONObject().put("from", "2000-01-01"));
        // The two header rows are subtracted from the file's line count.
        assertEquals(documents.getCount(), lines.size() - 2);
        String[] ids = new String[documents.getCount()];
        String[] exported = new String[documents.getCount()];
        for (int i = 0; documents.moveToNext(); i++) {
            ids[i] = "\"" + documents.getString(documents.getColumnIndex("patient_id_value")) + "\"";
            exported[i] = lines.get(i + 2).split(",")[0];
        }
        // Both lists are sorted because the test does not fix the order in which documents are
        // written.
        Arrays.sort(ids);
        Arrays.sort(exported);
        assertEquals(Arrays.asList("\"E-1\"", "\"E-2\""), Arrays.asList(ids));
        assertEquals(Arrays.asList(ids), Arrays.asList(exported));

        // a range that starts after the records exports the header rows only
        ((EditText) screen.findViewById(R.id.edit_from)).setText("2999-01-01");
        screen.findViewById(R.id.button_export_file).performClick();
        settle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_file_name)).setText("later");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // With no record in range, the file has the two header rows and nothing else.
        assertEquals(2, Files.readAllLines(HomeFixture.download("later.csv").toPath(), StandardCharsets.UTF_8).size());
    }

    @Test
    public void exportDoublesAQuoteInANameAndCountsBirthdays() throws Exception {
        MainActivity main = HomeFixture.signedInMain();
        // 20 years old in three days: the record made today gives age 19
        String birth = LocalDate.now(ZoneOffset.UTC).minusYears(20).plusDays(3).toString();
        // The name holds double quotes, to check that they are escaped in the CSV.
        WorklistFragmentTest.patientWithRecord(main, "E-3", "Oh \"Lima\"", birth);
        HomeActivity home = open(main, R.id.button_main_data_export);
        // Exported without choosing a type or a start date, using the screen's defaults.
        current(home).getView().findViewById(R.id.button_export_file).performClick();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_file_name)).setText("quoted");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        List<String> lines = Files.readAllLines(HomeFixture.download("quoted.csv").toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        // Each quote in the name is doubled inside the quoted field, giving "Oh ""Lima""", and the
        // birth date is followed by the age in parentheses: born 20 years less three days ago, the
        // patient is 19.
        assertTrue(lines.get(2), lines.get(2).startsWith("\"E-3\",\"Oh \"\"Lima\"\"\",\"O\",\"" + birth + " (19)\","));
    }

    @Test
    public void datePickerOpensOnTodayForAFromDateWithoutDigits() {
        MainActivity main = HomeFixture.signedInMain();
        HomeActivity home = open(main, R.id.button_main_data_export);
        View screen = current(home).getView();
        ((EditText) screen.findViewById(R.id.edit_from)).setText("--");
        screen.findViewById(R.id.button_date_picker_from).performClick();
        settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof DatePickerDialog && picker.isShowing());
        // Only the year is compared, which matches the current year whenever the picker opens on
        // today.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), ((DatePickerDialog) picker).getDatePicker().getYear());
    }
}
