package kr.galsavo.m_teresa.model;

import android.app.Activity;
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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.model.answer.CodeAnswer;
import kr.galsavo.m_teresa.model.answer.NumAnswer;
import kr.galsavo.m_teresa.model.answer.Unit;
import kr.galsavo.m_teresa.utils.ImageUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

/**
 * Layout that displays a QuestionSet through a QuestionListAdapter and opens the design dialogs
 * that add, edit and remove its questions, answers and units.
 */
public class QAFormView extends LinearLayout {
    private String TAG = QAFormView.class.getName();

    Context mContext;
    LayoutInflater mLayoutInflater;
    String mLanguageCode = null;

    QuestionSet mQuestionSet = null;

    QuestionListAdapter mQuestionListAdapter = null;

    /**
     * Implemented by the hosting context, which is cast to this type when the question set title
     * is edited.
     */
    public interface OnTitleChangeListener {
        void onTitleChange(String title);
    }

    /**
     * Acts on the question and answer held in mQuestion and mAnswer; the dialogs below read these
     * fields when the user confirms, not when they open.
     */
    class DesignHandler implements OnClickListener {
        Answer mAnswer;
        Question mQuestion;

        /**
         * Builds one dialog whose content and confirm action both depend on btnID. The edit,
         * remove and add-answer ids need mQuestion set, and the answer and unit ids also need
         * mAnswer set.
         */
        private void onShowDialog(final int btnID) {
            final LinearLayout dialogLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.design_dialog, null);
            boolean localization = false;
            final LocalizationView localizationView = (LocalizationView) dialogLayout.findViewById(R.id.localization);
            List<String> codeArrays = null;
            switch (btnID) {//open dialog
                case R.id.button_addnew_question:
                case R.id.button_addnew_codeanswer:
                case R.id.button_add_unit: {
                    if (btnID == R.id.button_addnew_question) {
                        ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.title_add_question);
                        codeArrays = Arrays.asList(getResources().getStringArray(R.array.question_meaning));
                    } else if (btnID == R.id.button_addnew_codeanswer) {
                        ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(getResources().getString(R.string.title_add_answer, getAnswerTypeName("code")));
                        codeArrays = Arrays.asList(getResources().getStringArray(R.array.answer_code_meaning));
                    } else if (btnID == R.id.button_add_unit) {
                        ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.title_add_answer_num_unit);
                        codeArrays = Arrays.asList(getResources().getStringArray(R.array.ucum_code));
                    }
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_required_info);

                    // The tag is how the confirm handler finds this field again, because it is
                    // added at runtime and has no id.
                    final AutoCompleteTextView completeTextView = new AutoCompleteTextView(mContext);
                    completeTextView.setTag("completeTextView");
                    completeTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    completeTextView.setHint(R.string.hint_meaning);
                    completeTextView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line,
                            codeArrays));
                    ((LinearLayout) dialogLayout.findViewById(R.id.required_info)).addView(completeTextView);
                    break;
                }

                case R.id.button_edit_question_set: {
                    mLayoutInflater.inflate(R.layout.edit_question_set, (LinearLayout) dialogLayout.findViewById(R.id.required_info));
                    final EditText titleText = (EditText) dialogLayout.findViewById(R.id.edit_title);
                    titleText.setText(String.valueOf(mQuestionSet.getTitle()));
                    // The question set can be localized into any locale on the device, but a
                    // single question only into the set's own locales.
                    localizationView.setDisplayMap(mQuestionSet.getDisplayMap(), Locale.getAvailableLocales());
                    localization = true;
                    ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.msg_title_edit_questionset);
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_form);
                    break;
                }

                case R.id.button_edit_question: {
                    dialogLayout.findViewById(R.id.layout_right).setVisibility(View.VISIBLE);

                    mLayoutInflater.inflate(R.layout.edit_question_condition, (LinearLayout) dialogLayout.findViewById(R.id.required_info));
                    // values() and keySet() come from the same HashMap, which is not changed in
                    // between, so both iterate in the same order. That keeps displayList and
                    // valueList aligned by index.
                    HashMap<String, String> displayMap = mQuestionSet.getIDAnswerDisplayMap(mLanguageCode);
                    final List<String> displayList = new ArrayList<>(displayMap.values());
                    // The same three fixed entries go at the front of both lists, so spinner
                    // position N maps to valueList.get(N) for every N.
                    displayList.add(0, "true");
                    displayList.add(1, "false");
                    displayList.add(2, "number");
                    final List<String> valueList = new ArrayList<>(displayMap.keySet());
                    valueList.add(0, "true");
                    valueList.add(1, "false");
                    valueList.add(2, "number");

                    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            // The fixed entries normally have no answer in the map and get null,
                            // so they are never rejected.
                            Answer answer = (Answer) mQuestionSet.getIDAnswerMap().get(valueList.get(position));
                            if (answer != null) {
                                // A condition may not refer to an answer of the question being
                                // edited. The spinner is reset to position 0, which is "true".
                                if (answer.getQuestion().equals(mQuestion)) {
                                    parent.setSelection(0);
                                    Toast.makeText(mContext, R.string.msg_select_others, Toast.LENGTH_SHORT).show();
                                }
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    };

                    ((Spinner) dialogLayout.findViewById(R.id.spinner_condition_x)).setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line,
                            displayList));
                    ((Spinner) dialogLayout.findViewById(R.id.spinner_condition_y)).setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line,
                            displayList));

                    ((Spinner) dialogLayout.findViewById(R.id.spinner_condition_x)).setOnItemSelectedListener(itemSelectedListener);
                    ((Spinner) dialogLayout.findViewById(R.id.spinner_condition_y)).setOnItemSelectedListener(itemSelectedListener);

                    ((Spinner) dialogLayout.findViewById(R.id.spinner_condition_opt)).setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line,
                            getResources().getStringArray(R.array.condition_opt_display)));
                    ((EditText) dialogLayout.findViewById(R.id.text_condition)).setText(mQuestion.getCondition());


                    dialogLayout.findViewById(R.id.button_add_condition).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int positionX = ((Spinner) dialogLayout.findViewById(R.id.spinner_condition_x)).getSelectedItemPosition();
                            int positionY = ((Spinner) dialogLayout.findViewById(R.id.spinner_condition_y)).getSelectedItemPosition();
                            int optIndex = ((Spinner) dialogLayout.findViewById(R.id.spinner_condition_opt)).getSelectedItemPosition();
                            // Builds a triple such as "(true,eq,true)". condition_opt must be
                            // index-aligned with condition_opt_display, because the position
                            // chosen in the display spinner indexes the code array.
                            String condition = "(" + valueList.get(positionX) + "," + getResources().getStringArray(R.array.condition_opt)[optIndex] + "," + valueList.get(positionY) + ")";
                            ((EditText) dialogLayout.findViewById(R.id.text_condition)).setText(condition);
                        }
                    });

                    mLayoutInflater.inflate(R.layout.edit_code_scheme_meaning, (LinearLayout) dialogLayout.findViewById(R.id.layout_right));
                    onDisplayCode(dialogLayout, mQuestion, false);

                    mLayoutInflater.inflate(R.layout.edit_min_max, (LinearLayout) dialogLayout.findViewById(R.id.layout_right));
                    onDisplayMinMax(dialogLayout, mQuestion);

                    localizationView.setDisplayMap(mQuestion.getDisplayMap(), mQuestionSet.getLocaleList().toArray(new Locale[mQuestionSet.getLocaleList().size()]));
                    localization = true;
                    ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.title_edit_question);
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_optional_question);
                    break;
                }

                case R.id.button_remove_question: {
                    ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.title_remove_question);
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_remove_question);
                    break;
                }

                case R.id.button_edit_unit: {
                    mLayoutInflater.inflate(R.layout.edit_code_scheme_meaning, (LinearLayout) dialogLayout.findViewById(R.id.required_info));
                    onDisplayCode(dialogLayout, (Unit) findViewById(btnID).getTag(), false);
                    ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.title_edit_answer_num_unit);
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_optional_answer_num_unit);
                    break;
                }

                case R.id.button_remove_unit: {
                    ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.title_remove_answer_num_unit);
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_remove_unit);
                    break;
                }

                case R.id.button_remove_answer: {
                    String titleStr = String.format(getResources().getString(R.string.title_remove_answer), getAnswerTypeName(mAnswer.getType()));
                    ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(titleStr);
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_remove_answer);
                    break;
                }
            }
            // Not cancelable, so only Cancel or a successful confirm closes the dialog. The
            // positive listener is null here and is replaced in onShow.
            final AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.AppTheme_Dialog).setView(dialogLayout)
                    .setCancelable(false).setPositiveButton(R.string.btn_yes, null).setNegativeButton(R.string.btn_cancel, null).create();
            // The anonymous listener needs a final copy. It is null except for the three add ids,
            // which are the only branches that read it.
            final List<String> finalCodeArrays = codeArrays;
            // Replacing the button's click listener after show stops the dialog from closing on
            // its own. A return inside onClick leaves it open so the input can be corrected.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    b.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            switch (btnID) {
                                case R.id.button_remove_question: {
                                    mQuestionSet.removeQuestion(mQuestion);
                                    mQuestionListAdapter.remove(mQuestion);
                                    // Every change to the structure gives the question set a new
                                    // random unique id.
                                    mQuestionSet.setUniqueId(Common.randomUID());
                                    break;
                                }

                                case R.id.button_remove_answer: {
                                    if (mAnswer.getType().equals("num")) {
                                        // A num answer has one map entry per value, keyed id + "_"
                                        // + index starting at 1. For example, id "a" with 3 values
                                        // removes "a_1", "a_2" and "a_3".
                                        for (int i = 1; i <= mAnswer.getValueCount(); i++) {
                                            mQuestionSet.getIDAnswerMap().remove(((NumAnswer) mAnswer).getId() + "_" + i);
                                        }
                                    } else if (mAnswer.getType().equals("code")) {
                                        // A code answer has a single map entry keyed by its plain
                                        // id.
                                        mQuestionSet.getIDAnswerMap().remove(((CodeAnswer) mAnswer).getId());
                                    }
                                    mAnswer.getQuestion().removeAnswer(mAnswer);
                                    mQuestionSet.setUniqueId(Common.randomUID());
                                    break;
                                }

                                case R.id.button_remove_unit: {
                                    ((NumAnswer) mAnswer).removeNumUnit((Unit) findViewById(btnID).getTag());
                                    mQuestionSet.setUniqueId(Common.randomUID());
                                    break;
                                }

                                case R.id.button_addnew_question:
                                case R.id.button_addnew_codeanswer:
                                case R.id.button_add_unit: {
                                    AutoCompleteTextView auto = (AutoCompleteTextView) dialogLayout.findViewWithTag("completeTextView");
                                    String meaning = auto.getText().toString().trim();
                                    // The typed text must match a suggestion exactly. Otherwise
                                    // the position is -1 and the generated code with scheme
                                    // "99IRM" stays.
                                    int position = finalCodeArrays.indexOf(meaning);

                                    // mContext must be a MyAppActivity. The code is generated
                                    // before the meaning is checked, so a blank meaning still uses
                                    // a value here.
                                    String code = (((MyAppActivity) mContext).getDb()).generatePatientIdValue();
                                    String scheme = "99IRM";

                                    if (!StringUtil.isEmpty(meaning)) {
                                        if (btnID == R.id.button_addnew_question) {
                                            if (position >= 0) {
                                                // question_code and question_scheme must be
                                                // index-aligned with question_meaning.
                                                code = getResources().getStringArray(R.array.question_code)[position];
                                                scheme = getResources().getStringArray(R.array.question_scheme)[position];

                                            }
                                            Question question = mQuestionSet.addNewQuestion(code, scheme, meaning);
                                            mQuestionListAdapter.add(question);
                                            Toast.makeText(mContext, R.string.msg_add_question, Toast.LENGTH_SHORT).show();
                                        } else if (btnID == R.id.button_addnew_codeanswer) {
                                            if (position >= 0) {
                                                // answer_code_code and answer_code_coding_scheme
                                                // must be index-aligned with answer_code_meaning.
                                                code = getResources().getStringArray(R.array.answer_code_code)[position];
                                                scheme = getResources().getStringArray(R.array.answer_code_coding_scheme)[position];
                                            }
                                            mQuestion.addNewCodeAnswer(code, scheme, meaning);
                                            Toast.makeText(mContext, R.string.msg_add_answer_code, Toast.LENGTH_SHORT).show();
                                        } else if (btnID == R.id.button_add_unit) {

                                            if (position >= 0) {
                                                // A UCUM suggestion is its own code.
                                                code = meaning;
                                                scheme = "UCUM";
                                            }
                                            // The first unit added becomes the default unit, and
                                            // any later ones are added as extra units.
                                            if (StringUtil.isEmpty(((NumAnswer) mAnswer).getDefaultUnitCode())) {
                                                ((NumAnswer) mAnswer).setDefaultUnit(code, scheme, meaning);
                                            } else {
                                                ((NumAnswer) mAnswer).addNewNumUnit(code, scheme, meaning);
                                            }
                                            Log.d(TAG, "Add Unit: " + meaning + ", " + code + ", " + scheme + ", " + position);
                                            Toast.makeText(mContext, R.string.msg_add_answer_num_unit, Toast.LENGTH_SHORT).show();
                                        }
                                        mQuestionSet.setUniqueId(Common.randomUID());
                                    } else {
                                        // With a blank meaning nothing is added, but the dialog
                                        // still closes after this toast.
                                        Toast.makeText(mContext, R.string.msg_required_info, Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                }

                                case R.id.button_edit_question_set: {

                                    EditText titleText = (EditText) dialogLayout.findViewById(R.id.edit_title);
                                    String titleStr = titleText.getText().toString();
                                    // An empty title keeps the old one, and the host is told only
                                    // when the title changes.
                                    if (!titleStr.isEmpty()) {
                                        mQuestionSet.setTitle(titleStr);
                                        ((OnTitleChangeListener) mContext).onTitleChange(titleStr);
                                    }
                                    // Localized names are copied back into the set's display map
                                    // even when the title was left empty.
                                    localizationView.getDisplayMap(mQuestionSet.getDisplayMap());
                                    break;
                                }

                                case R.id.button_edit_question: {
                                    String condition = ((EditText) dialogLayout.findViewById(R.id.text_condition)).getText().toString().trim();
                                    // An empty condition or the default triple both mean the
                                    // question always applies.
                                    if (!StringUtil.isEmpty(condition) && !condition.equals("(true,eq,true)")) {
                                        // Any text containing "number" is rejected and the dialog
                                        // stays open.
                                        if (condition.contains("number")){
                                            Toast.makeText(mContext, R.string.msg_contains_number, Toast.LENGTH_SHORT).show();
                                            return;
                                        } else
                                            mQuestion.setCondition(condition);
                                    } else {
                                        mQuestion.setCondition("true");
                                    }

                                    // The condition is already stored on mQuestion at this point.
                                    // A failed check below returns without restoring the previous
                                    // condition.
                                    if (!onEditMinMax(dialogLayout, mQuestion)) {
                                        return;
                                    }

                                    if (!onEditCode(dialogLayout, mQuestion, false)) {
                                        Toast.makeText(mContext, R.string.msg_err_wrong_attr, Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // Localized names are written back only after every check has
                                    // passed.
                                    localizationView.getDisplayMap(mQuestion.getDisplayMap());
                                    break;
                                }

                                case R.id.button_edit_unit: {
                                    // The boolean result is ignored here, so the dialog closes
                                    // whatever it returns.
                                    onEditCode(dialogLayout, (Unit) findViewById(btnID).getTag(), true);
                                    break;
                                }

                            }
                            // Reached by every branch that did not return early. The list is
                            // refreshed before the dialog closes.
                            updateQuestionSetInfo();
                            mQuestionListAdapter.notifyDataSetChanged();
                            alertDialog.dismiss();
                        }
                    });
                }
            });

            // Dialogs with a localization editor are sized to the full screen width and height.
            // mContext must be an Activity for that.
            if (localization) {
                dialogLayout.findViewById(R.id.localization).setVisibility(View.VISIBLE);
                localizationView.setHeaderView(getResources().getString(R.string.msg_localize_title));
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = (int) (ImageUtil.getScreenWidth((Activity) mContext) * 1.0f);
                params.height = (int) (ImageUtil.getScreenHeight((Activity) mContext) * 1.0f);
                // The attributes are set before show() so the first layout already uses this size.
                alertDialog.getWindow().setAttributes(params);
            }

            alertDialog.show();
        }

        // 질문에 대한 응답 항목을 추가하는 다이얼로그 화면
        private void onAddNewAnswer(final View view) {
            // Code answers use the autocomplete dialog above. Every other answer type uses the
            // plain dialog below.
            if (view.getId() == R.id.button_addnew_codeanswer) {
                onShowDialog(view.getId());
            } else {
                final LinearLayout dialogLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.design_dialog, null);
                String type = getAnswerTypeName(view.getId());
                ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(String.format(mContext.getString(R.string.title_add_answer), type));
                // Audio, image and waveform answers have no value-count choice, so no radio group
                // is inflated for them.
                if (!(view.getId() == R.id.button_addnew_audioanswer || view.getId() == R.id.button_addnew_imageanswer || view.getId() == R.id.button_addnew_waveformanswer)) {
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_required_answer);
                    mLayoutInflater.inflate(R.layout.edit_value_number, (LinearLayout) dialogLayout.findViewById(R.id.required_info));
                }
                // This dialog uses the builder's own positive listener, so it always closes on
                // confirm.
                new AlertDialog.Builder(mContext, R.style.AppTheme_Dialog).setView(dialogLayout).setCancelable(false).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (view.getId() == R.id.button_addnew_audioanswer) {
                            mQuestion.addNewAudioAnswer();

                        } else if (view.getId() == R.id.button_addnew_waveformanswer) {
                            mQuestion.addNewWaveformAnswer();

                        } else if (view.getId() == R.id.button_addnew_imageanswer) {
                            mQuestion.addNewImageAnswer();
                        } else if (mQuestion.getAnswerCount() >= 0) {
                            RadioGroup valueGroup = (RadioGroup) dialogLayout.findViewById(R.id.value_number_group);
                            // The checked radio button's label is the number of values. Text that
                            // does not parse as an int falls back to 1.
                            int valueNum = StringUtil.parseInt(((RadioButton) dialogLayout.findViewById(valueGroup.getCheckedRadioButtonId())).getText().toString(), 1);

                            switch (view.getId()) {
                                case R.id.button_addnew_textanswer: {
                                    mQuestion.addNewTextAnswer(valueNum);
                                    break;
                                }
                                case R.id.button_addnew_numanswer: {
                                    mQuestion.addNewNumAnswer(valueNum);
                                    break;
                                }
                                case R.id.button_addnew_pnameanswer: {
                                    mQuestion.addNewPnameAnswer(valueNum);
                                    break;
                                }
                                case R.id.button_addnew_uidrefanswer: {
                                    mQuestion.addNewUIDRefAnswer(valueNum);
                                    break;
                                }
                                case R.id.button_addnew_datetimeanswer: {
                                    mQuestion.addNewDateTimeAnswer(valueNum);
                                    break;
                                }
                                case R.id.button_addnew_dateanswer: {
                                    mQuestion.addNewDateAnswer(valueNum);
                                    break;
                                }
                                case R.id.button_addnew_timeanswer: {
                                    mQuestion.addNewTimeAnswer(valueNum);
                                    break;
                                }
                                case R.id.button_addnew_calanswer: {
                                    mQuestion.addNewCalAnswer(valueNum);
                                    break;
                                }
                            }
                        }
                        // Runs for every answer type, including the ones added without a value
                        // count.
                        mQuestionListAdapter.notifyDataSetChanged();
                        mQuestionSet.setUniqueId(Common.randomUID());
                        updateQuestionSetInfo();
                    }
                }).setNegativeButton(R.string.btn_cancel, null).show();
            }
        }
    }
}
