/*
 * Lets the user choose statistics filter conditions (form types, groups, patient, sex, a
 * birth-date range and a creation-date range) and the x-axis grouping (group, sex, age or creation
 * date), and writes every choice into the host activity's X json through StatisticsActivity
 * setters. onCreateView binds the condition views, then the x-axis views, restores the axis radios
 * from X_SELECTED and refills the condition views from the stored keys. When a predefined or
 * user-defined statistic is selected, the editable layouts are hidden and read-only summaries are
 * shown until the reset button brings them back and clears the views and the json. Check boxes and
 * radio buttons share one click listener each, picker buttons share another, and each field has
 * its own ValidateDate watcher. Each of these keeps the json in step with the views.
 */
package kr.galsavo.m_teresa;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import kr.galsavo.m_teresa.common.MyFragmentV4;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MyFragmentV4, whose inherited getDb() supplies the group rows and the document type
 * cursor for the condition dialogs. The fields here hold only views; every condition and axis
 * value lives in the host activity's json.
 */
public class StatisticsXAxisFragment extends MyFragmentV4 {
    private final String TAG = StatisticsXAxisFragment.class.getName();
    /**
     * Condition check boxes. Each box gates its own inputs through setConditionEnable and its own
     * json keys through initConditionJSON, and both methods are keyed by the box's view id.
     */
    private CheckBox checkFormType, checkGroup, checkPatient, checkSex, checkSexFemale, checkSexMale, checkSexOther,
            checkAge, checkFromTo;

    /**
     * The first four radios choose the x-axis stored as X_SELECTED. The rest are its sub-options:
     * age grouping width, age display type, and creation year or month. Each is enabled only while
     * its axis is chosen.
     */
    private RadioButton radioGroup, radioSex, radioAge, radioFromTo, radioAge10years, radioAge5years,
            radioAgeTypeAge, radioAgeTypeYearOfBirth, radioCreateYear, radioCreateMonth;

    private RadioGroup radioAgeOption, radioAgeType, radioCreateOption;

    private TextView textFormType, textGroup, textAgeOption, textAgeType, textCreateOption;

    /**
     * Host activity, set in onAttach. It owns the X json that every listener and watcher here
     * reads and writes.
     */
    StatisticsActivity statisticsActivity;
    /**
     * Root view returned by onCreateView. Every view lookup goes through it, including those made
     * later inside listeners and in the ValidateDate constructor.
     */
    View mView;

    private Context mContext;

    /**
     * The date fields show yyyy-MM-dd while the json keeps only the digits as yyyyMMdd.
     * editPatient holds free text stored as PATIENT.
     */
    private EditText editPatient, editCreateFrom, editCreateTo, editAgeFrom, editAgeTo;

    /**
     * Each picker button carries its EditText as the view tag, so one listener serves all four.
     */
    private ImageButton buttonCreateFrom, buttonCreateTo, buttonAgeFrom, buttonAgeTo;
    private Button buttonReset;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type, so it can only be hosted by StatisticsActivity.
        statisticsActivity = (StatisticsActivity) mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_statics_xaxis, container, false);
        try {
            // The activity call comes first, then view binding. displayX and displayConditions use
            // the fields bound by the two init methods, so this order must hold. A JSONException
            // from any step skips every step after it.
            statisticsActivity.setConditionJSON();
            initConditionLayout();
            initXLayout();
            displayX();
            displayConditions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Summary mode for a predefined or user-defined statistic. The editable layouts are
        // replaced by read-only text until the reset button is pressed.
        if (statisticsActivity.isUserDefinedSelected() || statisticsActivity.isPreDefinedSelected()) {
            // Unchecks and disables every condition input. Each field is disabled before it is
            // emptied, so the watchers leave the stored keys in place for the summary below.
            resetConditionCheckAllValues();
            mView.findViewById(R.id.layout_condition).setVisibility(View.GONE);
            TextView textConditions = (TextView) mView.findViewById(R.id.text_condition);
            textConditions.setVisibility(View.VISIBLE);

            // The activity writes its own condition summary into this text view.
            statisticsActivity.displayConditions(textConditions);
            mView.findViewById(R.id.layout_x).setVisibility(View.GONE);

            TextView textX = (TextView) mView.findViewById(R.id.text_x);
            textX.setVisibility(View.VISIBLE);
            // A predefined statistic always shows the group axis, whatever X_SELECTED holds.
            if (statisticsActivity.isPreDefinedSelected()) {
                textX.setText(getString(R.string.group));
            } else {
                // defVal stays -1 when X_SELECTED holds any other value, such as "NOTHING", and
                // the text then keeps its layout content. A missing key makes getString throw, and
                // the exception is caught below.
                int defVal = -1;
                try {
                    JSONObject xJson = statisticsActivity.getxJsonObject();
                    Log.d(TAG, "onCreateView: xJson: " + xJson);
                    String keyString = "X_SELECTED";
                    String xSelected = xJson.getString(keyString);
                    // Maps the stored axis key to an index; the next switch turns that index into
                    // the display text.
                    switch (xSelected) {
                        case "GROUPS_DISPLAY":
                            defVal = 0;
                            break;
                        case "SEX":
                            defVal = 1;
                            break;
                        case "AGE":
                            defVal = 2;
                            break;
                        case "FROM_TO":
                            defVal = 3;
                            break;
                    }
                    switch (defVal) {
                        case 0:
                            textX.setText(getString(R.string.group));
                            break;
                        //SEX
                        case 1:
                            textX.setText(getString(R.string.sex));
                            break;
                        //AGE
                        case 2:
                            String ageType = xJson.getString("AGE_TYPE");
                            // Any AGE_TYPE other than "AGE" is shown as year of birth, and any
                            // AGE_OPTION other than "5" is shown as ten years.
                            String s2 = ageType.equals("AGE") ? getString(R.string.age) : getString(R.string.year_of_birth);
                            String displayOption = xJson.getString("AGE_OPTION").equals("5") ? getString(R.string.years5) : getString(R.string.years10);
                            // Builds three lines. For example, AGE_OPTION "5" with AGE_TYPE "AGE"
                            // gives the birth date label, then " -" display option: 5 years, then
                            // " -" display type: age.
                            textX.setText(getString(R.string.birth_dttm) + "\n -" + getString(R.string.display_option) + ": " + displayOption +
                                    "\n -" + getString(R.string.display_type) + ":    " + " " + s2);
                            break;
                        //FROM_TO
                        case 3:
                            String createOption = xJson.getString("CREATE_OPTION");
                            // Any CREATE_OPTION other than "year" is shown as month.
                            String s = createOption.equals("year") ? getString(R.string.year) : getString(R.string.month);
                            textX.setText(getString(R.string.document_create_dttm) + "\n -" + getString(R.string.display_option) + ": " + s);
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mView;
    }

    /**
     * Restores the x-axis radios from X_SELECTED each time the view is built. A missing key is
     * stored as "NOTHING", and then no radio or sub-option is touched. getString on the X json can
     * throw here, which ends the setup in onCreateView early.
     */
    private void displayX() throws JSONException {
        if (!statisticsActivity.getxJsonObject().has("X_SELECTED")) {
            statisticsActivity.setXJsonObjectString("X_SELECTED", "NOTHING");
        } else {
            switch (statisticsActivity.getxJsonObject().getString("X_SELECTED")) {
                case "GROUPS_DISPLAY":
                    // setXEnablement enables only the chosen axis's sub-options; the axis radio
                    // itself is then checked here.
                    setXEnablement(true, false, false, false);
                    radioGroup.setChecked(true);
                    break;
                case "SEX":
                    setXEnablement(false, true, false, false);
                    radioSex.setChecked(true);
                    break;
                case "AGE":
                    setXEnablement(false, false, true, false);
                    radioAge.setChecked(true);
                    // setXEnablement has just checked 5 then 10 years, and age then year of birth,
                    // in that order. Only the first of each pair is checked again here, from the
                    // stored value. optString gives "" for a missing key, so a missing key never
                    // matches.
                    if ("5".equals(statisticsActivity.getxJsonObject().optString("AGE_OPTION"))) {
                        radioAge5years.setChecked(true);
                    }
                    if (!"AGE_YEAR_OF_BIRTH".equals(statisticsActivity.getxJsonObject().optString("AGE_TYPE"))) {
                        radioAgeTypeAge.setChecked(true);
                    }
                    break;
                case "FROM_TO":
                    setXEnablement(false, false, false, true);
                    radioFromTo.setChecked(true);
                    // Same pattern for the creation option. Month was checked last by
                    // setXEnablement, and any value other than "month", including a missing key,
                    // checks year here.
                    if (!"month".equals(statisticsActivity.getxJsonObject().optString("CREATE_OPTION"))) {
                        radioCreateYear.setChecked(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns on the sub-option radios and labels only for the axis flagged true. Callers pass one
     * true flag; passing four false flags also unchecks the four axis radios. Sub-options of every
     * other axis are both unchecked and disabled. For example, setXEnablement(false, true, false,
     * false) for sex clears and disables both the age and the creation options.
     */
    private void setXEnablement(boolean group, boolean sex, boolean age, boolean fromTo) {
        if (!group && !sex && !age && !fromTo) {
            radioGroup.setChecked(group);
            radioSex.setChecked(sex);
            radioAge.setChecked(age);
            radioFromTo.setChecked(fromTo);
        }
        textAgeOption.setEnabled(age);
        textAgeType.setEnabled(age);
        textCreateOption.setEnabled(fromTo);
        radioAgeOption.setEnabled(age);
        radioAgeType.setEnabled(age);
        radioCreateOption.setEnabled(fromTo);
        // With age true, every radio of both age pairs gets setChecked(true) in turn, and callers
        // then check the one the json names. With age false they are all unchecked.
        radioAge5years.setChecked(age);
        radioAge10years.setChecked(age);
        radioAgeTypeAge.setChecked(age);
        radioAgeTypeYearOfBirth.setChecked(age);
        radioAge5years.setEnabled(age);
        radioAge10years.setEnabled(age);
        radioAgeTypeAge.setEnabled(age);
        radioAgeTypeYearOfBirth.setEnabled(age);
        //From To
        radioCreateYear.setChecked(fromTo);
        radioCreateMonth.setChecked(fromTo);
        radioCreateYear.setEnabled(fromTo);
        radioCreateMonth.setEnabled(fromTo);
    }

    /**
     * 이 함수는 Radio Group 을 선택 했을 때 관련 적인 값을 설정해 주는 부분이다.
     */
    private void initXLayout() {
        // Binds the x-axis views. This must run before displayX, which uses these fields.
        radioGroup = (RadioButton) mView.findViewById(R.id.radio_statistics_x_group);
        radioSex = (RadioButton) mView.findViewById(R.id.radio_statistics_x_sex);
        radioAge = (RadioButton) mView.findViewById(R.id.radio_statistics_x_age);
        radioFromTo = (RadioButton) mView.findViewById(R.id.radio_statistics_x_from_to);
        radioAgeOption = (RadioGroup) mView.findViewById(R.id.radio_statistics_x_age_option);
        radioAgeType = (RadioGroup) mView.findViewById(R.id.radio_statistics_x_age_type);
        radioAge5years = (RadioButton) mView.findViewById(R.id.radio_statistics_x_age_option_5years);
        radioAge10years = (RadioButton) mView.findViewById(R.id.radio_statistics_x_age_option_10years);
        radioAgeTypeAge = (RadioButton) mView.findViewById(R.id.radio_statistics_x_age_type_age);
        radioAgeTypeYearOfBirth = (RadioButton) mView.findViewById(
                R.id.radio_statistics_x_age_type_year_of_birth);
        radioCreateOption = (RadioGroup) mView.findViewById(R.id.radio_statistics_x_create_option);
        radioCreateYear = (RadioButton) mView.findViewById(R.id.radio_statistics_x_create_option_year);
        radioCreateMonth = (RadioButton) mView.findViewById(R.id.radio_statistics_x_create_option_month);
        // Every axis and sub-option radio shares radioOnclickListener, which branches on the view
        // id.
        radioGroup.setOnClickListener(radioOnclickListener);
        radioSex.setOnClickListener(radioOnclickListener);
        radioAge.setOnClickListener(radioOnclickListener);
        radioAge5years.setOnClickListener(radioOnclickListener);
        radioAge10years.setOnClickListener(radioOnclickListener);
        radioAgeTypeAge.setOnClickListener(radioOnclickListener);
        radioAgeTypeYearOfBirth.setOnClickListener(radioOnclickListener);
        radioFromTo.setOnClickListener(radioOnclickListener);
        radioCreateMonth.setOnClickListener(radioOnclickListener);
        radioCreateYear.setOnClickListener(radioOnclickListener);
        // These labels are enabled and disabled together with their radio groups in
        // setXEnablement.
        textAgeOption = (TextView) mView.findViewById(R.id.text_statistics_x_age_option);
        textAgeType = (TextView) mView.findViewById(R.id.text_statistics_x_age_type);
        textCreateOption = (TextView) mView.findViewById(R.id.text_statistics_x_create_option);
    }

    /**
     * Enables or disables the inputs of one condition box, chosen by its view id, and leaves that
     * box's own checked state alone. It changes the json only where emptying an enabled field lets
     * a watcher remove a key. Ids without a case do nothing.
     */
    private void setConditionEnable(int checkId, boolean enable) {
        switch (checkId) {
            case R.id.check_statistics_condition_group:
                //Group
                if (!enable) {
                    checkPatient.setChecked(enable);
                    checkPatient.setEnabled(enable);
                    editPatient.setEnabled(enable);
                    editPatient.setText("");
                    editPatient.clearFocus();
                    // Clears the chosen group names shown next to the box.
                    textGroup.setText("");
                }
                break;
            case R.id.check_statistics_condition_patient:
                //Patient
                editPatient.setEnabled(enable);
                // The patient text is cleared both when enabling and when disabling. The watcher
                // removes PATIENT for empty text only while the field is enabled, so disabling
                // leaves PATIENT as it was.
                editPatient.setText("");
                editPatient.clearFocus();
                break;
            case R.id.check_statistics_condtion_form:
                //Form
                if (!enable) {
                    textFormType.setText("");
                }
                break;
            case R.id.check_statistics_condtion_sex:
                // setChecked does not fire the click listener, so the sex list in the json is not
                // changed here; initConditionJSON clears it.
                if (!enable) {
                    checkSexFemale.setChecked(enable);
                    checkSexMale.setChecked(enable);
                    checkSexOther.setChecked(enable);
                }
                checkSexFemale.setEnabled(enable);
                checkSexMale.setEnabled(enable);
                checkSexOther.setEnabled(enable);
                break;
            case R.id.check_statistics_condtion_age:
                //Age
                buttonAgeFrom.setEnabled(enable);
                // setText("") below runs the ValidateDate watcher on each field, whose empty-text
                // branch removes AGE_FROM and AGE_TO from the X json only while it is enabled.
                buttonAgeTo.setEnabled(enable);
                editAgeFrom.setEnabled(enable);
                editAgeTo.setEnabled(enable);
                editAgeFrom.clearFocus();
                editAgeTo.clearFocus();
                editAgeFrom.setText("");
                editAgeTo.setText("");
                // The hints are set again after emptying, so the blank fields show the expected
                // date format.
                editAgeFrom.setHint(R.string.date_format_hint);
                editAgeTo.setHint(R.string.date_format_hint);
                break;
            case R.id.check_statistics_condtion_from_to:
                //From_To
                editCreateFrom.setEnabled(enable);
                editCreateTo.setEnabled(enable);
                buttonCreateFrom.setEnabled(enable);
                buttonCreateTo.setEnabled(enable);
                editCreateFrom.clearFocus();
                editCreateTo.clearFocus();
                // Same enable-then-clear order as the age fields. With enable true, the emptied
                // enabled fields make the watchers remove CREATE_FROM and CREATE_TO; with enable
                // false, both keys stay.
                editCreateFrom.setText("");
                editCreateTo.setText("");
                editCreateFrom.setHint(R.string.date_format_hint);
                editCreateTo.setHint(R.string.date_format_hint);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the json for each condition box; PATIENT goes with the group case. The axis keys
     * X_SELECTED, AGE_OPTION, AGE_TYPE and CREATE_OPTION are left as they are.
     */
    private void resetJsonAll() {
        initConditionJSON(R.id.check_statistics_condtion_form);
        initConditionJSON(R.id.check_statistics_condition_group);
        initConditionJSON(R.id.check_statistics_condtion_sex);
        initConditionJSON(R.id.check_statistics_condtion_age);
        initConditionJSON(R.id.check_statistics_condtion_from_to);
    }

    /**
     * Unchecks every condition box and disables its inputs without clearing the json, because each
     * field is disabled before it is emptied. Pair it with resetJsonAll to clear both.
     */
    private void resetConditionCheckAllValues() {
        Log.d(TAG, "resetConditionCheckAllValues: reset ");
        initConditionValue(R.id.check_statistics_condtion_form);
        initConditionValue(R.id.check_statistics_condition_group);
        initConditionValue(R.id.check_statistics_condition_patient);
        initConditionValue(R.id.check_statistics_condtion_sex);
        initConditionValue(R.id.check_statistics_condtion_age);
        initConditionValue(R.id.check_statistics_condtion_from_to);
    }

    /**
     * Drops the stored value for one condition box id. Group and form get fresh empty arrays on
     * the activity, which are then stored in the X json under their code and display keys, so
     * displayConditions finds empty arrays rather than missing keys. The three sex sub-box ids
     * each remove only their own entry from the sex list.
     */
    private void initConditionJSON(int initOption) {
        switch (initOption) {
            case R.id.check_statistics_condition_group:
                statisticsActivity.setConditionJsonArrayGroup(new JSONArray());
                statisticsActivity.setConditionJsonArrayGroupDisplay(new JSONArray());
                statisticsActivity.setXJsonObject("GROUPS", statisticsActivity.getConditionJsonArrayGroup());
                statisticsActivity.setXJsonObject("GROUPS_DISPLAY", statisticsActivity
                        .getConditionJsonArrayGroupDisplay());
                // Clearing groups also clears PATIENT. This matches setConditionEnable, which
                // disables the patient input when groups are turned off.
                if (statisticsActivity.getxJsonObject().has("PATIENT")) {
                    statisticsActivity.setXJsonObjectString("PATIENT", null);
                }
                break;
            case R.id.check_statistics_condition_patient:
                statisticsActivity.setXJsonObjectString("PATIENT", null);
                break;
            case R.id.check_statistics_condtion_form:
                statisticsActivity.setConditionJsonArrayFormType(new JSONArray());
                statisticsActivity.setConditionJsonArrayFormTypeDisplay(new JSONArray());
                statisticsActivity.setXJsonObject("FORM_TYPE", statisticsActivity.getConditionJsonArrayFormType());
                statisticsActivity.setXJsonObject("FORM_TYPE_DISPLAY", statisticsActivity
                        .getConditionJsonArrayFormTypeDisplay());
                break;
            case R.id.check_statistics_condtion_sex:
                statisticsActivity.setConditionArrayListSex(new ArrayList<String>());
                statisticsActivity.setXListObject("SEX",
                        statisticsActivity.getConditionArrayListSex());
                break;
            case R.id.check_statistics_condtion_sex_male:
                // ArrayList.remove(Object) drops the first matching entry and does nothing if the
                // value is absent.
                statisticsActivity.getConditionArrayListSex().remove("Male");
                break;
            case R.id.check_statistics_condtion_sex_female:
                statisticsActivity.getConditionArrayListSex().remove("Female");
                break;
            case R.id.check_statistics_condtion_sex_other:
                statisticsActivity.getConditionArrayListSex().remove("Other");
                break;
            case R.id.check_statistics_condtion_age:
                // AGE_OPTION is an x-axis key and is left as it is.
                statisticsActivity.setXJsonObjectString("AGE_FROM", null);
                statisticsActivity.setXJsonObjectString("AGE_TO", null);
                break;
            case R.id.check_statistics_condtion_from_to:
                statisticsActivity.setXJsonObjectString("CREATE_FROM", null);
                statisticsActivity.setXJsonObjectString("CREATE_TO", null);
                break;
        }
    }

    /**
     * Shows the condition values stored in the X json in the condition views.
     */
    private void displayConditions() {
        // Fills the condition views from the X json. If FORM_TYPE_DISPLAY or GROUPS_DISPLAY is
        // missing, getJSONArray throws and the remaining conditions are skipped. Sex, age and
        // create dates get their inputs enabled here and the stored dates are written back into
        // the date fields; the checkboxes are not refilled.
        JSONObject xJson = statisticsActivity.getxJsonObject();
        try {
            // result is reused for the group text once the form text is done.
            String result = "";

            //condtion_form
            if (xJson.getJSONArray("FORM_TYPE_DISPLAY").length() > 0) {
                // Each form type title ends with a newline, so two titles A and B give "A\nB\n".
                for (int i = 0; i < xJson.getJSONArray("FORM_TYPE_DISPLAY").length(); i++) {
                    result += xJson.getJSONArray("FORM_TYPE_DISPLAY").getString(i) + "\n";
                }
                textFormType.setText(result);
            }

            //Group
            result = "";
            if (xJson.getJSONArray("GROUPS_DISPLAY").length() > 0) {
                // Group names are joined with a comma and two spaces. For example, ["A", "B"]
                // gives "A,  B" with no trailing separator.
                for (int i = 0; i < xJson.getJSONArray("GROUPS_DISPLAY").length(); i++) {
                    result += xJson.getJSONArray("GROUPS_DISPLAY").getString(i);
                    if (i != xJson.getJSONArray("GROUPS_DISPLAY").length() - 1) {
                        result += ",  ";
                    }
                }
                textGroup.setText(result);
            }

            //Patient
            if (xJson.has("PATIENT")) {
                // setText runs the patient watcher, which stores the same text back as PATIENT
                // when it is not empty.
                editPatient.setText(xJson.getString("PATIENT"));
            }

            //Sex
            ArrayList<String> sexList = (ArrayList) statisticsActivity.getxJsonObject().get("SEX");

            if (sexList.size() > 0) {
                setConditionEnable(checkSex.getId(), true);
            }

            //Age
            if (xJson.has("AGE_FROM") || xJson.has("AGE_TO")) {
                // Both values are read before setConditionEnable, because that call empties the
                // now-enabled fields and their watchers remove AGE_FROM and AGE_TO. setText then
                // stores the values again. optString gives "" for a missing key, which leaves that
                // field empty.
                String ageFrom = xJson.optString("AGE_FROM");
                String ageTo = xJson.optString("AGE_TO");
                setConditionEnable(checkAge.getId(), true);
                editAgeFrom.setText(ageFrom);
                editAgeTo.setText(ageTo);
            }

            //From_To
            if (xJson.has("CREATE_FROM") || xJson.has("CREATE_TO")) {
                // Same read-first order as the age values, here for CREATE_FROM and CREATE_TO.
                String createFrom = xJson.optString("CREATE_FROM");
                String createTo = xJson.optString("CREATE_TO");
                setConditionEnable(checkFromTo.getId(), true);
                editCreateFrom.setText(createFrom);
                editCreateTo.setText(createTo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unchecks the box and disables its inputs. The null check skips ids that are not found in the
     * inflated view.
     */
    private void initConditionValue(int buttonViewId) {
        CheckBox checkBox = (CheckBox) mView.findViewById(buttonViewId);
        if (checkBox != null) {
            checkBox.setChecked(false);
            setConditionEnable(buttonViewId, false);
        }
    }

    //다중 필터링 체크 하는 부분
    public void setConditionMultipleDialog(String title, final int buttonViewID, String[] display, String[] values) {
        // array to keep the selected items
        final boolean[] checked = new boolean[display.length];
        // Multi-choice dialog of titles, where values[i] is the code for display[i]. OK stores the
        // chosen codes and titles as GROUPS/GROUPS_DISPLAY or FORM_TYPE/FORM_TYPE_DISPLAY,
        // depending on buttonViewID. Cancel or back clears that condition and unchecks its box.
        // Every call starts with nothing ticked, since checked is a fresh array. Both arrays are
        // filled only on OK.
        final JSONArray jsonArrayDisplay = new JSONArray();
        final JSONArray jsonArrayCode = new JSONArray();
        final AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMultiChoiceItems(display, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        }).setPositiveButton(getResources().getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Codes and titles are added at the same index in display order.
                                // For example, display ["A","B","C"] with B and C ticked gives
                                // codes [values[1], values[2]] and titles ["B","C"].
                                boolean atLeastChecked = false;
                                for (int i = 0; i < checked.length; i++) {
                                    if (checked[i]) {
                                        jsonArrayCode.put(values[i]);
                                        jsonArrayDisplay.put(display[i]);
                                        atLeastChecked = true;
                                    }
                                }
                                if (buttonViewID == R.id.check_statistics_condition_group) {
                                    statisticsActivity.setXJsonObject("GROUPS", jsonArrayCode);
                                    statisticsActivity.setXJsonObject("GROUPS_DISPLAY", jsonArrayDisplay);
                                    // Exactly one group enables the patient text field; with more
                                    // than one, the field is left as it was.
                                    if (jsonArrayCode.length() == 1) {
                                        setConditionEnable(R.id.check_statistics_condition_patient, true);
                                    }
                                } else if (buttonViewID == R.id.check_statistics_condtion_form) {
                                    statisticsActivity.setXJsonObject("FORM_TYPE", jsonArrayCode);
                                    statisticsActivity.setXJsonObject("FORM_TYPE_DISPLAY", jsonArrayDisplay);
                                }
                                // Refreshes the summary texts from the json just written.
                                displayConditions();
                                // With nothing ticked, the box is unchecked but the keys are still
                                // stored, as empty arrays.
                                if (atLeastChecked == false) {
                                    CheckBox checkBox = (CheckBox) mView.findViewById(buttonViewID);
                                    checkBox.setChecked(false);
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(
                        getResources().getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // View state is reset first, then the json, in the same order as
                                // the uncheck branch of onCheckClickListener.
                                initConditionValue(buttonViewID);
                                initConditionJSON(buttonViewID);
                            }
                        }).create();
        // A touch outside the dialog does not dismiss it. The back key undoes the check as Cancel
        // does.
        dialog.setCanceledOnTouchOutside(false);
        // The back key cancels the dialog and runs this listener instead of the negative button's.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                initConditionValue(buttonViewID);
                initConditionJSON(buttonViewID);
            }
        });
        dialog.show();
    }

    //initailizer for condtion layout ui

    /**
     * 1. initailize group
     * 2. initailize patient
     * 3. initailize sex
     * 4. initailize age
     * 5. initailize FromTo
     * 6. initailize Form
     */
    private void initConditionLayout() {
        // Every view is bound before the setConditionEnable calls near the end, which use the
        // boxes, the fields and the picker buttons.
        checkFormType = (CheckBox) mView.findViewById(R.id.check_statistics_condtion_form);
        checkGroup = (CheckBox) mView.findViewById(R.id.check_statistics_condition_group);
        checkPatient = (CheckBox) mView.findViewById(R.id.check_statistics_condition_patient);
        checkSex = (CheckBox) mView.findViewById(R.id.check_statistics_condtion_sex);
        checkSexFemale = (CheckBox) mView.findViewById(R.id.check_statistics_condtion_sex_female);
        checkSexMale = (CheckBox) mView.findViewById(R.id.check_statistics_condtion_sex_male);
        checkSexOther = (CheckBox) mView.findViewById(R.id.check_statistics_condtion_sex_other);
        checkAge = (CheckBox) mView.findViewById(R.id.check_statistics_condtion_age);
        checkFromTo = (CheckBox) mView.findViewById(R.id.check_statistics_condtion_from_to);
        //Check the group and check pationet
        if (checkGroup.isChecked()) {
            checkPatient.setChecked(true);
        } else {
            checkPatient.setChecked(false);
        }

        // All condition boxes share onCheckClickListener, which branches on the view id.
        checkFormType.setOnClickListener(onCheckClickListener);
        checkGroup.setOnClickListener(onCheckClickListener);
        checkPatient.setOnClickListener(onCheckClickListener);
        checkSex.setOnClickListener(onCheckClickListener);
        checkSexFemale.setOnClickListener(onCheckClickListener);
        checkSexMale.setOnClickListener(onCheckClickListener);
        checkSexOther.setOnClickListener(onCheckClickListener);
        checkAge.setOnClickListener(onCheckClickListener);
        checkFromTo.setOnClickListener(onCheckClickListener);
        textFormType = (TextView) mView.findViewById(R.id.text_statistics_condition_form);
        // Lets a long list of form type titles scroll inside its text view.
        textFormType.setMovementMethod(new ScrollingMovementMethod());
        textGroup = (TextView) mView.findViewById(R.id.text_statistics_condition_group);
        editPatient = (EditText) mView.findViewById(R.id.edit_statistics_condition_patient);
        editAgeFrom = (EditText) mView.findViewById(R.id.edit_statistics_condition_age_from);
        editAgeTo = (EditText) mView.findViewById(R.id.edit_statistics_condition_age_to);
        editCreateFrom = (EditText) mView.findViewById(R.id.edit_statistics_condition_create_from);
        editCreateTo = (EditText) mView.findViewById(R.id.edit_statistics_condition_create_to);
        buttonCreateFrom = (ImageButton) mView.findViewById(R.id.button_statistics_condition_date_picker_create_from);
        buttonCreateTo = (ImageButton) mView.findViewById(R.id.button_statistics_condition_date_picker_create_to);
        buttonAgeFrom = (ImageButton) mView.findViewById(R.id.button_statistics_condition_date_picker_age_from);
        buttonAgeTo = (ImageButton) mView.findViewById(R.id.button_statistics_condition_date_picker_age_to);
        buttonReset = (Button) mView.findViewById(R.id.button_statistics_condition_reset);
        // Starts with the patient, sex, age and creation inputs disabled. Group and form have no
        // inputs of their own beyond their dialog and summary text.
        setConditionEnable(R.id.check_statistics_condition_patient, false);
        setConditionEnable(R.id.check_statistics_condtion_sex, false);
        setConditionEnable(R.id.check_statistics_condtion_age, false);
        setConditionEnable(R.id.check_statistics_condtion_from_to, false);
        // The watchers are attached after setConditionEnable above clears the fields, so that
        // clearing leaves AGE_FROM, AGE_TO, CREATE_FROM and CREATE_TO in the X json.
        editPatient.addTextChangedListener(new ValidateDate(mContext, mView, R.id
                .edit_statistics_condition_patient));
        editAgeFrom.addTextChangedListener(new ValidateDate(mContext, mView, R.id
                .edit_statistics_condition_age_from));
        editAgeTo.addTextChangedListener(new ValidateDate(mContext, mView, R.id
                .edit_statistics_condition_age_to));
        editCreateFrom.addTextChangedListener(new ValidateDate(mContext, mView, R.id
                .edit_statistics_condition_create_from));
        editCreateTo.addTextChangedListener(new ValidateDate(mContext, mView, R.id
                .edit_statistics_condition_create_to));
        // The tag is the EditText that buttonDatePicker reads back with getTag.
        buttonCreateFrom.setTag(editCreateFrom);
        buttonCreateTo.setTag(editCreateTo);
        buttonAgeFrom.setTag(editAgeFrom);
        buttonAgeTo.setTag(editAgeTo);
        buttonCreateFrom.setOnClickListener(buttonDatePicker);
        buttonCreateTo.setOnClickListener(buttonDatePicker);
        buttonAgeFrom.setOnClickListener(buttonDatePicker);
        buttonAgeTo.setOnClickListener(buttonDatePicker);
        // Restores the editable layouts and clears every condition, while the axis keys in the
        // json stay in place.
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.findViewById(R.id.text_condition).setVisibility(View.GONE);
                mView.findViewById(R.id.text_x).setVisibility(View.GONE);
                mView.findViewById(R.id.layout_condition).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.layout_x).setVisibility(View.VISIBLE);
                // Flags the activity through setConditionChangedBoth and leaves both the
                // predefined and the user-defined mode.
                statisticsActivity.setConditionChangedBoth(true);
                statisticsActivity.setPreDefinedSelected(false);
                statisticsActivity.setUserDefinedSelected(false);
                // The views are reset before the JSON.
                resetConditionCheckAllValues();
                resetJsonAll();
            }
        });
    }

    private View.OnClickListener radioOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every axis or sub-option click flags the activity through
            // setConditionChangedForGraph and leaves user-defined mode.
            statisticsActivity.setConditionChangedForGraph(true);
            statisticsActivity.setUserDefinedSelected(false);
            RadioButton selectedRadio = (RadioButton) v;
            int checkId = selectedRadio.getId();
            boolean checked = selectedRadio.isChecked();
            // A click always leaves a radio button checked, so this holds for ordinary taps.
            if (checked) {
                switch (checkId) {
                    case R.id.radio_statistics_x_group:
                        //Set the 4 Item
                        setXEnablement(true, false, false, false);
                        statisticsActivity.setXJsonObjectString("X_SELECTED", "GROUPS_DISPLAY");
                        break;
                    case R.id.radio_statistics_x_sex:
                        statisticsActivity.setXJsonObjectString("X_SELECTED", "SEX");
                        setXEnablement(false, true, false, false);
                        break;
                    case R.id.radio_statistics_x_age:
                        statisticsActivity.setXJsonObjectString("X_SELECTED", "AGE");
                        setXEnablement(false, false, true, false);
                        try {
                            // The first choice of the age axis stores the defaults "10" and "AGE";
                            // later choices restore the radios from the stored values. For
                            // example, a stored AGE_OPTION of "5" checks the 5 years radio and
                            // stores nothing new.
                            if (!statisticsActivity.getxJsonObject().has("AGE_OPTION")) {
                                statisticsActivity.setXJsonObjectString("AGE_OPTION", "10");
                                radioAge10years.setChecked(true);
                            } else if (statisticsActivity.getxJsonObject().getString("AGE_OPTION").equals("10")) {
                                radioAge10years.setChecked(true);
                            } else if (statisticsActivity.getxJsonObject().getString("AGE_OPTION").equals("5")) {
                                radioAge5years.setChecked(true);
                            }
                            if (!statisticsActivity.getxJsonObject().has("AGE_TYPE")) {
                                radioAgeTypeAge.setChecked(true);
                                statisticsActivity.setXJsonObjectString("AGE_TYPE", "AGE");
                            } else if (statisticsActivity.getxJsonObject().getString("AGE_TYPE").equals("AGE")) {
                                radioAgeTypeAge.setChecked(true);
                            } else if (statisticsActivity.getxJsonObject().getString("AGE_TYPE").equals("AGE_YEAR_OF_BIRTH")) {
                                radioAgeTypeYearOfBirth.setChecked(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.radio_statistics_x_from_to:
                        statisticsActivity.setXJsonObjectString("X_SELECTED", "FROM_TO");
                        setXEnablement(false, false, false, true);
                        // The first choice of the creation axis stores "year"; later choices
                        // restore the stored option.
                        if (!statisticsActivity.getxJsonObject().has("CREATE_OPTION")) {
                            statisticsActivity.setXJsonObjectString("CREATE_OPTION", "year");
                            radioCreateYear.setChecked(true);
                        } else {
                            try {
                                if (statisticsActivity.getxJsonObject().getString("CREATE_OPTION").equals("year")) {
                                    radioCreateYear.setChecked(true);
                                } else if (statisticsActivity.getxJsonObject().getString("CREATE_OPTION").equals
                                        ("month")) {
                                    radioCreateMonth.setChecked(true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Sub-option clicks only store their value in the json.
                    case R.id.radio_statistics_x_age_option_5years:
                        statisticsActivity.setXJsonObjectString("AGE_OPTION", "5");
                        break;
                    case R.id.radio_statistics_x_age_option_10years:
                        statisticsActivity.setXJsonObjectString("AGE_OPTION", "10");
                        break;
                    case R.id.radio_statistics_x_age_type_age:
                        statisticsActivity.setXJsonObjectString("AGE_TYPE", "AGE");
                        break;
                    case R.id.radio_statistics_x_age_type_year_of_birth:
                        statisticsActivity.setXJsonObjectString("AGE_TYPE", "AGE_YEAR_OF_BIRTH");
                        break;
                    case R.id.radio_statistics_x_create_option_year:
                        statisticsActivity.setXJsonObjectString("CREATE_OPTION", "year");
                        break;
                    case R.id.radio_statistics_x_create_option_month:
                        statisticsActivity.setXJsonObjectString("CREATE_OPTION", "month");
                        break;
                }
            }
        }
    };

    private View.OnClickListener onCheckClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v;
            // Every condition box click flags the activity through setConditionChangedBoth,
            // whether the click checks or unchecks the box.
            statisticsActivity.setConditionChangedBoth(true);
            if (checkBox.isChecked()) {
                switch (checkBox.getId()) {
                    case R.id.check_statistics_condition_group:
                        try {
                            // Group rows give titles from vgroup_name and codes from vgroup_key at
                            // the same index. A row missing either key throws, and then no dialog
                            // is shown.
                            JSONArray groupLocal = getDb().getVgroupsLocal();
                            ArrayList<String> groupValue_code = new ArrayList<>();
                            ArrayList<String> groupValue_title = new ArrayList<>();
                            for (int i = 0; i < groupLocal.length(); i++) {
                                JSONObject data = groupLocal.getJSONObject(i);
                                String key = data.getString("vgroup_name");
                                groupValue_title.add(key);
                                groupValue_code.add(data.getString("vgroup_key"));
                            }
                            setConditionMultipleDialog(getString(R.string.msg_group_select), checkBox.getId(),
                                    groupValue_title.toArray
                                            (new String[groupValue_title.size()]), groupValue_code.toArray(new
                                            String[groupValue_code
                                            .size()]));
                            // show() returns at once, so this reads the GROUPS_DISPLAY stored
                            // before the dialog is answered. It throws if the key is missing.
                            int groupCount = statisticsActivity.getxJsonObject().getJSONArray("GROUPS_DISPLAY").length();
                            if (checkBox.isChecked() && groupCount == 1)
                                setConditionEnable(checkBox.getId(), true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // These boxes only enable their inputs; the values come later from typing, the
                    // date pickers or the sex sub-boxes.
                    case R.id.check_statistics_condition_patient:
                    case R.id.check_statistics_condtion_sex:
                    case R.id.check_statistics_condtion_age:
                    case R.id.check_statistics_condtion_from_to:
                        setConditionEnable(checkBox.getId(), true);
                        break;
                    case R.id.check_statistics_condtion_form:
                        ArrayList<String> typeCodeList = new ArrayList<>();
                        ArrayList<String> typeTitleList = new ArrayList<>();
                        // The X json is passed to getDocumentTypeList. Titles come from
                        // docset_title and codes from type_code, paired by row, and the cursor is
                        // closed before the dialog opens.
                        Cursor dataCursor = getDb().getDocumentTypeList(statisticsActivity.getxJsonObject());
                        while (dataCursor.moveToNext()) {
                            String typeCode = dataCursor.getString(dataCursor.getColumnIndex("type_code"));
                            String typeTitle = dataCursor.getString(dataCursor.getColumnIndex("docset_title"));
                            typeCodeList.add(typeCode);
                            typeTitleList.add(typeTitle);
                        }
                        dataCursor.close();
                        setConditionMultipleDialog(getString(R.string.msg_group_select), checkBox.getId(),
                                typeTitleList.toArray(new String[typeTitleList.size()]), typeCodeList.toArray(new
                                        String[typeCodeList.size()]));
                        break;
                    // Checking a sex sub-box appends its value to the activity's sex list;
                    // unchecking it removes the value through initConditionJSON.
                    case R.id.check_statistics_condtion_sex_male:
                        statisticsActivity.getConditionArrayListSex().add("Male");
                        break;
                    case R.id.check_statistics_condtion_sex_female:
                        statisticsActivity.getConditionArrayListSex().add("Female");
                        break;
                    case R.id.check_statistics_condtion_sex_other:
                        statisticsActivity.getConditionArrayListSex().add("Other");
                        break;
                }
            } else {
                // Unchecking disables and clears the box's inputs first, then its json keys.
                initConditionValue(checkBox.getId());
                initConditionJSON(checkBox.getId());
                // Only boxes that carry a tag have a matching summary view, found by the tag
                // "text_" followed by the box's tag.
                if (checkBox.getTag() != null) {
                    TextView textview = (TextView) mView.findViewWithTag("text_" + checkBox.getTag());
                    textview.setText("");
                }
            }
        }
    };

    View.OnClickListener buttonDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in initConditionLayout names the field this button edits.
            final EditText editText = (EditText) v.getTag();
            String tempDate = editText.getText().toString();
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // An empty field opens the picker on today's date.
            if (tempDate == null || tempDate.length() == 0) {
                new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, so monthOfYear 0 with day 9 becomes
                        // month 01 and day 09. The json gets the digits-only form and the field
                        // gets the dashed form.
                        String utcDate = String.format("%04d%02d%02d", year, monthOfYear + 1, dayOfMonth);
                        String displayedDate = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                        if (editText.getId() == R.id.edit_statistics_condition_create_from) {
                            statisticsActivity.setXJsonObjectString("CREATE_FROM", utcDate);
                        } else if (editText.getId() == R.id.edit_statistics_condition_create_to) {
                            statisticsActivity.setXJsonObjectString("CREATE_TO", utcDate);
                        } else if (editText.getId() == R.id.edit_statistics_condition_age_from) {
                            statisticsActivity.setXJsonObjectString("AGE_FROM", utcDate);
                        } else if (editText.getId() == R.id.edit_statistics_condition_age_to) {
                            statisticsActivity.setXJsonObjectString("AGE_TO", utcDate);
                        }
                        // setText also runs the field's watcher. The error is cleared after it, so
                        // any error the watcher just set on this field is dropped.
                        editText.setText(displayedDate);
                        editText.setError(null);
                    }
                }, year, month, day).show();
            } else {
                // Removes dots, slashes and dashes so that only digits remain for the split below.
                tempDate = tempDate.replaceAll("(\\.|\\/|\\-)", "");
                // Calendar months are zero-based. The parsed month is kept one-based here, and the
                // picker call subtracts one again.
                month++;
                // Fewer than four digits are all taken as the year, keeping today's month and day.
                // Text that does not parse falls back to today's date.
                try {
                if (tempDate.length() >= 4) {
                    year = Integer.valueOf(tempDate.substring(0, 4));
                    tempDate = tempDate.substring(4, tempDate.length());
                    // The digits after the year decide month and day. "7" gives month 7 and
                    // today's day. "13" gives month 1 and day 3, because 13 is above 12. "105"
                    // gives month 10 and day 5. "912" gives month 9 and day 12, because 91 is
                    // above 12. More than four digits keep today's month and day.
                    switch (tempDate.length()) {
                        case 1:
                            month = Integer.valueOf(tempDate.substring(0, 1));
                            break;
                        case 2:
                            month = Integer.valueOf(tempDate.substring(0, 2));
                            if (month > 12) {
                                month = Integer.valueOf(tempDate.substring(0, 1));
                                day = Integer.valueOf(tempDate.substring(1, 2));
                            }
                            break;
                        case 3:
                            month = Integer.valueOf(tempDate.substring(0, 2));
                            if (month > 12) {
                                month = Integer.valueOf(tempDate.substring(0, 1));
                                day = Integer.valueOf(tempDate.substring(1, 3));
                            } else {
                                day = Integer.valueOf(tempDate.substring(2, 3));
                            }
                            break;
                        case 4:
                            month = Integer.valueOf(tempDate.substring(0, 2));
                            day = Integer.valueOf(tempDate.substring(2, 4));
                            break;
                    }
                } else {
                    year = Integer.valueOf(tempDate.substring(0, tempDate.length()));
                }
                } catch (NumberFormatException e) {
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH) + 1;
                    day = c.get(Calendar.DAY_OF_MONTH);
                }
                // month - 1 turns the one-based month back into the picker's zero-based month.
                new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String displayedDate = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                        String date = String.format("%04d%02d%02d", year, monthOfYear + 1, dayOfMonth);
                        try {
                            // This check uses the stored CREATE_FROM and CREATE_TO before the
                            // picked date is written, whichever of the four fields was picked. A
                            // missing CREATE_TO makes getString throw, and the exception is caught
                            // below.
                            if (statisticsActivity.getxJsonObject().has("CREATE_FROM")) {
                                if (!statisticsActivity.validateFromTo(statisticsActivity.getxJsonObject().getString
                                        ("CREATE_FROM"), statisticsActivity.getxJsonObject().getString("CREATE_TO"))) {
                                    EditText editText = (EditText) mView.findViewById(R.id
                                            .edit_statistics_condition_create_to);
                                    editText.setError(mContext.getString(R.string.msg_create_validate));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // setText runs the watcher, which may store and range-check the value; the
                        // key is then written again below from the picked date.
                        editText.setText(displayedDate);
                        editText.setError(null);
                        if (editText.getId() == R.id.edit_statistics_condition_create_from) {
                            statisticsActivity.setXJsonObjectString("CREATE_FROM", date);
                        } else if (editText.getId() == R.id.edit_statistics_condition_create_to) {
                            statisticsActivity.setXJsonObjectString("CREATE_TO", date);
                        } else if (editText.getId() == R.id.edit_statistics_condition_age_from) {
                            statisticsActivity.setXJsonObjectString("AGE_FROM", date);
                        } else if (editText.getId() == R.id.edit_statistics_condition_age_to) {
                            statisticsActivity.setXJsonObjectString("AGE_TO", date);
                        }
                    }
                }, year, month - 1, day).show();
            }
        }
    };

    /**
     * Watches one condition field, chosen by id. Patient text is stored as typed. Date text is
     * checked with DateUtil.determineDateFormat, shown with dashes, and stored as digits only.
     * Empty text removes the stored key.
     */
    public class ValidateDate implements TextWatcher {
        /**
         * Context for the error strings, the watched field, and the id that selects the branch in
         * afterTextChanged.
         */
        Context mContext;
        EditText mEditText;
        int etId;

        /**
         * The field is looked up by id in the given root, so the id must match the field this
         * watcher is added to.
         */
        public ValidateDate(Context context, View view, int id) {
            mContext = context;
            mEditText = (EditText) view.findViewById(id);
            etId = id;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String originValue = editable.toString();
            String regex;
            // Computed before the length check for every field. An empty result marks the text as
            // not a recognised date.
            regex = DateUtil.determineDateFormat(originValue);
            if (originValue.length() > 0) {
                switch (etId) {
                    case R.id.edit_statistics_condition_patient:
                        statisticsActivity.setXJsonObjectString("PATIENT", originValue);
                        break;
                    case R.id.edit_statistics_condition_age_from:
                        if (!StringUtil.isEmpty(regex)) {
                            // Changing the editable here runs afterTextChanged again on the new
                            // text before this call continues. This call then stores the digits of
                            // originValue.
                            if (regex.equals("yyyy-MM-dd")) {
                                if (originValue.contains(".") || originValue.contains("/")) {
                                    originValue = originValue.replaceAll("(\\.|\\/)", "-");
                                    editable.replace(0, editable.length(), originValue);
                                }
                            } else if (regex.equals("yyyyMMdd")) {
                                // Eight digits in the form YYYYMMDD become YYYY-MM-DD. The first
                                // insert shifts the month right by one, so the second dash goes at
                                // index 7.
                                editable.insert(4, "-");
                                editable.insert(7, "-");
                            }
                            // validateTwoAge compares the two age fields and clears the age
                            // field's error when the range is valid.
                            if (validateTwoAge(etId, originValue.replace("-", ""))) {
                                mEditText.setError(null);
                            }
                            // Stored without dashes, so the json always holds the eight digits
                            // that the picker also writes.
                            statisticsActivity.setXJsonObjectString("AGE_FROM", originValue.replace("-", ""));
                        } else
                            mEditText.setError("'" + originValue + "' " + mContext.getString(R.string.msg_date_invalid));
                        break;
                    case R.id.edit_statistics_condition_age_to:
                        if (!StringUtil.isEmpty(regex)) {
                            // Same steps as the age-from branch, for the upper bound of the age
                            // range.
                            if (regex.equals("yyyy-MM-dd")) {
                                if (originValue.contains(".") || originValue.contains("/")) {
                                    originValue = originValue.replaceAll("(\\.|\\/)", "-");
                                    editable.replace(0, editable.length(), originValue);
                                }
                            } else if (regex.equals("yyyyMMdd")) {
                                editable.insert(4, "-");
                                editable.insert(7, "-");
                            }
                            if (validateTwoAge(etId, originValue.replace("-", ""))) {
                                mEditText.setError(null);
                            }
                            statisticsActivity.setXJsonObjectString("AGE_TO", originValue.replace("-", ""));
                        } else
                            mEditText.setError("'" + originValue + "' " + mContext.getString(R.string.msg_date_invalid));
                        break;
                    case R.id.edit_statistics_condition_create_from:
                        // Creation dates follow the age branches but compare the two bounds with
                        // validateTwoDates.
                        if (!StringUtil.isEmpty(regex)) {
                            if (regex.equals("yyyy-MM-dd")) {
                                if (originValue.contains(".") || originValue.contains("/")) {
                                    originValue = originValue.replaceAll("(\\.|\\/)", "-");
                                    editable.replace(0, editable.length(), originValue);
                                }
                            } else if (regex.equals("yyyyMMdd")) {
                                editable.insert(4, "-");
                                editable.insert(7, "-");
                            }
                            if (validateTwoDates(etId, originValue.replace("-", ""))) {
                                mEditText.setError(null);
                            }
                            statisticsActivity.setXJsonObjectString("CREATE_FROM", originValue.replace("-", ""));
                        } else
                            mEditText.setError("'" + originValue + "' " + mContext.getString(R.string.msg_date_invalid));
                        break;
                    case R.id.edit_statistics_condition_create_to:
                        if (!StringUtil.isEmpty(regex)) {
                            if (regex.equals("yyyy-MM-dd")) {
                                if (originValue.contains(".") || originValue.contains("/")) {
                                    originValue = originValue.replaceAll("(\\.|\\/)", "-");
                                    editable.replace(0, editable.length(), originValue);
                                }
                            } else if (regex.equals("yyyyMMdd")) {
                                editable.insert(4, "-");
                                editable.insert(7, "-");
                            }
                            if (validateTwoDates(etId, originValue.replace("-", ""))) {
                                mEditText.setError(null);
                            }
                            statisticsActivity.setXJsonObjectString("CREATE_TO", originValue.replace("-", ""));
                            try {
                                // Runs after CREATE_TO is stored, so it compares the full stored
                                // range and marks only this field.
                                if (statisticsActivity.getxJsonObject().has("CREATE_FROM")) {
                                    if (!statisticsActivity.validateFromTo(statisticsActivity.getxJsonObject().getString
                                            ("CREATE_FROM"), statisticsActivity.getxJsonObject().getString("CREATE_TO"))) {
                                        mEditText.setError(mContext.getString(R.string.msg_create_validate));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else
                            mEditText.setError("'" + originValue + "' " + mContext.getString(R.string.msg_date_invalid));
                        break;
                }
            } else if (mEditText.isEnabled()) {
                // Removing a date key also re-validates with an empty value, which clears the
                // error on the opposite field. A disabled field is being cleared by code, which
                // keeps or removes the stored keys itself.
                switch (etId) {
                    // PATIENT is dropped through the activity setter, while the date keys below
                    // are removed directly from the json.
                    case R.id.edit_statistics_condition_patient:
                        statisticsActivity.setXJsonObjectString("PATIENT", null);
                        break;
                    case R.id.edit_statistics_condition_age_from:
                        statisticsActivity.getxJsonObject().remove("AGE_FROM");
                        // An empty value makes validateTwoAge clear the other field's error and
                        // return true.
                        validateTwoAge(etId, originValue);
                        break;
                    case R.id.edit_statistics_condition_age_to:
                        statisticsActivity.getxJsonObject().remove("AGE_TO");
                        validateTwoAge(etId, originValue);
                        break;
                    case R.id.edit_statistics_condition_create_from:
                        statisticsActivity.getxJsonObject().remove("CREATE_FROM");
                        validateTwoDates(etId, originValue);
                        break;
                    case R.id.edit_statistics_condition_create_to:
                        statisticsActivity.getxJsonObject().remove("CREATE_TO");
                        validateTwoDates(etId, originValue);
                        break;
                }
            }
        }


        /**
         * Pairs the edited value with the other bound's stored value. If either side is empty, it
         * clears the other field's error and returns true. Otherwise the activity's validateAge
         * decides, and on failure both fields get the same error text. Any exception gives false.
         */
        private boolean validateTwoAge(int id, String originValue) {
            try {
                String fromAge = "";
                String toAge = "";
                boolean result = true;
                switch (id) {
                    case R.id.edit_statistics_condition_age_from:
                        fromAge = originValue;
                        if (statisticsActivity.getxJsonObject().has("AGE_TO")) {
                            toAge = statisticsActivity.getxJsonObject().getString("AGE_TO");
                        }
                        // For example, editing age-from while AGE_TO is absent returns true
                        // without calling validateAge.
                        if (StringUtil.isEmpty(toAge) || StringUtil.isEmpty(fromAge)) {
                            editAgeTo.setError(null);
                            return result;
                        }
                        break;
                    case R.id.edit_statistics_condition_age_to:
                        toAge = originValue;
                        if (statisticsActivity.getxJsonObject().has("AGE_FROM")) {
                            fromAge = statisticsActivity.getxJsonObject().getString("AGE_FROM");
                        }
                        if (StringUtil.isEmpty(toAge) || StringUtil.isEmpty(fromAge)) {
                            editAgeFrom.setError(null);
                            return result;
                        }
                        break;
                }
                result = statisticsActivity.validateAge(fromAge, toAge);
                if (result) {
                    editAgeTo.setError(null);
                    editAgeFrom.setError(null);
                } else {
                    // The message quotes both values, as "(from: A - to: B)" followed by the
                    // invalid-age text, so either field shows the whole range.
                    editAgeTo.setError("(" + getString(R.string.from) + ": " + fromAge + " - " + getString(R.string.to) + ": " + toAge + ") " + getString(R.string.msg_age_invalid));
                    editAgeFrom.setError("(" + getString(R.string.from) + ": " + fromAge + " - " + getString(R.string.to) + ": " + toAge + ") " + getString(R.string.msg_age_invalid));
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }


        /**
         * Same pairing as validateTwoAge, for creation dates, using the activity's validateFromTo.
         */
        private boolean validateTwoDates(int id, String newDate) {
            try {

                String dateTo = "";
                String dateFrom = "";
                boolean result = true;

                switch (id) {
                    case R.id.edit_statistics_condition_create_from:
                        dateFrom = newDate;
                        if (statisticsActivity.getxJsonObject().has("CREATE_TO")) {
                            dateTo = statisticsActivity.getxJsonObject().getString("CREATE_TO");
                        }
                        // The single | evaluates both checks, and the result is the same as with
                        // ||.
                        if (StringUtil.isEmpty(dateTo) | StringUtil.isEmpty(dateFrom)) {
                            editCreateTo.setError(null);
                            return result;
                        }

                        break;
                    case R.id.edit_statistics_condition_create_to:
                        dateTo = newDate;
                        if (statisticsActivity.getxJsonObject().has("CREATE_FROM")) {
                            dateFrom = statisticsActivity.getxJsonObject().getString("CREATE_FROM");
                        }
                        if (StringUtil.isEmpty(dateTo) | StringUtil.isEmpty(dateFrom)) {
                            editCreateFrom.setError(null);
                            return result;
                        }

                        break;
                }
                // For the two handled ids, both values are non-empty by this point. Any other id
                // leaves both empty and ends in false.
                if (!StringUtil.isEmpty(dateFrom) && !StringUtil.isEmpty(dateTo)) {

                    result = statisticsActivity.validateFromTo(dateFrom, dateTo);

                    if (result) {
                        editCreateFrom.setError(null);
                        editCreateTo.setError(null);
                    } else {
                        editCreateFrom.setError("(" + getString(R.string.from) + ": " + dateFrom + " - " + getString(R.string.to) + ": " + dateTo + ") " + getString(R.string.msg_date_invalid));
                        editCreateTo.setError("(" + getString(R.string.from) + ": " + dateFrom + " - " + getString(R.string.to) + ": " + dateTo + ") " + getString(R.string.msg_date_invalid));
                    }
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
