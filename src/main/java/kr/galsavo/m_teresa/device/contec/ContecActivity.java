/*
 * Base activity for screens that read one measurement from a Bluetooth health device and hand it
 * back to the caller. A subclass calls setConditions with its layout and a data type. That method
 * reads the launching intent, picks a view-only or measuring mode, and, when measuring, has
 * initLayout attach listeners to views found by tag. The GET_DATA button clears the result views
 * and starts pairing through PairDeviceDialog. getResult then receives each result map, compares
 * its receive_number with per-device codes, writes views through makeInThread and stores values as
 * extras on mIntent, which the USE_DATA button returns with setResult. All of these share mIntent,
 * mClassName, mDataType and mLinearLayout, and the isResult flag controls whether a connection
 * failure is shown.
 */
package kr.galsavo.m_teresa.device.contec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import java.util.HashMap;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.device.ECGWaveform;
import kr.galsavo.m_teresa.utils.StringUtil;

/**
 * Device behaviour is chosen by substring tests on the launching component's class name, so one
 * base class serves every device screen and the first matching branch of each if/else chain wins.
 */
public class ContecActivity extends Activity {
    private static final String TAG = ContecActivity.class.getName();

    /**
     * View tags looked up with findViewWithTag. Suffixes are appended to a data type, so
     * "temperature" + RESULT gives the tag "temperature_result".
     */
    private static final String MSG_FAILED = "msg_failed";
    private static final String GET_DATA = "_get_data";
    private static final String CLOSE = "_close";
    private static final String USE_DATA = "_use_data";
    private static final String PROGRESS_BAR = "_progressbar";
    private static final String PAIR_DEVICE = "_pair_device";
    private static final String DATE_TIME = "_date_time";
    private static final String RESULT = "_result";

    /**
     * Request code checked in onActivityResult. Whatever starts the enable-Bluetooth request must
     * use this value for scanning to follow.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * receive_number values that getResult treats as a successful reading for each device family.
     */
    private static final int RECEIVE_NUMBER_BLOOD_PRESSURE = 70;

    /**
     * receive_number values that getResult treats as "no new data". Temperature and glucose both
     * use 7; the class-name branch decides which one applies.
     */
    private static final int NO_NEW_DATA_TEMPERATURE = 7;
    private static final int NO_NEW_DATA_WEIGHT = 6;
    private static final int NO_NEW_DATA_GLUCOSE_BG01 = 7;
    private static final int NO_NEW_DATA_SP02_CMS50D = 4;
    private static final int NO_NEW_DATA_PULMOMETER = 2;

    /**
     * Temperature accepts either 1 or 2 as success, so a low-battery reading is still shown and
     * returned.
     */
    private static final int RECEIVE_NUMBER_TEMPERATURE_LOW_BATTERY = 2;
    private static final int RECEIVE_NUMBER_TEMPERATURE = 1;
    private static final int RECEIVE_NUMBER_WEIGHT = 2;
    private static final int RECEIVE_NUMBER_SPO2_CMS50E = 24;
    private static final int RECEIVE_NUMBER_SPO2_CMS50D = 5;
    private static final int RECEIVE_NUMBER_GLUCOSE_BG01 = 1;
    private static final int RECEIVE_NUMBER_URINE = 5;
    private static final int RECEIVE_NUMBER_FETAL_DOPPLER = 145;
    private static final int RECEIVE_NUMBER_PULMOMETER = 1;
    /**
     * ECG shares -1 with the default failNumber. Because success is checked first, a
     * receive_number of -1 on an ECG screen always takes the success path.
     */
    private static final int RECEIVE_NUMBER_ECG = -1;

    private LinearLayout mLinearLayout;

    private PairDeviceDialog mPairDeviceDialog;

    private ECGWaveform mECGWaveform;

    /**
     * Full class name of the launching component, used in every device decision through
     * contains().
     */
    private String mClassName;
    /**
     * Selects which tagged result view is read and reset. setConditions can replace it with the
     * "data_type" intent extra.
     */
    private String mDataType;
    private ProgressBar mProgressBar;
    /**
     * True once a non-null result map has been handled since the last GET_DATA press, whatever its
     * code. While it is true, setConnectionFailMessage stays silent.
     */
    private boolean isResult = false;
    /**
     * Intent that started this activity, reused as the result intent. Extras added in getResult
     * and GET_DATA are what the caller receives.
     */
    private Intent mIntent;

    private static final String PERCENT = "_percent";

    /**
     * Read from the intent only for FetalDoppler screens, copied back into the result intent on
     * GET_DATA, and exposed by the getters at the end.
     */
    private String mFetalDopplerFileName = "";
    private String mFetalDopplerFilePath = "";

    private String mECGFileName = "";
    private String mECGFilePath = "";

    private String mDeviceName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * intent에서 필요한 정보들을 가져옵니다.
     *
     * @param v 이 함수를 호출하는 Activity에 있는 LinearLayout입니다.
     * @param dataType 어떤 기기를 사용할 것인지에 관한 String입니다.
     */
    protected void setConditions(LinearLayout v, String dataType) {
        // The dataType argument is only a default; an intent extra "data_type" replaces it a few
        // lines below.
        mLinearLayout = v;
        mDataType = dataType;

        Log.d(TAG, "setConditions: intent; " + mIntent);

        Log.d(TAG, "setConditions: mIntent.dataType(): " + mDataType + ", layout: " + mLinearLayout);

        // mIntent is assigned here and every later method reads it, so setConditions must run
        // before initLayout, the button listeners or getResult are used.
        mIntent = getIntent();

        if (mIntent.hasExtra("data_type"))
            mDataType = mIntent.getStringExtra("data_type");

        // Class name of the intent's component. Every device test in this class checks this
        // string.
        mClassName = mIntent.getComponent().getClassName();

        if (mClassName.contains("FetalDopplerActivity")) {
            mFetalDopplerFileName = mIntent.getStringExtra("file_name");
            mFetalDopplerFilePath = mIntent.getStringExtra("file_path");
        }

        // An ECGWaveform is built only for ECG_PM10Activity screens. The two view modes draw a
        // saved graph into chart_real at once; the measuring mode creates it without a chart so
        // getResult can later hand it waveform data.
        if (!mClassName.contains("ECG_PM10Activity")) {
        } else if (mDataType.equals("ECG_VIEW_MODE") || mDataType.equals("ECG_USED_VIEW_MODE")) {
            mECGWaveform = new ECGWaveform(this,
                    (LineChart) mLinearLayout.findViewById(R.id.chart_real),
                    mIntent);
            mECGWaveform.drawECGGraph();
        } else {
            mECGWaveform = new ECGWaveform(this, null, mIntent);
        }

        // Both view modes hide the Bluetooth controls and skip initLayout. No button listeners are
        // attached and mPairDeviceDialog stays null, which onDestroy allows for. ECG_VIEW_MODE
        // also hides the send button and relabels cancel as close.
        if (mDataType.equals("ECG_VIEW_MODE")) {
            findViewById(R.id.layout_connect_bluetooth).setVisibility(View.GONE);
            findViewById(R.id.btn_send_data).setVisibility(View.GONE);
            TextView cancelTextView = (TextView) findViewById(R.id.btn_cancel);
            cancelTextView.setText(getString(R.string.btn_close));
        } else if (mDataType.equals("ECG_USED_VIEW_MODE")) {
            findViewById(R.id.layout_connect_bluetooth).setVisibility(View.GONE);
        } else {
            initLayout();
        }
    }

    private void initLayout() {
        final Typeface myTypeface;

        // Digital-style font loaded from assets once. The GET_DATA listener captures it for blood
        // pressure, pulse and glucose result views.
        myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "DS-DIGII.TTF");

        // With no layout no listeners are attached, so the buttons do nothing.
        if (mLinearLayout != null) {
            mProgressBar = (ProgressBar) mLinearLayout.findViewWithTag(PROGRESS_BAR);

            // The dialog receives the progress bar, data type and class name it needs to run the
            // pairing flow, and it owns the Bluetooth service that the listeners below stop.
            mPairDeviceDialog = new PairDeviceDialog(ContecActivity.this, mProgressBar, mDataType, mClassName);
            mLinearLayout.findViewWithTag(PAIR_DEVICE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPairDeviceDialog.showDialog();
                }
            });

            mLinearLayout.findViewWithTag(USE_DATA).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FetalDoppler screens skip setResult here because getResult has already set
                    // RESULT_OK or RESULT_CANCELED from the device's message. Every other screen
                    // returns mIntent with RESULT_OK.
                    if (!mClassName.contains("FetalDoppler"))
                        setResult(Activity.RESULT_OK, mIntent);

                    finish();
                }
            });

            mLinearLayout.findViewWithTag(CLOSE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops any running Bluetooth service before leaving, so the connection does
                    // not outlive the screen.
                    if (mPairDeviceDialog.getBluetoothService() != null) {
                        mPairDeviceDialog.getBluetoothService().stop();
                    }

                    finish();
                }
            });

            mLinearLayout.findViewWithTag(GET_DATA).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cleared so that a connection failure during this new attempt can show its
                    // message in setConnectionFailMessage.
                    isResult = false;

                    int i = 0;

                    // Maps the data type to a reset case. For example, "ketone" and "glucose" both
                    // map to 6, "fvc" maps to 20, and any unlisted type maps to -1, which falls to
                    // the default branch and shows "0".
                    switch (mDataType) {
                        case "temperature":
                            i = 0;
                            break;
                        case "pulse_rate":
                            i = 2;
                            break;
                        case "blood_pressure":
                            i = 3;
                            break;
                        case "blood_pressure_systolic":
                            i = 4;
                            break;
                        case "blood_pressure_diastolic":
                            i = 5;
                            break;
                        case "spo2":
                            i = 1;
                            break;
                        case "urine":
                        case "urobilinogen":
                        case "occult_blood":
                        case "bilirubin":
                        case "ketone":
                        case "leukocytes":
                        case "protein":
                        case "ph":
                        case "nitrite":
                        case "specific_gravity":
                        case "ascorbic_acid":
                        case "glucose":
                            i = 6;
                            break;
                        case "fetal_doppler":
                            i = 18;
                            break;
                        case "pulmometer":
                            i = 19;
                            break;
                        case "fvc":
                            i = 20;
                            break;
                        case "fev1":
                            i = 21;
                            break;
                        case "pef":
                            i = 22;
                            break;
                        case "ecg":
                            i = 23;
                            break;
                        case "ECG_VIEW_MODE":
                            i = 24;
                            break;
                        default:
                            i = -1;
                            break;
                    }

                    switch (i) {
                        case 0:
                            // Temperature placeholder keeps the unit visible while the value is
                            // blank.
                            TextView temperatureResultTextView = (TextView) mLinearLayout.findViewWithTag(mDataType + RESULT);
                            temperatureResultTextView.setText("         ℃");
                            break;
                        case 1: {
                            TextView spo2ResultTextView = (TextView) mLinearLayout.findViewWithTag(mDataType + RESULT);
                            spo2ResultTextView.setText("--");
                            TextView spo2PulseRateResultTextView = (TextView) mLinearLayout.findViewWithTag("pulse_rate" + RESULT);
                            spo2PulseRateResultTextView.setText("--");
                            break;
                        }

                        // pulse_rate is shared by SpO2 and blood pressure screens. SpO2 clears
                        // both of its fields, while blood pressure only applies the font and
                        // leaves the old text.
                        case 2:
                            if (mClassName.contains("SpO2")) {
                                TextView spo2ResultOnlyTextView = (TextView) mLinearLayout.findViewWithTag(mDataType + RESULT);
                                spo2ResultOnlyTextView.setText("--");
                                TextView spo2ResultTextView = (TextView) mLinearLayout.findViewWithTag("spo2" + RESULT);
                                spo2ResultTextView.setText("--");
                            } else if (mClassName.contains("BloodPressure")) {
                                TextView bloodPressureSystolicResultTextView = (TextView) mLinearLayout.findViewWithTag("blood_pressure_systolic" + RESULT);
                                bloodPressureSystolicResultTextView.setTypeface(myTypeface);
                                TextView bloodPressureDiastolicResultTextView = (TextView) mLinearLayout.findViewWithTag("blood_pressure_diastolic" + RESULT);
                                bloodPressureDiastolicResultTextView.setTypeface(myTypeface);
                                TextView spo2PulseRateResultTextView = (TextView) mLinearLayout.findViewWithTag("pulse_rate" + RESULT);
                                spo2PulseRateResultTextView.setTypeface(myTypeface);
                            }
                            break;

                        case 3:
                        case 4:
                        case 5:
                            // Applies the digital font to all three blood pressure fields, then
                            // the second set of lookups, which returns the same views, blanks them
                            // to "--".
                            TextView bloodPressureSystolicResultTextView = (TextView) mLinearLayout.findViewWithTag("blood_pressure_systolic" + RESULT);
                            bloodPressureSystolicResultTextView.setTypeface(myTypeface);
                            TextView bloodPressureDiastolicResultTextView = (TextView) mLinearLayout.findViewWithTag("blood_pressure_diastolic" + RESULT);
                            bloodPressureDiastolicResultTextView.setTypeface(myTypeface);
                            TextView spo2PulseRateResultTextView = (TextView) mLinearLayout.findViewWithTag("pulse_rate" + RESULT);
                            spo2PulseRateResultTextView.setTypeface(myTypeface);

                            TextView bloodPressureSystolicResultTextView2 = (TextView) mLinearLayout.findViewWithTag("blood_pressure_systolic" + RESULT);
                            bloodPressureSystolicResultTextView2.setText("--");
                            TextView bloodPressureDiastolicResultTextView2 = (TextView) mLinearLayout.findViewWithTag("blood_pressure_diastolic" + RESULT);
                            bloodPressureDiastolicResultTextView2.setText("--");
                            TextView spo2PulseRateResultTextView2 = (TextView) mLinearLayout.findViewWithTag("pulse_rate" + RESULT);
                            spo2PulseRateResultTextView2.setText("--");
                            break;
                        case 6:
                            TextView textView;
                            // The "glucose" type maps to case 6 for both the glucose meter and the
                            // urine strip, so the class name decides whether one field or all
                            // urine fields are reset.
                            if (mClassName.contains("GlucoseBG01Activity")) {
                                textView = (TextView) mLinearLayout.findViewWithTag(mDataType + RESULT);
                                textView.setTypeface(myTypeface);

                                textView = (TextView) mLinearLayout.findViewWithTag(mDataType + RESULT);
                                textView.setText("--");
                            } else if (mClassName.contains("UrineActivity"))
                                setUrineTextView(true, null);
                            break;
                        case 18:
                            // Puts the file name and path into the result intent before measuring,
                            // so the caller gets them even if getResult never succeeds.
                            mIntent.putExtra("file_name", mFetalDopplerFileName);
                            mIntent.putExtra("file_path", mFetalDopplerFilePath);
                            break;
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                            setPulmometerTextView(true, null);
                            break;
                        case 24:
                            // Redraws the graph. mECGWaveform exists only when setConditions
                            // created it for an ECG_PM10Activity screen.
                            mECGWaveform.drawECGGraph();
                            break;
                        case 23:
                            setECGTextView(true, null);
                            break;
                        default:
                            // A data type with no matching "_result" view makes the lookup return
                            // null. The resulting NullPointerException is caught and logged, so
                            // the reset goes on to the steps below.
                            try {
                                TextView defaultResultTextView = (TextView) mLinearLayout.findViewWithTag(mDataType + RESULT);
                                defaultResultTextView.setText("0");
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            break;
                    }

                    // Clears the previous timestamp and failure text so an old outcome is not
                    // shown during the new attempt.
                    TextView dateTimeResultTextView = (TextView) mLinearLayout.findViewWithTag(DATE_TIME);
                    dateTimeResultTextView.setText("");

                    TextView failedMessageTextView = (TextView) mLinearLayout.findViewWithTag(MSG_FAILED);
                    failedMessageTextView.setText("");

                    // Stops any earlier service first, then asks the dialog to enable Bluetooth
                    // and list bonded devices. The order lets the new connection start from a
                    // closed one.
                    if (mPairDeviceDialog.getBluetoothService() != null) {
                        mPairDeviceDialog.getBluetoothService().stop();
                    }

                    mPairDeviceDialog.setBluetoothEnable();

                    mPairDeviceDialog.getBondedDevices(null);
                }
            });
        }
    }

    /**
     * 검사 기기에 따라 결과 값을 대표 TextView에 출력합니다.
     * false가 반환되면, 측정에 실패한것입니다.
     *
     * @param returnValue BluetoothService에서 반환받은 값들입니다.
     * @return 실패값일 경우 false, 성공값일 경우 true입니다.
     */
    public boolean getResult(HashMap<String, String> returnValue) {
        if (returnValue != null) {
            // class_name is added to the map before the map is stored as an extra, so receivers of
            // result_map, urine_map, pulmometer_map or ecg_map can see which screen produced it.
            returnValue.put("class_name", mClassName);

            String receiveNumber = returnValue.get("receive_number");
            Log.d(TAG, "getResult: 받은 번호 " + receiveNumber);

            int correctNumber = -1;

            int failNumber = -1;

            String unit = "";

            // Picks the success and no-data codes for this device. For example, a Temperature
            // screen receiving "2" gets correctNumber 2 and failNumber 7, while receiving "7"
            // leaves correctNumber at -1 and takes the no-data path. SpO2Cms50E, BloodPressure,
            // Urine, FetalDoppler and ECG have no no-data code.
            if (mClassName.contains("WeightScale")) {
                correctNumber = RECEIVE_NUMBER_WEIGHT;
                failNumber = NO_NEW_DATA_WEIGHT;
            } else if (mClassName.contains("Temperature")) {
                if (RECEIVE_NUMBER_TEMPERATURE == Integer.valueOf(receiveNumber)) {
                    correctNumber = RECEIVE_NUMBER_TEMPERATURE;
                } else if (RECEIVE_NUMBER_TEMPERATURE_LOW_BATTERY == Integer.valueOf(receiveNumber)) {
                    correctNumber = RECEIVE_NUMBER_TEMPERATURE_LOW_BATTERY;
                }
                failNumber = NO_NEW_DATA_TEMPERATURE;
                unit = " ℃";
            } else if (mClassName.contains("SpO2Cms50D")) {
                correctNumber = RECEIVE_NUMBER_SPO2_CMS50D;
                failNumber = NO_NEW_DATA_SP02_CMS50D;
            } else if (mClassName.contains("SpO2Cms50E")) {
                correctNumber = RECEIVE_NUMBER_SPO2_CMS50E;
            } else if (mClassName.contains("BloodPressure")) {
                correctNumber = RECEIVE_NUMBER_BLOOD_PRESSURE;
            } else if (mClassName.contains("Glucose")) {
                correctNumber = RECEIVE_NUMBER_GLUCOSE_BG01;
                failNumber = NO_NEW_DATA_GLUCOSE_BG01;
            } else if (mClassName.contains("Urine")) {
                correctNumber = RECEIVE_NUMBER_URINE;
            } else if (mClassName.contains("FetalDoppler")) {
                correctNumber = RECEIVE_NUMBER_FETAL_DOPPLER;
            } else if (mClassName.contains("Pulmometer")) {
                correctNumber = RECEIVE_NUMBER_PULMOMETER;
                failNumber = NO_NEW_DATA_PULMOMETER;
            } else if (mClassName.contains("ECG")) {
                correctNumber = RECEIVE_NUMBER_ECG;
            }

            // Value stored under the current data type. It is parsed for weight, temperature and
            // glucose; the other devices read their own keys.
            String value = returnValue.get(mDataType);
            String time = "";

            if (returnValue.containsKey("dateTime"))
                time = returnValue.get("dateTime");

            // receive_number must be a numeric string, because Integer.parseInt throws
            // NumberFormatException on a null or non-numeric value.
            if (Integer.parseInt(receiveNumber) == correctNumber) {
                mIntent.putExtra("data_type", mDataType);

                if (mClassName.contains("WeightScale") || mClassName.contains("Temperature")) {
                    // Stored as a float extra, so value must parse, for example "36.5". unit adds
                    // " ℃" only on the displayed text, giving "36.5 ℃".
                    mIntent.putExtra("result_data", Float.parseFloat(value));

                    makeInThread(mLinearLayout.findViewWithTag(mDataType + RESULT), value + unit);
                } else if (mClassName.contains("SpO2")) {
                    // SpO2 shows the "spo2" key rather than mDataType. Its pulse rate is filled by
                    // the shared pulse block further down.
                    value = returnValue.get("spo2");
                    makeInThread(mLinearLayout.findViewWithTag("spo2" + RESULT), value + unit);
                    mIntent.putExtra("result_map", returnValue);
                } else if (mClassName.contains("BloodPressure")) {
                    String systolic = returnValue.get("blood_pressure_systolic");
                    String diastolic = returnValue.get("blood_pressure_diastolic");

                    makeInThread(mLinearLayout.findViewWithTag("blood_pressure_systolic" + RESULT), systolic + unit);
                    makeInThread(mLinearLayout.findViewWithTag("blood_pressure_diastolic" + RESULT), diastolic + unit);

                    mIntent.putExtra("result_map", returnValue);

                } else if (mClassName.contains("Glucose")) {
                    mIntent.putExtra("result_data", Float.parseFloat(value));

                    makeInThread(mLinearLayout.findViewWithTag(mDataType + RESULT), value + unit);
                } else if (mClassName.contains("Urine")) {
                    setUrineTextView(false, returnValue);

                    mIntent.putExtra("urine_map", returnValue);
                } else if (mClassName.contains("FetalDoppler")) {
                    // Success is judged by comparing the device message with the localized
                    // R.string.success text. The result code is set here and USE_DATA leaves it in
                    // place.
                    String result = returnValue.get("fetal_doppler");

                    if (result.equals(getString(R.string.success)))
                        setResult(Activity.RESULT_OK, mIntent);
                    else
                        setResult(Activity.RESULT_CANCELED, mIntent);

                    makeInThread(mLinearLayout.findViewWithTag("fetal_doppler" + RESULT), result);
                } else if (mClassName.contains("Pulmometer")) {
                    setPulmometerTextView(false, returnValue);

                    mIntent.putExtra("pulmometer_map", returnValue);
                } else if (mClassName.contains("ECG")) {
                    // With waveform data, the ECG object gets the samples and uses time_result as
                    // both start and finish time. For every type except pulse_rate, it also writes
                    // an XML file built from an asset template and records its path and name.
                    // Without data, a toast is shown and the activity finishes, but this method
                    // still fills the text views and returns true.
                    if (!StringUtil.isEmpty(returnValue.get("waveform_result"))) {
                        mECGWaveform.setEcgDataStr(returnValue.get("waveform_result"));
                        mECGWaveform.setEcgStartTime(returnValue.get("time_result"));
                        mECGWaveform.setEcgFinishTime(returnValue.get("time_result"));

                        if (!mDataType.equals("pulse_rate")) {
                            mIntent.putExtra("xml_path", mECGWaveform.getXmlPath());
                            mIntent.putExtra("xml_name", mECGWaveform.getXmlName());

                            String file = mECGWaveform.readXMLFile("assets");
                            mECGWaveform.writeXMLFile(file);
                        }
                    } else {
                        makeInThread(null, getResources().getString(R.string.msg_no_data_device));

                        finish();
                    }

                    setECGTextView(false, returnValue);

                    mIntent.putExtra("ecg_map", returnValue);
                }

                // Steps shared by every successful device: show the timestamp, hide the progress
                // bar, and show pulse_rate when the map has it and the screen has a matching view.
                makeInThread(mLinearLayout.findViewWithTag(DATE_TIME), time);
                makeInThread(mProgressBar, "gone");

                if (returnValue.get("pulse_rate") != null)
                    if (mLinearLayout.findViewWithTag("pulse_rate" + RESULT) != null) {
                        String pulseRate = returnValue.get("pulse_rate");

                        makeInThread(mLinearLayout.findViewWithTag("pulse_rate" + RESULT), pulseRate + unit);
                    }

                Log.d(TAG, "널 아님 data : " + value + ", time: " + time);

                // The connection is closed once a good reading is received, so later packets are
                // not processed.
                if (mPairDeviceDialog.getBluetoothService() != null) {
                    mPairDeviceDialog.getBluetoothService().stop();
                }

                return true;
            } else if (Integer.parseInt(receiveNumber) == failNumber) {
                if (mClassName.contains("Weight") || mClassName.contains("Temperature")
                        || mClassName.contains("SpO2") || mClassName.contains("Glucose")
                        || mClassName.contains("Pulmometer"))
                    makeInThread(mLinearLayout.findViewWithTag(mDataType + RESULT), getString(R.string.none));

                makeInThread(mProgressBar, "gone");
            }

            // Set for any non-null map, including codes that match neither success nor no-data.
            // This suppresses the connection-failure message that would otherwise follow.
            isResult = true;
        } else {
            isResult = false;
        }

        // Reached for no-data, for unrecognized codes and for a null map. Only the success branch
        // returns true.
        return false;
    }

    /**
     * 서브 쓰레드에서 UI를 처리해야하기 때문에 Handler 대신 사용합니다.
     *
     * @param view    값을 입력할 View입니다.
     * @param message 출력할 메시지입니다.
     */
    public void makeInThread(final View view, final String message) {
        // The update is chosen by view type: a TextView gets the text, a ProgressBar is shown only
        // for "visible" and hidden for any other text, and a null or other view produces a Toast.
        // Each call starts its own thread that only posts to the UI thread, so the update is
        // asynchronous and the order of separate calls is not guaranteed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view instanceof TextView) {
                            TextView v = (TextView) view;
                            v.setText(message);
                        } else if (view instanceof ProgressBar) {
                            if (message.equals("visible"))
                                view.setVisibility(View.VISIBLE);
                            else
                                view.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(ContecActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    public void setConnectionFailMessage() {
        // Shown only when no result has been handled since the last GET_DATA press, so a failure
        // reported after a reading does not overwrite it.
        if (!isResult) {
            makeInThread(mLinearLayout.findViewWithTag(MSG_FAILED), getString(R.string.msg_connection_failed)
                    + ". " + getString(R.string.msg_try_again));

            // Finds the progress bar by tag again instead of using mProgressBar, so this works
            // even if initLayout never stored it.
            makeInThread(mLinearLayout.findViewWithTag(PROGRESS_BAR), "gone");

            makeInThread(mLinearLayout.findViewWithTag(DATE_TIME), "");
        }
    }

    public void setBluetoothConnectionDisconnectedMessage() {
        // Unlike setConnectionFailMessage, this runs regardless of isResult.
        makeInThread(mLinearLayout.findViewWithTag(MSG_FAILED), getString(R.string.msg_try_bluetooth));

        makeInThread(mLinearLayout.findViewWithTag(PROGRESS_BAR), "gone");

        makeInThread(mLinearLayout.findViewWithTag(DATE_TIME), "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // mPairDeviceDialog is null in view modes. Any exception from unregistering is logged
            // so that destruction completes.
            if (mPairDeviceDialog != null) {
                mPairDeviceDialog.unregister();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Handles the enable-Bluetooth request: a granted request starts a device scan, and a
            // refused one shows a toast. Other request codes are ignored.
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so scan for devices
                    mPairDeviceDialog.scanDevices();
                } else {
                    Toast.makeText(this, getString(R.string.msg_not_available_bluetooth), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super skips Activity's default touch handling. That
        // handling would finish a window set to close on an outside touch.
        return false;
    }

    /**
     * Posts to the UI thread like makeInThread. initialize resets time and ECG to empty and pulse
     * to "0". Otherwise the fields are filled from time_result, pulse_rate_result and ecg_result.
     * Only the fill path checks for a null layout.
     */
    public void setECGTextView(final boolean initialize, final HashMap<String, String> returnValue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (initialize) {
                            TextView textView = (TextView) mLinearLayout.findViewWithTag("time" + RESULT);
                            textView.setText("");

                            textView = (TextView) mLinearLayout.findViewWithTag("pulse_rate" + RESULT);
                            textView.setText("0");

                            textView = (TextView) mLinearLayout.findViewWithTag("ecg" + RESULT);
                            textView.setText("");
                        } else {
                            String time = returnValue.get("time_result");
                            String pulse = returnValue.get("pulse_rate_result");
                            String ecg = returnValue.get("ecg_result");

                            if (mLinearLayout != null) {
                                TextView textView = (TextView) mLinearLayout.findViewWithTag("time" + RESULT);
                                textView.setText(time);

                                textView = (TextView) mLinearLayout.findViewWithTag("pulse_rate" + RESULT);
                                textView.setText(pulse);

                                textView = (TextView) mLinearLayout.findViewWithTag("ecg" + RESULT);
                                textView.setText(ecg);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Works like the ECG version for six pulmometer fields. Result keys match the view tags
     * exactly, and percent fields get " %" appended, so "85" shows as "85 %" and a missing key
     * shows as "null %".
     */
    public void setPulmometerTextView(final boolean initialize, final HashMap<String, String> returnValue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (initialize) {
                            TextView textView = (TextView) mLinearLayout.findViewWithTag("fvc" + RESULT);
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("fev1" + RESULT);
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("pef" + RESULT);
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("fvc" + PERCENT);
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("fev1" + PERCENT);
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("pef" + PERCENT);
                            textView.setText("--");
                        } else {
                            String fvc = returnValue.get("fvc" + RESULT);
                            String fev1 = returnValue.get("fev1" + RESULT);
                            String pef = returnValue.get("pef" + RESULT);
                            String fvcPercent = returnValue.get("fvc" + PERCENT);
                            String fev1Percent = returnValue.get("fev1" + PERCENT);
                            String pefPercent = returnValue.get("pef" + PERCENT);

                            if (mLinearLayout != null) {
                                TextView textView = (TextView) mLinearLayout.findViewWithTag("fvc" + RESULT);
                                textView.setText(fvc);

                                textView = (TextView) mLinearLayout.findViewWithTag("fev1" + RESULT);
                                textView.setText(fev1);

                                textView = (TextView) mLinearLayout.findViewWithTag("pef" + RESULT);
                                textView.setText(pef);

                                textView = (TextView) mLinearLayout.findViewWithTag("fvc" + PERCENT);
                                textView.setText(fvcPercent + " %");

                                textView = (TextView) mLinearLayout.findViewWithTag("fev1" + PERCENT);
                                textView.setText(fev1Percent + " %");

                                textView = (TextView) mLinearLayout.findViewWithTag("pef" + PERCENT);
                                textView.setText(pefPercent + " %");
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Resets or fills eleven urine fields on the UI thread. Each "urine_" tag is paired in code
     * with one map key, such as urine_uro with urobilinogen and urine_vc with ascorbic_acid. The
     * fill path does nothing for a null map or a null layout.
     */
    public void setUrineTextView(final boolean initialize, final HashMap<String, String> returnValue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (initialize) {
                            TextView textView = (TextView) mLinearLayout.findViewWithTag("urine_uro");
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("urine_bld");
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("urine_bil");
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("urine_ket");
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("urine_glu");
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("urine_pro");
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("urine_ph");
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("urine_nit");
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("urine_leu");
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("urine_sg");
                            textView.setText("--");

                            textView = (TextView) mLinearLayout.findViewWithTag("urine_vc");
                            textView.setText("--");
                        } else {
                            if (returnValue != null) {
                                String uro = returnValue.get("urobilinogen");
                                String bld = returnValue.get("occult_blood");
                                String bil = returnValue.get("bilirubin");
                                String ket = returnValue.get("ketone");
                                String glu = returnValue.get("glucose");
                                String pro = returnValue.get("protein");
                                String ph = returnValue.get("ph");
                                String nit = returnValue.get("nitrite");
                                String leu = returnValue.get("leukocytes");
                                String sg = returnValue.get("specific_gravity");
                                String vc = returnValue.get("ascorbic_acid");

                                if (mLinearLayout != null) {
                                    Log.d(TAG, "run: mLinearLayout: " + mLinearLayout);
                                    TextView textView = (TextView) mLinearLayout.findViewWithTag("urine_uro");
                                    textView.setText(uro);

                                    textView = (TextView) mLinearLayout.findViewWithTag("urine_bld");
                                    textView.setText(bld);

                                    textView = (TextView) mLinearLayout.findViewWithTag("urine_bil");
                                    textView.setText(bil);

                                    textView = (TextView) mLinearLayout.findViewWithTag("urine_ket");
                                    textView.setText(ket);

                                    textView = (TextView) mLinearLayout.findViewWithTag("urine_glu");
                                    textView.setText(glu);

                                    textView = (TextView) mLinearLayout.findViewWithTag("urine_pro");
                                    textView.setText(pro);

                                    textView = (TextView) mLinearLayout.findViewWithTag("urine_ph");
                                    textView.setText(ph);

                                    textView = (TextView) mLinearLayout.findViewWithTag("urine_nit");
                                    textView.setText(nit);

                                    textView = (TextView) mLinearLayout.findViewWithTag("urine_leu");
                                    textView.setText(leu);

                                    textView = (TextView) mLinearLayout.findViewWithTag("urine_sg");
                                    textView.setText(sg);

                                    textView = (TextView) mLinearLayout.findViewWithTag("urine_vc");
                                    textView.setText(vc);
                                }
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Replaces the layout used by every later tag lookup. Listeners already attached by initLayout
     * stay on the views of the earlier layout.
     */
    public void setLinearLayout(LinearLayout linearLayout) {
        mLinearLayout = linearLayout;

        Log.d(TAG, "setLinearLayout: mLinearLayout: " + mLinearLayout);
    }

    /**
     * Returns the fetal doppler path read in setConditions. It is empty for other screens, and
     * null if the intent lacked the extra.
     */
    public String getmFetalDopplerFilePath() {
        return mFetalDopplerFilePath;
    }

    public String getmFetalDopplerFileName() {
        return mFetalDopplerFileName;
    }
}
