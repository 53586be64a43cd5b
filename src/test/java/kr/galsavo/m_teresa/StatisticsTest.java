/*
 * Opens StatisticsActivity from a signed-in MainActivity and gives it three patients, two women
 * and one man. Each has one saved check-up carrying a body weight. The tests then drive the tabs,
 * conditions, Y-item choice and chart taps as a user would. Chart data and the Y-item list arrive
 * from background work, so tests poll with idleUntil, which idles the main looper and sleeps until
 * a condition holds. Results are read back from the bar chart's data sets by label and from the
 * statistics table's rows by tag. The weights 60, 70 and 81 and the birth years 1980, 1990 and
 * 1985 give the expected averages.
 */
package kr.galsavo.m_teresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.model.Common;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.model.answer.NumAnswer;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.DocsetUtil;

/**
 * Statistics from MainActivity signed in, over two women and one man with a body weight recorded on
 * the sample check-up form.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Asset path of the sample check-up form. record fills its second question's first answer, a
     * NumAnswer, with the weight.
     */
    static final String CHECK_UP = "form/general/2.25.301934662107181952214375460153628810001.xml";

    /**
     * Rebuilt for each test in patientsAndRecords. stats is replaced when a test opens the screen
     * again or recreates it.
     */
    MainActivity main;
    ActivityController<StatisticsActivity> statsController;
    StatisticsActivity stats;

    /** Opens Statistics from MainActivity and records the patients' check-ups (saved as HomeActivity saves them). */
    @Before
    public void patientsAndRecords() throws Exception {
        main = TestSupport.signedInMain().get();
        main.findViewById(R.id.button_main_statistics).performClick();
        // The Statistics screen is built from the intent MainActivity started. It is kept as a
        // controller so a test can recreate it.
        statsController = Robolectric.buildActivity(StatisticsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        stats = statsController.get();
        DBManager db = ((MyApp) RuntimeEnvironment.getApplication()).getDb();
        // The women weigh 60 and 70 and were born in 1980 and 1990. The man weighs 81 and was born
        // in 1985. With only F and M, the Other sex stays empty.
        record(stats, db.createPatientLocal("P1", "Ann", "F", null, "1980-01-01T00:00:00.000+0000", null, null, null), "60");
        record(stats, db.createPatientLocal("P2", "Bea", "F", null, "1990-01-01T00:00:00.000+0000", null, null, null), "70");
        record(stats, db.createPatientLocal("P3", "Carl", "M", null, "1985-01-01T00:00:00.000+0000", null, null, null), "81");
    }

    /** A completed check-up record with the given body weight, saved as QAFormActivity's result is. */
    static void record(Activity host, long patientKey, String weight) throws Exception {
        // Loaded fresh from the assets on each call, so each record is a separate copy.
        QuestionSet form = new QuestionSet();
        assertTrue(form.importFromStream(host.getAssets().open(CHECK_UP)));
        // The form's own uid becomes its template id, and the record gets new uids for itself and
        // its document set.
        form.setTemplateId(form.getUniqueId());
        form.setUniqueId(Common.randomUID());
        form.setDocSetUid(Common.randomUID());
        ((NumAnswer) form.getQuestionList().get(1).getAnswerList().get(0)).setNumValue(new BigDecimal(weight));
        // The result is written to cacheDir/uid/uid.xml, and the bundle points to both the
        // directory and the file.
        File dir = new File(host.getCacheDir(), form.getUniqueId());
        dir.mkdirs();
        File xml = new File(dir, form.getUniqueId() + ".xml");
        assertTrue(form.exportToFile(xml));
        Bundle extras = new Bundle();
        extras.putSerializable("QuestionSet", form);
        extras.putLong("DocSetKey", 0);
        // PatientKey is a JSON object string holding patient_key, not a bare number.
        extras.putString("PatientKey", new JSONObject().put("patient_key", patientKey).toString());
        extras.putSerializable("ResultDir", dir);
        extras.putSerializable("ResultFile", xml);
        extras.putString("ServiceStartTime", DateUtil.getTodayUTC());
        DocsetUtil.saveDocsetLocal(host, extras, 1);
    }

    /** Runs posted work and background tasks until the condition holds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // At most 3000 rounds of an idle and a 10 ms sleep, so 30 seconds or more. The sleep gives
        // background work time to post its results to the main looper.
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        // Reached only when the condition never held.
        throw new AssertionError("timed out");
    }

    static IBarDataSet set(BarData data, String label) {
        // Labels pair a series with an aggregate, such as Body weight/AVERAGE. A missing label
        // fails the test.
        for (IBarDataSet set : data.getDataSets()) if (set.getLabel().equals(label)) return set;
        throw new AssertionError("no data set " + label);
    }

    @Test
    public void predefinedStatisticsCountPatientsBySexAndRecordsPerGroup() throws Exception {
        // Predefined item 0 counts patients by sex for each group. The chart view may not be in
        // place until the result arrives, hence the null check.
        shadowOf((ListView) stats.findViewById(R.id.list_view_predefined_conditions)).performItemClick(0);
        idleUntil(() -> chart() != null && chart().getData() != null);

        BarData bySex = chart().getData();
        // There is one group, so X index 0 is that group: one man, two women and no other.
        assertEquals(TestSupport.GROUP, bySex.getXVals().get(0));
        assertEquals(1f, set(bySex, "Male/Patient Count").getEntryForXIndex(0).getVal(), 0f);
        assertEquals(2f, set(bySex, "Female/Patient Count").getEntryForXIndex(0).getVal(), 0f);
        assertEquals(0f, set(bySex, "Other/Patient Count").getEntryForXIndex(0).getVal(), 0f);

        tab(0);
        shadowOf((ListView) stats.findViewById(R.id.list_view_predefined_conditions)).performItemClick(1);
        // Waiting for a single data set tells the new chart apart from the previous one, which had
        // one set per sex.
        idleUntil(() -> chart().getData() != null && chart().getData().getDataSetCount() == 1);
        // Item 1 counts the records in the group: three saved check-ups.
        assertEquals(3f, set(chart().getData(), "Medical Records Count").getEntryForXIndex(0).getVal(), 0f);
    }

    @Test
    public void sexAndAverageWeightGiveTheNumbersInChartAndTable() throws Exception {
        // X is sex and Y is the average body weight; the graph tab is left shown.
        chooseSexAndAverageWeight();
        stats.findViewById(R.id.button_rendering).performClick();
        idleUntil(() -> chart().getData() != null);

        BarData data = chart().getData();
        assertEquals(Arrays.asList("Male", "Female", "Other"), data.getXVals());
        IBarDataSet weight = set(data, "Body weight/AVERAGE");
        // Male is 81 alone, Female is (60 + 70) / 2 = 65, and Other has no records, so 0.
        assertEquals(81f, weight.getEntryForXIndex(0).getVal(), 0f);
        assertEquals(65f, weight.getEntryForXIndex(1).getVal(), 0f);
        assertEquals(0f, weight.getEntryForXIndex(2).getVal(), 0f);

        // the graph saved as a picture into Downloads (which a device always has)
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs makes sure the directory exists, so listFiles returns an array rather than null.
        downloads.mkdirs();
        stats.findViewById(R.id.button_graph_save).performClick();
        File[] saved = downloads.listFiles();
        // The saved picture is the only file. Its name ends in _GRAPH.jpeg, and it decodes to a
        // bitmap with a width.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith("_GRAPH.jpeg"));
        assertTrue(BitmapFactory.decodeFile(saved[0].getPath()).getWidth() > 0);

        stats.findViewById(R.id.button_statistics_table).performClick();
        ShadowLooper.idleMainLooper();
        // Row tags start at layout0, the header; row 1 is not checked. Each data row gives the X
        // value, the average to two decimals, the record count, then a column that is 0 here.
        assertEquals("X\\Y Body weight/AVERAGE", row(0));
        assertEquals("Male 81.00 1 0", row(2));
        assertEquals("Female 65.00 2 0", row(3));
        assertEquals("Other 0.00 0 0", row(4));

    }

    @Test
    public void valuesLeftOutOfATappedBarAreLeftOutOfItsAverage() throws Exception {
        chooseSexAndAverageWeight();
        stats.findViewById(R.id.button_rendering).performClick();
        idleUntil(() -> chart().getData() != null);

        // the middle of three bars: Female
        RectF content = chart().getViewPortHandler().getContentRect();
        // The bars rise from the bottom of the content rect, so a point 2 pixels above it at the
        // centre lies inside the middle bar, Female.
        tap(chart(), content.centerX(), content.bottom - 2);
        AlertDialog values = ShadowAlertDialog.getLatestAlertDialog();
        // The tapped bar's dialog lists its values. Unticking item 1, 70.0, and confirming leaves
        // only 60.
        assertEquals("60.0", values.getListView().getAdapter().getItem(0));
        assertEquals("70.0", values.getListView().getAdapter().getItem(1));
        shadowOf(values).clickOnItem(1);
        values.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Female's average becomes 60, while Male's 81 is untouched.
        assertEquals(60f, set(chart().getData(), "Body weight/AVERAGE").getEntryForXIndex(1).getVal(), 0f);
        assertEquals(81f, set(chart().getData(), "Body weight/AVERAGE").getEntryForXIndex(0).getVal(), 0f);
    }

    static void tap(View view, float x, float y) {
        // A down and an up at the same point, 10 ms apart, make a tap. Idling runs whatever the
        // tap posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void savedConditionIsListedAgainAndDrawsTheSameNumbers() throws Exception {
        chooseSexAndAverageWeight();
        // The save dialog takes a name, and OK stores the current choices under it.
        stats.findViewById(R.id.button_statistics_save).performClick();
        ShadowLooper.idleMainLooper();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edit_save_name)).setText("Weight by sex");
        save.findViewById(R.id.btn_save_ok).performClick();

        // Statistics opened again from MainActivity lists it
        main.findViewById(R.id.button_main_statistics).performClick();
        // A second Statistics screen from MainActivity reads the saved list, which holds just this
        // test's condition.
        stats = Robolectric.buildActivity(StatisticsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView saved = stats.findViewById(R.id.list_view_saved_conditions);
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("Weight by sex", saved.getAdapter().getItem(0));
        // Clicking the saved condition draws it without choosing X or Y again, giving the same 81
        // and 65.
        shadowOf(saved).performItemClick(0);
        idleUntil(() -> chart() != null && chart().getData() != null);
        IBarDataSet weight = set(chart().getData(), "Body weight/AVERAGE");
        assertEquals(81f, weight.getEntryForXIndex(0).getVal(), 0f);
        assertEquals(65f, weight.getEntryForXIndex(1).getVal(), 0f);
    }

    @Test
    public void birthYearBandsCoverOnlyTheYearsFound() throws Exception {
        chooseXAndAverageWeight(R.id.radio_statistics_x_age, R.id.radio_statistics_x_age_type_year_of_birth);
        stats.findViewById(R.id.button_rendering).performClick();
        idleUntil(() -> chart().getData() != null);

        BarData data = chart().getData();
        // 10-year bands by default; 1980 and 1985 share a band, 1990 has its own
        assertEquals(Arrays.asList("1980~1989", "1990~1999"), data.getXVals());
        IBarDataSet weight = set(data, "Body weight/AVERAGE");
        // The 1980 band averages 60 and 81, so (60 + 81) / 2 = 70.5. The 1990 band holds 70 alone.
        assertEquals(70.5f, weight.getEntryForXIndex(0).getVal(), 0f);
        assertEquals(70f, weight.getEntryForXIndex(1).getVal(), 0f);
    }

    @Test
    public void birthYearBandsUnderABirthDateConditionStartOnARoundYear() throws Exception {
        tab(1);
        // The birth-date condition is checked before its range is typed.
        stats.findViewById(R.id.check_statistics_condtion_age).performClick();
        ((EditText) stats.findViewById(R.id.edit_statistics_condition_age_from)).setText("1985-01-01");
        ((EditText) stats.findViewById(R.id.edit_statistics_condition_age_to)).setText("1995-12-31");
        chooseXAndAverageWeight(R.id.radio_statistics_x_age, R.id.radio_statistics_x_age_type_year_of_birth);
        stats.findViewById(R.id.button_rendering).performClick();
        idleUntil(() -> chart().getData() != null);

        // Carl (1985) and Bea (1990); the bands still start on a multiple of ten
        BarData data = chart().getData();
        assertEquals(Arrays.asList("1980~1989", "1990~1999"), data.getXVals());
        IBarDataSet weight = set(data, "Body weight/AVERAGE");
        // The 1980 patient falls outside the range, so the 1980 band holds only 81.
        assertEquals(81f, weight.getEntryForXIndex(0).getVal(), 0f);
        assertEquals(70f, weight.getEntryForXIndex(1).getVal(), 0f);
    }

    @Test
    public void aMistypedBirthDateOpensThePickerAtToday() {
        tab(1);
        stats.findViewById(R.id.check_statistics_condtion_age).performClick();
        ((EditText) stats.findViewById(R.id.edit_statistics_condition_age_from)).setText("1985-0l-01");
        stats.findViewById(R.id.button_statistics_condition_date_picker_age_from).performClick();
        ShadowLooper.idleMainLooper();

        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof DatePickerDialog);
        // The picker falls back to today, so its year is the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), ((DatePickerDialog) picker).getDatePicker().getYear());
    }

    @Test
    public void conditionsAndYItemsOutliveTheScreenBeingRecreated() throws Exception {
        tab(1);
        stats.findViewById(R.id.check_statistics_condtion_sex).performClick();
        stats.findViewById(R.id.check_statistics_condtion_sex_female).performClick();
        // Sex condition Female, X sex and Y average weight are all set before the screen is
        // recreated.
        chooseSexAndAverageWeight();

        // recreate builds a new activity. stats must point at that new activity before any view is
        // read.
        stats = statsController.recreate().get();
        ShadowLooper.idleMainLooper();
        // The recreated screen is moved to the graph tab again before drawing.
        tab(3);
        stats.findViewById(R.id.button_rendering).performClick();
        idleUntil(() -> chart() != null && chart().getData() != null);

        assertEquals(Arrays.asList("Female"), chart().getData().getXVals());
        // Only the women remain: (60 + 70) / 2 = 65.
        assertEquals(65f, set(chart().getData(), "Body weight/AVERAGE").getEntryForXIndex(0).getVal(), 0f);
    }

    @Test
    public void aSavedBirthDateRangeIsShownWhenTheConditionIsTakenAgain() throws Exception {
        tab(1);
        stats.findViewById(R.id.check_statistics_condtion_age).performClick();
        ((EditText) stats.findViewById(R.id.edit_statistics_condition_age_from)).setText("1985-01-01");
        ((EditText) stats.findViewById(R.id.edit_statistics_condition_age_to)).setText("1995-12-31");
        chooseSexAndAverageWeight();
        stats.findViewById(R.id.button_statistics_save).performClick();
        ShadowLooper.idleMainLooper();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edit_save_name)).setText("Born 1985-1995");
        save.findViewById(R.id.btn_save_ok).performClick();

        // The condition saved under the name is opened in a new Statistics screen and applied.
        main.findViewById(R.id.button_main_statistics).performClick();
        stats = Robolectric.buildActivity(StatisticsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf((ListView) stats.findViewById(R.id.list_view_saved_conditions)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        tab(1);

        String summary = ((TextView) stats.findViewById(R.id.text_condition)).getText().toString();
        // The condition summary shows the saved dates as yyyyMMdd, with two spaces before To.
        assertTrue(summary, summary.contains("From - 19850101  To - 19951231"));
    }

    @Test
    public void sexAndBirthDateConditionsNarrowTheRecords() throws Exception {
        tab(1);
        stats.findViewById(R.id.check_statistics_condtion_sex).performClick();
        stats.findViewById(R.id.check_statistics_condtion_sex_female).performClick();
        stats.findViewById(R.id.check_statistics_condtion_age).performClick();
        ((EditText) stats.findViewById(R.id.edit_statistics_condition_age_from)).setText("1985-01-01");
        ((EditText) stats.findViewById(R.id.edit_statistics_condition_age_to)).setText("1995-12-31");
        chooseXAndAverageWeight(R.id.radio_statistics_x_sex);
        stats.findViewById(R.id.button_rendering).performClick();
        idleUntil(() -> chart().getData() != null);

        // only Bea: a woman born between 1985 and 1995
        assertEquals(Arrays.asList("Female"), chart().getData().getXVals());
        // Female and born from 1985-01-01 to 1995-12-31 leaves only the woman born in 1990: weight
        // 70 from one record.
        assertEquals(70f, set(chart().getData(), "Body weight/AVERAGE").getEntryForXIndex(0).getVal(), 0f);
        stats.findViewById(R.id.button_statistics_table).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Female 70.00 1 0", row(2));
    }

    @Test
    public void groupAndPatientConditionsKeepThatPatientsRecords() throws Exception {
        tab(1);
        // Checking the group condition opens a multi-choice list. The row labelled
        // TestSupport.GROUP is ticked before OK.
        stats.findViewById(R.id.check_statistics_condition_group).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < groups.getListView().getAdapter().getCount(); i++)
            if (TestSupport.GROUP.equals(groups.getListView().getAdapter().getItem(i))) shadowOf(groups).clickOnItem(i);
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();   // OK is handled before the user types the patient
        stats.findViewById(R.id.check_statistics_condition_patient).performClick();
        EditText patient = stats.findViewById(R.id.edit_statistics_condition_patient);
        // a patient typed and deleted letter by letter leaves no patient condition
        patient.setText("P");
        patient.setText("");
        // Deleting the last letter removes the PATIENT key from the X condition object, rather
        // than leaving an empty value.
        assertFalse(stats.getxJsonObject().has(StatisticsActivity.PATIENT));
        // Patient id P2 is the woman weighing 70.
        patient.setText("P2");
        chooseXAndAverageWeight(R.id.radio_statistics_x_sex);
        stats.findViewById(R.id.button_rendering).performClick();
        idleUntil(() -> chart().getData() != null);

        // only Bea's record
        IBarDataSet weight = set(chart().getData(), "Body weight/AVERAGE");
        // X is sex with no sex condition. Index 0, Male, keeps nothing; index 1, Female, keeps 70.
        assertEquals(0f, weight.getEntryForXIndex(0).getVal(), 0f);
        assertEquals(70f, weight.getEntryForXIndex(1).getVal(), 0f);
    }

    @Test
    public void eachTabTappedOpensItsOwnPage() {
        // The TabLayout's first child holds one view per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) stats.findViewById(R.id.layout_tab_statistics)).getChildAt(0);
        // Tab views 1 to 3 are clicked in turn, and each click moves the pager to the same index.
        for (int i = 1; i < 4; i++) {
            tabs.getChildAt(i).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(i, stats.getmViewPager().getCurrentItem());
        }
    }

    void chooseSexAndAverageWeight() throws Exception {
        chooseXAndAverageWeight(R.id.radio_statistics_x_sex);
    }

    /** On the X tab: the given radio buttons; on the Y tab: the average of body weight. Leaves the graph tab shown. */
    void chooseXAndAverageWeight(int... xRadios) throws Exception {
        tab(1);
        // Each given radio button is clicked on tab 1, in the order given.
        for (int radio : xRadios) stats.findViewById(radio).performClick();
        tab(2);
        // The Y list is loaded by background work, so the test waits for any item to appear.
        stats.findViewById(R.id.button_get_y_list).performClick();
        final ListView available = stats.findViewById(R.id.list_view_y_available);
        idleUntil(() -> available.getAdapter().getCount() > 0);
        int weight = -1;
        for (int i = 0; i < available.getAdapter().getCount(); i++)
            if ("Body weight".equals(available.getAdapter().getItem(i))) weight = i;
        shadowOf(available).performItemClick(weight);
        ShadowLooper.idleMainLooper();
        // Item 0 of the aggregate dialog is AVERAGE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // AVERAGE
        ShadowLooper.idleMainLooper();
        tab(3);
    }

    void tab(int index) {
        ((TabLayout) stats.findViewById(R.id.layout_tab_statistics)).getTabAt(index).select();
        // Idling lets the pager settle on the selected page before its views are used.
        ShadowLooper.idleMainLooper();
    }

    BarChart chart() {
        // Null while the graph page's chart is not in the view tree, which is why idleUntil checks
        // for it.
        return stats.findViewById(R.id.chart_bar);
    }

    /** The texts of a row of the statistics table, joined by spaces. */
    String row(int index) {
        List<String> texts = new ArrayList<>();
        // Rows carry the tags layout0, layout1 and so on. A missing tag gives null, which
        // collectTexts ignores, so that row reads as an empty string.
        collectTexts(stats.getWindow().getDecorView().findViewWithTag("layout" + index), texts);
        return TextUtils.join(" ", texts);
    }

    static void collectTexts(View view, List<String> texts) {
        // Searches depth-first in child order. A TextView's own text is taken, and the search goes
        // no deeper into it; buttons count, since they are TextViews too.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
