/*
 * Shows the time series for one patient, or for the current group when the intent carries
 * "isOutreach". onCreate resolves the special patient key and the patient, opens a cursor over the
 * patient's documents, prepares both charts and lists the time-series definitions. Tapping a
 * definition runs selectTimeSeries. It imports the definition's XML into the shared mSelectedTS
 * and reads one row per document from mDocumentCursor into a map ordered by key. That map goes
 * first to setTable and then to drawChart. The order matters because setTable writes computed
 * formula results into the row maps that the chart later reads.
 */
package kr.galsavo.m_teresa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.model.Common;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.model.timeseries.TSColumn;
import kr.galsavo.m_teresa.model.timeseries.TimeSeries;
import kr.galsavo.m_teresa.utils.ChartValueFormatter;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.DocsetUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the selection state that the list adapter, the table builder and the chart builder all
 * share. mSelectedTS and mSelectedTSPosition change on each tap. mDocumentCursor and colorList are
 * set once in onCreate and reused by every selection.
 */
public class TimeSeriesDisplayActivity extends MyAppActivity {

    private static final String TAG = TimeSeriesDisplayActivity.class.getName();
    private Context mContext;
    /**
     * -1 means no row is highlighted. bindView compares this value against each row's cursor
     * position to pick the highlight colour.
     */
    private int mSelectedTSPosition = -1;
    private ListView mTimeSeriesListView;
    /**
     * Set once in onCreate and rewound with moveToFirst at the start of each selection pass. It is
     * closed in onDestroy.
     */
    private Cursor mDocumentCursor;
    private BarChart mBarChart;
    private LineChart mLineChart;
    /**
     * Five colours, filled in onCreate before any selection can draw a chart. Chart code indexes
     * it modulo its length, so a sixth graph column reuses the first colour.
     */
    int [] colorList;

    /**
     * Set only in onCreate, from the presence of the extra; its value is not read. It picks the
     * toolbar colour, the document type identifiers and what displayPatientInfo shows.
     */
    private boolean isOutreach = false;
    /**
     * One instance reused across selections. selectTimeSeries clears it before each import, and
     * later table, chart and formatter code read its key column and columns.
     */
    private TimeSeries mSelectedTS = new TimeSeries();

    private long mSpecialPatientKey = -1L;
    /**
     * Filled by displayPatientInfo from the "patient_info" extra, which defaults to 0 when absent.
     * getPatientDocuments needs it, so displayPatientInfo must run first.
     */
    private long mPatientKey = -1L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();

        // Only the presence of the extra is tested. This branch and the else branch differ only in
        // toolbar colour and title text.
        if (getIntent().hasExtra("isOutreach")) {
            // Outreach TimeSeries
            isOutreach = true;

            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.colorOutreach));
            ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.outreach) + " " + getString(R.string.time_series_display));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);

        } else {
            // Patient TimeSeries
            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.colorTimeSeriesManager));
            ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.time_series_display));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }


        // 특수환자키 가져오기
        JSONObject mSpecialPatient = getDb().getPatientLocal("@@timeseries", getSession().getvGroupKey());
        // When the lookup returns null, mSpecialPatientKey stays -1 and that value is passed on to
        // getSpecialDocumentList.
        if (mSpecialPatient != null) {
            try {
                mSpecialPatientKey = mSpecialPatient.getLong("patient_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Assigned here because getTextView, the list adapter and the date formatters all use
        // mContext once a list row is tapped.
        mContext = this;

        // Must come before getPatientDocuments, because it sets mPatientKey, which the document
        // query reads.
        displayPatientInfo();
        mDocumentCursor = getPatientDocuments();
        // Colours are given in a fixed order, and the n-th graph column of a definition takes
        // colorList[n % 5].
        colorList = new int[]{getResources().getColor(R.color.colorSettings), getResources().getColor(R.color.colorPatients),
                getResources().getColor(R.color.colorStatistics), getResources().getColor(R.color.colorLibrary), getResources().getColor(R.color.colorTimeSeriesManager)};

        // Looks up and styles both chart views. drawChart and setChartData dereference mBarChart
        // and mLineChart, so this must run before any selection.
        setChart();

        mTimeSeriesListView = (ListView) findViewById(R.id.list_view_title);

        // Lists the special patient's documents of one of two fixed type identifiers, chosen by
        // isOutreach. These rows are the time-series definitions a user can pick.
        mTimeSeriesListView.setAdapter(new TimeSeriesAdapter(mContext, getDb().getSpecialDocumentList(mSpecialPatientKey, (isOutreach ? "1.2.410.200055.140.3.22^^ISO" : "1.2.410.200055.140.3.12^^ISO")), true));
        mTimeSeriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored before notifyDataSetChanged so that the rebind triggered
                // there draws the highlight on the newly tapped row.
                mSelectedTSPosition = position;
                ((CursorAdapter) mTimeSeriesListView.getAdapter()).notifyDataSetChanged();
                selectTimeSeries(position);
            }
        });
        // 목록을 첫 번째 항목으로 이동
        mTimeSeriesListView.setSelection(0);
    }

    /**
     * Queries the statistic data sets for mPatientKey in the session's group, with the document
     * type chosen by isOutreach. It returns null if building the query JSON throws.
     */
    private Cursor getPatientDocuments() {
        Cursor cursor = null;
        try {
            JSONObject selectedItem = new JSONObject();
            selectedItem.put("patient_key", mPatientKey);
            selectedItem.put("vgroup_key", getSession().getvGroupKey());

            cursor = getDb().getStatisticDataSetList(selectedItem,
                    false,
                    (isOutreach ? "1.2.410.200055.140.3.3^^ISO" : "1.2.410.200055.140.3.1^^ISO"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * The tapped row's location_path, appended to MyKey.ROOT_PATH, names the definition XML. Every
     * patient document is then turned into one table row keyed by the definition's key column.
     */
    private void selectTimeSeries(int position) {
        Cursor cursor = (Cursor) mTimeSeriesListView.getItemAtPosition(position);
        String path = cursor.getString(cursor.getColumnIndex("location_path"));

        // The shared definition is reset before each import.
        mSelectedTS.clear();
        // If the import fails, only a toast is shown, and the previous table, chart and radio
        // listener stay as they were.
        if (mSelectedTS.importFromXML(new File(MyKey.ROOT_PATH + path))) {
            // Keys are strings in reverse natural order, so they compare as text and not as
            // numbers. For example, "9" sorts ahead of "10" because '9' > '1'. A later document
            // with the same key replaces the earlier row.
            final TreeMap<String, HashMap<String, String>> columnList = new TreeMap<>(Collections.reverseOrder());
            // The cursor is shared and was left past its last row by the previous pass, so it is
            // rewound every time.
            mDocumentCursor.moveToFirst();
            while (!mDocumentCursor.isAfterLast()) {
                LinkedHashMap<String, String> headerMap = new LinkedHashMap<String, String>();
                LinkedHashMap<String, String> valueMap = new LinkedHashMap<String, String>();

                String locationPath = mDocumentCursor.getString(mDocumentCursor.getColumnIndex("location_path"));
                QuestionSet questionSet = new QuestionSet();
                questionSet.importFromFile(new File(MyKey.ROOT_PATH + locationPath));
                // Fills valueMap with the document's values, keyed by the same strings that
                // TSColumn.getValue returns.
                questionSet.getAllValueList(LanguageSelector.getCurrentLanguage(), true, headerMap, valueMap);

                String keyData = "";
                // The special key "TDocset.created_dttm" takes the key from the cursor's
                // created_dttm column rather than from the document's values. Any other key column
                // is looked up in valueMap.
                if ("TDocset.created_dttm".equalsIgnoreCase(mSelectedTS.getKeyColumn().getValue().trim())) {
                    keyData = mDocumentCursor.getString(mDocumentCursor.getColumnIndex("created_dttm"));
                } else if (valueMap.containsKey(mSelectedTS.getKeyColumn().getValue())) {
                    keyData = valueMap.get(mSelectedTS.getKeyColumn().getValue());
                }

                // Documents with no key value are skipped entirely, so they get neither a table
                // row nor an x-axis point.
                if (!StringUtil.isEmpty(keyData)) {
                    HashMap<String, String> rowMap = new HashMap<>();
                    // Only columns found in the document are stored. A document matching none of
                    // them still adds an empty row map, which both setTable and setChartData later
                    // skip.
                    for (TSColumn column : mSelectedTS.getColumns()) {
                        if (valueMap.containsKey(column.getValue())) {
                            rowMap.put(column.getValue(), valueMap.get(column.getValue()));
                        }
                    }
                    columnList.put(keyData, rowMap);
                }
                mDocumentCursor.moveToNext();
            }

            ((TextView) findViewById(R.id.text_ts_title)).setText(mSelectedTS.getTitle());

            // setTable must run before drawChart. It stores each tscal result into the row maps,
            // and the chart reads those maps by the same column key.
            setTable(columnList);
            drawChart(columnList);

            ((RadioGroup) findViewById(R.id.radiogroup_chart)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The listener is replaced on each successful selection. It captures this
                    // columnList, with the formula results already stored, so switching chart type
                    // redraws the current definition.
                    drawChart(columnList);
                }
            });

        } else {
            // A toast reports that the definition could not be imported.
            Toast.makeText(mContext, R.string.msg_no_xml, Toast.LENGTH_SHORT).show();
        }
    }

    // Make Table
    private void setTable(TreeMap<String, HashMap<String, String>> dataMap) {
        // Table Header
        final LinearLayout tableHeaderLayout = (LinearLayout) findViewById(R.id.layout_table_header);
        // Clearing first keeps repeated selections from stacking header cells.
        tableHeaderLayout.removeAllViews();

        // Table Key Header
        TextView keyTitle = getTextView();
        keyTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The header holds one key cell plus one cell per column, the same count each body row
        // gets. Because every cell has equal weight, headers line up with data.
        keyTitle.setText(mSelectedTS.getKeyColumn().getName());
        keyTitle.setBackgroundColor(getResources().getColor(R.color.colorBackgroundLightBlue));
        tableHeaderLayout.addView(keyTitle);

        // Table Column Header
        for (TSColumn column : mSelectedTS.getColumns()) {
            TextView textView = getTextView();
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            textView.setText(column.getName());
            textView.setBackgroundColor(getResources().getColor(R.color.colorBackgroundLightBlue));
            tableHeaderLayout.addView(textView);
        }

        // Table Body
        final LinearLayout tableBody = (LinearLayout) findViewById(R.id.layout_table);
        // Clearing first keeps rows from earlier selections from piling up.
        tableBody.removeAllViews();

        // Iterates the reverse-ordered map, so the table lists keys from highest to lowest. The
        // chart uses descendingKeySet, which runs the other way.
        for (String key : dataMap.keySet()) {

            LinearLayout tr = (LinearLayout) getLayoutInflater().inflate(R.layout.view_tablerow, null);
            // Table Key Data
            TextView keyColumn = getTextView();
            keyColumn.setBackgroundColor(Color.WHITE);
            // Date keys from created_dttm are reformatted through DateUtil for display only. The
            // map key itself is left unchanged.
            if ("TDocset.created_dttm".equalsIgnoreCase(mSelectedTS.getKeyColumn().getValue().trim())) {
                keyColumn.setText(DateUtil.convertUTCStringToUserSettingFormat(key, (Activity) mContext));
            } else {
                keyColumn.setText(key);
            }
            tr.addView(keyColumn);

            // Table Column Data
            final HashMap<String, String> rowMap = dataMap.get(key);
            // Rows whose map is empty are not added. Their key cell is built and then dropped.
            if (rowMap.size() >= 1) {
                for (TSColumn column : mSelectedTS.getColumns()) {
                    final TextView textView = getTextView();
                    textView.setBackgroundColor(Color.WHITE);

                    // 정렬
                    if ("code".equals(column.getType())
                            || "num".equals(column.getType())
                            || "cal".equals(column.getType())
                            || "tscal".equals(column.getType())) {
                        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        // 체크박스 처리
                        if ("code".equalsIgnoreCase(column.getType())
                                && Common.checkBoolean(rowMap.get(column.getValue()))) {
                            textView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        }
                    }

                    // 수식 처리
                    if ("tscal".equalsIgnoreCase(column.getType())) {
                        // Evaluates the column's formula against this row's values. A result that
                        // fails Common.checkNumber is shown as "X" on the primary colour, and
                        // tapping the cell shows the full result text in a snackbar.
                        final String result = mSelectedTS.parseFormula(column.getValue(), rowMap, false);
                        if (Common.checkNumber(result)) {
                            textView.setText(result);
                        } else {
                            textView.setText("X");
                            textView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Snackbar.make(tableBody, result, Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }
                        // The result, numeric or not, is stored under the column key. The chart
                        // then plots it, and later tscal columns in the same row receive a rowMap
                        // that contains it.
                        rowMap.put(column.getValue(), result);
                    } else {
                        textView.setText(rowMap.get(column.getValue()));
                    }

                    tr.addView(textView);
                }

                // Add to Table
                tableBody.addView(tr);
            }
        }
    }

    @NonNull
    private TextView getTextView() {
        // Zero width with weight 1 splits each row equally among its cells. Fixing min and max
        // lines at two gives every cell the same height.
        TableRow.LayoutParams paramText = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        paramText.setMargins(1, 1, 1, 1);
        final TextView textView = new TextView(mContext);
        textView.setLayoutParams(paramText);
        textView.setPadding(4, 0, 4, 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setMaxLines(2);
        textView.setMinLines(2);
        textView.setTextIsSelectable(true);
        return textView;
    }

    /**
     * Reads the patient from the intent extra and writes the header text. A missing patient is
     * logged and the fragment back stack is popped, after which the method carries on with the
     * text left empty.
     */
    private void displayPatientInfo() {

        // 환자 정보를 받아서 화면에 띄워준다
        mPatientKey = getIntent().getLongExtra("patient_info", 0L);
        JSONObject mPatient = getDb().getPatientLocal(mPatientKey);
        TextView textPatientMainInfo = (TextView) findViewById(R.id.text_patient_information);

        if (mPatient == null) {
            Log.d(TAG, "patient not exist (" + mPatientKey + ")");
            this.getFragmentManager().popBackStack();
        }

        String mainInfo = "";

        // Outreach mode shows the session's group name instead of patient details.
        if (!isOutreach && mPatient != null) {
            try {
                String patient_sex;
                if (mPatient.has("patient_sex")) {
                    patient_sex = mPatient.getString("patient_sex");
                } else {
                    patient_sex = "";
                }

                String patient_birth_dttm;
                if (mPatient.has("patient_birth_dttm")) {
                    patient_birth_dttm = mPatient.getString("patient_birth_dttm");
                } else {
                    patient_birth_dttm = "";
                }

                int age = -1;
                // The stored birth value can be the literal text "null", so it is treated like an
                // empty value. Only a real value yields an age and a device-formatted date.
                if (patient_birth_dttm.length() > 0 && !"null".equals(patient_birth_dttm)) {
                    age = DateUtil.getAge(patient_birth_dttm);
                    patient_birth_dttm = DateUtil.convertStringToDeviceDateFormat(patient_birth_dttm, this);
                }

                // id, patient_name, sex, age
                mainInfo += mPatient.has("patient_id_value") ? mPatient.getString("patient_id_value") : "";
                mainInfo += mPatient.has("patient_name") ? " " + mPatient.getString("patient_name") : "";
                mainInfo += patient_sex.length() > 0 ? "\n(" + patient_sex : "\n(";
                mainInfo += age >= 0 ? "/" + age + "/" + patient_birth_dttm + ")" : patient_birth_dttm + ")";
                textPatientMainInfo.setText(mainInfo);
                textPatientMainInfo.setTextIsSelectable(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (isOutreach) {
            textPatientMainInfo.setText(getSession().getvGroupName());
        }
    }

    private void drawChart(TreeMap<String, HashMap<String, String>> columnList) {
        // Any checked id other than radio_bar, including none checked, draws the line chart. Only
        // the chosen chart is made visible.
        if (((RadioGroup) findViewById(R.id.radiogroup_chart)).getCheckedRadioButtonId() == R.id.radio_bar) {
            mLineChart.setVisibility(View.GONE);
            mBarChart.setVisibility(View.VISIBLE);
            setChartData(columnList, true);
        } else {
            mBarChart.setVisibility(View.GONE);
            mLineChart.setVisibility(View.VISIBLE);
            setChartData(columnList, false);
        }
    }

    /**
     * The lookups run only while the fields are null. Both charts get the same text style, a
     * legend inside on the right, a bottom x-axis and an unlabelled right axis.
     */
    private void setChart() {

        // BarChart
        if (mBarChart == null) {
            mBarChart = (BarChart) findViewById(R.id.bar_chart_time_series);
        }
        mBarChart.setDescriptionTextSize(10f);
        mBarChart.setDescriptionColor(Color.DKGRAY);
        Legend le = mBarChart.getLegend();
        le.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        XAxis barXAxis = mBarChart.getXAxis();
        barXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        barXAxis.setTextSize(10f);
        barXAxis.setTextColor(Color.DKGRAY);
        barXAxis.setDrawAxisLine(true);
        barXAxis.setDrawGridLines(true);

        YAxis barLeftAxis = mBarChart.getAxisLeft();
        barLeftAxis.setTextSize(10f);
        barLeftAxis.setTextColor(Color.DKGRAY);
        barLeftAxis.setDrawGridLines(true);

        YAxis barRightAxis = mBarChart.getAxisRight();
        barRightAxis.setDrawGridLines(false);
        barRightAxis.setDrawLabels(false);

        // Line Chart
        if (mLineChart == null) {
            mLineChart = (LineChart) findViewById(R.id.line_chart_time_series);
        }
        mLineChart.setDescriptionTextSize(10f);
        mLineChart.setDescriptionColor(Color.DKGRAY);
        Legend lintLegend = mLineChart.getLegend();
        lintLegend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        XAxis lineXAxis = mLineChart.getXAxis();
        lineXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        lineXAxis.setTextSize(10f);
        lineXAxis.setTextColor(Color.DKGRAY);
        lineXAxis.setDrawAxisLine(true);
        lineXAxis.setDrawGridLines(true);

        YAxis lineLeftAxis = mLineChart.getAxisLeft();
        lineLeftAxis.setTextSize(10f);
        lineLeftAxis.setTextColor(Color.DKGRAY);
        lineLeftAxis.setDrawGridLines(true);

        YAxis lineRightAxis = mLineChart.getAxisRight();
        lineRightAxis.setDrawGridLines(false);
        lineRightAxis.setDrawLabels(false);

    }

    /**
     * X labels come from descendingKeySet of a reverse-ordered map, so they run from lowest to
     * highest key. Rows with empty maps are dropped, and entry index i always matches xVals
     * position i.
     */
    private void setChartData(TreeMap<String, HashMap<String, String>> columnList, boolean isBar) {

        ArrayList<String> xVals = new ArrayList<>();

        for (String key : columnList.descendingKeySet()) {
            if (columnList.get(key).size() > 0) {
                xVals.add(key);
            }
        }

        if (isBar) {
            mBarChart.setDescription(mSelectedTS.getTitle());
            if ("TDocset.created_dttm".equalsIgnoreCase(mSelectedTS.getKeyColumn().getValue().trim())) {
                // The date formatter is installed only when the key column is created_dttm.
                mBarChart.getXAxis().setValueFormatter(new MyXAxisValueFormatter());
            }
            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            int count = 0;
            for (TSColumn column : mSelectedTS.getColumns()) {
                if (column.isGraph()) {
                    ArrayList<BarEntry> yVals = new ArrayList<>();
                    for (int i = 0; i < xVals.size(); i++) {
                        String value = columnList.get(xVals.get(i)).get(column.getValue());
                        // Values that are missing or not numeric plot as 0. For example, "12.5"
                        // becomes 12.5, while "abc" or a missing value throws, the exception is
                        // caught, and 0 is used.
                        float floatVal = 0f;
                        try {
                            floatVal = Float.parseFloat(value);
                        } catch (Exception e) {
                        }
                        yVals.add(new BarEntry(floatVal, i));
                    }

                    BarDataSet barDataSet = new BarDataSet(yVals, column.getName());
                    barDataSet.setValueFormatter(new ChartValueFormatter());

                    barDataSet.setBarSpacePercent(35f);
                    // count only advances for graph columns, so the n-th graph column gets
                    // colorList[n]. colorList holds five colours, reused in turn.
                    barDataSet.setColor(colorList[count % colorList.length]);
                    barDataSet.setValueTextColor(colorList[count % colorList.length]);
                    dataSets.add(barDataSet);
                    count++;
                }
            }

            // With no x values or no graph columns, the chart is cleared instead of being given
            // empty data.
            if (xVals.size() == 0 || dataSets.size() == 0) {
                mBarChart.clear();
            } else {
                BarData data = new BarData(xVals, dataSets);
                data.setValueTextSize(10f);
                mBarChart.setData(data);
                // Sets the smallest x range the chart can be zoomed to: 15 values for bars, and 3
                // for the line chart below.
                mBarChart.setVisibleXRangeMinimum(15f);
                mBarChart.invalidate();
            }
        } else {
            mLineChart.setDescription(mSelectedTS.getTitle());
            // The date formatter is installed only when the key column is created_dttm, the same
            // as for the bar chart.
            if ("TDocset.created_dttm".equalsIgnoreCase(mSelectedTS.getKeyColumn().getValue().trim())) {
                mLineChart.getXAxis().setValueFormatter(new MyXAxisValueFormatter());
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            int count = 0;
            for (TSColumn column : mSelectedTS.getColumns()) {
                if (column.isGraph()) {
                    ArrayList<Entry> yVals = new ArrayList<>();
                    for (int i = 0; i < xVals.size(); i++) {
                        String value = columnList.get(xVals.get(i)).get(column.getValue());
                        float floatVal = 0f;
                        try {
                            floatVal = Float.parseFloat(value);
                        } catch (Exception e) {
                        }
                        yVals.add(new Entry(floatVal, i));
                    }

                    LineDataSet lineSet = new LineDataSet(yVals, column.getName());
                    lineSet.setValueFormatter(new ChartValueFormatter());
                    lineSet.setColor(colorList[count % colorList.length]);
                    lineSet.setValueTextColor(colorList[count % colorList.length]);
                    dataSets.add(lineSet);
                    count++;
                }
            }

            if (xVals.size() == 0 || dataSets.size() == 0) {
                // With no x values or no graph columns, the line chart is cleared instead of being
                // given empty data.
                mLineChart.clear();
            } else {
                LineData data = new LineData(xVals, dataSets);
                data.setValueTextSize(10f);
                mLineChart.setData(data);
                mLineChart.setVisibleXRangeMinimum(3f);
                mLineChart.invalidate();
            }
        }
    }

    /**
     * Shows each definition as a single text row and highlights the row whose cursor position
     * equals mSelectedTSPosition.
     */
    private class TimeSeriesAdapter extends CursorAdapter {

        Cursor mCursor;

        public TimeSeriesAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mCursor = c;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // simple_list_item_1 is a bare TextView, which is why bindView can cast the view
            // directly.
            TextView v = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Each row is recoloured on every bind, whether highlighted or not, because recycled
            // views may still carry the highlight.
            if (mSelectedTSPosition == cursor.getPosition()) {
                view.setBackgroundColor(getResources().getColor(R.color.colorWarning));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            // 제목 표시, 상태 표시
            String title = cursor.getString(cursor.getColumnIndex("docset_title"));
            int syncStatus = cursor.getInt(cursor.getColumnIndex("sync_status"));
            ((TextView) view).setText(title + " (" + DocsetUtil.getSyncStatusString(TimeSeriesDisplayActivity.this.mContext, syncStatus) + ")");
        }
    }

    /**
     * Formats created_dttm axis labels the same way setTable formats key cells.
     */
    private class MyXAxisValueFormatter implements XAxisValueFormatter {

        @Override
        public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
            return DateUtil.convertUTCStringToUserSettingFormat(original, (Activity) mContext);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the document cursor. Swapping in a null cursor also closes the list's cursor,
        // since CursorAdapter.changeCursor closes the one it replaces.
        if (mDocumentCursor != null) {
            mDocumentCursor.close();
        }
        ((CursorAdapter) mTimeSeriesListView.getAdapter()).changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected int getActivityViewID() {
        return R.layout.activity_time_series_display;
    }

    @Override
    protected Context getActivityContext() {
        return this;
    }

    @Override
    protected void backPressed() {
        // 별도 처리 없음
    }

    @Override
    protected void patientSearch(String query) {
        Intent mIntent = new Intent(TimeSeriesDisplayActivity.this, HomeActivity.class);
        mIntent.putExtra("call", 2);
        if (!StringUtil.isEmpty(query)) {
            mIntent.putExtra("patientsSearchKey", query);
            Toast.makeText(TimeSeriesDisplayActivity.this, getString(R.string.search_Patient) + ": " + query, Toast.LENGTH_SHORT).show();
            startActivity(mIntent);
        } else {
            startActivity(mIntent);
        }
    }
}
