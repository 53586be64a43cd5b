/*
 * Robolectric tests of the patient detail screen that work through HomeFixture: one opens a
 * patient with a record from the patient list and goes through the header, the read-only form, the
 * language choice, the filters and the show-all view. The other saves a new record while the
 * detail is open and checks that the record list shows it without reopening.
 */
package kr.galsavo.m_teresa;

import static kr.galsavo.m_teresa.HomeFixture.current;
import static kr.galsavo.m_teresa.HomeFixture.open;
import static kr.galsavo.m_teresa.HomeFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.galsavo.m_teresa.model.QAFormView;
import kr.galsavo.m_teresa.model.table.WorklistTableView;

/** Patient detail: the header, the records made through the form, their filters and the read-only form. */
@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {

    @Test
    public void showsThePatientAndTheRecordMadeThroughTheForm() {
        MainActivity main = HomeFixture.signedInMain();
        WorklistFragmentTest.patientWithRecord(main, "R-1", "Song Kilo");
        HomeActivity home = open(main, R.id.button_patients);
        // Clicking the first row of the patient list should replace the list with DetailFragment.
        HomeFixture.clickRow((ListView) home.findViewById(R.id.layout_table_body), 0);
        assertTrue(current(home) instanceof DetailFragment);
        View detail = current(home).getView();

        // The header starts with the patient id and an opening parenthesis, then "O/", and ends
        // with the name.
        assertTrue(((TextView) detail.findViewById(R.id.text_patient_info)).getText().toString().startsWith("R-1 (O/"));
        assertTrue(((TextView) detail.findViewById(R.id.text_patient_info)).getText().toString().endsWith("Song Kilo"));
        WorklistTableView records = detail.findViewById(R.id.layout_docset_list);
        assertEquals(1, records.getBodyAdapterCursor().getCount());
        assertEquals("General check-up", ((TextView) detail.findViewById(R.id.text_docset_title)).getText().toString());

        // the record's form, read-only: every question, then only those with a value
        ListView questions = (ListView) ((QAFormView) detail.findViewById(R.id.qaform_view)).getChildAt(1);
        int all = questions.getAdapter().getCount();
        assertTrue(all > 0);
        ((CheckBox) detail.findViewById(R.id.check_has_value)).setChecked(true);
        // Showing only answered questions has to drop at least one row.
        assertTrue(questions.getAdapter().getCount() < all);
        ((CheckBox) detail.findViewById(R.id.check_has_value)).setChecked(false);

        // the document language, kept in the preferences
        detail.findViewById(R.id.button_docset_language).performClick();
        // The first item of the language dialog is expected to be English, shown in brackets on
        // the button and stored under DOCUMENT_LANGUAGE_SET.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("[en]", ((TextView) detail.findViewById(R.id.button_docset_language)).getText().toString());
        assertEquals("en", home.getPref().getString("DOCUMENT_LANGUAGE_SET", null));

        // filters: today, and the form's own button added after "all" and "today"
        RadioGroup filters = detail.findViewById(R.id.radiogroup_detail);
        // Three filter buttons: all, today, and one for the only form in use.
        assertEquals(3, filters.getChildCount());
        ((RadioButton) filters.getChildAt(1)).setChecked(true);
        // The record made today still shows under the today filter.
        assertEquals(1, records.getBodyAdapterCursor().getCount());
        ((RadioButton) filters.getChildAt(2)).setChecked(true);
        // The form's button shows its title, its record count in parentheses and a trailing space.
        assertEquals("General check-up (1) ", ((TextView) detail.findViewById(R.id.text_selected_docset)).getText().toString());

        // show all: every record of the filter in one form view, no edit button
        ((CheckBox) detail.findViewById(R.id.toggle_show_condition)).setChecked(true);
        // settle lets the posted work of the show-all switch finish before the views are checked.
        settle();
        assertEquals(View.GONE, detail.findViewById(R.id.button_docset_edit).getVisibility());
        assertEquals("General check-up (" + home.getString(R.string.show_all) + ")",
                ((TextView) detail.findViewById(R.id.text_docset_title)).getText().toString());
    }

    @Test
    public void aRecordSavedFromTheOpenDetailIsListedThere() {
        MainActivity main = HomeFixture.signedInMain();
        // createPatient returns on the patient list, so row 0 is the new patient, who has no
        // records yet.
        HomeActivity home = HomeFixture.createPatient(main, "R-2", "Yoon Lima", "");
        HomeFixture.clickRow((ListView) home.findViewById(R.id.layout_table_body), 0);
        current(home).getView().findViewById(R.id.button_new_document).performClick();
        // The form started for a result is answered with its own intent, as if the user had saved
        // it.
        HomeFixture.saveFormResult(home, shadowOf(home).getNextStartedActivityForResult().intent);
        WorklistTableView records = current(home).getView().findViewById(R.id.layout_docset_list);
        // The record list of the open detail is refreshed by the save, without opening the patient
        // again.
        assertEquals(1, records.getBodyAdapterCursor().getCount());
    }
}
