package kr.galsavo.m_teresa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;

import kr.galsavo.m_teresa.db.DBManager;

/** A time series designed in the manager (reached from MainActivity signed in) and shown for one patient. */
@RunWith(RobolectricTestRunner.class)
public class TimeSeriesTest {

    static final String WEIGHT = "29463-7@LN:num:1.1";

    @Test
    public void seriesMadeInTheManagerListsOnePatientsWeightsByDate() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity main = TestSupport.signedInMain().get();

        // two check-ups of Ann, one of Bea, saved from the patient list
        main.findViewById(R.id.button_patients).performClick();
        HomeActivity patients = Robolectric.buildActivity(HomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        DBManager db = ((MyApp) RuntimeEnvironment.getApplication()).getDb();
        long ann = db.createPatientLocal("P1", "Ann", "F", null, "1980-01-01T00:00:00.000+0000", null, null, null);
        StatisticsTest.record(patients, ann, "60");
        Thread.sleep(5);
        StatisticsTest.record(patients, ann, "62");
        StatisticsTest.record(patients, db.createPatientLocal("P2", "Bea", "F", null, "1990-01-01T00:00:00.000+0000", null, null, null), "70");

        main.findViewById(R.id.button_main_time_series).performClick();
        TimeSeriesManagerActivity manager = Robolectric.buildActivity(TimeSeriesManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        background.runAll();
        ShadowLooper.idleMainLooper();
        LinearLayout columns = manager.findViewById(R.id.layout_columns);

        // key column: the document creation time the dialog offers first
        ((ViewGroup) columns.getChildAt(0)).getChildAt(3).performClick();
        clickOk();
        // column 1: body weight, drawn in the graph
        ((ViewGroup) columns.getChildAt(1)).getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner values = dialog.findViewById(R.id.spinner_document_value_list);
        for (int i = 0; i < values.getCount(); i++)
            if (WEIGHT.equals(((Map.Entry) values.getItemAtPosition(i)).getKey())) values.setSelection(i);
        ShadowLooper.idleMainLooper();
        ((CheckBox) dialog.findViewById(R.id.check_graph)).setChecked(true);
        clickOk();
        ((EditText) manager.findViewById(R.id.edit_ts_title)).setText("Weight");
        manager.findViewById(R.id.button_save_time_series).performClick();
        assertEquals(1, ((ListView) manager.findViewById(R.id.list_timeseries)).getAdapter().getCount());

        // shown for Ann, as from her row in the patient list
        Intent show = new Intent(patients, TimeSeriesDisplayActivity.class).putExtra("patient_info", ann);
        TimeSeriesDisplayActivity display = Robolectric.buildActivity(TimeSeriesDisplayActivity.class, show).setup().get();
        shadowOf((ListView) display.findViewById(R.id.list_view_title)).performItemClick(0);
        ShadowLooper.idleMainLooper();

        assertEquals("Weight", ((TextView) display.findViewById(R.id.text_ts_title)).getText().toString());
        LinearLayout table = display.findViewById(R.id.layout_table);
        assertEquals(2, table.getChildCount());
        // latest first
        assertEquals("62", cell(table, 0, 1));
        assertEquals("60", cell(table, 1, 1));
        IBarDataSet chart = ((BarChart) display.findViewById(R.id.bar_chart_time_series)).getData().getDataSetByIndex(0);
        assertEquals(60f, chart.getEntryForXIndex(0).getVal(), 0f);
        assertEquals(62f, chart.getEntryForXIndex(1).getVal(), 0f);
    }

    static void clickOk() {
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String cell(LinearLayout table, int row, int column) {
        return ((TextView) ((ViewGroup) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }
}
