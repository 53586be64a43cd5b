/*
 * Shows readings from a Bluetooth spot-check device and returns them to the calling activity
 * through the launching intent. onCreate picks one of three layouts from the DATA_TYPE extra: a
 * vital-sign panel (blood pressure, SpO2, pulse rate, temperature), a live ECG chart, or a
 * read-only ECG chart loaded from a saved XML file. In the two live modes, initLayout starts
 * Bluetooth, and the connection setup moves to MyBluetoothCallBack and then to SpotCheck.
 * SpotCheck reports readings to SpotCallBack, which stores them in the activity's measurement
 * fields and updates views through runOnUiThread helpers. Live ECG samples are plotted with
 * addEntry and collected into ecgDataStr, which the send button writes into an XML template at
 * xmlPath.
 */
package kr.galsavo.m_teresa.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.SpotCheck.ISpotCheckCallBack;
import com.fennolor.SpotCheck.SpotCheck;
import com.fennolor.base.BLUReader;
import com.fennolor.base.BLUSender;
import com.fennolor.base.BaseDate;
import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;
import com.fennolor.bluetooth.BluetoothOpertion;
import com.fennolor.bluetooth.IBluetoothCallBack;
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
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.utils.DocsetUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  Description : Healforce를 이용하여 Temperature, SpO2, BP, PR(Pulse Rate)를 측정한 데이터,
 *  ECG를 측정한 데이터를 확인 및 사용이 가능하다.(XML)
 *  ECG 데이터는 측정한 데이터를 XML파일로 저장하고, 저장된 XML 파일을 그래프로 확인할 수 있다.
 */

public class HealForceActivity extends Activity implements OnChartValueSelectedListener {
    /**
     * Log tag shared by the outer class; the two callback classes declare their own TAG fields,
     * which hide this one inside them.
     */
    private final String TAG = HealForceActivity.class.getCanonicalName();
    /**
     * Exact Bluetooth name matched in connectBluetooth and OnFindDevice; a device is connected
     * only when its name equals this string exactly.
     */
    private final String DEVICE_NAME = "PC_300SNT";
    /**
     * Request code for the system "enable Bluetooth" dialog, matched again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Extra key put on the ECG result intent so the caller can tell which activity produced the
     * XML.
     */
    private static final String CLASS_NAME = "class_name";

    /**
     * The ECG and ECG_VIEW_MODE values are matched against the DATA_TYPE extra in onCreate, and
     * also passed to createSet to choose between an empty live data set and the loaded yVals.
     */
    public static final String ECG = "ecg";
    public static final String ECG_VIEW_MODE = "ECG_VIEW_MODE";
    private final String SYSTOLIC = "blood_pressure_systolic";
    private final String DIASTOLIC = "blood_pressure_diastolic";
    private final String SPO2 = "spo2";
    private final String PULSE_RATE = "pulse_rate";
    private final String TEMPERATURE = "temperature";
    /**
     * Public extra keys that callers use to launch this activity; the "xml_path" and "xml_name"
     * literals used in onCreate are the same strings as XML_PATH and XML_NAME.
     */
    public static final String DATA_TYPE = "data_type";
    public static final String PATIENT_ID = "patient_id";
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_TYPE = "group_type";
    public static final String XML_NAME = "xml_name";
    public static final String XML_PATH = "xml_path";

    /**
     * Latest measurement values, written by the setters that SpotCallBack calls and read when the
     * send button builds the result. A value of 0 means nothing has been measured yet, and the
     * send button checks this.
     */
    private int systolic = 0;
    private int diastolic = 0;
    private int spO2 = 0;
    private int pulseRate = 0;
    private float temperature = 0;
    /**
     * Loading indicator shown by checkBluetoothEnabled and hidden by stopProgressBar once a
     * connection succeeds or fails.
     */
    ProgressBar progressBar;

    /**
     * Stays null in the vital-sign layout; SpotCallBack uses that to tell whether ECG data can be
     * plotted.
     */
    private LineChart mChart;
    BluetoothSocket bluetoothSocket;
    /**
     * True while blood pressure readings are still coming in (set by OnGetNIBPRealTime, cleared by
     * OnGetNIBPResult). While it is true, the send button refuses to close the screen.
     */
    private boolean isCheckingBloodPressure = false;
    /**
     * Start and end of an ECG recording in the 14-digit "yyyyMMddHHmmss" form. saveECGData puts
     * them into the template's time placeholders.
     */
    private String ecgStartTime = "", ecgFinishTime = "";
    private String patientId = "";
    private String groupId = "";
    private String groupType = "";
    /**
     * Space-separated ECG sample values collected by OnGetECGRealTime. For samples 12 and 15 the
     * string becomes "12 15 ". The send button treats an empty string as no data.
     */
    private String ecgDataStr = "";
    /**
     * Creation time read back from a saved XML file by ECGXmlHandler and shown above the chart in
     * view mode.
     */
    private String xmlCreationDateTime = "";
    /**
     * Counter of live samples since the last ECG start. addEntry uses it to place a second label
     * on every 150th sample.
     */
    private int sec = 0;
    /**
     * Stays null until ECGXmlHandler reaches a digits element. setViewModeChartData uses null to
     * mean "no graph data".
     */
    private ArrayList<String> mECGResultList = null;
    private ArrayList<Entry> yVals = new ArrayList<>(); //x value, y value를 가진 Value가 저장되어 있는 'Entry'를 ArrayList형태로 저장. -> LineDataSet에 넣어주기 위해서.

    Ireader iReader;

    Isender iSender;
    private BluetoothOpertion bluetoothOperation;

    Typeface digitalFont;

    /**
     * Recreated on every successful connection in OnConnected. disconnectAll stops spotCheck
     * before it closes the socket.
     */
    private SpotCallBack spotCallBack;
    private SpotCheck spotCheck;

    /**
     * A new callback and BluetoothOpertion are made on each checkBluetoothEnabled call, so
     * reconnecting always starts from fresh objects.
     */
    private MyBluetoothCallBack bluetoothCallBack;

    /**
     * Output file path in ECG mode and input file path in view mode. writeXMLFile clears it when
     * writing fails, and the send button then finishes without a result.
     */
    String xmlPath = "";
    String xmlName = "";


    public HealForceActivity() {
    }

    /**
     * Reads the extras into fields and then branches on DATA_TYPE. An unknown or empty type shows
     * an error toast and finishes right away. Each branch must call setContentView before it looks
     * up any view, because every later findViewById depends on the chosen layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        // Declared final because the click listeners below capture it and compare it again when
        // building the result.
        final String dataType = intent.getStringExtra(DATA_TYPE);
        patientId = intent.hasExtra(PATIENT_ID) ? intent.getStringExtra(PATIENT_ID) : "";
        groupId = intent.hasExtra(GROUP_ID) ? intent.getStringExtra(GROUP_ID) : "";
        groupType = intent.hasExtra(GROUP_TYPE) ? intent.getStringExtra(GROUP_TYPE) : "";
        if (intent.hasExtra("xml_path")) {
            xmlPath = intent.getStringExtra("xml_path");
        }
        if (intent.hasExtra("xml_name")) {
            xmlName = intent.getStringExtra("xml_name");
        }

        // Only the vital-sign types call initializeDataView, because only that layout has the five
        // value views. View mode never calls initLayout, so no Bluetooth connection is attempted
        // there.
        if (!StringUtil.isEmpty(dataType)) {
            switch (dataType) {
                case SYSTOLIC:
                case DIASTOLIC:
                case TEMPERATURE:
                case SPO2:
                case PULSE_RATE:

                    //기타와의 차별을 위해 색을 부여한다.
                    setContentView(R.layout.activity_heal_force);
                    Button btnGetData = (Button) findViewById(R.id.btn_send_data);
                    final String dateTime = getCurrentDateTime(false); //xml parsing 할 때 사용될 수 있어서 여기서 정의.
                    Log.d(TAG, "onClick: dateTime: " + dateTime);
                    TextView dateTimeTextView = (TextView) findViewById(R.id.date_time);
                    dateTimeTextView.setText(dateTime);

                    //TextView
                    TextView textView_Title = (TextView) findViewById(R.id.layout_measurements).findViewWithTag(dataType);
                    // The title, value and unit views are found by tag, not by id. The tag is the
                    // data type itself, with "_value" or "_unit" added, so the layout's tags must
                    // match the DATA_TYPE strings exactly.
                    textView_Title.setTypeface(Typeface.DEFAULT_BOLD);
                    textView_Title.setText(textView_Title.getText());
                    textView_Title.setTextColor(Color.WHITE);

                    //value 부분
                    TextView textView_Value = (TextView) findViewById(R.id.layout_measurements).findViewWithTag(dataType + "_value");
                    textView_Value.setTextColor(Color.WHITE);
                    digitalFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "DS-DIGII.TTF");
                    textView_Value.setTypeface(digitalFont);

                    //unit 부분
                    TextView textView_Unit = (TextView) findViewById(R.id.layout_measurements).findViewWithTag(dataType + "_unit");
                    textView_Unit.setTextColor(Color.WHITE);

                    ((View) textView_Title.getParent()).setBackgroundColor(getResources().getColor(R.color.colorFormManager)); //detailForm과 같은 color부여.
                    // Logs the incoming extras; it is called again after the result extras are
                    // added, so the log shows both states.
                    printIntent(intent);
                    btnGetData.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Finishing during a blood pressure measurement would return a
                            // half-done reading, so the button only shows a waiting message until
                            // OnGetNIBPResult clears the flag.
                            if (isCheckingBloodPressure) {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_waiting), Toast.LENGTH_SHORT).show();

                            } else {
                                //각각의 데이터 값들은 Field들과 key-value로 결합되어 push이기 때문에 intent에는 key값이 있어야 한다.
                                HealForceData healForceData = new HealForceData(
                                        temperature,
                                        spO2,
                                        systolic,
                                        diastolic,
                                        pulseRate,
                                        dateTime
                                );

                                // The result carries the caller's "PatientID" extra, which is a
                                // different key from PATIENT_ID; it falls back to an empty string
                                // when missing.
                                String value = intent.hasExtra("PatientID") ? intent.getStringExtra("PatientID") : ""; //PatientID가 있는 경우에 가져오게 된다.

                                healForceData.setPatientIDValue(value);
                                //id는 form에서 정의한 대로,
                                intent.putExtra("result_data", healForceData); //clinical value object requirement를 위함.
                                // Each branch puts back the same value that DATA_TYPE already
                                // held, so the key is always present on the returned intent.
                                if (dataType.equals(SYSTOLIC)) {
                                    intent.putExtra(DATA_TYPE, SYSTOLIC);
                                } else if (dataType.equals(DIASTOLIC)) {
                                    intent.putExtra(DATA_TYPE, DIASTOLIC);
                                } else if (dataType.equals(SPO2)) {
                                    intent.putExtra(DATA_TYPE, SPO2);
                                } else if (dataType.equals(PULSE_RATE)) {
                                    intent.putExtra(DATA_TYPE, PULSE_RATE);
                                } else if (dataType.equals(TEMPERATURE)) {
                                    intent.putExtra(DATA_TYPE, TEMPERATURE);
                                }

                                printIntent(intent);
                                // When every value is still 0, no setResult call is made, so the
                                // caller receives the activity's default canceled result instead
                                // of an empty reading.
                                if (temperature == 0 && spO2 == 0 && systolic == 0 && diastolic == 0 && pulseRate == 0) {
                                    //nothing to do
                                } else {
                                    setResult(RESULT_OK, intent);
                                }

                                finish();
                            }

                        }
                    });
                    initLayout(dataType);
                    initializeDataView();

                    break;

                case ECG:
                    setContentView(R.layout.activity_healforce_ecg);
                    Button btnGetData_ecg = (Button) findViewById(R.id.btn_send_data);
                    btnGetData_ecg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //XML 파일 생성 및 경로 설정.
                            if (!StringUtil.isEmpty(ecgDataStr)) {
                                // The "assets" argument makes readXMLFile load the bundled
                                // template and fill its placeholders; it returns the finished XML
                                // text, and writeXMLFile saves it to xmlPath.
                                String xmlStr = readXMLFile("assets");
                                //assets폴더의 경로.
                                writeXMLFile(xmlStr);
                                // An empty xmlPath here means either no path was passed in or the
                                // write failed. In both cases the activity closes without setting
                                // a result.
                                if (StringUtil.isEmpty(xmlPath)) {
                                    finish();
                                    return;
                                }
                                // Returns only the file location and name. The caller reads the
                                // ECG data from the file, not from the intent.
                                intent.putExtra("xml_path", xmlPath);
                                intent.putExtra("xml_name", xmlName);
                                intent.putExtra(CLASS_NAME, "Healforce");
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(HealForceActivity.this, getResources().getString(R.string.msg_no_data_device), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });
                    initLayout(dataType);
                    setLineChart();
                    break;
                // Read-only mode: it hides the connection bar and the send button, turns cancel
                // into a close button, and plots the samples stored in the file at xmlPath.
                case ECG_VIEW_MODE:
                    setContentView(R.layout.activity_healforce_ecg);
                    findViewById(R.id.layout_connect_bluetooth).setVisibility(View.GONE);
                    findViewById(R.id.btn_send_data).setVisibility(View.GONE);
                    Button btnCancelViewMode = (Button) findViewById(R.id.btn_cancel);
                    btnCancelViewMode.setText(getResources().getString(R.string.btn_close));
                    btnCancelViewMode.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel, 0, 0, 0);
                    btnCancelViewMode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    // setLineChart must run before setViewModeChartData, because that method uses
                    // the mChart field assigned here.
                    setLineChart();

                    setViewModeChartData(xmlPath);

                    break;

                default:
                    Toast.makeText(this,
                            getString(R.string.msg_form_data_type_error, dataType),
                            Toast.LENGTH_SHORT).show();
                    finish();

            }
        } else {
            Toast.makeText(this,
                    getString(R.string.msg_form_data_type_error, dataType),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 이 메소드는 Healforce를 Bluetooth를 통해 연결 할 수 있게 다양한 방법을 제시한다.
     * 다양한 방법은 자동연결을 해주는 방법과 클릭 스위치를 이용하여 수동으로 BLuetooth를 연결할 수 있도록 한다. 특히 초기에 자동연결하는 방법은
     * '로딩의 ANimation'을 이용할 수 있도록 하여, 로딩 이용하기 위함이다.
     *
     * @param dataType HealForceActivity에 연결 된 데이터 타입.
     */

    private void initLayout(String dataType) {
        // The reconnect button's tag holds the connection state as "connected" or "disconnected".
        // The click handler here and setTextViewInThread both read it; OnConnected and
        // OnConnectLose set it.
        Button btnReconnectBluetooth = (Button) findViewById(R.id.btn_reconnect);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        progressBar = (ProgressBar) findViewById(R.id.progressbar); //loading animation
        btnReconnectBluetooth.setTag("disconnected");

        // The reset button is wired only for non-ECG types. It blanks the displayed values and
        // zeroes the stored fields, so a later send returns no stale reading.
        if (!dataType.equals(ECG)) {
            Button btnHealforceReset = (Button) findViewById(R.id.btn_reset);
            btnHealforceReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initializeDataView();
                    resetData();
                }
            });
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //다시 블루투스 연결 시도하는 동작.
        btnReconnectBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any existing session is torn down before a reconnect, so only one socket and
                // SpotCheck stay active at a time.
                disconnectAll();
                if (v.getTag() != null & v.getTag().equals("disconnected")) {
                    checkBluetoothEnabled();
                }
            }
        });
        // Connection starts as soon as the layout is ready, with no user action needed.
        checkBluetoothEnabled();
    }

    /**
     * Does nothing when no socket is held, so it can be called repeatedly from onDestroy, the
     * reconnect button and OnConnectLose. The order is: stop SpotCheck, then disconnect the
     * socket, then drop the reference.
     */
    private void disconnectAll() {
        if (bluetoothSocket != null) {
            if (spotCheck != null) {
                spotCheck.Stop();
            }
            bluetoothOperation.disConnect(bluetoothSocket);
            bluetoothSocket = null;
        }
    }

    /**
     * Either connects right away or asks the system to turn the adapter on. In the second case the
     * flow continues in onActivityResult under REQUEST_ENABLE_BLUETOOTH.
     */
    private void checkBluetoothEnabled() {
        progressBar.setVisibility(View.VISIBLE); //checking 중이라는 animation 보여주기
        bluetoothCallBack = new MyBluetoothCallBack();
        bluetoothOperation = new BluetoothOpertion(this, bluetoothCallBack);

        boolean test = bluetoothOperation.isOpen();
        Log.d(TAG, "checkBluetoothEnabled: bluetoothAdapter: " + test);
        if (bluetoothOperation.isOpen()) {
            connectBluetooth();
        } else { //블루투스가 꺼져있을 경우...
            Log.d(TAG, "checkBluetoothEnabled: " + bluetoothOperation.isOpen());
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BLUETOOTH);
        }
    }

    /**
     * 이미 블루투스 디바이스가 존재한다면, devices의 값이 널이 되지 않게 된다. 따라서 HealForce device가
     * 존재하지 않다면, bluetooth adapter의 discovery를 통해 HealForce를 찾도록 한다.
     */
    private void connectBluetooth() {

        // A bonded device whose name matches is connected directly. Otherwise discovery is
        // started, and MyBluetoothCallBack.OnFindDevice connects the first matching device it
        // finds.
        Set<BluetoothDevice> devices = bluetoothOperation.getBondedDevices();
        boolean containHealForce = false;
        if (devices != null && devices.size() > 0) {
            for (BluetoothDevice device : devices) {
                if (device != null && !StringUtil.isEmpty(device.getName()) &&
                        device.getName().equals(DEVICE_NAME)) {
                    containHealForce = true;
                    // Discovery is stopped before connecting; only the first bonded device with
                    // the matching name is used.
                    bluetoothOperation.stopDiscovery(); //연결하기 전에 discovery 종료.
                    bluetoothOperation.connect(device);
                    break;
                }
            }
            if (!containHealForce) {
                bluetoothOperation.discovery();

            }
        } else {
            bluetoothOperation.discovery();
        }
    }


    /**
     * Declining to enable Bluetooth closes the activity, because no data can be read without it.
     * Other result codes are left unhandled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BLUETOOTH:
                if (resultCode == RESULT_OK) {
                    //기기가 bluetooth가 통신에 동의
                    if(!bluetoothOperation.isOpen())
                        bluetoothOperation.open();
                    connectBluetooth();
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_not_available_bluetooth), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Resets all five value views to the placeholder text and the digital font. The reset button
     * calls this together with resetData so the screen and the stored fields stay in step.
     */
    private void initializeDataView() {

        TextView systolicTextView = (TextView) findViewById(R.id.systolic);
        TextView diastolicTextView = (TextView) findViewById(R.id.diastolic);
        TextView spo2TextView = (TextView) findViewById(R.id.spO2);
        TextView pulseRateTextView = (TextView) findViewById(R.id.pulse_rate);
        TextView temperatureTextView = (TextView) findViewById(R.id.temper);

        //각각의 값을 초기화 하는 부분.
        systolicTextView.setText(getString(R.string.data_initialize));
        diastolicTextView.setText(getString(R.string.data_initialize));
        spo2TextView.setText(getString(R.string.data_initialize));
        pulseRateTextView.setText(getString(R.string.data_initialize));
        temperatureTextView.setText(getString(R.string.data_initialize));

        //initializing 되어야 하는 값들을 DS-Digital 형태로 바꿔줌.
        Typeface digitalFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "DS-DIGII.TTF");
        systolicTextView.setTypeface(digitalFont);
        diastolicTextView.setTypeface(digitalFont);
        spo2TextView.setTypeface(digitalFont);
        pulseRateTextView.setTypeface(digitalFont);
        temperatureTextView.setTypeface(digitalFont);
    }

    /**
     * true gives the 14-digit "yyyyMMddHHmmss" form stored in the XML and read back by
     * ECGXmlHandler; false gives the dotted form shown to the user.
     */
    public String getCurrentDateTime(boolean isXmlParsing) {
        Date currentDateTime = Calendar.getInstance().getTime();
        SimpleDateFormat dateTimeFormat;
        if (isXmlParsing) {
            dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        } else {
            dateTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        }
        String currentDateTimeString = dateTimeFormat.format(currentDateTime);
        return currentDateTimeString;
    }

    /**
     * Returning false means the activity itself consumes no touches that its views did not handle.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        Log.i("Entry selected", e.toString());
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    /**
     * Logs each extra as key and value. Any exception while reading the bundle is logged and
     * swallowed, so a debug dump never stops the caller.
     */
    public void printIntent(Intent i) {
        try {
            Log.d("HealForceActivity: ", "-------------------------------------------------------");
            Log.d("HealForceActivity: ", "intent = " + i);

            if (i != null) {

                Bundle extras = i.getExtras();

                Log.d("HealForceActivity: ", "extras = " + extras);

                if (extras != null) {
                    Set keys = extras.keySet();

                    Log.d("HealForceActivity: ", "++ bundle key count = " + keys.size());

                    for (String key : extras.keySet()) {
                        Log.d("HealForceActivity: ", "key=" + key + " : " + extras.get(key));

                    }
                }
            }
        } catch (Exception ex) {
            Log.d("HealForceActivity: ", " error: " + ex);

        } finally {
            Log.d("HealForceActivity: ", "-------------------------------------------------------");
        }
    }


    /**
     * Receives SpotCheck's events and turns them into stored values and view updates. The events
     * may arrive off the UI thread, so every view change goes through the runOnUiThread helpers.
     */
    private class SpotCallBack implements ISpotCheckCallBack {
        private final String TAG = SpotCallBack.class.getCanonicalName();
        /**
         * Passed as the digitalFont argument to setTextViewInThread so that measured values use
         * the digital font; inside this class it hides the outer Typeface field of the same name.
         */
        private final boolean digitalFont = true;
        /**
         * Number of samples received since the last ECG start; zero marks the first packet of a
         * recording.
         */
        private int ecgCount = 0;



        /**
         * On link loss the reconnect button is tagged "disconnected" before its text is set, so
         * setTextViewInThread gives it the refresh icon. disconnectAll then releases the socket.
         */
        public void OnConnectLose() {
            makeToastInThread(getApplicationContext(), getString(R.string.msg_disconnected_bluetooth));
            Button btnReconnect = (Button) findViewById(R.id.btn_reconnect);
            btnReconnect.setTag("disconnected");
            setTextViewInThread(btnReconnect, getString(R.string.msg_disconnected_bluetooth), false);
            disconnectAll();

        }

        public void OnGetDeviceID(String Device_ID) {

        }

        public void OnGetDeviceVer(int Hardware_Major, int Hardware_Minor,
                                   int Software_Major, int Software_Minor, int Cpld_Major,
                                   int Cpld_Minor) {

        }

        /**
         * A start event clears everything from the previous recording (second counter, sample
         * count, stored samples and chart), so a new recording never mixes with old data.
         */
        public void OnGetECGAction(boolean isStart) { //ECG가 getting data한다는 action에 대해서, start를 했을 경우에는 true로 오고, stop을 했을 경우에는 false로 받는다.
            Log.d(TAG, "OnGetECGAction: ECG Action: " + isStart);

            if (mChart != null) {
                if (isStart) {
                    sec = 0; //x축 초 단위 label을 0부터 다시 찍기 위해 초기화.
                    ecgCount = 0;
                    ecgDataStr = "";
                    // The label shows a loading message with the start time until OnGetECGResult
                    // replaces it with the result.
                    setTextViewInThread((TextView) findViewById(R.id.text_line_graph), getString(R.string.loading) + " " + getCurrentDateTime(false), false);
                    clearChartInThread(); //만일 그전의 chart들이 존재한다면 chart 초기화
                }
            } else {
                makeToastInThread(getApplicationContext(), getString(R.string.msg_not_ecg_view));
            }
        }

        public void OnGetECGRealTime(BaseDate.ECGData hspobj,
                                     int HR_Data, boolean leadOff, int Sequence_No, int Total_Frames) {
            // The start time is taken from the first real-time packet. When mChart is null,
            // ecgCount never increases, so each packet overwrites it.
            if (ecgCount == 0) {
                Log.d(TAG, "OnGetECGRealTime: START!!!!!!!!!!!!!!!!");
                ecgStartTime = getCurrentDateTime(true);
            }
            if (mChart != null) {
                // Each wave sample is both plotted and appended to ecgDataStr; the chart and the
                // saved XML therefore hold the same sequence.
                List<BaseDate.Wave> waveList = hspobj.data;
                for (int i = 0; i < waveList.size(); i++) {
                    int str = waveList.get(i).data;
                    feedMultiple(str);
                    ecgCount++;
                    ecgDataStr += String.valueOf(str) + " ";
                }
            }
        }

        /**
         * The end time is recorded before the text is built, so saveECGData has a finish time once
         * a result arrives. Result codes 0 to 15 each map to their own string resource; any other
         * code uses the last one.
         */
        public void OnGetECGResult(int Result, int Heart) {
            ecgFinishTime = getCurrentDateTime(true);
            String resultStr;
            TextView textView = (TextView) findViewById(R.id.text_line_graph);
            switch (Result) {
                case 0:
                    resultStr = getResources().getString(R.string.msg_ECG_result_0);
                    break;
                case 1:
                    resultStr = getResources().getString(R.string.msg_ECG_result_1);
                    break;
                case 2:
                    resultStr = getResources().getString(R.string.msg_ECG_result_2);
                    break;
                case 3:
                    resultStr = getResources().getString(R.string.msg_ECG_result_3);
                    break;
                case 4:
                    resultStr = getResources().getString(R.string.msg_ECG_result_4);
                    break;
                case 5:
                    resultStr = getResources().getString(R.string.msg_ECG_result_5);
                    break;
                case 6:
                    resultStr = getResources().getString(R.string.msg_ECG_result_6);
                    break;
                case 7:
                    resultStr = getResources().getString(R.string.msg_ECG_result_7);
                    break;
                case 8:
                    resultStr = getResources().getString(R.string.msg_ECG_result_8);
                    break;
                case 9:
                    resultStr = getResources().getString(R.string.msg_ECG_result_9);
                    break;
                case 10:
                    resultStr = getResources().getString(R.string.msg_ECG_result_10);
                    break;
                case 11:
                    resultStr = getResources().getString(R.string.msg_ECG_result_11);
                    break;
                case 12:
                    resultStr = getResources().getString(R.string.msg_ECG_result_12);
                    break;
                case 13:
                    resultStr = getResources().getString(R.string.msg_ECG_result_13);
                    break;
                case 14:
                    resultStr = getResources().getString(R.string.msg_ECG_result_14);
                    break;
                case 15:
                    resultStr = getResources().getString(R.string.msg_ECG_result_15);
                    break;
                default:
                    resultStr = getResources().getString(R.string.msg_ECG_result_16);
            }
            //recording이 끝나면, 측정이 완료되면 text, time 정보 추가해주기.
            setTextViewInThread(textView, getString(R.string.result) + ": " + resultStr + "        " +
                    getString(R.string.heart_rate) + ": " + Heart, false);
        }

        //hear pulse rate, blood pressure measuring value.
        public void OnGetNIBPRealTime(boolean isHR, int Value) { //blood pressure measuring 하고 있을 때 발생하는 event -> 측정되는 값 저장.
            // Interim cuff values go into the systolic view, while the diastolic view shows the
            // placeholder until the final result arrives.
            TextView systolicIntermediaryTextView = (TextView) findViewById(R.id.systolic);
            TextView diastolicIntermediaryTextView = (TextView) findViewById(R.id.diastolic);

            setTextViewInThread(systolicIntermediaryTextView, String.valueOf(Value), digitalFont);
            setTextViewInThread(diastolicIntermediaryTextView, getString(R.string.data_initialize), digitalFont);
            isCheckingBloodPressure = true;
        }

        public void OnGetNIBPResult(boolean Arrhythmia, int PR, int MAP,
                                    int SBP, int DBP, int NIBP_Grade, int status) { //Result 값
            // Final pressures are stored and displayed, and the busy flag is cleared so the send
            // button works again.
            TextView systolicTextView = (TextView) findViewById(R.id.systolic);
            TextView diastolicTextView = (TextView) findViewById(R.id.diastolic);

            setTextViewInThread(systolicTextView, String.valueOf(SBP), digitalFont);
            setTextViewInThread(diastolicTextView, String.valueOf(DBP), digitalFont);
            setSystolic(SBP);
            setDiastolic(DBP);
            isCheckingBloodPressure = false;
        }

        public void OnGetNIBPMode(int mode) {
        }

        public void OnGetNIBPAction(int NIBP_Action_Status) {
        }

        public void OnGetNIBPStatus(int Battery, int Calibrate,
                                    int Error_State, int Error_ST, int Working) {
        }

        public void OnGetSpO2Wave(List<BaseDate.Wave> wave) {
        }

        public void OnGetSpO2Param(int Saturation, int BPM,
                                   float Perfusion, boolean PulseFlag, int Status) {
            TextView spO2TextView = (TextView) findViewById(R.id.spO2);
            TextView pulseRateTextView = (TextView) findViewById(R.id.pulse_rate);

            // Values are stored only when PulseFlag is true. Otherwise the screen shows
            // placeholders, but the last valid stored values stay in place and can still be sent.
            if (PulseFlag) { //ture값을 받았을 때에는 즉 1은 손가락이 soo2에 deteced 되었을 때임.
                setTextViewInThread(spO2TextView, String.valueOf(Saturation), digitalFont);
                setTextViewInThread(pulseRateTextView, String.valueOf(BPM), digitalFont);
                setSpO2(Saturation);
                setPulseRate(BPM);
            } else {
                setTextViewInThread(spO2TextView, getString(R.string.data_initialize), digitalFont);
                setTextViewInThread(pulseRateTextView, getString(R.string.off), digitalFont);
            }
        }

        public void OnGetSpO2Status(int twentieth, int fifteenth,
                                    int tenth, int fifth, int probe_status) {
        }


        /**
         * The view is found by the same tag that onCreate builds from TEMPERATURE plus "_value".
         * The value is stored no matter what the action, probe or status arguments say.
         */
        public void OnGetTmp(boolean Temper_Action, boolean Tmp_Probe, float temperature_value,
                             int temperature_Status, int temperature_Grade) {
            //측정된 체온 값을 화면에 표시하고 저장한다.
            TextView temperatureTextView = (TextView) findViewById(R.id.layout_measurements).findViewWithTag(TEMPERATURE + "_" + "value");
            setTextViewInThread(temperatureTextView, String.valueOf(temperature_value), digitalFont);
            setTemperature(temperature_value);
        }

        public void OnGetTmpStatus(int twentieth, int fifteenth,
                                   int tenth, int fifth, int probe_status) {
        }

        public void OnGetGlu(float glucose, int pollingExpiry) {
        }

        public void OnGetGluStatus(int iReagent, int elementReRequest,
                                   int Elementstatus, int BG_status, int MeterMode) {
        }

        public void OnGetPowerOff() {
        }

    }

    /**
     * Clears the chart and rebuilds its empty LineData through setLineChart. Without that rebuild,
     * mChart.getData() would be null after clear(), and addEntry would drop every later sample.
     */
    private void clearChartInThread() {
        // Posted straight from the calling thread, like the samples, so it lands before them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mChart.getData() != null) {
                    mChart.clear();
                    setLineChart();
                }
            }
        });
    }


    /**
     * Applies text on the UI thread. Buttons also get styled from their tag: "connected" removes
     * the icon and disables the button, and "disconnected" shows the refresh icon. Because each
     * call goes through a new thread first, its order relative to runnables posted directly is not
     * fixed.
     */
    private void setTextViewInThread(final TextView textView, final String string, final boolean digitalFont) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run: text view  왜 널이니: " + String.valueOf(textView));
                        // A null view (for example an ECG view looked up in the vital-sign layout)
                        // produces a toast instead of a crash.
                        if (textView != null) {
                            if (textView instanceof Button) {
                                if (textView.getTag() != null && textView.getTag().equals("connected")) {
                                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    textView.setEnabled(false);
                                } else if (textView.getTag() != null && textView.getTag().equals("disconnected")) {
                                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh, 0, 0, 0);

                                }
                                textView.setTextAppearance(HealForceActivity.this, android.R.style.TextAppearance_Medium);
                                textView.setTextColor(getResources().getColor(R.color.heal_force_msg_text));
                            }
                            textView.setText(string);
                            if (digitalFont) {
                                Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "DS-DIGII.TTF");
                                textView.setTypeface(tf);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.msg_healforce_check_view, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shows a toast from any thread by going through a short-lived thread to runOnUiThread.
     */
    private void makeToastInThread(final Context context, final String string) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Hides the loading indicator from callback threads; both OnConnected and OnConnectFail call
     * it.
     */
    private void stopProgressBar() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

            }
        }).start();
    }

    /**
     * Receives connection events from BluetoothOpertion. A successful connection hands the
     * socket's streams to a new SpotCheck, which is the only source of the measurement callbacks.
     */
    public class MyBluetoothCallBack implements IBluetoothCallBack {
        private String TAG = MyBluetoothCallBack.class.getCanonicalName();
        /**
         * Holds the found device's string form for logging only; it is logged before it is
         * assigned, so the log line shows the previous value.
         */
        private String device = "";

        @Override
        public void OnConnected(BluetoothSocket bluetoothSocket) {
            Log.d(TAG, "OnConnected: success");
            makeToastInThread(getApplicationContext(), getString(R.string.msg_connected_device));
            // The SpotCallBack must exist before SpotCheck is constructed, because it is passed in
            // as SpotCheck's listener.
            spotCallBack = new SpotCallBack();

            try {
                stopProgressBar(); // loading animation을 멈추게 함.
                // The socket is stored before the streams are opened so that disconnectAll can
                // release it even if getting the streams throws.
                setBluetoothSocket(bluetoothSocket); //set bluetoothSocket
                Button btnReconnect = (Button) findViewById(R.id.btn_reconnect);
                btnReconnect.setTag("connected");
                setTextViewInThread(btnReconnect, getString(R.string.msg_connected_bluetooth) + ":  " + DEVICE_NAME, false);
                InputStream is = bluetoothSocket.getInputStream();
                OutputStream os = bluetoothSocket.getOutputStream();
                iReader = new BLUReader(is); //BLUReader
                iSender = new BLUSender(os); //BLUSender 초기화.
                // A new SpotCheck is created on every connection, bound to this socket's reader
                // and sender.
                spotCheck = new SpotCheck(iReader, iSender, spotCallBack);
                Log.d(TAG, "OnConnected: spotCheck created");
                // Measurement callbacks begin to arrive only after Start. An IOException while
                // getting the streams is logged, and no SpotCheck is started.
                spotCheck.Start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void OnConnectFail(String err) {
            Log.d(TAG, "OnConnectFail: " + err);
            stopProgressBar();
            makeToastInThread(getApplicationContext(), getString(R.string.msg_connection_failed));
        }

        @Override
        public void OnException(int err) {
            Log.d(TAG, "OnException: " + err);
        }

        @Override
        public void OnFindDevice(BluetoothDevice device) {
            //블루투스 장치를 찾았을 때 불리어지는 method. device라는 데이터 정보를 담은 device를 받는다.
            Log.d(TAG, "OnFindDevice: " + device);
            // Only an exact name match is used. Discovery is stopped before connecting, as in
            // connectBluetooth.
            if (device != null && device.getName() != null && device.getName().equals(DEVICE_NAME)) {
                Log.d(TAG, "OnFindDevice: device Name: " + this.device);
                this.device = String.valueOf(device);
                bluetoothOperation.stopDiscovery();
                bluetoothOperation.connect(device); //블루투스 장치를 찾았고, 또한 Bluetooth 연결을 위해.... connect를 적용하기.
            }
        }

        @Override
        public void OnDiscoveryCompleted(List<BluetoothDevice> devices) {

            Log.d(TAG, "OnDiscoveryCompleted: ");
        }
    }

    /**
     * These setters are called from SpotCallBack and fill the fields that the send button packs
     * into HealForceData.
     */
    public void setTemperature(float value) {
        this.temperature = value;

    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;

    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public void setSpO2(int spO2) {
        this.spO2 = spO2;

    }

    public void setPulseRate(int pulseRate) {
        this.pulseRate = pulseRate;

    }//spotcheck로부터 데이터 값을 얻어와서 set하도록 하기.


    @Override
    protected void onDestroy() {
        disconnectAll();
        super.onDestroy();
    }

    /**
     * Stored so that disconnectAll and onDestroy can close the connection later.
     */
    public void setBluetoothSocket(BluetoothSocket bluetoothSocket) {
        this.bluetoothSocket = bluetoothSocket;
    }

    /**
     * Zeroing every field makes the send button skip setResult until a new reading comes in.
     */
    public void resetData() {
        temperature = 0;
        systolic = 0;
        diastolic = 0;
        spO2 = 0;
        pulseRate = 0;
    }


    /**
     * Builds the chart around an empty LineData, so that addEntry always finds data to add to. It
     * also sets a fixed left-axis range of -50 to 300 with 24 forced labels, which draws an even
     * grid; the labels themselves are hidden.
     */
    private void setLineChart() {
        Resources resource = getResources();
        mChart = (LineChart) findViewById(R.id.chart_real);
        mChart.setDescription(" ");
        mChart.setNoDataText(getResources().getString(R.string.no_data_for_graph));

        // enable touch gestures
        mChart.setTouchEnabled(true);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);

        // set an alternative background color
        mChart.setGridBackgroundColor(resource.getColor(R.color.red));
        mChart.setDrawBorders(true);
        // 최 바깥 border 선
        mChart.setBorderColor(resource.getColor(R.color.red));

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(false);

        // add empty data
        LineData data = new LineData();
        data.setValueTextColor(resource.getColor(R.color.colorTextDark));
        mChart.setData(data);

        // get lengend object
        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_RIGHT);
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(resource.getColor(R.color.colorTextDark));
        l.setTextSize(15f);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextColor(resource.getColor(R.color.colorTextDark));
        xAxis.setDrawGridLines(true);
        xAxis.setEnabled(true);
        xAxis.setGridColor(resource.getColor(R.color.red));
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawLabels(true);
        // Labels are spaced out and four of every five are skipped, to avoid crowding at high
        // sample density.
        xAxis.setSpaceBetweenLabels(5);
        xAxis.setLabelsToSkip(4);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setSpaceTop(10f);
        leftAxis.setAxisLineColor(resource.getColor(R.color.red));
        leftAxis.setGridColor(resource.getColor(R.color.red));
        leftAxis.setZeroLineColor(resource.getColor(R.color.red));
        leftAxis.setAxisMaxValue(300f);
        leftAxis.setAxisMinValue(-50f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setXOffset(10);
        leftAxis.setEnabled(true);
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawTopYLabelEntry(false);
        leftAxis.setLabelCount(24, true);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setAxisLineColor(resource.getColor(R.color.red));
        rightAxis.setAxisLineColor(resource.getColor(R.color.red));
        rightAxis.setGridColor(resource.getColor(R.color.red));
        rightAxis.setZeroLineColor(resource.getColor(R.color.red));

        // The right axis is disabled, but createSet ties the data sets to it, so its -10 to 260
        // range applies to how the line is drawn.
        rightAxis.setEnabled(false);
        rightAxis.setAxisMaxValue(260f);
        rightAxis.setAxisMinValue(-10f);
        rightAxis.setDrawGridLines(true);
        rightAxis.setDrawAxisLine(true);
        rightAxis.setDrawLabels(true);
    }

    /**
     * Appends one live sample. The x index is the current entry count of data set 0, and a label
     * is added in step with each entry so the label count and entry count stay equal.
     */
    private void addEntry(float data) {
        if (mChart == null) {
            Log.d(TAG, "addEntry: 수다시");
            // Builds the chart if it is missing, so a sample never meets a null chart.
            setLineChart();
        }
        //본래 만들어진 LineData 메소드를 가져옴. lineData가 거의 인터페이스 형태라고 생각하면 된다.
        LineData lineData = mChart.getData();

        if (lineData != null) {
            ILineDataSet iLineDataSet = lineData.getDataSetByIndex(0); //iLineDataSet에 0번째 index에 위치한 set 요소를 가져옴.
            // The first sample after a clear creates the live data set, which starts with no
            // values.
            if (iLineDataSet == null) {
                //lineData의 dataSetByIndex 값이 null일 때 iLineDataSet set을 새로 만들도록 한다.
                //새로만든 라인의 모양새를 잡고,
                iLineDataSet = createSet(ECG);
                lineData.addDataSet(iLineDataSet);
            }
            Entry entry = new Entry(data, iLineDataSet.getEntryCount());
            //150개 값마다 x축에 초 단위 label을 찍어준다.
            if (sec % 150 == 0) {
                // One label every 150 samples: sec 0 gives "0", 150 gives "1", 300 gives "2", and
                // every other sample gives a blank label.
                lineData.addXValue(String.valueOf(sec / 150));

            } else {
                lineData.addXValue(" ");
            }

            lineData.addEntry(entry, 0); //entry를 add 시켜줌.
            sec++;
            mChart.notifyDataSetChanged();
            // The window shows at most 750 samples (five 150-sample label steps) and at least 450.
            // Moving to the label count minus 751 keeps the newest samples in view; after 1000
            // samples the view starts at 249.
            mChart.setVisibleXRangeMaximum(FIVE_SECONDS_X_NUM);
            mChart.setVisibleXRangeMinimum(450);
            mChart.moveViewToX(lineData.getXValCount() - (FIVE_SECONDS_X_NUM + 1));
        }
    }

    /**
     * The ECG key gives an empty set that addEntry fills live. Any other key wraps the shared
     * yVals list that setViewModeChartData fills. Both sets get the same black line styling, with
     * no circles and no value labels.
     */
    private LineDataSet createSet(String key) {
        LineDataSet dataset;

        if(key.equals(ECG)) {
            dataset = new LineDataSet(null, getResources().getString(R.string.ecg_real_time_data));
        }
        else {
            dataset = new LineDataSet(yVals, getResources().getString(R.string.ecg));

        }
        dataset.setAxisDependency(YAxis.AxisDependency.RIGHT); //right에 띄울 것이냐, left에 띄울 것이냐, 어떻게 배치시키느냐에 대한 문제
        dataset.setColor(Color.BLACK); //x축과 밀접하게 연결.
        dataset.setLineWidth(2f); //line 의 width
        dataset.setCircleRadius(0f); //어떻게 보면 dot 같은데, 그것을 회색이라고 생각하면 된다, 크기에 따라서 그 크기가 증가하게 된다.
        dataset.setFillAlpha(65);
        dataset.setFillColor(Color.BLACK); //inside fill color
        dataset.setHighLightColor(Color.rgb(244, 117, 117));
        dataset.setValueTextColor(getResources().getColor(R.color.red));
        dataset.setValueTextSize(20f); //데이터값의 text 크기

        dataset.setDrawValues(false);//값이 출력되는것을 제한.
        return dataset;
    }

    /**
     * Posts each sample straight from the calling thread so the samples reach the chart in the
     * order they arrived.
     */
    private void feedMultiple(final float value) {
        // Posted straight from the calling thread so that samples reach the chart in order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addEntry(value);
            }
        });

    }

    /**
     * readXMLFile fills mECGResultList and xmlCreationDateTime as a side effect; its return value
     * is not used here.
     */
    private void setViewModeChartData(String xmlPath) {

        readXMLFile(xmlPath);
        if (mECGResultList == null) {
            Toast.makeText(this, getString(R.string.no_data_for_graph), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<String> xVals = new ArrayList<>();
        for (int i = 0; i < mECGResultList.size(); i++) {
            // Same labelling as the live chart: index 0 gives "0", 150 gives "1", and other
            // indexes give a blank label.
            if (i % 150 == 0) {
                xVals.add(String.valueOf(i / 150));
            } else {
                xVals.add(" ");
            }
        }
        for (int i = 0; i < mECGResultList.size(); i++) {
            // Empty tokens, such as those produced by doubled spaces, are plotted as 0; each
            // value's x index is its position in the list.
            yVals.add(new Entry(Float.valueOf(StringUtil.isEmpty(mECGResultList.get(i)) ? "0" : mECGResultList.get(i)), i));
        }

    /* create a new chart object */
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(createSet(ECG_VIEW_MODE));
        // With 1500 samples, value is 2 and the visible maximum becomes 0.5; with 750 samples it
        // becomes 1.
        float value = (float) xVals.size() / 750;
        mChart.setVisibleXRangeMaximum(1 / value);
        LineData data = new LineData(xVals, dataSets);
        mChart.setData(data);
        mChart.moveViewToX(data.getXValCount() - (FIVE_SECONDS_X_NUM + 1));
        ((TextView) findViewById(R.id.text_line_graph)).setText(xmlCreationDateTime);

    }

    /**
     * Fills each "$$" placeholder in the template with its measurement value. Each replacement
     * runs only when that placeholder occurs. replaceAll treats the first argument as a regular
     * expression, which is why the dollar signs are escaped.
     */
    private String saveECGData(String xmlString) {
        //xml 템플릿의 "$$" 형태의 문자열을 실제 값으로 바꿔준다.

        if (xmlString.contains("$$uuid")) { //replaceAll은 정규표현식을 사용하므로 $를 escape 한다.
            // A new random UUID is generated on every save, so each saved file gets a different
            // identifier.
            xmlString = xmlString.replaceAll("\\$\\$uuid", String.valueOf(UUID.randomUUID()));
        }
        if (xmlString.contains("$$time_low")) {
            xmlString = xmlString.replaceAll("\\$\\$time_low", String.valueOf(ecgStartTime));
        }
        if (xmlString.contains("$$time_high")) {
            // If no ECG result arrived, the save time is used as the end time.
            if (StringUtil.isEmpty(ecgFinishTime)) {
                ecgFinishTime = getCurrentDateTime(true);
                //만일 ECG finishTime이 생기지 않았다면 현재시간을 넣어주도록 한다.
            }
            xmlString = xmlString.replaceAll("\\$\\$time_high", String.valueOf(ecgFinishTime));
        }
        if (xmlString.contains("$$patient_id")) {
            xmlString = xmlString.replaceAll("\\$\\$patient_id", patientId);
        }
        if (xmlString.contains("$$group_id")) {
            // The group placeholder becomes the type and the id joined by "^"; for example, type
            // "A" and id "7" give "A^7".
            xmlString = xmlString.replaceAll("\\$\\$group_id", groupType + "^" + groupId);
        }
        if (xmlString.contains("$$data")) {
            xmlString = xmlString.replaceAll("\\$\\$data", ecgDataStr);
        }

        return xmlString;

    }


    /**
     * The literal "assets" reads the bundled ecg_hl7.xml line by line, fills it, and returns the
     * text. Any other value is treated as a file path, parsed for samples, and returns an empty
     * string. I/O errors are logged, and the caller gets whatever was built so far.
     */
    private String readXMLFile(String path) {
        String result = "";
        try {
            if (path.equals("assets")) {
                //assets의 xml 템플릿을 읽어서 측정값을 채워 넣는다.
                StringBuffer sb = new StringBuffer();
                InputStream is = getApplicationContext().getAssets().open("ecg_hl7.xml");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String str = reader.readLine();
                while (str != null) {
                    // readLine drops line endings, so "\n" is added back to keep the template's
                    // line structure.
                    sb.append(str + "\n");
                    str = reader.readLine();
                }
                result = sb.toString();
                result = saveECGData(result);
                reader.close();
            } else {
                //저장된 xml 파일에서 ECG 데이터를 읽어온다.
                File file = new File(path);
                FileInputStream fis = new FileInputStream(file);
                try {
                    // The handler throws MySAXTerminatorException once the samples have been read.
                    // That subclass must be caught before SAXException, and here it means success
                    // rather than failure.
                    DocsetUtil.SaxParser.parse(fis, new ECGXmlHandler());
                } catch (MySAXTerminatorException e) {
                    Log.d(TAG, "readXMLFile: Finish Read" + mECGResultList.size());
                } catch (SAXException e) {
                    e.printStackTrace();
                } finally {
                    fis.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 750 samples equal five of the 150-sample label steps used in addEntry and
     * setViewModeChartData.
     */
    private static final float FIVE_SECONDS_X_NUM = 750;

    /**
     * Collects the text of the first digits element and stops parsing right after it. The handler
     * also turns the value attribute of any low element into the creation time shown in view mode.
     */
    private class ECGXmlHandler extends DefaultHandler {
        boolean isDigits = false;
        ArrayList<String> stringList = new ArrayList<>();

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            if ("low".equals(qName)) {
                String value = attributes.getValue("value");
                // Takes the first 12 characters in yyyyMMddHHmm order, as getCurrentDateTime(true)
                // produces, and formats them as "yyyy-MM-dd HH:mm". A shorter value makes
                // substring throw.
                xmlCreationDateTime = value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6, 8) + " " + value.substring(8, 10) + ":" + value.substring(10, 12);
            }
            if ("digits".equals(qName)) {
                isDigits = true;
                // The list is created here, so mECGResultList stays null when the file has no
                // digits element.
                mECGResultList = new ArrayList<>();
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if ("digits".equals(qName)) {
                isDigits = false;
                // SAX may deliver one element's text in several chunks, so the chunks are joined
                // first. Trimming removes the trailing space that OnGetECGRealTime left, and the
                // result is split on single spaces.
                String res = TextUtils.join("",stringList).trim();
                mECGResultList.addAll(Arrays.asList(res.split(" ")));
                //필요한 데이터를 다 읽었으므로 parsing을 중단한다.
                throw new MySAXTerminatorException();
            }
        }

        //Parsing SAX Handling
        public void characters(char ch[], int start, int length) throws SAXException {
            // Text is collected only inside digits; text outside it is ignored.
            if (isDigits) {
                stringList.add(new String(ch, start, length));
            }
        }
    }

    /**
     * Thrown only to stop parsing early once the samples are read; readXMLFile catches it as the
     * normal end.
     */
    public class MySAXTerminatorException extends SAXException {

    }

    /**
     * Writes the text with the platform default charset. Any failure clears xmlPath, which tells
     * the send button to finish without returning a file.
     */
    private void writeXMLFile(String xmlString) {
        try {
            OutputStream os = new FileOutputStream(xmlPath);
            try {
                os.write(xmlString.getBytes());
            } finally {
                os.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            xmlPath = "";
        } catch (IOException e) {
            e.printStackTrace();
            xmlPath = "";
        }


    }
}
