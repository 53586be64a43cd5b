/*
 * Robolectric tests of the time series manager and display over check-ups saved through the
 * patient list. The setup signs in offline, creates two patients straight in the DB, saves three
 * weights with StatisticsTest.record and opens the manager from MainActivity; the fields it fills
 * (patients, manager, columns, ann) are shared by every test and by the column and title helpers.
 * One test designs a series and reads it back in the display's table and charts; one moves and
 * deletes columns and saves twice; one opens a manager whose loader has not run and presses OK on
 * empty dialogs.
 */
package kr.galsavo.m_teresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import kr.galsavo.m_teresa.db.DBManager;

/**
 * Time series designed in the manager (reached from MainActivity signed in) over check-ups saved
 * from the patient list: two of Ann's, one of Bea's.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSeriesTest {

    /**
     * Key of the weight entry in the column dialog's value spinner, compared with each item's
     * Map.Entry key to select it.
     */
    static final String WEIGHT = "29463-7@LN:num:1.1";

    HomeActivity patients;
    TimeSeriesManagerActivity manager;
    LinearLayout columns;
    long ann;

    @Before
    public void recordsAndManager() throws Exception {
        // AsyncTasks are queued here and run only at background.runAll(), so a task's result can
        // be held back; the third test builds a second manager whose queued loader is never run.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity main = TestSupport.signedInMain().get();

        main.findViewById(R.id.button_patients).performClick();
        patients = Robolectric.buildActivity(HomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        DBManager db = ((MyApp) RuntimeEnvironment.getApplication()).getDb();
        ann = db.createPatientLocal("P1", "Ann", "F", null, "1980-01-01T00:00:00.000+0000", null, null, null);
        StatisticsTest.record(patients, ann, "60");
        // Keeps Ann's two check-ups apart in time; the display lists rows latest first, and the
        // 62-before-60 order checked below rests on that.
        Thread.sleep(5);
        StatisticsTest.record(patients, ann, "62");
        StatisticsTest.record(patients, db.createPatientLocal("P2", "Bea", "F", null, "1990-01-01T00:00:00.000+0000", null, null, null), "70");

        main.findViewById(R.id.button_main_time_series).performClick();
        manager = Robolectric.buildActivity(TimeSeriesManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs the manager's queued background work, then idles the main looper so its results are
        // delivered and the column dialogs have values to pick.
        background.runAll();
        ShadowLooper.idleMainLooper();
        columns = manager.findViewById(R.id.layout_columns);
    }

    @Test
    public void seriesMadeInTheManagerListsOnePatientsWeightsByDate() throws Exception {
        designWeightAndWeightOver50();
        ((EditText) manager.findViewById(R.id.edit_ts_title)).setText("Weight");
        manager.findViewById(R.id.button_save_time_series).performClick();
        // A successful save adds the series to the manager's list.
        assertEquals(1, ((ListView) manager.findViewById(R.id.list_timeseries)).getAdapter().getCount());

        // shown for Ann, as from her row in the patient list
        Intent show = new Intent(patients, TimeSeriesDisplayActivity.class).putExtra("patient_info", ann);
        TimeSeriesDisplayActivity display = Robolectric.buildActivity(TimeSeriesDisplayActivity.class, show).setup().get();
        // Picks the first, and only, saved series.
        shadowOf((ListView) display.findViewById(R.id.list_view_title)).performItemClick(0);
        ShadowLooper.idleMainLooper();

        assertEquals("Weight", ((TextView) display.findViewById(R.id.text_ts_title)).getText().toString());
        LinearLayout table = display.findViewById(R.id.layout_table);
        // Only Ann's two check-ups appear, not Bea's.
        assertEquals(2, table.getChildCount());
        // latest first; the computed column computed per row
        assertEquals("62", cell(table, 0, 1));
        // The computed column is weight minus 50 per row: 62 - 50 = 12 and 60 - 50 = 10.
        assertEquals("12", cell(table, 0, 2));
        assertEquals("60", cell(table, 1, 1));
        assertEquals("10", cell(table, 1, 2));
        IBarDataSet chart = ((BarChart) display.findViewById(R.id.bar_chart_time_series)).getData().getDataSetByIndex(0);
        // The bar chart runs oldest first, the reverse of the table: x index 0 is 60, index 1 is
        // 62.
        assertEquals(60f, chart.getEntryForXIndex(0).getVal(), 0f);
        assertEquals(62f, chart.getEntryForXIndex(1).getVal(), 0f);

        ((RadioGroup) display.findViewById(R.id.radiogroup_chart)).check(R.id.radio_line);
        LineChart line = display.findViewById(R.id.line_chart_time_series);
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals(62f, line.getData().getDataSetByIndex(0).getEntryForXIndex(1).getVal(), 0f);
    }

    @Test
    public void columnsMoveAndDeleteAndAnUnchangedSeriesIsNotSavedAgain() throws Exception {
        designWeightAndWeightOver50();
        // Clicking the column selects slot 1; moving it right swaps it with slot 2.
        column(1).performClick();
        manager.findViewById(R.id.button_move_right).performClick();
        assertEquals("1. Over 50", title(1));
        assertEquals("2. Body weight (kg)", title(2));
        // slot 2 holds the last column now: it stays
        manager.findViewById(R.id.button_move_right).performClick();
        assertEquals("2. Body weight (kg)", title(2));

        // Child 4 of a column is its delete button; the columns after it shift left and the last
        // slot becomes empty.
        column(1).getChildAt(4).performClick(); // delete
        assertEquals("1. Body weight (kg)", title(1));
        assertEquals("2. " + manager.getString(R.string.empty_column), title(2));

        manager.findViewById(R.id.button_save_time_series).performClick();
        // The second save finds nothing changed, shows the no_change toast, and leaves the list at
        // one series.
        manager.findViewById(R.id.button_save_time_series).performClick();
        assertEquals(manager.getString(R.string.no_change), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ListView) manager.findViewById(R.id.list_timeseries)).getAdapter().getCount());
    }

    @Test
    public void okWithNothingToPickLeavesTheColumnDialogsOpen() {
        // opened again while its header loader has not run yet: the value spinners are empty
        manager = Robolectric.buildActivity(TimeSeriesManagerActivity.class, manager.getIntent()).setup().get();
        columns = manager.findViewById(R.id.layout_columns);

        for (int slot = 0; slot < 2; slot++) {
            // Child 3 of a column opens its definition dialog.
            column(slot).getChildAt(3).performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(0, ((Spinner) dialog.findViewById(R.id.spinner_document_value_list)).getCount());
            clickOk();
            assertTrue(dialog.isShowing());
            dialog.dismiss();
        }
        // Slot 0 is titled without a number; later slots carry an "n. " prefix.
        assertEquals(manager.getString(R.string.empty_column), title(0));
        assertEquals("1. " + manager.getString(R.string.empty_column), title(1));
    }

    /** Key: the document creation time; column 1: body weight, graphed; column 2: computed, weight minus 50. */
    void designWeightAndWeightOver50() {
        // OK with no choice made leaves the key column on its default, the document creation time.
        column(0).getChildAt(3).performClick();
        clickOk();

        column(1).getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner values = dialog.findViewById(R.id.spinner_document_value_list);
        for (int i = 0; i < values.getCount(); i++)
            if (WEIGHT.equals(((Map.Entry) values.getItemAtPosition(i)).getKey())) values.setSelection(i);
        ShadowLooper.idleMainLooper();
        ((CheckBox) dialog.findViewById(R.id.check_graph)).setChecked(true);
        clickOk();

        column(2).getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) dialog.findViewById(R.id.radiogroup_data_type)).check(R.id.radio_calculation);
        // Clicking the first entry of the id list writes its reference into the formula field,
        // which is then wrapped as SUB(reference,50).
        shadowOf((ListView) dialog.findViewById(R.id.list_id)).performItemClick(0);
        EditText formula = dialog.findViewById(R.id.edit_result);
        formula.setText("SUB(" + formula.getText() + ",50)");
        ((EditText) dialog.findViewById(R.id.edit_label)).setText("Over 50");
        clickOk();
    }

    ViewGroup column(int slot) {
        return (ViewGroup) columns.getChildAt(slot);
    }

    String title(int slot) {
        return ((TextView) column(slot).getChildAt(0)).getText().toString();
    }

    /**
     * Idles before the click so the latest dialog is the one shown, and after it so its handlers
     * have run.
     */
    static void clickOk() {
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A row is a child of the table and a cell a child of the row; column 0 is the key, so values
     * start at 1.
     */
    static String cell(LinearLayout table, int row, int column) {
        return ((TextView) ((ViewGroup) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }
}
