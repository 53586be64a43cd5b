package kr.galsavo.m_teresa.model;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.model.answer.AudioAnswer;
import kr.galsavo.m_teresa.model.answer.CalAnswer;
import kr.galsavo.m_teresa.model.answer.CodeAnswer;
import kr.galsavo.m_teresa.model.answer.ImageAnswer;
import kr.galsavo.m_teresa.model.answer.NumAnswer;
import kr.galsavo.m_teresa.model.answer.TextAnswer;
import kr.galsavo.m_teresa.model.answer.WaveformAnswer;
import kr.galsavo.m_teresa.utils.StringUtil;

public class QAFormView extends LinearLayout {
    private String TAG = QAFormView.class.getName();
    LayoutInflater mLayoutInflater;
    Context mContext;
    String mLanguageCode = null;
    QuestionSet mQuestionSet = null;
    QuestionListAdapter mQuestionListAdapter = null;

    /**
     * Click handler that opens the answer editor for mAnswer, which must be set before the click.
     * The string from getType picks the branch, and each branch casts mAnswer to the matching
     * subclass, so the type string and the concrete class must agree. Unknown types get only the
     * min/max editor.
     */
    class DesignHandler implements OnClickListener {
        Answer mAnswer;

        @Override
        public void onClick(View v) {
            onEditAnswer();
        }

        /**
         * Builds the editor from the answer's current state. Nothing is written back until the
         * positive button passes validation.
         */
        private void onEditAnswer() {
            final LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.design_dialog, null);
            final LocalizationView localizationView = (LocalizationView) layout.findViewById(R.id.localization);
            final LinearLayout rightLayout = (LinearLayout) layout.findViewById(R.id.layout_right);
            final LinearLayout centerLayout = (LinearLayout) layout.findViewById(R.id.layout_center);
            // The right panel is always shown. The center panel is shown only by the branches that
            // fill it.
            rightLayout.setVisibility(VISIBLE);
            final String type = mAnswer.getType();
            final String title = String.format(mContext.getString(R.string.title_edit_answer),
                    getAnswerTypeName(type));
            ((TextView) layout.findViewById(R.id.text_title)).setText(title);
            ((TextView) layout.findViewById(R.id.text_msg)).setText(R.string.msg_optional_answer);
            // Only the code branch sets this. It decides whether the localization view is shown
            // and whether the dialog window is widened.
            boolean showLocalization = false;

            // Display names below share their indices with the stored value lists
            ArrayList<String> numDataTypeArr = new ArrayList<>();
            ArrayList<String> audioDataTypeArr = new ArrayList<>();
            ArrayList<String> textDataTypeArr = new ArrayList<>();
            ArrayList<String> waveformDataTypeArr = new ArrayList<>();

            numDataTypeArr.add(0, getResources().getString(R.string.spO2));
            numDataTypeArr.add(1, getResources().getString(R.string.blood_pressure) + " (" + getResources().getString(R.string.systolic_blood_pressure) + ")");
            numDataTypeArr.add(2, getResources().getString(R.string.blood_pressure) + " (" + getResources().getString(R.string.diastolic_blood_pressure) + ")");
            numDataTypeArr.add(3, getResources().getString(R.string.temperature));
            numDataTypeArr.add(4, getResources().getString(R.string.pulse_rate));
            numDataTypeArr.add(5, getResources().getString(R.string.glucose));
            numDataTypeArr.add(6, getResources().getString(R.string.weight_scale));
            numDataTypeArr.add(7, getResources().getString(R.string.fvc));
            numDataTypeArr.add(8, getResources().getString(R.string.fev1));
            numDataTypeArr.add(9, getResources().getString(R.string.pef));

            textDataTypeArr.add(0, getResources().getString(R.string.urobilinogen));
            textDataTypeArr.add(1, getResources().getString(R.string.occult_blood));
            textDataTypeArr.add(2, getResources().getString(R.string.bilirubin));
            textDataTypeArr.add(3, getResources().getString(R.string.ketone));
            textDataTypeArr.add(4, getResources().getString(R.string.leukocytes));
            textDataTypeArr.add(5, getResources().getString(R.string.glucose));
            textDataTypeArr.add(6, getResources().getString(R.string.protein));
            textDataTypeArr.add(7, getResources().getString(R.string.ph));
            textDataTypeArr.add(8, getResources().getString(R.string.nitrite));
            textDataTypeArr.add(9, getResources().getString(R.string.specific_gravity));
            textDataTypeArr.add(10, getResources().getString(R.string.ascorbic_acid));

            audioDataTypeArr.add(0, getResources().getString(R.string.fetal_doppler));

            waveformDataTypeArr.add(0, getResources().getString(R.string.ecg));

            // These are the "data_type" strings stored on the answer. Index i here must name the
            // same measurement as index i in the matching display list above. The restore code
            // calls setSelection(indexOf(value)) and the save code calls get(position), so
            // reordering one list without the other silently swaps data types. For example, index
            // 5 is glucose in both num lists.
            ArrayList<String> numDataTypeValueArr = new ArrayList<>(Arrays.asList("spo2",
                    "blood_pressure_systolic", "blood_pressure_diastolic", "temperature",
                    "pulse_rate", "glucose", "weight_scale", "fvc", "fev1", "pef"));
            ArrayList<String> textDataTypeValueArr = new ArrayList<>(Arrays.asList("urobilinogen",
                    "occult_blood", "bilirubin", "ketone", "leukocytes", "glucose", "protein",
                    "ph", "nitrite", "specific_gravity", "ascorbic_acid"));
            final ArrayList<String> audioDataTypeValueArr = new ArrayList<>(Arrays.asList("fetal_doppler"));
            ArrayList<String> waveformDataTypeValueArr = new ArrayList<>(Arrays.asList("ecg"));
            if ("image".equals(type)) {
                mLayoutInflater.inflate(R.layout.edit_min_max, rightLayout);
                onDisplayMinMax(layout, mAnswer);
                mLayoutInflater.inflate(R.layout.edit_answer_image, rightLayout);
                onDisplayMinMax(layout, mAnswer);
                RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radiogroup_camera_application);
                // The default camera hides the argument section. Another application shows it and
                // wires its add button.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.radio_camera_default:
                                layout.findViewById(R.id.layout_app_args).setVisibility(GONE);
                                break;
                            case R.id.radio_other_application:
                                layout.findViewById(R.id.layout_app_args).setVisibility(VISIBLE);
                                // setOnClickListener replaces any earlier listener, so toggling
                                // the radio buttons repeatedly never stacks duplicate add
                                // handlers.
                                layout.findViewById(R.id.button_add_parameter).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        final View parameter =
                                                mLayoutInflater.inflate(R.layout.edit_parameter, null);
                                        // Deleting a row takes it out of layout_parameter, so the
                                        // save loop never reads it.
                                        parameter.findViewById(R.id.button_delete_parameter).setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                ViewGroup parent = (ViewGroup) view.getParent();
                                                parent.removeAllViewsInLayout();
                                                ((LinearLayout) layout.findViewById(R.id.layout_parameter)).removeView(parameter);
                                                layout.findViewById(R.id.layout_parameter).invalidate();
                                            }
                                        });
                                        ((LinearLayout) layout.findViewById(R.id.layout_parameter)).addView(parameter);
                                    }
                                });
                                break;
                        }
                    }
                });
                // A non-empty activity class means the image comes from another application. Its
                // stored parameters are rebuilt as editable rows.
                if (!StringUtil.isEmpty(((ImageAnswer) mAnswer).getActivityClass())) {
                    // check() fires the listener set just above. It must therefore stay after
                    // setOnCheckedChangeListener, so that the add-parameter button gets wired for
                    // restored answers as well.
                    radioGroup.check(R.id.radio_other_application);
                    layout.findViewById(R.id.layout_app_args).setVisibility(VISIBLE);
                    ((EditText) layout.findViewById(R.id.edit_other_application)).setText(((ImageAnswer) mAnswer).getActivityClass());
                    Map<String, Object> parameters = ((ImageAnswer) mAnswer).getParameterList();
                    for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                        final View parameterLayout = mLayoutInflater.inflate(R.layout.edit_parameter, null);
                        Object value = entry.getValue();
                        String key = entry.getKey();
                        // Spinner positions 1 and 2 are taken to be the Integer and Boolean
                        // entries of parameter_type, and 0 the plain text entry. This must agree
                        // with the item texts the save code switches on. Any value type other than
                        // Integer or Boolean is shown as text.
                        if (value instanceof Integer) {
                            ((Spinner) parameterLayout.findViewById(R.id.parameter_type)).setSelection(1);
                        } else if (value instanceof Boolean) {
                            ((Spinner) parameterLayout.findViewById(R.id.parameter_type)).setSelection(2);
                        } else {
                            ((Spinner) parameterLayout.findViewById(R.id.parameter_type)).setSelection(0);
                        }
                        ((TextView) parameterLayout.findViewById(R.id.parameter_key)).setText(key);
                        ((TextView) parameterLayout.findViewById(R.id.parameter_value)).setText(value.toString());
                        parameterLayout.findViewById(R.id.button_delete_parameter).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ViewGroup parent = (ViewGroup) view.getParent();
                                parent.removeAllViewsInLayout();
                                ((LinearLayout) layout.findViewById(R.id.layout_parameter)).removeView(parameterLayout);
                                layout.findViewById(R.id.layout_parameter).invalidate();
                            }
                        });
                        ((LinearLayout) layout.findViewById(R.id.layout_parameter)).addView(parameterLayout);
                    }
                    layout.findViewById(R.id.button_add_parameter).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final View parameter =
                                    mLayoutInflater.inflate(R.layout.edit_parameter, null);
                            parameter.findViewById(R.id.button_delete_parameter).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ViewGroup parent = (ViewGroup) view.getParent();
                                    parent.removeAllViewsInLayout();
                                    ((LinearLayout) layout.findViewById(R.id.layout_parameter)).removeView(parent);
                                }
                            });
                            ((LinearLayout) layout.findViewById(R.id.layout_parameter)).addView(parameter);
                        }
                    });
                }
            } else if ("cal".equals(type)) {
                mLayoutInflater.inflate(R.layout.edit_min_max, rightLayout);
                onDisplayMinMax(layout, mAnswer);
                mLayoutInflater.inflate(R.layout.edit_code_scheme_meaning, rightLayout);
                onDisplayCode(layout, mAnswer, true);
                layout.findViewById(R.id.layout_center).setVisibility(VISIBLE);
                // One editor row per calculated value, titled from 1. For example, i = 0 is shown
                // as value 1.
                for (int i = 0; i < mAnswer.getValueCount(); i++) {
                    final LinearLayout valueLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.edit_cal_value, null);
                    ((TextView) valueLayout.findViewById(R.id.text_title_value_edit)).setText(mContext.getString(R.string.msg_edit_cal_value, i + 1));
                    ((EditText) valueLayout.findViewById(R.id.edit_result)).setText(((CalAnswer) mAnswer).getCalValue(i));
                    // The list shows map.values() and a click appends the key at the same position
                    // of map.keySet(). Both views come from this one HashMap, which is not
                    // modified in between, so they iterate in the same order and position i names
                    // the same entry in both. Rebuilding either list from a different or changed
                    // map would append the wrong identifier.
                    final HashMap<String, String> map =
                            mQuestionSet.getIDAnswerDisplayMap(mLanguageCode);
                    ArrayList<String> displayArray = new ArrayList<>(map.values());
                    ((ListView) valueLayout.findViewById(R.id.list_id)).setAdapter(new ArrayAdapter<>
                            (mContext, android.R.layout.simple_list_item_1, displayArray));
                    ((ListView) valueLayout.findViewById(R.id.list_id)).
                            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    ((TextView) valueLayout.findViewById(R.id.edit_result)).append(
                                            new ArrayList<>(map.keySet()).get(position));
                                }
                            });
                    // Each operator button appends its own tag text followed by "(1,1)"; a button
                    // with tag X appends "X(1,1)". Every button wired below must carry a tag,
                    // because a missing tag would throw here.
                    View.OnClickListener optButton = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String opt = view.getTag().toString();
                            ((TextView) valueLayout.findViewById(R.id.edit_result)).append(opt + "(1,1)");
                        }
                    };
                    valueLayout.findViewById(R.id.button_sum).setOnClickListener(optButton);
                    valueLayout.findViewById(R.id.button_sub).setOnClickListener(optButton);
                    valueLayout.findViewById(R.id.button_mul).setOnClickListener(optButton);
                    valueLayout.findViewById(R.id.button_div).setOnClickListener(optButton);
                    valueLayout.findViewById(R.id.button_avg).setOnClickListener(optButton);
                    ((LinearLayout) layout.findViewById(R.id.layout_center)).addView(valueLayout);
                }
            } else if ("audio".equals(type)) {
                centerLayout.setVisibility(VISIBLE);
                mLayoutInflater.inflate(R.layout.edit_min_max, rightLayout);
                onDisplayMinMax(layout, mAnswer);
                mLayoutInflater.inflate(R.layout.edit_code_scheme_meaning, rightLayout);
                onDisplayCode(layout, mAnswer, true);
                mLayoutInflater.inflate(R.layout.edit_answer_audio, centerLayout);

                ((Spinner) layout.findViewById(R.id.spinner_audio_data_type)).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, audioDataTypeArr));
                ((Spinner) layout.findViewById(R.id.spinner_audio_data_type)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Only one audio data type exists, so position 0 is the only case. A saved
                    // activity class naming the fetal doppler activity preselects its device.
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long leg) {
                        ArrayList<String> deviceArr = new ArrayList<>();
                        Log.d(TAG, "onItemSelected: AUDIO position: " + pos + ", name: " + adapterView.getItemAtPosition(pos));
                        switch (pos) {
                            case 0:
                                deviceArr.add("Contec (Sonoline C-BT)");
                                break;
                        }
                        ((Spinner) layout.findViewById(R.id.spinner_audio_data_device)).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, deviceArr));
                        if (!StringUtil.isEmpty(((AudioAnswer) mAnswer).getActivityClass()) && ((AudioAnswer) mAnswer).getActivityClass().contains("FetalDopplerActivity") && deviceArr.contains("Contec (Sonoline C-BT)")) {
                            ((Spinner) layout.findViewById(R.id.spinner_audio_data_device)).setSelection(deviceArr.indexOf("Contec (Sonoline C-BT)"));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                ((RadioGroup) layout.findViewById(R.id.radiogroup_audio)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        if (i == R.id.radio_audio_from_device) {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(VISIBLE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(VISIBLE);
                        } else {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(GONE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(GONE);
                        }
                    }
                });
                // The source is restored from the activity class alone: a non-empty class means
                // "from device". The data type is restored only when it appears in the value list.
                if (!StringUtil.isEmpty(((AudioAnswer) mAnswer).getActivityClass())) {
                    ((RadioButton) layout.findViewById(R.id.radio_audio_from_device)).setChecked(true);
                    if (((AudioAnswer) mAnswer).getParameterList().containsKey("data_type")) {
                        String value = ((AudioAnswer) mAnswer).getParameterList().get("data_type").toString();
                        if (!StringUtil.isEmpty(value) && audioDataTypeValueArr.contains(value)) {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(VISIBLE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(VISIBLE);
                            ((Spinner) layout.findViewById(R.id.spinner_audio_data_type)).setSelection(audioDataTypeValueArr.indexOf(value));
                        }
                    }
                } else {
                    ((RadioButton) layout.findViewById(R.id.radio_audio_default)).setChecked(true);
                }
            } else if ("num".equals(type)) {
                centerLayout.setVisibility(VISIBLE);
                mLayoutInflater.inflate(R.layout.edit_min_max, rightLayout);
                onDisplayMinMax(layout, mAnswer);
                mLayoutInflater.inflate(R.layout.edit_code_scheme_meaning, rightLayout);
                onDisplayCode(layout, mAnswer, true);
                mLayoutInflater.inflate(R.layout.edit_answer_num, rightLayout);
                ((EditText) layout.findViewById(R.id.edit_num_format)).setText(String.valueOf(((NumAnswer) mAnswer).getFormat()));
                ((EditText) layout.findViewById(R.id.edit_num_min_range)).setText(String.valueOf(((NumAnswer) mAnswer).getMinRange()));
                ((EditText) layout.findViewById(R.id.edit_num_max_range)).setText(String.valueOf(((NumAnswer) mAnswer).getMaxRange()));

                mLayoutInflater.inflate(R.layout.edit_answer_num_device, centerLayout);

                ((Spinner) layout.findViewById(R.id.spinner_data_type)).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, numDataTypeArr));
                ((Spinner) layout.findViewById(R.id.spinner_data_type)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // The device spinner is filled only from this callback. The spinner invokes it
                    // for its initial selection and again after a restored setSelection, so the
                    // device list always belongs to the shown data type before a save reads it. A
                    // position with no case gives an empty device list, and the save code then
                    // reads an empty device string.
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long leg) {
                        ArrayList<String> deviceArr = new ArrayList<>();
                        Log.d(TAG, "onItemSelected: position: " + pos + ", name: " + adapterView.getItemAtPosition(pos));
                        // The case numbers are positions in numDataTypeArr; for example, 1 and 2
                        // are the systolic and diastolic entries and share one device list.
                        switch (pos) {
                            case 0:
                                deviceArr.add("Heal Force (PC-304)");
                                deviceArr.add("Contec (CMS50D-BT)");
                                deviceArr.add("Contec (CMS50E-BT)");
                                break;
                            case 1:
                            case 2:
                                deviceArr.add("Heal Force (PC-304)");
                                deviceArr.add("Contec (08C-BT)");
                                deviceArr.add("Contec (08A-BT)");
                                break;
                            case 3:
                                deviceArr.add("Heal Force (PC-304)");
                                deviceArr.add("Contec (EET-1)");
                                break;
                            case 4:
                                deviceArr.add("Heal Force (PC-304)");
                                deviceArr.add("Contec (CMS50D-BT)");
                                deviceArr.add("Contec (CMS50E-BT)");
                                deviceArr.add("Contec (08C-BT)");
                                deviceArr.add("Contec (08A-BT)");
                                deviceArr.add("Contec (PM10)");
                                break;
                            case 5:
                                deviceArr.add("i-sens (CareSensN-USB)");
                                deviceArr.add("i-sens (CareSensN Premier-Bluetooth)");
                                deviceArr.add("Contec (BG01)");
                                break;
                            case 6:
                                deviceArr.add("Contec (WT 100BT)");
                                break;
                            case 7:
                            case 8:
                            case 9:
                                deviceArr.add("Contec (SP 10W)");
                                break;
                        }
                        ((Spinner) layout.findViewById(R.id.spinner_data_device)).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, deviceArr));
                        // The saved device is chosen again by a substring match on the stored
                        // activity class. Requiring the label to be in deviceArr skips classes
                        // that belong to a different data type.
                        if (!StringUtil.isEmpty(((NumAnswer) mAnswer).getActivityClass())) {
                            String activityClass = ((NumAnswer) mAnswer).getActivityClass();
                            if (activityClass.contains("GlucoseBLEActivity") && deviceArr.contains("i-sens (CareSensN Premier-Bluetooth)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("i-sens (CareSensN Premier-Bluetooth)"));
                            } else if (activityClass.contains("GlucoseUSBActivity") && deviceArr.contains("i-sens (CareSensN-USB)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("i-sens (CareSensN-USB)"));
                            } else if (activityClass.contains("HealForceActivity") && deviceArr.contains("Heal Force (PC-304)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Heal Force (PC-304)"));
                            } else if (activityClass.contains("WeightScaleActivity") && deviceArr.contains("Contec (WT 100BT)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Contec (WT 100BT)"));
                            } else if (activityClass.contains("TemperatureActivity") && deviceArr.contains("Contec (EET-1)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Contec (EET-1)"));
                            } else if (activityClass.contains("PulmometerActivity") && deviceArr.contains("Contec (SP 10W)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Contec (SP 10W)"));
                            } else if (activityClass.contains("SpO2Cms50DActivity") && deviceArr.contains("Contec (CMS50D-BT)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Contec (CMS50D-BT)"));
                            } else if (activityClass.contains("SpO2Cms50EActivity") && deviceArr.contains("Contec (CMS50E-BT)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Contec (CMS50E-BT)"));
                            } else if (activityClass.contains("GlucoseBG01Activity") && deviceArr.contains("Contec (BG01)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Contec (BG01)"));
                            } else if (activityClass.contains("BloodPressure08CActivity") && deviceArr.contains("Contec (08C-BT)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Contec (08C-BT)"));
                            } else if (activityClass.contains("BloodPressure08Activity") && deviceArr.contains("Contec (08A-BT)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Contec (08A-BT)"));
                            } else if (activityClass.contains("ECG_PM10Activity") && deviceArr.contains("Contec (PM10)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Contec (PM10)"));
                            } else if (activityClass.contains("UrineActivity") && deviceArr.contains("Contec (BC401)")) {
                                ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Contec (BC401)"));
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                ((RadioGroup) layout.findViewById(R.id.radiogroup_data_source)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        if (i == R.id.radio_device) {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(VISIBLE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(VISIBLE);
                        } else {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(GONE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(GONE);
                        }
                    }
                });
                // Setting the radio button fires the source listener and shows the device
                // sections. A stored data_type that is not in the value list leaves the type
                // spinner at position 0.
                if (!StringUtil.isEmpty(((NumAnswer) mAnswer).getActivityClass())) {
                    ((RadioButton) layout.findViewById(R.id.radio_device)).setChecked(true);
                    if (((NumAnswer) mAnswer).getParameterList().containsKey("data_type")) {
                        String value = ((NumAnswer) mAnswer).getParameterList().get("data_type").toString();
                        if (!StringUtil.isEmpty(value) && numDataTypeValueArr.contains(value)) {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(VISIBLE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(VISIBLE);
                            ((Spinner) layout.findViewById(R.id.spinner_data_type)).setSelection(numDataTypeValueArr.indexOf(value));
                        }
                    }
                } else {
                    ((RadioButton) layout.findViewById(R.id.radio_manual)).setChecked(true);
                }
            } else if ("code".equals(type)) {
                // Code answers edit their display text per locale, using the locale list of the
                // whole question set.
                showLocalization = true;
                localizationView.setDisplayMap(((CodeAnswer) mAnswer).getDisplayMap(),
                        mQuestionSet.getLocaleList().toArray(new Locale[mQuestionSet.getLocaleList().size()]));
                mLayoutInflater.inflate(R.layout.edit_code_scheme_meaning, rightLayout);
                onDisplayCode(layout, mAnswer, false);
                mLayoutInflater.inflate(R.layout.edit_point, rightLayout);
                ((EditText) layout.findViewById(R.id.edit_point)).setText(((CodeAnswer) mAnswer).getPoint());
            } else if ("text".equals(type)) {
                centerLayout.setVisibility(VISIBLE);
                mLayoutInflater.inflate(R.layout.edit_min_max, rightLayout);
                onDisplayMinMax(layout, mAnswer);
                mLayoutInflater.inflate(R.layout.edit_answer_text, rightLayout);
                ((EditText) layout.findViewById(R.id.edit_text_max_length)).setText(String.valueOf(((TextAnswer) mAnswer).getMaxLength()));
                ((EditText) layout.findViewById(R.id.edit_text_rows)).setText(String.valueOf(((TextAnswer) mAnswer).getRows()));
                ((EditText) layout.findViewById(R.id.edit_text_hint)).setText(String.valueOf(((TextAnswer) mAnswer).getHint()));

                if (showLocalization) {
                    localizationView.setDisplayMap(((TextAnswer) mAnswer).getDisplayMap(),
                            mQuestionSet.getLocaleList().toArray(new Locale[mQuestionSet.getLocaleList().size()]));
                }
                mLayoutInflater.inflate(R.layout.edit_answer_text_device, centerLayout);

                ((Spinner) layout.findViewById(R.id.spinner_data_type)).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, textDataTypeArr));
                ((Spinner) layout.findViewById(R.id.spinner_data_type)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // All eleven text data types offer the same single device.
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long leg) {
                        ArrayList<String> deviceArr = new ArrayList<>();
                        Log.d(TAG, "onItemSelected: position: " + pos + ", name: " + adapterView.getItemAtPosition(pos));
                        switch (pos) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                deviceArr.add("Contec (BC401)");
                                break;
                        }
                        ((Spinner) layout.findViewById(R.id.spinner_data_device)).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, deviceArr));
                        // The device is preselected only when the stored class names the urine
                        // activity.
                        if (!StringUtil.isEmpty(((TextAnswer) mAnswer).getActivityClass()) && ((TextAnswer) mAnswer).getActivityClass().contains("UrineActivity") && deviceArr.contains("Contec (BC401)")) {
                            ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Contec (BC401)"));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                ((RadioGroup) layout.findViewById(R.id.radiogroup_data_source)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        if (i == R.id.radio_device) {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(VISIBLE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(VISIBLE);
                        } else {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(GONE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(GONE);
                        }
                    }
                });
                if (!StringUtil.isEmpty(((TextAnswer) mAnswer).getActivityClass())) {
                    ((RadioButton) layout.findViewById(R.id.radio_device)).setChecked(true);
                    if (((TextAnswer) mAnswer).getParameterList().containsKey("data_type")) {
                        String value = ((TextAnswer) mAnswer).getParameterList().get("data_type").toString();
                        if (!StringUtil.isEmpty(value) && textDataTypeValueArr.contains(value)) {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(VISIBLE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(VISIBLE);
                            ((Spinner) layout.findViewById(R.id.spinner_data_type)).setSelection(textDataTypeValueArr.indexOf(value));
                        }
                    }
                } else {
                    ((RadioButton) layout.findViewById(R.id.radio_manual)).setChecked(true);
                }
            } else if ("waveform".equals(type)) {
                centerLayout.setVisibility(VISIBLE);
                mLayoutInflater.inflate(R.layout.edit_min_max, rightLayout);
                onDisplayMinMax(layout, mAnswer);
                mLayoutInflater.inflate(R.layout.edit_answer_waveform_device, centerLayout);

                ((Spinner) layout.findViewById(R.id.spinner_data_type)).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, waveformDataTypeArr));
                ((Spinner) layout.findViewById(R.id.spinner_data_type)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long leg) {
                        ArrayList<String> deviceArr = new ArrayList<>();
                        Log.d(TAG, "onItemSelected: position: " + pos + ", name: " + adapterView.getItemAtPosition(pos));
                        // The one waveform type offers two devices. Only the ECG_PM10Activity
                        // class is preselected on restore.
                        switch (pos) {
                            case 0:
                                deviceArr.add("Contec (PM10)");
                                deviceArr.add("Heal Force (PC-304)");
                                break;
                        }
                        ((Spinner) layout.findViewById(R.id.spinner_data_device)).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, deviceArr));
                        if (!StringUtil.isEmpty(((WaveformAnswer) mAnswer).getActivityClass()) && ((WaveformAnswer) mAnswer).getActivityClass().contains("ECG_PM10Activity") && deviceArr.contains("Contec (PM10)")) {
                            ((Spinner) layout.findViewById(R.id.spinner_data_device)).setSelection(deviceArr.indexOf("Contec (PM10)"));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                ((RadioGroup) layout.findViewById(R.id.radiogroup_data_source)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        if (i == R.id.radio_device) {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(VISIBLE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(VISIBLE);
                        } else {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(GONE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(GONE);
                        }
                    }
                });
                if (!StringUtil.isEmpty(((WaveformAnswer) mAnswer).getActivityClass())) {
                    ((RadioButton) layout.findViewById(R.id.radio_device)).setChecked(true);
                    if (((WaveformAnswer) mAnswer).getParameterList().containsKey("data_type")) {
                        String value = ((WaveformAnswer) mAnswer).getParameterList().get("data_type").toString();
                        if (!StringUtil.isEmpty(value) && waveformDataTypeValueArr.contains(value)) {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(VISIBLE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(VISIBLE);
                            ((Spinner) layout.findViewById(R.id.spinner_data_type)).setSelection(waveformDataTypeValueArr.indexOf(value));
                        }
                    }
                } else {
                    ((RadioButton) layout.findViewById(R.id.radio_device)).setChecked(true);
                }
            } else {
                showLocalization = false;
                mLayoutInflater.inflate(R.layout.edit_min_max, rightLayout);
                onDisplayMinMax(layout, mAnswer);
            }
            // Not cancelable, so back or an outside touch cannot close the dialog. It closes only
            // through cancel, which keeps its default dismiss, or through a successful save.
            final AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.AppTheme_Dialog)
                    .setView(layout)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_yes, null)
                    .setNegativeButton(R.string.btn_cancel, null)
                    .create();
            // The positive button is wired here so that failed validation keeps the dialog open
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // getButton returns the button only once the dialog is showing, which is why
                    // this is done in onShow. Replacing the click listener also replaces
                    // AlertDialog's automatic dismiss, so the dialog closes only through the
                    // explicit dismiss at the end of a successful save.
                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if ("text".equalsIgnoreCase(type)) {
                                if (!onEditMinMax(layout, mAnswer)) {
                                    return;
                                }
                                localizationView.getDisplayMap(((TextAnswer) mAnswer).getDisplayMap());
                                // -1 is the fallback for blank or unparsable text, so such input
                                // keeps the current value. For example, "" stays unchanged and "0"
                                // stores 0.
                                int maxLength = StringUtil.parseInt(((EditText) layout.findViewById(R.id.edit_text_max_length)).getText().toString(), -1);
                                if (maxLength >= 0) {
                                    ((TextAnswer) mAnswer).setMaxLength(maxLength);
                                }
                                int rows = StringUtil.parseInt(((EditText) layout.findViewById(R.id.edit_text_rows)).getText().toString(), -1);
                                if (rows >= 0) {
                                    ((TextAnswer) mAnswer).setRows(rows);
                                }
                                String hintString = ((EditText) layout.findViewById(R.id.edit_text_hint)).getText().toString().trim();
                                // A blank hint keeps the old hint; this dialog cannot clear it.
                                if (!hintString.isEmpty()) {
                                    ((TextAnswer) mAnswer).setHint(hintString);
                                }
                                // Every text data type uses the same device. The activity class is
                                // set only when that device label is selected; otherwise the class
                                // and all parameters are cleared.
                                if (((RadioGroup) layout.findViewById(R.id.radiogroup_data_source)).getCheckedRadioButtonId() == R.id.radio_device) {
                                    int position = ((Spinner) layout.findViewById(R.id.spinner_data_type)).getSelectedItemPosition();
                                    String device = "";
                                    if (((Spinner) layout.findViewById(R.id.spinner_data_device)).getSelectedItem() != null) {
                                        device = ((Spinner) layout.findViewById(R.id.spinner_data_device)).getSelectedItem().toString();
                                    }
                                    Log.d(TAG, "onClick: position: " + position + ", device: " + device);
                                    ((TextAnswer) mAnswer).addParameter("data_type", textDataTypeValueArr.get(position));
                                    if (((position >= 0 && position <= 10) || position == 5) && device.equalsIgnoreCase("Contec (BC401)")) {
                                        ((TextAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.UrineActivity");
                                    } else {
                                        ((TextAnswer) mAnswer).setActivityClass("");
                                        ((TextAnswer) mAnswer).removeAllParameters();
                                    }
                                } else {
                                    ((TextAnswer) mAnswer).setActivityClass("");
                                    ((TextAnswer) mAnswer).removeAllParameters();
                                }
                            } else if ("code".equalsIgnoreCase(type)) {
                                // The dialog closes whatever onEditCode returns. A true result
                                // only triggers a fresh unique id for the question set and a
                                // refresh of its shown info.
                                if (onEditCode(layout, mAnswer, false)) {
                                    mQuestionSet.setUniqueId(Common.randomUID());
                                    updateQuestionSetInfo();
                                }
                                // The localized display texts are copied back into the answer's
                                // own display map.
                                localizationView.getDisplayMap(((CodeAnswer) mAnswer).getDisplayMap());
                                String point = ((EditText) layout.findViewById(R.id.edit_point)).getText().toString();
                                // An empty point keeps the previous point.
                                if (!point.isEmpty()) {
                                    ((CodeAnswer) mAnswer).setPoint(point);
                                }
                            } else if ("num".equalsIgnoreCase(type)) {
                                // No early return here: the result of onEditCode is not checked,
                                // and no min/max validation runs for num answers.
                                onEditCode(layout, mAnswer, true);
                                // A blank or unparsable field parses as 0, which passes the >= 0
                                // test and is stored. For example, "" stores 0. Only a negative
                                // entry such as "-1" leaves the previous value unchanged.
                                double format = StringUtil.parseDouble(((EditText) layout.findViewById(R.id.edit_num_format)).getText().toString(), 0);
                                if (format >= 0) {
                                    ((NumAnswer) mAnswer).setFormat(format);
                                }

                                double minRange = StringUtil.parseDouble(((EditText) layout.findViewById(R.id.edit_num_min_range)).getText().toString(), 0);
                                if (minRange >= 0) {
                                    ((NumAnswer) mAnswer).setMinRange(minRange);
                                }

                                double maxRange = StringUtil.parseDouble(((EditText) layout.findViewById(R.id.edit_num_max_range)).getText().toString(), 0);
                                if (maxRange >= 0) {
                                    ((NumAnswer) mAnswer).setMaxRange(maxRange);
                                }

                                // The first matching branch wins. Positions 0 to 4 with the PC-304
                                // device label always take the first branch before any
                                // type-specific branch is tested. "data_type" is added before the
                                // device is known; the final else clears it again together with
                                // every other parameter.
                                if (((RadioGroup) layout.findViewById(R.id.radiogroup_data_source)).getCheckedRadioButtonId() == R.id.radio_device) {
                                    int position = ((Spinner) layout.findViewById(R.id.spinner_data_type)).getSelectedItemPosition();
                                    String device = "";
                                    if (((Spinner) layout.findViewById(R.id.spinner_data_device)).getSelectedItem() != null) {
                                        device = ((Spinner) layout.findViewById(R.id.spinner_data_device)).getSelectedItem().toString();
                                    }
                                    Log.d(TAG, "onClick: position: " + position + ", device: " + device);
                                    ((NumAnswer) mAnswer).addParameter("data_type", numDataTypeValueArr.get(position));
                                    if (position >= 0 && position <= 4 && device.equalsIgnoreCase("Heal Force (PC-304)")) {
                                        ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.HealForceActivity");
                                    } else if (position == 0) {
                                        if (device.equalsIgnoreCase("Contec (CMS50E-BT)")) {
                                            ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.SpO2Cms50EActivity");
                                        } else if (device.equalsIgnoreCase("Contec (CMS50D-BT)")) {
                                            ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.SpO2Cms50DActivity");
                                        }
                                    } else if (position == 3 && device.equalsIgnoreCase("Contec (EET-1)")) {
                                        ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.TemperatureActivity");
                                    } else if (position == 4) {
                                        if (device.equalsIgnoreCase("Contec (08A-BT)")) {
                                            ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.BloodPressure08Activity");
                                        } else if (device.equalsIgnoreCase("Contec (08C-BT)")) {
                                            ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.BloodPressure08CActivity");
                                        } else if (device.equalsIgnoreCase("Contec (CMS50E-BT)")) {
                                            ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.SpO2Cms50EActivity");
                                        } else if (device.equalsIgnoreCase("Contec (CMS50D-BT)")) {
                                            ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.SpO2Cms50DActivity");
                                        } else if (device.equalsIgnoreCase("Contec (PM10)")) {
                                            ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.ECG_PM10Activity");
                                        }
                                    } else if (position == 5) {
                                        if (device.equalsIgnoreCase("i-sens (CareSensN Premier-Bluetooth)")) {
                                            ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.i_sens.GlucoseBLEActivity");
                                        } else if (device.equalsIgnoreCase("i-sens (CareSensN-USB)")) {
                                            ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.i_sens.GlucoseUSBActivity");
                                        } else if (device.equalsIgnoreCase("Contec (BG01)")) {
                                            ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.GlucoseBG01Activity");
                                        } else if (device.equalsIgnoreCase("Contec (BC401)")) {
                                            ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.UrineActivity");
                                        }
                                    } else if (position == 6 && device.equalsIgnoreCase("Contec (WT 100BT)")) {
                                        ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.WeightScaleActivity");
                                    } else if (position >= 7 && position <= 9 && device.equalsIgnoreCase("Contec (SP 10W)")) {
                                        ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.PulmometerActivity");
                                    } else if (position == 0 && device.equalsIgnoreCase("Contec (Sonoline C-BT)")) {
                                        ((AudioAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.FetalDopplerActivity");
                                    } else if (position == 2 && device.equalsIgnoreCase("Contec (08A-BT)")) {
                                        ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.BloodPressure08Activity");
                                    } else if (position == 2 && device.equalsIgnoreCase("Contec (08C-BT)")) {
                                        ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.BloodPressure08CActivity");
                                    } else if (position == 1 && device.equalsIgnoreCase("Contec (08A-BT)")) {
                                        ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.BloodPressure08Activity");
                                    } else if (position == 1 && device.equalsIgnoreCase("Contec (08C-BT)")) {
                                        ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.BloodPressure08CActivity");
                                    } else if (position == 0 && device.equalsIgnoreCase("Contec (PM10)")) {
                                        ((NumAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.ECG_PM10Activity");
                                    } else if (position >= 0 && position <= 10 && device.equalsIgnoreCase("Contec (BC401)")) {
                                        ((TextAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.UrineActivity");
                                    } else {
                                        ((NumAnswer) mAnswer).setActivityClass("");
                                        ((NumAnswer) mAnswer).removeAllParameters();
                                    }
                                } else {
                                    ((NumAnswer) mAnswer).setActivityClass("");
                                    ((NumAnswer) mAnswer).removeAllParameters();
                                }
                            } else if ("cal".equalsIgnoreCase(type)) {
                                // Validation runs first, so a bad min/max keeps the dialog open
                                // with nothing written. A failing setCalValue later returns with
                                // the dialog still open, but the rows before it (and the code) are
                                // already stored on the answer.
                                if (!onEditMinMax(layout, mAnswer)) {
                                    return;
                                }
                                onEditCode(layout, mAnswer, true);
                                for (int i = 0; i < mAnswer.getValueCount(); i++) {
                                    // Row i of the center layout is taken to be value i. This
                                    // holds only because the cal branch adds nothing to
                                    // layout_center except one edit_cal_value row per value, in
                                    // index order.
                                    View child = ((LinearLayout) layout.findViewById(R.id.layout_center)).getChildAt(i);
                                    final EditText editText = (EditText) child.findViewById(R.id.edit_result);
                                    if (editText != null) {
                                        String value;
                                        if (editText.getText() != null) {
                                            // The value is stored upper-cased and without
                                            // surrounding blanks. A null Editable is treated as an
                                            // empty value.
                                            value = editText.getText().toString().toUpperCase().trim();
                                        } else {
                                            value = "";
                                        }
                                        boolean setValueResult = ((CalAnswer) mAnswer).setCalValue(i, value.trim());
                                        if (!setValueResult) {
                                            return;
                                        }
                                    }
                                }
                            } else if ("image".equalsIgnoreCase(type)) {
                                // The question set gets a new unique id only when the launched
                                // activity class changes or is cleared. Editing just the
                                // parameters keeps the id.
                                boolean changeUID = false;
                                if (!onEditMinMax(layout, mAnswer)) {
                                    return;
                                }
                                String prevActivityClass = ((ImageAnswer) mAnswer).getActivityClass();

                                if (((RadioButton) layout.findViewById(R.id.radio_other_application)).isChecked()) {
                                    String newActivityClass = ((EditText) layout.findViewById(R.id.edit_other_application)).getText().toString();
                                    // prevActivityClass must not be null here, because equals is
                                    // called on it.
                                    if (!prevActivityClass.equals(newActivityClass)) {
                                        changeUID = true;
                                    }
                                    ((ImageAnswer) mAnswer).setActivityClass(newActivityClass);
                                    ((ImageAnswer) mAnswer).removeAllParameters();
                                    LinearLayout parameterView =
                                            ((LinearLayout) layout.findViewById(R.id.layout_parameter));
                                    for (int i = 0; i < parameterView.getChildCount(); i++) {
                                        Log.d(TAG, "onClick: getChildCount" + parameterView.getChildCount() + "," + i);
                                        View child = parameterView.getChildAt(i);
                                        String key = ((TextView) child.findViewById(R.id.parameter_key)).getText().toString().trim();
                                        // This local type hides the answer type only inside the
                                        // loop body. It holds the spinner's item text, which is
                                        // matched against "Boolean" and "Integer" below.
                                        String type = ((Spinner) child.findViewById(R.id.parameter_type)).getSelectedItem().toString();
                                        String value = ((TextView) child.findViewById(R.id.parameter_value)).getText().toString().trim();
                                        // Rows with an empty key, value or type are dropped
                                        // without notice. The parameters were removed just above,
                                        // so only the rows still in the layout survive.
                                        if (!StringUtil.isEmpty(key) && !StringUtil.isEmpty(value) && !StringUtil.isEmpty(type)) {
                                            switch (type) {
                                                // Only "true", in any letter case, gives true; every
                                                // other text is stored as false.
                                                case "Boolean":
                                                    ((ImageAnswer) mAnswer).addParameter(key, value.equalsIgnoreCase("true"));
                                                    break;
                                                case "Integer":
                                                    // A value that does not parse as an int is kept as a
                                                    // String. For example, "12" is stored as 12 and
                                                    // "12a" as "12a".
                                                    try {
                                                        int intVal = Integer.parseInt(value);
                                                        ((ImageAnswer) mAnswer).addParameter(key, intVal);
                                                    } catch (Exception e) {
                                                        ((ImageAnswer) mAnswer).addParameter(key, value);
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                default:
                                                    ((ImageAnswer) mAnswer).addParameter(key, value);
                                                    break;
                                            }
                                        }
                                    }
                                } else {
                                    if (!StringUtil.isEmpty(prevActivityClass)) {
                                        changeUID = true;
                                    }
                                    ((ImageAnswer) mAnswer).setActivityClass("");
                                    ((ImageAnswer) mAnswer).removeAllParameters();
                                }
                                if (changeUID) {
                                    mQuestionSet.setUniqueId(Common.randomUID());
                                    updateQuestionSetInfo();
                                }
                            } else if ("audio".equalsIgnoreCase(type)) {
                                // For audio and waveform answers, the id changes only when
                                // switching from a device back to the default source while an
                                // activity class was set. Choosing or changing a device keeps the
                                // id.
                                boolean changeUID = false;
                                if (!onEditMinMax(layout, mAnswer)) {
                                    return;
                                }
                                String prevActivityClass = ((AudioAnswer) mAnswer).getActivityClass();
                                // "data_type" is written before the device is checked; without a
                                // matching device label it is removed again with all other
                                // parameters.
                                if (((RadioGroup) layout.findViewById(R.id.radiogroup_audio)).getCheckedRadioButtonId() == R.id.radio_audio_from_device) {
                                    int position = ((Spinner) layout.findViewById(R.id.spinner_audio_data_type)).getSelectedItemPosition();
                                    Log.d(TAG, "onClick: position: " + position);
                                    String device = "";
                                    if (((Spinner) layout.findViewById(R.id.spinner_audio_data_device)).getSelectedItem() != null) {
                                        device = ((Spinner) layout.findViewById(R.id.spinner_audio_data_device)).getSelectedItem().toString();
                                    }
                                    Log.d(TAG, "onClick: position: " + position + ", device: " + device);
                                    ((AudioAnswer) mAnswer).addParameter("data_type", audioDataTypeValueArr.get(position));
                                    if (position == 0 && device.equalsIgnoreCase("Contec (Sonoline C-BT)")) {
                                        ((AudioAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.FetalDopplerActivity");
                                    } else {
                                        ((AudioAnswer) mAnswer).setActivityClass("");
                                        ((AudioAnswer) mAnswer).removeAllParameters();
                                    }
                                } else {
                                    if (!StringUtil.isEmpty(prevActivityClass)) {
                                        changeUID = true;
                                    }
                                    ((AudioAnswer) mAnswer).setActivityClass("");
                                    ((AudioAnswer) mAnswer).removeAllParameters();
                                }
                                if (changeUID) {
                                    mQuestionSet.setUniqueId(Common.randomUID());
                                    updateQuestionSetInfo();
                                }
                            } else if ("waveform".equalsIgnoreCase(type)) {
                                boolean changeUID = false;
                                if (!onEditMinMax(layout, mAnswer)) {
                                    return;
                                }
                                String prevActivityClass = ((WaveformAnswer) mAnswer).getActivityClass();
                                if (((RadioGroup) layout.findViewById(R.id.radiogroup_data_source)).getCheckedRadioButtonId() == R.id.radio_device) {
                                    int position = ((Spinner) layout.findViewById(R.id.spinner_data_type)).getSelectedItemPosition();
                                    String device = "";
                                    if (((Spinner) layout.findViewById(R.id.spinner_data_device)).getSelectedItem() != null) {
                                        device = ((Spinner) layout.findViewById(R.id.spinner_data_device)).getSelectedItem().toString();
                                    }
                                    Log.d(TAG, "onClick: position: " + position + ", device: " + device);
                                    ((WaveformAnswer) mAnswer).addParameter("data_type", waveformDataTypeValueArr.get(position));
                                    // Each of the two waveform devices maps to its own activity
                                    // class; any other label clears the class and the parameters.
                                    if (position == 0 && device.equalsIgnoreCase("Contec (PM10)")) {
                                        ((WaveformAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.contec.ECG_PM10Activity");
                                    } else if (position == 0 && device.equalsIgnoreCase("Heal Force (PC-304)")) {
                                        ((WaveformAnswer) mAnswer).setActivityClass("kr.galsavo.m_teresa.device.HealForceActivity");
                                    } else {
                                        ((WaveformAnswer) mAnswer).setActivityClass("");
                                        ((WaveformAnswer) mAnswer).removeAllParameters();
                                    }
                                } else {
                                    if (!StringUtil.isEmpty(prevActivityClass)) {
                                        changeUID = true;
                                    }
                                    ((WaveformAnswer) mAnswer).setActivityClass("");
                                    ((WaveformAnswer) mAnswer).removeAllParameters();
                                }
                                if (changeUID) {
                                    mQuestionSet.setUniqueId(Common.randomUID());
                                    updateQuestionSetInfo();
                                }
                            } else {
                                // Types without their own branch only edit min/max.
                                if (!onEditMinMax(layout, mAnswer)) {
                                    return;
                                }
                            }
                            // This is reached only when no validation returned early; the list is
                            // refreshed so it shows the edited answer.
                            mQuestionListAdapter.notifyDataSetChanged();
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            // Showing the localization view widens the dialog window to full width. The attributes
            // are set after create and before show.
            if (showLocalization) {
                localizationView.setVisibility(VISIBLE);
                localizationView.setHeaderView(getResources().getString(R.string.msg_localize_title));
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                alertDialog.getWindow().setAttributes(params);
            } else {
                localizationView.setVisibility(GONE);
            }
            alertDialog.show();
        }
    }
}
