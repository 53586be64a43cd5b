/*
 * Draws a bar chart, with a table view as an alternative, of statistics grouped along an X axis
 * (groups, sex, age buckets or creation year/month), with up to three Y series, all configured by
 * the host StatisticsActivity. A render runs getMemberData, getYDataList and setXvalue to fill the
 * option fields and the parallel key and label lists. ScanGraphData then walks a database cursor
 * on a background thread into a StatisticsData keyed by those lists. setDataForGraph turns that
 * StatisticsData into bar series through setYData and rebuilds tableJson at the same time, which
 * setTable lays out when the user switches to the table. Tapping a bar opens a checklist of its
 * raw values; confirming writes a new count and sum back into mStatisticsData and redraws both
 * views.
 */
package kr.galsavo.m_teresa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import kr.galsavo.m_teresa.common.MyFragmentV4;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.model.statistics.StatisticsData;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a StatisticsActivity, because onAttach casts the context to it and nearly
 * every method reads its X JSON, data-set JSON and selection flags.
 */
public class StatisticsGraphFragment extends MyFragmentV4 {

    /**
     * Bar colours chosen by Y series index in setYData; the three entries cover the at most three
     * series that setDataForGraph draws.
     */
    private final int GOLD = 0xffffd700;
    private final int REDPURPLE = 0xffc71585;
    private final int SKYBLUE = 0xff4682b4;
    private final int[] colorList = {GOLD, REDPURPLE, SKYBLUE};
    private View mView;
    BarChart mBarChart;
    /**
     * xVals and xValsKey are parallel: the label and the StatisticsData key of one X bucket share
     * an index. For AGE and FROM_TO the chart shows only the buckets from fromIndex to toIndex,
     * and tempXValList and tempXKeyList hold that slice, so a chart x index must be looked up in
     * the temp lists there.
     */
    private ArrayList<String> xVals, xValsKey, tempXValList, tempXKeyList;
    /**
     * Maps a bar, named "<x text>::<y text>", to the dialog positions the user has unchecked for
     * it; set to null on each new render so old exclusions don't carry over to new scan results.
     */
    private HashMap<String, ArrayList<Integer>> tagMap;
    /**
     * X mode for the current render (GROUPS_DISPLAY, SEX, AGE or FROM_TO), set by getMemberData
     * and read by setYData, setDataForGraph and the bar tap handler.
     */
    private String xSelected;
    private Context mContext;
    StatisticsActivity statisticsActivity;
    ArrayList<IBarDataSet> dataSets;
    /**
     * Data behind the table view: DATA_SET_SIZE, X_VALS (the plotted labels) and one entry per Y
     * label holding its value, data-count and no-data-count arrays. Rebuilt from scratch by
     * setDataForGraph.
     */
    JSONObject tableJson;
    private SharedPreferences preferences;
    private final String TAG = StatisticsGraphFragment.class.getCanonicalName();
    /**
     * Parallel per-series lists sharing one index: the StatisticsData key, the legend text
     * "display/option", and the option passed to StatisticsData.getData. The chart holds these
     * series in reverse order.
     */
    ArrayList<String> dataSetKeyList = new ArrayList<>(),
            dataSetValueList = new ArrayList<>(),
    dataSetOptionList = new ArrayList<>();
    /**
     * Result of the last scan; null means there is nothing to draw. onCreateView drops it when the
     * activity reports changed conditions or data sets.
     */
    StatisticsData mStatisticsData;
    /**
     * ageFrom and ageTo track the youngest and oldest valid age seen by the scan. fromIndex and
     * toIndex are the xValsKey positions of the first and last bucket with data. A
     * predefinedPosition of -1 means a user-defined query, and 0 to 2 select a predefined one.
     */
    private int ageFrom = -1, ageTo = -1, ageDisplayOption = -1, fromIndex, toIndex, predefinedPosition = -1;
    /**
     * Options copied from the X JSON by getMemberData; the scan also overwrites birthFrom,
     * birthTo, createFrom and createTo with the observed minimum and maximum.
     */
    private String ageTypeOption, birthFrom, birthTo, createOption, createFrom, createTo;
    private TextView textNotice;
    private ScanGraphData scanGraphData;

    /**
     * Age buckets in setXvalue span 0 to 99, and the scan drops rows whose age falls outside this
     * range.
     */
    private final int minAge = 0;
    private final int maxAge = 99;
    private final int minBirthYear = 1900;
    /**
     * Current year, taken from the first four characters of today's yyyyMMdd string; it is the
     * upper end for birth-year buckets when AGE_TO is absent.
     */
    private final int maxBirthYear = Integer.parseInt(DateUtil.getToday_yyyyMMdd().substring(0, 4));

    public StatisticsGraphFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here because onCreateView and every helper use statisticsActivity without null
        // checks; a host that is not a StatisticsActivity throws ClassCastException at attach.
        mContext = context;
        statisticsActivity = (StatisticsActivity) mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: onCreate");
        mView = inflater.inflate(R.layout.fragment_statistics_graph, container,false);
        mBarChart = (BarChart) mView.findViewById(R.id.chart_bar);
        textNotice = (TextView) mView.findViewById(R.id.text_statistics_graph_notice);
        final TextView textView = (TextView) mView.findViewById(R.id.text_graph);
        final Button buttonRender = (Button) mView.findViewById(R.id.button_rendering);
        final Button buttonTable = (Button) mView.findViewById((R.id.button_statistics_table));
        final LinearLayout graphView = (LinearLayout) mView.findViewById(R.id.view_statistics_graph);
        final LinearLayout tableView = (LinearLayout) mView.findViewById(R.id.view_statistics_table);

        // Kept across view re-creation while this fragment instance lives, so the table can be
        // shown again without a rescan.
        if(tableJson == null){
            tableJson = new JSONObject();
        }

        //if condition changed
        if(statisticsActivity.isConditionChangedForGraph() || statisticsActivity.isDataSetChanged()){
            mStatisticsData = null;
            tableJson = new JSONObject();
        }

        // Called before any data is set because the chart description depends on X_SELECTED and
        // predefinedPosition.
        setBarChart();

        //if preference is selected
        if(statisticsActivity.isPreDefinedSelected() || statisticsActivity.isUserDefinedSelected()){
            ((TextView) mView.findViewById(R.id.text_preference_name)).setText(statisticsActivity.getPreferenceName());
        }
                //if userDefined selected -> graph draw immediately

        if ((statisticsActivity.isUserDefinedSelected() || statisticsActivity.isPreDefinedSelected()) && statisticsActivity.isCalledGraphOnCreateViewTwice()) {
            predefinedPosition = statisticsActivity.getPredefinedData();
            statisticsActivity.setConditionChangedForGraph(false);
            statisticsActivity.setDataSetChanged(false);
            tagMap = null;
            getMemberData();
            getYDataList();
            setXvalue();
            scanGraphData = new ScanGraphData();
            scanGraphData.execute();
            textNotice.setVisibility(View.GONE);
            statisticsActivity.setCalledGraphOnCreateViewTwice(false);
        } else {
            // Without an automatic render, cached results are redrawn only when notice() accepts
            // the X/Y selection; notice also sets or hides the explanation text as a side effect.
            if( !statisticsActivity.isCalledGraphOnCreateViewTwice() && notice(statisticsActivity.isUserDefinedSelected() || statisticsActivity.isPreDefinedSelected())){
                 // setDataForGraph does nothing while mStatisticsData is null, so with a
                 // predefined selection but no finished scan the chart is only made visible.
                 if(statisticsActivity.isPreDefinedSelected() || mStatisticsData != null) {
                         try {

                             mBarChart.setVisibility(View.VISIBLE);
                             setDataForGraph();
                             setClickEvent();
                             mBarChart.notifyDataSetChanged();
                         } catch (JSONException e) {
                             e.printStackTrace();
                         }

                 }
            }

        }

        //rendering
        mView.findViewById(R.id.button_rendering).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new render is ignored while the previous scan is still pending or running, so
                // two tasks never write mStatisticsData at once.
                if (scanGraphData != null && scanGraphData.getStatus() != AsyncTask.Status.FINISHED) {
                    return;
                }
                // Passing isUserDefinedSelected() means a saved selection skips the X/Y checks in
                // notice.
                if (notice(statisticsActivity.isUserDefinedSelected())) {
                    statisticsActivity.setConditionChangedForGraph(false);
                    statisticsActivity.setDataSetChanged(false);

                    // tagMap is cleared because the scan produces new value sets, and setBarChart
                    // refreshes the description for a possibly new X mode.
                    tagMap = null;
                    setBarChart();

                    getMemberData();
                    getYDataList();
                    setXvalue();

                    scanGraphData = new ScanGraphData();
                    scanGraphData.execute();
                }

            }
        });

        //user-defined save button
        mView.findViewById(R.id.button_statistics_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LayoutInflater inflater = getActivity().getLayoutInflater();
                LinearLayout customViewForDialog = (LinearLayout)inflater.inflate(R.layout.dialog_statistics_save,null) ;
                final EditText editText = (EditText) customViewForDialog.findViewById(R.id.edit_save_name);
                final AlertDialog dialog  = new AlertDialog.Builder(mContext).setTitle(getString(R.string.msg_statistics_save_name)).setView(customViewForDialog).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                //save update
                customViewForDialog.findViewById(R.id.btn_save_ok).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {

                        // The name is checked in order: a "/" is rejected first, then a length
                        // over 20 characters, then an empty value. The dialog is dismissed only
                        // after a successful save, so invalid input leaves it open for correction.
                        String saveName = String.valueOf(editText.getText());
                        // The name also becomes a SharedPreferences file name in savePreference,
                        // and such names cannot contain a path separator.
                        if(saveName.contains("/")) {
                            Toast.makeText(mContext, getString(R.string.msg_preference_name), Toast.LENGTH_SHORT).show();
                        } else if(saveName.length() > 20){
                            Toast.makeText(mContext, "limit 10 letters", Toast.LENGTH_SHORT).show();
                        } else if (StringUtil.isEmpty(saveName)) {
                            Toast.makeText(mContext, getString(R.string.msg_enter_name), Toast.LENGTH_SHORT).show();
                        } else {
                            savePreference(saveName);
                            dialog.dismiss();
                        }
                    }

                });

                customViewForDialog.findViewById(R.id.btn_save_cancel).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        //clickEvent On GraphChart
        setClickEvent();
        mBarChart.notifyDataSetChanged();


        // Graph <-> table toggle
        if(buttonTable.getTag() == null){
            buttonTable.setTag("GRAPH");
            tableView.setVisibility(View.GONE);
        }

        buttonTable.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "graphJson: " + getTableJson());
                if(buttonTable.getTag() == "GRAPH"){
                    buttonTable.setTag("TABLE");
                    textView.setText(getResources().getString(R.string.table));
                    buttonRender.setVisibility(View.INVISIBLE);
                    buttonTable.setText(getResources().getString(R.string.graph));
                    graphView.setVisibility(View.GONE);
                    tableView.setVisibility(View.VISIBLE);

                    try {
                        //if data is found
                        if (getTableJson().has("X_VALS")) {
                            setTable(getTableJson());
                        } else {
                            TextView textNotice = (TextView) mView.findViewById(R.id.text_statistics_table_notice);
                            textNotice.setText(getString(R.string.no_data_for_graph));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else  if(buttonTable.getTag() == "TABLE") {
                    buttonTable.setTag("GRAPH");
                    textView.setText(getResources().getString(R.string.graph));
                    buttonRender.setVisibility(View.VISIBLE);
                    buttonTable.setText(getResources().getString(R.string.table));
                    graphView.setVisibility(View.VISIBLE);
                    tableView.setVisibility(View.GONE);

                }
            }
        });

        mView.findViewById(R.id.button_graph_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LinearLayout layoutContainer;

                // Captures whichever view the tag says is showing. The file is named from
                // getCurrentDateTime and the mode, as in yyyyMMddHHmmss_GRAPH.jpeg, and is written
                // at JPEG quality 100 into the public Downloads directory.
                if(buttonTable.getTag().equals("GRAPH")){
                    layoutContainer = (LinearLayout) mView.findViewById(R.id.view_statistics_graph);
                }else {
                    layoutContainer = (LinearLayout) mView.findViewById(R.id.view_statistics_table);
                }
                layoutContainer.buildDrawingCache();

                Bitmap captureView = layoutContainer.getDrawingCache();

                String ext_storage_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+ getCurrentDateTime()+"_"+ buttonTable.getTag() + ".jpeg";

                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(ext_storage_path);
                    captureView.compress(Bitmap.CompressFormat.JPEG,100, fileOutputStream);
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a write failure the method returns before the image viewer is launched.
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(ext_storage_path)), "image/*");
                mContext.startActivity(intent);

            }
        });

        return mView;
    }

    public String getCurrentDateTime(){
        // Fourteen-digit local timestamp with second resolution. Two saves of the same mode within
        // one second produce the same name, and the second write replaces the first file.
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return  simpleDateFormat.format(date);
    }

    /**
     * Returns true at once for a saved selection. Otherwise it returns false and leaves the notice
     * text set when X_SELECTED is "NOTHING" or the data-set JSON is empty. A JSONException, such
     * as a missing X_SELECTED, counts as acceptable. The notice is hidden only on a true result.
     */
    private boolean notice(boolean isUserDefined){
        JSONObject xJson = statisticsActivity.getxJsonObject();
        JSONObject dataSetJson = statisticsActivity.getDataSet();
        Boolean returnBoolean;
        if (isUserDefined){
            returnBoolean = true;
        }else {
            try {
                if(xJson.getString("X_SELECTED").equals("NOTHING")){//There's no chosen x.
                    textNotice.setText(getString(R.string.msg_no_x_data_for_graph));
                    return false;
                } else if(dataSetJson.length() == 0){//There's no chosen y.
                    textNotice.setText(getString(R.string.msg_no_y_data_for_graph));
                    return false;
                } else {
                    returnBoolean = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                returnBoolean = true;
            }
        }
        textNotice.setVisibility(View.GONE);
        return returnBoolean;
    }

    /**
     * Installs the bar tap handler. It gathers the tapped cell's raw values and lists them sorted
     * in a checklist, with the user's earlier exclusions unchecked. On OK it stores the count and
     * sum of the checked values back into mStatisticsData before redrawing.
     */
    private void setClickEvent() {
        mBarChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                //Clicking inside single XGroup
                @Override
                public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                    Log.d(TAG, "clicked e: " + e + "// data set index: " + dataSetIndex + "// highligh: " + h);

                    final int xIndex = e.getXIndex();
                    // setDataForGraph adds series from the last index down, so chart set 0 is the
                    // last Y series. With three series, chart index 0 maps to 3 - 1 - 0 = 2; with
                    // two series, chart index 1 maps to 0.
                    final int actualDatsetIndex = dataSetKeyList.size() - 1 - dataSetIndex;

                    final ArrayList<String> arrayValueList = new ArrayList<>();


                    final ArrayList<String> copyList = new ArrayList<>();

                    int countEntry = 0;
                    String selectedX = getString(R.string.x_axis) + ": ";
                    String selectedY = getString(R.string.y_axis) + ": " + dataSetValueList.get(actualDatsetIndex);

                    // For AGE and FROM_TO the tapped x index counts from the first plotted bucket,
                    // so the key and label come from the temp lists. Other modes plot every bucket
                    // and index the full lists.
                    if(xSelected.equals("AGE") || xSelected.equals("FROM_TO")){

                        arrayValueList.addAll(mStatisticsData.getValueSet(tempXKeyList.get(xIndex), dataSetKeyList.get(actualDatsetIndex)));

                        selectedX = selectedX + tempXValList.get(xIndex);
                    } else {
                        arrayValueList.addAll(mStatisticsData.getValueSet(xValsKey.get(xIndex), dataSetKeyList.get(actualDatsetIndex)));
                        selectedX = selectedX + xVals.get(xIndex);
                    }

                    // Null values are dropped, and countEntry sizes the checked and value arrays
                    // to the values that remain.
                    for(Object valueObject: arrayValueList){
                        if(valueObject != null) {
                            copyList.add(String.valueOf(valueObject));
                            countEntry++;
                        }
                    }

                    final boolean[] checked = new boolean[countEntry];
                    Double[] valueList = new Double[countEntry];

                    int i = 0;
                    // Every value starts checked. Each must parse as a double; otherwise a
                    // NumberFormatException leaves the listener before any dialog opens.
                    for(i=0; i<copyList.size(); i++){
                        checked[i] = true;
                        valueList[i] = Double.parseDouble(copyList.get(i));
                    }

                    // Sorted ascending, so dialog positions, and with them the positions
                    // remembered in tagMap, follow value order rather than scan order. The strings
                    // come back in Double form, for example "3.0" for a stored 3.
                    Arrays.sort(valueList);
                    copyList.clear();
                    for (Double aValueList : valueList) {
                        copyList.add(String.valueOf(aValueList));
                    }

                    if(tagMap == null){
                        tagMap = new HashMap<>();
                    }
                // A cell with no non-null values opens no dialog.
                if(copyList.size() > 0) {

                    LinearLayout linearLayout = new LinearLayout(mContext);
                    // The key joins the shown X and Y texts, so each bar of each series keeps its
                    // own exclusion list.
                    final String tagKey = selectedX + "::" + selectedY;

                    final ArrayList<Integer> tagList;
                    if (tagMap.get(tagKey) != null) {
                        tagList = tagMap.get(tagKey);
                    } else {
                        tagList = new ArrayList<>();
                    }

                    // Positions the user unchecked on earlier openings are unchecked again before
                    // the dialog shows.
                    for (i = 0; i < tagList.size(); i++) {

                        checked[tagList.get(i)] = false;
                    }
                    // The same list object is kept in tagMap and changed directly by the item
                    // listener. Toggles are therefore remembered even when the dialog is
                    // cancelled, while the chart values change only on OK.
                    tagMap.put(tagKey, tagList);

                    TextView textViewTitle = new TextView(mContext);
                    TextView textViewXY = new TextView(mContext);
                    linearLayout.addView(textViewTitle);
                    linearLayout.addView(textViewXY);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setPadding(40, 40, 40, 40);
                    linearLayout.setGravity(Gravity.CENTER);

                    textViewTitle.setText(getString(R.string.msg_graph_dialog_select_data));
                    textViewXY.setText(selectedX + "\n" + selectedY);
                    textViewTitle.setTypeface(null, Typeface.BOLD);
                    textViewTitle.setTextSize(20);


                    final AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setCustomTitle(linearLayout)
                            .setMultiChoiceItems(copyList.toArray(new String[copyList.size()]), checked,
                                    new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                            checked[which] = isChecked;
                                            // Each toggle flips membership: a position already
                                            // listed is removed, and a new one is added. indexOf
                                            // is called first because remove(int) deletes by
                                            // position, not by value.
                                            if (tagList.indexOf(which) != -1) {
                                                tagList.remove(tagList.indexOf(which));
                                            } else {
                                                tagList.add(which);
                                            }
                                            Log.d(TAG, "onClick: tagList: " + String.valueOf(tagList));
                                        }
                                    })
                            .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //graph rerender
                                    mBarChart.setVisibility(View.GONE);
                                    // Count and sum cover only the checked values. For values 2.0,
                                    // 3.0 and 5.0 with 5.0 unchecked, the count becomes 2 and the
                                    // sum 5.0.
                                    double sum = 0;
                                    arrayValueList.clear();

                                    for (int i = 0; i < checked.length; i++) {
                                        if (checked[i]) {
                                            arrayValueList.add(copyList.get(i));
                                            sum = sum + Double.valueOf(copyList.get(i));
                                        }
                                    }
                                    dialog.dismiss();

                                    int actualXIndex =  xIndex;
                                    // StatisticsData is keyed by the full xValsKey list, so a
                                    // trimmed index is mapped back by finding its label in xVals.
                                    // With fromIndex 2, tapped index 0 holds the label of
                                    // xVals.get(2) and becomes 2.
                                    if (xSelected.equals("AGE") || xSelected.equals("FROM_TO")) {
                                        actualXIndex = xVals.indexOf(tempXValList.get(xIndex));
                                    }
                                    // Overwrites the cell's stored count and sum; setDataForGraph
                                    // then rebuilds every series and the table data from
                                    // mStatisticsData.
                                    mStatisticsData.putCountData(xValsKey.get(actualXIndex), dataSetKeyList.get(actualDatsetIndex), arrayValueList.size());
                                    BigDecimal bigDecimalSum = BigDecimal.valueOf(sum);
                                    mStatisticsData.putSumData(xValsKey.get(actualXIndex), dataSetKeyList.get(actualDatsetIndex),
                                            bigDecimalSum);
                                    mBarChart.setVisibility(View.VISIBLE);
                                    try {
                                        setDataForGraph();
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                    //Set to table as well
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Cancel leaves the stored values as they were; the positions
                                    // toggled in the dialog stay in tagList.
                                    mBarChart.setClickable(false);
                                    //Unclick
                                }
                            }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                }

            }

            @Override
            public void onNothingSelected() {

            }
        });
}

    //set dataSetValueList, dataSetKeyList and dataSetOptionList
    private void getYDataList() {

        // The lists are cleared so each render starts from the current selection instead of
        // appending to the last one.
        if (dataSetKeyList != null) {
            dataSetKeyList.clear();
            dataSetValueList.clear();
            dataSetOptionList.clear();
        }

        // Predefined positions fix the series. Position 0 gives three series keyed by the
        // patient_sex codes O, F and M, which the scan matches against the cursor's patient_sex
        // column. Positions 1 and 2 give a single "count" series. Any other position leaves the
        // lists empty, and nothing is drawn.
        if(predefinedPosition >= 0){
            Log.d(TAG, "getYDataList:  test pre position: " + predefinedPosition);
            switch (predefinedPosition){
                case 0:
                    dataSetKeyList.add("O");
                    dataSetValueList.add("Other/Patient Count");
                    dataSetOptionList.add("COUNT");

                    dataSetKeyList.add("F");
                    dataSetValueList.add("Female/Patient Count");
                    dataSetOptionList.add("COUNT");

                    dataSetKeyList.add("M");
                    dataSetValueList.add("Male/Patient Count");
                    dataSetOptionList.add("COUNT");

                    break;
                case 1:
                    dataSetKeyList.add("count");
                    dataSetValueList.add("Medical Records Count");
                    dataSetOptionList.add("COUNT");
                    break;

                case 2:
                    dataSetKeyList.add("count");
                    dataSetValueList.add("Patient Count");
                    dataSetOptionList.add("COUNT");
                    break;

                default:
                    break;
            }
        } else {
            // For a user-defined selection, each entry of the data-set JSON supplies KEY, VALUE
            // and CNT_SUM_AVG. An entry missing one of them throws, is printed and skipped, and
            // later entries are still read.
            JSONObject dataSetJson = statisticsActivity.getDataSet();
            Iterator<String> iterator = dataSetJson.keys();
            while (iterator.hasNext()) {
                String position = iterator.next();
                try {
                    JSONObject data = dataSetJson.getJSONObject(position);
                    String code = data.getString("KEY");
                    String display = data.getString("VALUE");
                    String option = data.getString("CNT_SUM_AVG");
                    if (code != null && display != null) {
                        dataSetKeyList.add(code);
                        dataSetValueList.add(display +"/" + option);
                        dataSetOptionList.add(option);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    //For Graph X Axis(Group)
     private void setXvalue() {

        // Fills xVals and xValsKey from the X JSON. getMemberData must run first, because the AGE
        // and FROM_TO cases read the option fields it sets.
        JSONObject xJson ;

        try {
            xJson = statisticsActivity.getxJsonObject();
            Log.d(TAG, "setXvalue: xJson: " + xJson);
            xVals = new ArrayList<>();
            xValsKey = new ArrayList<>();
            // This local shadows the field of the same name; a predefined query always uses group
            // buckets.
            String xSelected = xJson.getString("X_SELECTED");

            if(predefinedPosition >= 0){
                xSelected = "GROUPS_DISPLAY";
            }

            switch (xSelected) {
                case "GROUPS_DISPLAY":
                    JSONArray xGroupsDisplay = null;
                    if (xJson.has(xSelected)) {
                        xGroupsDisplay = xJson.getJSONArray(xSelected);
                    }

                    // Without an explicit group list, every local vgroup from the database becomes
                    // a bucket, keyed by vgroup_key.
                    if (xGroupsDisplay == null || xGroupsDisplay.length() == 0) {
                        JSONArray groupLocal = getDb().getVgroupsLocal();

                        for (int i = 0; i < groupLocal.length(); i++) {
                            JSONObject data = groupLocal.getJSONObject(i);
                            xVals.add(data.getString("vgroup_name"));
                            xValsKey.add(data.getString("vgroup_key"));
                        }
                    } else {
                        // The key comes from the GROUPS array at the same position. A null display
                        // entry skips both the label and its key, so the two lists stay aligned.
                        for (int i = 0; i < xGroupsDisplay.length(); i++) {
                            if (!xGroupsDisplay.isNull(i)) {
                                xVals.add(xGroupsDisplay.getString(i));
                                xValsKey.add(xJson.getJSONArray("GROUPS").getString(i));
                            }
                        }
                    }
                    break;

                case "SEX":
                    ArrayList<String> xSexDisplay = null;
                    if (xJson.has(xSelected)) {
                        // The SEX entry is read by casting to ArrayList, so the activity has to
                        // store a Java list of display names there rather than a JSONArray.
                        xSexDisplay = (ArrayList<String>) xJson.get(xSelected);
                    }
                    // Default order is Male, Female, Other, with keys M, F and O.
                    if (xSexDisplay == null || xSexDisplay.size() == 0) {
                        xVals.add("Male");
                        xVals.add("Female");
                        xVals.add("Other");
                        xValsKey.add("M");
                        xValsKey.add("F");
                        xValsKey.add("O");
                    } else {
                        for (int i = 0; i < xSexDisplay.size(); i++) {
                            xVals.add(xSexDisplay.get(i));
                            switch (xSexDisplay.get(i)) {
                                case "Female":
                                    xValsKey.add("F");
                                    break;
                                case "Male":
                                    xValsKey.add("M");
                                    break;
                                case "Other":
                                    xValsKey.add("O");
                                    break;
                            }
                        }
                    }
                    break;

                case "AGE":
                    //between 0 <-> 99
                    int ageFirst = (minAge / ageDisplayOption);
                    int ageLast = (maxAge / ageDisplayOption);

                    if(ageTypeOption.equals("AGE")){
                        for (int i = ageFirst; i <= ageLast; i++) {
                            xVals.add((ageDisplayOption * i) + "~" + (((i+1) * ageDisplayOption) - 1));
                            xValsKey.add(String.valueOf(i));
                        }

                    } else if (ageTypeOption.equals("AGE_YEAR_OF_BIRTH")){
                        //between 1900 <-> this years
                        int birthFirst;
                        // birthFrom and birthTo, when present, start with a four-digit year that
                        // is parsed from their first four characters.
                        if (birthFrom != null) {
                            birthFirst = Integer.parseInt(birthFrom.substring(0, 4));
                        } else {
                            birthFirst = minBirthYear;
                        }
                        // With the default 1900 and option 3, 1900 % 3 = 1, so the start becomes
                        // 1899 and the first label is "1899~1901". With option 10 it stays 1900
                        // and the label is "1900~1909".
                        birthFirst = birthFirst - (birthFirst % ageDisplayOption);
                        int birthLast;
                        // birthLast is not rounded. The loop runs while a bucket start is at most
                        // birthLast, so the final bucket is the one containing it.
                        if (birthTo != null) {
                            birthLast = Integer.parseInt(birthTo.substring(0, 4));
                        } else {
                            birthLast = maxBirthYear;
                        }
                        // Buckets start at birthFirst, rounded down above to a multiple of
                        // ageDisplayOption, the same rounding the scan applies to each row's year.
                        for (int i= birthFirst; i<=birthLast; i +=ageDisplayOption) {
                            xVals.add(i + "~"+ (ageDisplayOption + i -  1));
                            xValsKey.add(String.valueOf(i));
                        }
                    }
                    break;

                case "FROM_TO":
                    // In year mode, createFrom and createTo are yyyyMMdd strings. Each year
                    // between their first four digits, inclusive, is one bucket whose label equals
                    // its key.
                    if (createOption.equals("year")) {
                        int createFromYear = Integer.parseInt(createFrom.substring(0, 4));
                        int createToYear = Integer.parseInt(createTo.substring(0, 4));
                        for (int i= createFromYear; i <= createToYear; i++) {
                            xVals.add(String.valueOf(i));
                            xValsKey.add(String.valueOf(i));
                        }
                    } else if (createOption.equals("month")) {
                        // Month keys are the yyMM digits of each date, taken as an integer. The
                        // counter steps by one and, once its last two digits pass 12, jumps by 88
                        // to month 01 of the next year; for example 1213 + 88 = 1301. Labels are
                        // written as "yy.MM".
                        int createFromMonth = Integer.parseInt(createFrom.substring(2, 6));
                        int createToMonth = Integer.parseInt(createTo.substring(2, 6));
                        for (int i = createFromMonth; i <= createToMonth; i++) {
                            //To exclude yy.13, yy.14...
                            if (Integer.parseInt(String.valueOf(i).substring(2, 4))> 12){
                                i += 88;
                            }
                            String year = String.valueOf(i).substring(0, 2);
                            String month = String.valueOf(i).substring(2);
                            xVals.add(year + "." + month);
                            xValsKey.add(String.valueOf(i));
                        }
                    }

                 break;
                default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // For X Axis (User-defined input)
    private void getMemberData(){

       // A predefined query needs only the mode, so none of the option fields are read.
       if(predefinedPosition >= 0){
           xSelected = "GROUPS_DISPLAY";
       } else {
           try {
               xSelected = statisticsActivity.getxJsonObject().getString("X_SELECTED");
               if (statisticsActivity.getxJsonObject().has("AGE_OPTION")) {
                   // AGE_OPTION is the bucket width, used as the divisor in setXvalue and in the
                   // scan. When AGE_OPTION, AGE_TYPE or CREATE_OPTION is absent, its field keeps
                   // the earlier value. birthFrom and birthTo, by contrast, are reset to null, so
                   // setXvalue falls back to 1900 and the current year.
                   ageDisplayOption = Integer.parseInt(statisticsActivity.getxJsonObject().getString("AGE_OPTION"));
               }
               if (statisticsActivity.getxJsonObject().has("AGE_TYPE")) {
                   ageTypeOption = statisticsActivity.getxJsonObject().getString("AGE_TYPE");
               }

               if (statisticsActivity.getxJsonObject().has("AGE_FROM")) {
                   birthFrom = statisticsActivity.getxJsonObject().getString("AGE_FROM");
               } else {
                   birthFrom = null;
               }

               if (statisticsActivity.getxJsonObject().has("AGE_TO")) {
                   birthTo = statisticsActivity.getxJsonObject().getString("AGE_TO");
               } else {
                   birthTo = null;
               }

               if (statisticsActivity.getxJsonObject().has("CREATE_OPTION")) {
                   createOption = statisticsActivity.getxJsonObject().getString("CREATE_OPTION");
               }

               if (statisticsActivity.getxJsonObject().has("CREATE_FROM")) {
                   createFrom = statisticsActivity.getxJsonObject().getString("CREATE_FROM");
               } else {
                   // Missing creation bounds are read from getMinMaxDocumentCreatedDttm with "asc"
                   // and "desc" and converted to yyyyMMdd. These queries run for every X mode, not
                   // only FROM_TO.
                   String dbDate = getDb().getMinMaxDocumentCreatedDttm("asc");
                   createFrom = dbDateToString(dbDate);
               }

               if (statisticsActivity.getxJsonObject().has("CREATE_TO")) {
                   createTo = statisticsActivity.getxJsonObject().getString("CREATE_TO");
               } else {
                   String dbDate = getDb().getMinMaxDocumentCreatedDttm("desc");
                   createTo = dbDateToString(dbDate);
               }

           } catch (JSONException e) {
               e.printStackTrace();
           }
       }
    }
    //Graph setting
    private void setBarChart(){

        try{
            JSONObject object = statisticsActivity.getxJsonObject();
            // The description shows the X mode. It shows "NOTHING" when X_SELECTED is missing, and
            // "GROUPS" for group buckets or any predefined query.
            String desc = (object.has("X_SELECTED"))? statisticsActivity.getxJsonObject().getString("X_SELECTED"): "NOTHING";
            if(desc.equals("GROUPS_DISPLAY") || predefinedPosition >= 0){
                desc = "GROUPS";
            }
            mBarChart.setDescription(desc);

        }catch (JSONException e){
           e.printStackTrace();
        }

        mBarChart.setDescriptionTextSize(15f);
        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);

        YAxis yLeftAxis = mBarChart.getAxisLeft();
        yLeftAxis.setTextSize(12f);
        yLeftAxis.setTextColor(Color.BLACK);
        // Six labels are requested without forcing, so the chart may choose a nearby count. The
        // right axis gets no grid and no labels, so only the left scale shows.
        yLeftAxis.setLabelCount(6,false);
        yLeftAxis.setDrawGridLines(true);

        YAxis yRightAxis = mBarChart.getAxisRight();
        yRightAxis.setDrawGridLines(false);
        yRightAxis.setDrawLabels(false);
    }


    //Convert DB date type yyyy-MM-dd hh:mm:ss -> yyyyMMdd format
    private String dbDateToString(String dbDate) {
        // Picks characters 0-3, 5-6 and 8-9, so any string at least ten characters long in
        // yyyy-MM-dd form works; a shorter string throws StringIndexOutOfBoundsException.
        return dbDate.substring(0, 4) + dbDate.substring(5, 7) + dbDate.substring(8, 10);
    }

    //return the age in years between the birthday and the created date, -1 if negative.
    private int getAgeFromBirthday(String birthday, String create) {
        int days = DateUtil.getDaysDiff(birthday, create);
        // A negative difference returns -1, which fails the minAge check, so that row is
        // skipped.
        return (days < 0)? -1: DateUtil.getAgeInYears(birthday, days);
    }

    /**
     * Builds the bar series for one Y index and, alongside it, that series' three table columns.
     * Called from setDataForGraph after dataSets and the temp lists have been cleared.
     */
    private void setYData(int dataSetIndex){
        JSONArray valueJson = new JSONArray();
        JSONArray noDataCountJson = new JSONArray();
        JSONArray dataCountJson = new JSONArray();
        // The table key gets a <n> suffix when an earlier series already used the same text, while
        // the legend keeps the plain text.
        String yValForGraph = checkDuplicate(dataSetValueList.get(dataSetIndex));
        String yOption = dataSetOptionList.get(dataSetIndex);

        // For each y, data count is same.
        int xIndexCount = 0;

        ArrayList<BarEntry> yVals = new ArrayList<>();

        // AGE and FROM_TO plot only buckets fromIndex to toIndex, the range in which the scan saw
        // data. With fromIndex 2 and toIndex 4, three bars are added at chart x 0, 1 and 2.
        if (xSelected.equals("AGE") || xSelected.equals("FROM_TO")) {
            for (int i=fromIndex; i<=toIndex; i++) {

                float data = mStatisticsData.getData(xValsKey.get(i), dataSetKeyList.get(dataSetIndex), yOption).floatValue();

                ArrayList valueSet = mStatisticsData.getValueSet(xValsKey.get(i), dataSetKeyList.get(dataSetIndex));
                int valueCount = mStatisticsData.getCountData(xValsKey.get(i), dataSetKeyList.get(dataSetIndex));

                // The value set can hold null entries, as the tap handler shows by skipping them,
                // so set size minus the stored count gives the no-data count for the table.
                int nullCount = valueSet.size() - valueCount;
                yVals.add(new BarEntry(data, xIndexCount ++));
                valueJson.put(String.valueOf((data)));
                noDataCountJson.put(String.valueOf(nullCount));
                dataCountJson.put(String.valueOf(valueCount));

                // Trimmed labels are collected only while building series 0, which gives one label
                // per bar rather than one per series; setDataForGraph builds series 0 last.
                if(dataSetIndex == 0){
                    tempXValList.add(xVals.get(i));
                    tempXKeyList.add(xValsKey.get(i));
                }
            }
        } else {
            for (int i = 0; i < xValsKey.size(); i++) {

                float data = mStatisticsData.getData(xValsKey.get(i), dataSetKeyList.get(dataSetIndex), yOption).floatValue();
                ArrayList valueSet = mStatisticsData.getValueSet(xValsKey.get(i), dataSetKeyList.get(dataSetIndex));
                int valueCount = mStatisticsData.getCountData(xValsKey.get(i), dataSetKeyList.get(dataSetIndex));

                // Predefined queries store counts directly, so their no-data count is fixed at 0.
                int nullCount = statisticsActivity.isPreDefinedSelected() ? 0 : (valueSet.size() - valueCount);
                yVals.add(new BarEntry(data, xIndexCount++));

                try {
                    // With i counting from 0, this put fills the array in order, like the appends
                    // in the other branch.
                    valueJson.put(i, String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                noDataCountJson.put(String.valueOf(nullCount));

                //For table purpose
                dataCountJson.put(String.valueOf(valueCount));
            }
        }

        setTableHashMap(yValForGraph, valueJson, dataCountJson, noDataCountJson);

        BarDataSet set = new BarDataSet(yVals, dataSetValueList.get(dataSetIndex));
        set.setBarSpacePercent(35f);
        set.setColor(colorList[dataSetIndex]);
        dataSets.add(set);
    }

    private void setDataForGraph() throws JSONException{

        // Nothing changes when no scan result exists.
        if(mStatisticsData != null){
            // Starts an empty tableJson; the argument is ignored. This also resets checkDuplicate,
            // which looks at the keys already stored.
            setTableJson(null);

            if(dataSets == null){
                dataSets = new ArrayList<>();
            }
            if(tempXValList == null){
                tempXValList = new ArrayList<>();
                tempXKeyList = new ArrayList<>();
            }
            dataSets.clear();
            tempXValList.clear();
            tempXKeyList.clear();

            // DATA_SET_SIZE goes into the table data, but setTable skips it.
            setTableInt("DATA_SET_SIZE", dataSetValueList.size());

            // Data sets are added from the last index down to 0 (falls through).
            switch (dataSetValueList.size()) {
                case 3:
                    int dataSetIndex = 2;
                    setYData(dataSetIndex);
                case 2:
                    dataSetIndex = 1;
                    setYData(dataSetIndex);
                case 1:
                    dataSetIndex = 0;
                    setYData(dataSetIndex);
                    break;

                // More than three series are not drawn at all, which matches the three colours;
                // the table still receives DATA_SET_SIZE and X_VALS.
                default:
                    break;
            }

            BarData barData;
            // The labels must match the bars, so the trimmed list is used for AGE and FROM_TO.
            // setTable later reads X_VALS back with an ArrayList cast.
            if (xSelected.equals("AGE") || xSelected.equals("FROM_TO")) {
                barData = new BarData(tempXValList, dataSets);
                setTableArrayList("X_VALS",tempXValList);
            } else {
                barData = new BarData(xVals, dataSets);
                setTableArrayList("X_VALS", xVals);
            }
            barData.setValueTextSize(10f);
            mBarChart.setData(barData);
        }
    }

    // For duplicated title, a number like <1> is appended.
    private String checkDuplicate(String listElement) {
        // Example: a second series labelled "Score/AVG" is stored as "Score/AVG<1>". A name
        // already ending in "<1>" that is found again becomes "<2>", by parsing the number between
        // the brackets and adding one.
        if(getTableJson().has(listElement)){
            //If already exists
            if (listElement.contains("<")) {
                int pre = listElement.indexOf('<');
                int post = listElement.indexOf('>');
                String renameNum = listElement.substring(pre+1, post);
                listElement = listElement.substring(0, pre+1) + (Integer.parseInt(renameNum) + 1) + listElement.substring(post);
            } else {
                listElement = listElement + "<1>";
            }
        }
        return listElement;
    }

    //for table jsonObject. This is for graph. (not from 'preference save')
    public JSONObject getTableJson() {
        return tableJson;
    }

    public void setTableJson(String reset) {
        tableJson = new JSONObject();
    }

    public void setTableInt (String key, int value){
        try {
            tableJson.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setTableArrayList(String key, ArrayList<String> value){
        try {
            tableJson.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups the three per-bucket arrays of one series under the series key; setTable reads them
     * back by casting the stored value to HashMap.
     */
    public void setTableHashMap(String key, JSONArray value, JSONArray dataCount, JSONArray noDataCount) {
        HashMap<String, Object> sub = new HashMap<>();
        sub.put("VALUE_FOR_TABLE", value);
        sub.put("DATA_COUNT",dataCount);
        sub.put("NO_DATA_COUNT", noDataCount);

        try {
            tableJson.put(key, sub);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the table view from the given data: row 0 holds the headers, row 1 the column
     * titles, and each further row one X label.
     */
    private void setTable(JSONObject graphJson) throws JSONException {

            int rowCount = 0;
            if (graphJson.has("X_VALS")) {
                // Two header rows are added to the label count, so five X labels give seven rows.
                // Without X_VALS, no rows are created.
                rowCount = ((ArrayList<String>) graphJson.get("X_VALS")).size() + 2;
            }

            TableLayout tableLayout = (TableLayout) mView.findViewById(R.id.layout_statistics_table);

            // Old rows are removed so that switching views repeatedly doesn't stack tables.
            tableLayout.removeAllViews();

            TableRow.LayoutParams param = new TableRow.LayoutParams(180, WindowManager.LayoutParams.WRAP_CONTENT);

            TableRow.LayoutParams paramText = new TableRow.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, 1f);

            for (int i = 0; i < rowCount; i++) {
                TableRow tableRow = new TableRow(mContext);
                // Rows and their inner layouts are tagged "row<i>" and "layout<i>", so the later
                // passes can find a row by number through mView.findViewWithTag.
                tableRow.setTag("row" + i);
                tableRow.setGravity(Gravity.CENTER);
                LinearLayout linearLayout = new LinearLayout(mContext);
                linearLayout.setTag("layout" + i);
                linearLayout.setGravity(Gravity.CENTER);
                linearLayout.setLayoutParams(paramText);

                View view = new View(mContext);
                // A one-pixel white line follows each row.
                view.setLayoutParams(new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 1));
                view.setBackgroundColor(Color.WHITE);

                tableRow.addView(linearLayout);

                tableLayout.addView(tableRow);
                tableLayout.addView(view);
            }

            // These params objects are shared by every cell and row layout, so the margins set
            // here apply to all of them, including the layouts already created.
            paramText.setMargins(10, 10, 5, 10);
            param.setMargins(10, 10, 40, 10);
            param.gravity = Gravity.CENTER;
            Iterator<String> iterator = graphJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                // DATA_SET_SIZE is skipped, X_VALS fills the first column, and every other key is
                // treated as a Y series.
                if (key != "DATA_SET_SIZE") {

                    if (key == "X_VALS") {
                        ArrayList<String> xValList = (ArrayList<String>) graphJson.get(key);
                        TextView textXY = new TextView(mContext);
                        textXY.setText("X\\Y");
                        textXY.setGravity(Gravity.CENTER_HORIZONTAL);
                        textXY.setLayoutParams(param);
                        LinearLayout layout = (LinearLayout) mView.findViewWithTag("layout" + 0);
                        // Inserted at position 0, so the X column stays leftmost whatever order
                        // the keys come in.
                        layout.addView(textXY, 0);

                        LinearLayout layout1 = (LinearLayout) mView.findViewWithTag("layout" + 1);
                        TextView textRow1 = new TextView(mContext);
                        textRow1.setText("");
                        textRow1.setLayoutParams(param);
                        layout1.addView(textRow1, 0);

                        //fill xVal
                        for (int j = 0; j < xValList.size(); j++) {
                            TextView textView = new TextView(mContext);
                            textView.setLayoutParams(param);
                            textView.setGravity(Gravity.CENTER_HORIZONTAL);
                            textView.setText(xValList.get(j));
                            // The label of X bucket j goes into row j + 2, below the two header
                            // rows.
                            LinearLayout layout2 = (LinearLayout) mView.findViewWithTag("layout" + (j + 2));
                            layout2.addView(textView, 0);
                        }
                    } else {
                        Log.d(TAG, "key; " + key);
                        HashMap<String, Object> hashMap = (HashMap<String, Object>) graphJson.get(key);
                        Log.d(TAG, "setTable: hashMap: " + hashMap);
                        //introduce Y
                        TextView textView = new TextView(mContext);
                        textView.setLayoutParams(paramText);
                        textView.setText(key);
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        LinearLayout layout = (LinearLayout) mView.findViewWithTag("layout" + 0);
                        layout.addView(textView);


                        LinearLayout layout1 = (LinearLayout) mView.findViewWithTag("layout" + 1);
                        LinearLayout innerLayout = new LinearLayout(mContext);

                        TextView textValue = new TextView(mContext);
                        textValue.setText(getString(R.string.value));
                        textValue.setLayoutParams(paramText);
                        textValue.setGravity(Gravity.CENTER_HORIZONTAL);

                        TextView textNotNull = new TextView(mContext);
                        textNotNull.setLayoutParams(paramText);
                        textNotNull.setGravity(Gravity.CENTER_HORIZONTAL);
                        textNotNull.setText(getString(R.string.data_count));

                        TextView textNull = new TextView(mContext);
                        textNull.setText(getString(R.string.no_data_count));
                        textNull.setLayoutParams(paramText);
                        textNull.setGravity(Gravity.CENTER_HORIZONTAL);

                        innerLayout.addView(textValue);
                        innerLayout.addView(textNotNull);
                        innerLayout.addView(textNull);

                        innerLayout.setLayoutParams(paramText);
                        layout1.addView(innerLayout);

                        //fill value
                        JSONArray valueJson = new JSONArray();
                        JSONArray dataCountJson = new JSONArray();
                        JSONArray noDataCountJson = new JSONArray();

                        // The arrays are picked by name; any other map key is ignored.
                        Iterator<String> keys = hashMap.keySet().iterator();
                        while (keys.hasNext()) {
                            String hashMapKey = keys.next();

                            switch (hashMapKey) {
                                case "VALUE_FOR_TABLE":
                                    valueJson = (JSONArray) hashMap.get(hashMapKey);
                                    break;
                                //Data Count
                                case "DATA_COUNT":
                                    dataCountJson = (JSONArray) hashMap.get(hashMapKey);
                                    break;

                                case "NO_DATA_COUNT":

                                    noDataCountJson = (JSONArray) hashMap.get(hashMapKey);
                            }
                        }
                        for (int j = 0; j < valueJson.length(); j++) {
                            TextView textValue1 = new TextView(mContext);
                            textValue1.setLayoutParams(paramText);
                            textValue1.setGravity(Gravity.CENTER_HORIZONTAL);
                            // Values are shown with two decimals, rounded half-up: "2.345" becomes
                            // "2.35" and "3.0" becomes "3.00".
                            BigDecimal bigDecimal = new BigDecimal(valueJson.getString(j));
                            bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
                            textValue1.setText(bigDecimal.toString());

                            TextView textNotNull1 = new TextView(mContext);
                            textNotNull1.setLayoutParams(paramText);
                            textNotNull1.setGravity(Gravity.CENTER_HORIZONTAL);
                            textNotNull1.setText(dataCountJson.getString(j));

                            TextView textNull1 = new TextView(mContext);
                            textNull1.setLayoutParams(paramText);
                            textNull1.setGravity(Gravity.CENTER_HORIZONTAL);
                            textNull1.setText(noDataCountJson.getString(j));

                            LinearLayout layout2 = (LinearLayout) mView.findViewWithTag("layout" + (j + 2));

                            // A row is filled only if it exists, which requires the value array to
                            // be no longer than the X label list.
                            if(layout2 != null){
                                layout2.addView(textValue1);
                                layout2.addView(textNotNull1);
                                layout2.addView(textNull1);
                            }

                        }
                    }
                }
            }
        }

    /**
     * Registers the name in the "names" preferences, stored as both key and value. It then writes
     * the current X JSON and data-set JSON as strings into a preferences file named after it.
     * Saving under an existing name replaces its stored selection. commit writes synchronously on
     * the calling thread.
     */
    private void savePreference(String saveName){
        //Set up Preference name list into the device
        SharedPreferences namesPreferences = mContext.getSharedPreferences("names", Context.MODE_PRIVATE);
        SharedPreferences.Editor namesEditor = namesPreferences.edit();
        namesEditor.putString(saveName, saveName);
        namesEditor.commit();
        //set up json as whole
        preferences = mContext.getSharedPreferences(saveName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = preferences.edit();
        JSONObject xJson = statisticsActivity.getxJsonObject();
        JSONObject dataSetJson = statisticsActivity.getDataSet();

        editor1.putString("xJson", xJson.toString());
        editor1.putString("dataSetJson", dataSetJson.toString());
        editor1.commit();
    }

    /**
     * Background scan. onPreExecute shows the progress layout, doInBackground builds a
     * StatisticsData over xValsKey and dataSetKeyList from a database cursor, and onPostExecute
     * draws it. The result is handed over through the mStatisticsData field rather than the return
     * value.
     */
    private class ScanGraphData extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView.findViewById(R.id.layout_progressbar_graph).setVisibility(View.VISIBLE);
            mBarChart.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try{
                JSONObject xAxis = statisticsActivity.getxJsonObject();
                // X_SELECTED is read even for predefined queries. If it is missing, the
                // JSONException abandons the whole scan, and mStatisticsData keeps its previous
                // value.
                String selectedXAxisKey = xAxis.getString("X_SELECTED");
                Cursor cursor;
                // Predefined
                if(predefinedPosition >= 0) {
                    selectedXAxisKey = "GROUPS_DISPLAY";
                    // Predefined queries read aggregated rows; user-defined ones run the
                    // activity's search conditions.
                    cursor = getDb().getPredefinedStatistics(predefinedPosition);

                    // UserDefined
                } else {
                    JSONObject search = statisticsActivity.getConditionDBSearch();
                    cursor = getDb().getStatisticDataSetList(search, false, "1.2.410.200055.140.3.1^^ISO");
                }
                // Only group names found among these keys are accepted per row, so the lists must
                // be filled before execute().
                StatisticsData statisticsData = new StatisticsData(xValsKey, dataSetKeyList);

                String dataGroupName;
                int locationIndex, keyIndex, createDttmIndex;
                // first marks the first valid row, which seeds the running minimum and maximum.
                boolean first = true;
                int totalCount = cursor.getCount();
                int count = 0;

                try {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()){
                    dataGroupName = "";
                    locationIndex = cursor.getColumnIndex("location_path");
                    switch (selectedXAxisKey){
                        case "AGE":
                            keyIndex = cursor.getColumnIndex("patient_birth_dttm");
                            createDttmIndex = cursor.getColumnIndex("created_dttm");
                            if(keyIndex > 0 && createDttmIndex > 0){

                                String birthDttm = cursor.getString(keyIndex);
                                String createDttm = cursor.getString(createDttmIndex);
                                // Rows without a birth date, or whose age falls outside 0 to 99,
                                // keep an empty group name.
                                if (birthDttm != null) {
                                    int age = getAgeFromBirthday(birthDttm, createDttm);
                                    String birthYear = dbDateToString(birthDttm).substring(0, 4);
                                    if(age >= minAge && age <= maxAge) {
                                        if (first) {
                                            ageFrom = age;
                                            birthFrom = birthYear;
                                            ageTo = age;
                                            birthTo = birthYear;
                                            first = false;
                                        }
                                        // The youngest age goes with the latest birth year, so a
                                        // new minimum age updates birthTo and a new maximum
                                        // updates birthFrom. Ages 30 then 5 give ageFrom 5 and
                                        // ageTo 30.
                                        if (age < ageFrom) {
                                            ageFrom = age;
                                            birthTo = birthYear;
                                        }
                                        if (ageTo < age) {
                                            ageTo = age;
                                            birthFrom = birthYear;
                                        }

                                        //If birthday type is AGE.
                                        if (xAxis.getString("AGE_TYPE").equals("AGE")) {
                                            // fromIndex and toIndex are recomputed on every row,
                                            // so after the last one they span the buckets from
                                            // youngest to oldest. With width 10 and ages 5 to 30,
                                            // they are the positions of keys "0" and "3"; an age
                                            // of 37 goes to group "3".
                                            fromIndex = xValsKey.indexOf(String.valueOf(ageFrom / ageDisplayOption));
                                            toIndex = xValsKey.indexOf(String.valueOf(ageTo / ageDisplayOption));
                                            dataGroupName = String.valueOf(age / ageDisplayOption);

                                            //If birthday type is YEAR_OF_BIRTH
                                        } else if (xAxis.getString("AGE_TYPE").equals("AGE_YEAR_OF_BIRTH")) {
                                            if (birthFrom != null && birthTo != null) {
                                                // Years are rounded down to the bucket width as in
                                                // setXvalue, so a year y goes to group y - y %
                                                // width.
                                                fromIndex = xValsKey.indexOf(String.valueOf(Integer.parseInt(birthFrom) - (Integer.parseInt(birthFrom) % ageDisplayOption)));
                                                toIndex = xValsKey.indexOf(String.valueOf(Integer.parseInt(birthTo) - (Integer.parseInt(birthTo) % ageDisplayOption)));
                                                dataGroupName = String.valueOf(Integer.parseInt(birthYear) - (Integer.parseInt(birthYear) % ageDisplayOption));
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case "SEX":
                            keyIndex = cursor.getColumnIndex("patient_sex");
                            if(keyIndex >= 0){
                                // The raw patient_sex value is the group, matched against the keys
                                // M, F and O.
                                dataGroupName = cursor.getString(keyIndex);
                            }
                            break;
                        case "GROUPS_DISPLAY":
                            keyIndex = cursor.getColumnIndex("vgroup_key");
                            if(keyIndex >= 0){
                                dataGroupName = cursor.getString(keyIndex);
                            }
                            break;
                        case "FROM_TO":
                            keyIndex = cursor.getColumnIndex("created_dttm");
                            if(keyIndex >= 0){
                                // createYear holds the whole eight-digit yyyyMMdd value, so the
                                // running minimum and maximum order rows by full date; these
                                // values overwrite createFrom and createTo.
                                String createDttm = dbDateToString(cursor.getString(keyIndex));
                                int createYear = Integer.parseInt(createDttm.substring(0, 8));
                                if(first){
                                    createFrom = String.valueOf(createYear);
                                    createTo = String.valueOf(createYear);
                                    first = false;
                                }
                                if(createYear < Integer.parseInt(createFrom)){
                                    createFrom = String.valueOf(createYear);
                                }

                                if(Integer.parseInt(createTo) < createYear){
                                    createTo = String.valueOf(createYear);
                                }
                                // Year mode groups by the first four digits and month mode by the
                                // yyMM digits, the same keys that setXvalue built.
                                if (createOption.equals("year")) {
                                    fromIndex = xValsKey.indexOf(createFrom.substring(0, 4));
                                    toIndex = xValsKey.indexOf(createTo.substring(0, 4));
                                    dataGroupName = String.valueOf(createDttm.substring(0, 4));
                                } else if (createOption.equals("month")) {
                                    dataGroupName = String.valueOf(createDttm.substring(2, 6));
                                    fromIndex = xValsKey.indexOf(createFrom.substring(2, 6));
                                    toIndex = xValsKey.indexOf(createTo.substring(2, 6));
                                }
                            }
                            break;

                         default:
                             if(cursor.getColumnIndex("patient_birth_dttm") >= 0){
                             }

                             break;

                    }

                    // For a row with a location_path in an accepted group, the file at
                    // MyKey.ROOT_PATH plus that path is loaded into a QuestionSet, which adds its
                    // values to statisticsData under the group. A failure on one file is printed
                    // and that row is skipped; the scan continues.
                    if(locationIndex >= 0 && statisticsData.containsGroupName(dataGroupName)){
                        try{
                            String location = cursor.getString(locationIndex);
                            File xml = new File(MyKey.ROOT_PATH + location);
                            QuestionSet questionSet = new QuestionSet();
                            questionSet.importFromFile(xml);
                            questionSet.getStatisticsValue(statisticsData, dataGroupName);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else if(predefinedPosition >= 0 && statisticsData.containsGroupName(dataGroupName)){
                        int dataCount = cursor.getInt(cursor.getColumnIndex("count"));
                        String patientSex;
                        if(cursor.getColumnIndex("patient_sex") >= 0){
                            patientSex  = cursor.getString(cursor.getColumnIndex("patient_sex"));
                        }else{
                            patientSex = null;
                        }

                        if(patientSex != null && dataSetKeyList.contains(patientSex)){
                            statisticsData.putCountData(dataGroupName, patientSex, dataCount);
                        }else{
                            statisticsData.putCountData(dataGroupName, "count", dataCount);
                        }
                    }
                    count++;
                    // Progress is published once per row, as the running count and the total.
                    publishProgress(count, totalCount);
                    cursor.moveToNext();
                }
                } finally {
                    // The cursor is closed even when the loop throws.
                    cursor.close();
                }
                // Assigned only after the whole cursor has been read, so a scan stopped by a
                // JSONException leaves the previous result in place.
                mStatisticsData = statisticsData;

            } catch (JSONException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // Shows "count / total" in the status text while the chart stays hidden.
            mView.findViewById(R.id.layout_progressbar_graph).setVisibility(View.VISIBLE);
            mBarChart.setVisibility(View.GONE);
            ((TextView)mView.findViewById(R.id.progressbar_status)).setText(values[0]+" / "+ values[1]);
        }

        @Override
        protected void onPostExecute(Object o) {
            textNotice.setVisibility(View.GONE);
            mView.findViewById(R.id.layout_progressbar_graph).setVisibility(View.GONE);
            mBarChart.setVisibility(View.VISIBLE);
            // Reset after each scan, so later renders started from the button take the
            // user-defined path.
            predefinedPosition = -1;
            try {
                // Draws only when a scan result exists.
                if(mStatisticsData != null){
                    setDataForGraph();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
