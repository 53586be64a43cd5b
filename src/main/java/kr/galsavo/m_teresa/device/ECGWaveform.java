/*
 * Builds and shows an ECG waveform. An XML template (ecg_hl7.xml in assets) is filled with times,
 * ids and waveform text taken from the launching Intent and written to the path that Intent
 * supplies. That file is then parsed back, and the numbers in its first digits element are plotted
 * on a LineChart. In ECG_USED_VIEW_MODE the flow is drawECGGraph, then readXMLFile("assets") and
 * saveECGData, then writeXMLFile, and only then setLineChart and setDataChart, which reads the
 * file through ECGXmlHandler into mECGResultList. xmlPath is shared state: a failed write clears
 * it, and every later step treats an empty path as nothing to send or plot. The Context is cast to
 * Activity throughout, so it must be one.
 */
package kr.galsavo.m_teresa.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.utils.DocsetUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ECGWaveform implements OnChartValueSelectedListener {
    private static final String TAG = ECGWaveform.class.getCanonicalName();


    /**
     * Cast to Activity for findViewById, finish and setResult, so passing a non-Activity Context
     * causes a ClassCastException.
     */
    private Context mContext;
    private String mDataType = "";
    HashMap<String, String> mECGMap = new HashMap<>();
    private LineChart mLineChart;
    private Intent mIntent;

    /**
     * Substituted into the template as $$time_low and $$time_high; both start out as the same
     * time_result value from the ecg_map extra.
     */
    private String ecgStartTime = "";
    private String ecgFinishTime = "";
    private String patientId = "";
    private String groupId = "";
    private String groupType = "";
    private String ecgDataStr = "";
    private String xmlCreationDateTime = "";
    private int sec = 0;

    /**
     * Filled by ECGXmlHandler during readXMLFile and read by setDataChart, so it holds only the
     * last parsed file's samples.
     */
    private ArrayList<String> mECGResultList = new ArrayList<>();
    private ArrayList<Entry> yVals = new ArrayList<>();

    public ECGWaveform(Context context, LineChart chart, final Intent intent) {
        mLineChart = chart;
        mContext = context;
        mIntent = intent;

        mDataType = mIntent.getStringExtra("data_type");
        mECGMap = (HashMap<String, String>) mIntent.getSerializableExtra("ecg_map");
        if (mECGMap != null ) {
            // Start and finish both come from time_result; saveECGData fills the finish with the
            // current time only if this value is empty.
            ecgStartTime = mECGMap.get("time_result");
            ecgFinishTime = mECGMap.get("time_result");
            ecgDataStr = mECGMap.get("waveform_result");
        }

        // A missing extra leaves the path as "", which writeXMLFile then fails to open; the send
        // button then finishes without a result.
        xmlPath = mIntent.hasExtra("xml_path") ? mIntent.getStringExtra("xml_path") : "";
        xmlName = mIntent.hasExtra("xml_name") ? mIntent.getStringExtra("xml_name") : "";

        patientId = intent.hasExtra("patient_id") ? intent.getStringExtra("patient_id") : "";
        groupId = intent.hasExtra("group_id") ? intent.getStringExtra("group_id") : "";
        groupType = intent.hasExtra("group_type") ? intent.getStringExtra("group_type") : "";
        Log.d(TAG, "ECGWaveform: start: "+ ecgStartTime + ", finish: " + ecgFinishTime +", patientId: " + patientId + ", groupId: " + groupId + ", groupType: " + groupType);

        String dataType = "";
        if (intent.hasExtra("data_type")) {
            dataType = intent.getStringExtra("data_type");
        }
        // Both view modes get a cancel button that closes the activity without setting a result.
        if (dataType.equals("ECG_VIEW_MODE") || dataType.equals("ECG_USED_VIEW_MODE")) {
            ((Activity) mContext).findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) mContext).finish();
                }
            });
        }

        if (dataType.equals("ECG_USED_VIEW_MODE")) {
            ((Activity) mContext).findViewById(R.id.btn_send_data).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebuilds the file from the template with the current field values and
                    // returns its path and name to the caller as RESULT_OK.
                    if (!StringUtil.isEmpty(ecgDataStr)) {
                        writeXMLFile(readXMLFile("assets"));
                        // writeXMLFile empties xmlPath when the file cannot be opened or written,
                        // so an empty path here means the write failed.
                        if (StringUtil.isEmpty(xmlPath)) {
                            ((Activity) mContext).finish();
                            return;
                        }
                        intent.putExtra("xml_path", xmlPath);
                        intent.putExtra("xml_name", xmlName);
                        ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
                        ((Activity) mContext).finish();
                    } else {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_no_data_device), Toast.LENGTH_SHORT).show();
                        ((Activity) mContext).finish();
                    }
                }
            });
        }
    }

    public void setEcgStartTime(String startTime) {
        ecgStartTime = startTime;
    }

    public void setEcgFinishTime(String finishTime) {
        ecgFinishTime = finishTime;
    }

    public void setEcgDataStr(String dataStr) {
        ecgDataStr = dataStr;
    }

    String xmlPath = "";
    String xmlName = "";

    /**
     * Re-reads the extra each time, overwriting any value given to setFilePath; it returns null
     * when the extra is absent, whereas the constructor uses "" in that case.
     */
    public String getFilePath() {
        if (mIntent.hasExtra("xml_path")) {
            xmlPath = mIntent.getStringExtra("xml_path");
            return xmlPath;
        }
        return null;
    }

    public String getFileName() {
        if (mIntent.hasExtra("xml_name")) {
            xmlName = mIntent.getStringExtra("xml_name");
            return xmlName;
        }
        return null;
    }

    /**
     * Changes where writeXMLFile writes and where setDataChart reads; drawECGGraph uses whatever
     * value is set when it runs.
     */
    public void setFilePath(String filePath) {
        xmlPath = filePath;
    }

    public void setFileName(String fileName) {
        xmlName = fileName;
    }

    public String getXmlPath() {
        return xmlPath;
    }

    public String getXmlName() {
        return xmlName;
    }

    /**
     * XML 파일에 바뀌는 부분이나 저장해둔 데이터를 저장하는 메소드.
     * @param oldData 수정전의 XML파일 String
     * @return 수정된 XML파일 String
     */
    private String saveECGData(String oldData) {
        // Placeholders are matched literally by contains but replaced with regex patterns, which
        // is why each "$" is escaped as "\\$".
        String newData = oldData;

        // A fresh random UUID is produced on every call, so each rebuilt file gets a different id.
        if (newData.contains("$$uuid")) {
            newData = newData.replaceAll("\\$\\$uuid", String.valueOf(UUID.randomUUID()));
        }
        if (newData.contains("$$time_low") && ecgStartTime != null) {
            newData = newData.replaceAll("\\$\\$time_low", ecgStartTime);
        }
        if (newData.contains("$$time_high") && ecgFinishTime != null) {
            if (StringUtil.isEmpty(ecgFinishTime)) {
                // The generated yyyyMMddHHmmss time is stored in the field, so later rebuilds
                // reuse the same finish time instead of taking a new one.
                ecgFinishTime = getCurrentDateTime(true);
            }
            newData = newData.replaceAll("\\$\\$time_high", ecgFinishTime);
        }
        if (newData.contains("$$patient_id")) {
            newData = newData.replaceAll("\\$\\$patient_id", patientId);
        }
        if (newData.contains("$$group_id")) {
            // Joined with "^"; for example, groupType "A" and groupId "12" give "A^12".
            newData = newData.replaceAll("\\$\\$group_id", groupType + "^" + groupId);
        }
        if (newData.contains("$$data") && ecgDataStr != null) {
            newData = newData.replaceAll("\\$\\$data", ecgDataStr);
        }

        return newData;
    }

    /**
     * XML 파일을 읽는 메소드.
     * @param xmlPath 읽을 파일의 경로
     * @return XML파일 String
     */
    public String readXMLFile(String xmlPath) {
        String readData = "";
        try {
            // "assets" is a sentinel, not a path: it loads the bundled template and returns the
            // filled text. Any other value is parsed for samples, and "" is returned.
            if (xmlPath.equals("assets")) {
                StringBuffer buffer = new StringBuffer();
                InputStream is = mContext.getApplicationContext().getAssets().open("ecg_hl7.xml");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                // readLine drops line endings, so each line gets "\n" back; the last line gains
                // one even if the asset lacked it.
                for (String str = reader.readLine(); str != null; str = reader.readLine()) {
                    buffer.append(str + "\n");
                }

                Log.d(TAG, "readXMLFile: data: " + buffer);

                readData = saveECGData(buffer.toString());
                reader.close();
            } else {
                File fXmlFile = new File(xmlPath);
                InputStream is = null;
                is = new FileInputStream(fXmlFile);

                try {
                    // The handler stops at the end of the first digits element by throwing, so the
                    // rest of the document is never parsed.
                    DocsetUtil.SaxParser.parse(is, new ECGXmlHandler());
                } catch (MySAXTerminatorException e) {
                    Log.d(TAG, "readXMLFile: Finish Read" + mECGResultList.size());
                } catch (SAXException e) {
                    e.printStackTrace();
                } finally {
                    is.close();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return readData;
    }

    /**
     * Thrown only to stop SAX parsing once the samples have been read; it carries no error.
     */
    public class MySAXTerminatorException extends SAXException {

    }


    private class ECGXmlHandler extends DefaultHandler {
        boolean isDigits = false;
        /**
         * SAX may split one text node into several characters callbacks, so chunks are collected
         * and joined in endElement.
         */
        ArrayList<String> stringList = new ArrayList<>();

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {

            if ("low".equals(qName)) {
                // A value shorter than 12 characters makes substring throw
                // StringIndexOutOfBoundsException, which aborts parsing.
                String dateTime = attributes.getValue("value");

                //// value 값은 yyyyMMddHHmm 로 표시. 따라서 아래와 같이 변경함.
                xmlCreationDateTime = dateTime.substring(0, 4)+"-"+dateTime.substring(4, 6)+"-"+dateTime.substring(6,8)+" "+dateTime.substring(8, 10)+":"+dateTime.substring(10, 12);
            }

            // mECGResultList is replaced here, so samples from an earlier parse are dropped before
            // the new ones are added.
            if ("digits".equals(qName)) {
                isDigits = true;
                mECGResultList = new ArrayList<>();
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws
                SAXException {
            if ("digits".equals(qName)) {
                isDigits = false;
                String ecgResultStr = TextUtils.join("", stringList);
                ecgResultStr = ecgResultStr.trim();
                // Split on a single space, so "10 20  30" gives "10", "20", "", "30"; setDataChart
                // plots the empty token as 0.
                mECGResultList.addAll(Arrays.asList(ecgResultStr.split(" ")));
                throw new MySAXTerminatorException();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text outside digits is ignored; isDigits is true only between that element's start
            // and end tags.
            if (isDigits) {
                stringList.add(new String(ch, start, length));
            }
        }
    }

    /**
     * 파일 쓰는 메소드
     * @param data 입력할 데이터
     */
    public void writeXMLFile(String data) {
        Log.d(TAG, "writeXMLFile: 왜 브로큰이냐 : " + xmlPath);
        try {
            // An empty xmlPath makes this constructor throw FileNotFoundException, handled below
            // like any other failure.
            FileOutputStream fos = new FileOutputStream(xmlPath);
            try {
                // getBytes uses the platform default charset.
                fos.write(data.getBytes());
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Clearing the path signals the failure to the send button and makes setDataChart read
            // nothing new.
            xmlPath = "";
        } catch (IOException e) {
            e.printStackTrace();
            xmlPath = "";
        }
    }

    public void drawECGGraph() {
        // The file must be regenerated before setDataChart, which reads it back from xmlPath.
        if ("ECG_USED_VIEW_MODE".equals(mDataType)) {
            writeXMLFile(readXMLFile("assets"));
        }
        setLineChart();
        setDataChart();
    }

    private void setDataChart() {
        Log.d(TAG, "setDataChart: xmlPath: " + xmlPath);
        // Only used to fill mECGResultList. If the file cannot be opened, the IOException is
        // caught inside and the list keeps its previous contents, initially empty.
        readXMLFile(xmlPath);
        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<String>();
        for (int i=0; i<mECGResultList.size(); i++) {
            // The sample's position becomes its x index. A token that is not a number makes
            // Float.valueOf throw NumberFormatException.
            yVals.add(new Entry(Float.valueOf(StringUtil.isEmpty(mECGResultList.get(i)) ? "0" : mECGResultList.get(i)).floatValue(), i));
        }

        for (int i = 0; i < yVals.size(); i++) {
            // One label per sample, "0" to "n-1", because this LineData constructor takes x labels
            // matching the entries.
            xVals.add(String.valueOf(i));
        }

        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(yVals, mContext.getResources().getString(R.string.ecg));
        set1.setColor(Color.BLACK);
        set1.setLineWidth(1f);
        set1.setCircleRadius(0f);
        set1.setFillAlpha(65);
        set1.setFillColor(Color.BLACK);
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        set1.setDrawValues(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData lineData = new LineData(xVals, dataSets);

        mLineChart.setData(lineData);
        // Runs after setData, replacing the 0.1 minimum set in setLineChart.
        mLineChart.setVisibleXRangeMinimum(3.0f);

        mLineChart.invalidate();
    }

    public void setLineChart() {
        Resources resources = mContext.getResources();

        // Falls back to the chart_real view when the constructor was given no chart.
        if (mLineChart == null) {
            mLineChart = (LineChart) ((Activity) mContext).findViewById(R.id.chart_real);
        }
        mLineChart.setDescription(" ");
        mLineChart.setNoDataText(resources.getString(R.string.no_data_for_graph));
        mLineChart.setTouchEnabled(true);
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);
        mLineChart.setGridBackgroundColor(resources.getColor(R.color.red));
        mLineChart.setDrawBorders(true);
        mLineChart.setBorderColor(resources.getColor(R.color.red));

        // 핀치줌
        mLineChart.setPinchZoom(false);

        mLineChart.setDescriptionTextSize(10f);
        mLineChart.setDescriptionColor(Color.DKGRAY);
        mLineChart.setVisibleXRangeMinimum(0.1f);
        mLineChart.setVisibleXRangeMaximum(0.2f);

        Legend lintLegend = mLineChart.getLegend();
        lintLegend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGridColor(resources.getColor(R.color.red));
        xAxis.setDrawLabels(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);

        xAxis.setSpaceBetweenLabels(5);
        // Skipping four labels draws a label on every fifth x position.
        xAxis.setLabelsToSkip(4);

        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setAxisLineColor(resources.getColor(R.color.red));
        leftAxis.setSpaceTop(10.0f);
        leftAxis.setGridColor(resources.getColor(R.color.red));
        leftAxis.setZeroLineColor(resources.getColor(R.color.red));
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawLabels(false);
        leftAxis.setEnabled(true);
        leftAxis.setDrawTopYLabelEntry(false);
        // Forcing 25 evenly spaced labels fixes the number of horizontal red grid lines; the
        // labels themselves are hidden.
        leftAxis.setLabelCount(25, true);

        YAxis rightAxis = mLineChart.getAxisRight();
        rightAxis.setDrawLabels(false);
        rightAxis.setAxisLineColor(resources.getColor(R.color.red));
        rightAxis.setAxisLineColor(resources.getColor(R.color.red));
        rightAxis.setGridColor(resources.getColor(R.color.red));
        rightAxis.setZeroLineColor(resources.getColor(R.color.red));
        rightAxis.setDrawGridLines(true);
        rightAxis.setEnabled(true);
        rightAxis.setDrawAxisLine(true);
    }

    private String getCurrentDateTime(boolean isXmlParsing) {
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        SimpleDateFormat df;
        // true gives the 14-digit yyyyMMddHHmmss form used in the XML; false gives a dotted
        // display form.
        if (isXmlParsing) {
            df = new SimpleDateFormat("yyyyMMddHHmmss");
        } else {
            df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        }
        String formattedDate = df.format(date);
        return formattedDate;
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        Log.i("Entry selected", e.toString());
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }
}
