package kr.galsavo.m_teresa.model;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.model.answer.AudioAnswer;
import kr.galsavo.m_teresa.model.answer.CalAnswer;
import kr.galsavo.m_teresa.model.answer.CodeAnswer;
import kr.galsavo.m_teresa.model.answer.DateAnswer;
import kr.galsavo.m_teresa.model.answer.DateTimeAnswer;
import kr.galsavo.m_teresa.model.answer.ImageAnswer;
import kr.galsavo.m_teresa.model.answer.NumAnswer;
import kr.galsavo.m_teresa.model.answer.PNameAnswer;
import kr.galsavo.m_teresa.model.answer.TextAnswer;
import kr.galsavo.m_teresa.model.answer.TimeAnswer;
import kr.galsavo.m_teresa.model.answer.UIDRefAnswer;
import kr.galsavo.m_teresa.model.answer.Unit;
import kr.galsavo.m_teresa.model.answer.WaveformAnswer;
import kr.galsavo.m_teresa.utils.StringUtil;

public class QAFormView extends LinearLayout {
    /**
     * The host Context must implement this when a text answer has an activity class, because the
     * read button casts mContext to this type on click. The index is the position of the value row
     * within the answer.
     */
    public interface ITextAnswerReader {
        public void onReadTextAnswer(TextAnswer answer, int index);
    }

    /**
     * The host Context must implement this when a numeric answer has an activity class, because
     * the read button casts mContext to this type on click.
     */
    public interface INumAnswerReader {
        public void onReadNumAnswer(NumAnswer answer, int index);
    }

    boolean mDesignMode = false;
    boolean mViewMode = false;
    String mLanguageCode = null;
    Context mContext;
    LayoutInflater mLayoutInflater;

    class QuestionListAdapter extends ArrayAdapter<Question> {
        Context mContext;
        private boolean mClearingInProgress = false;

        /**
         * Rebuilds every answer row from scratch. Answer types not listed below get no view.
         */
        private void updateAnswerList(Question question, LinearLayout answerLayout) {
            answerLayout.removeAllViews();

            for (Answer answer : question.getAnswerList()) {
                if (answer instanceof TextAnswer) {
                    layoutTextAnswers(answerLayout, (TextAnswer) answer);
                } else if (answer instanceof NumAnswer) {
                    layoutNumAnswers(answerLayout, (NumAnswer) answer);
                } else if (answer instanceof CodeAnswer) {
                    layoutCodeAnswer(answerLayout, (CodeAnswer) answer);
                } else if (answer instanceof DateTimeAnswer) {
                    layoutDateTimeAnswers(answerLayout, (DateTimeAnswer) answer);
                } else if (answer instanceof DateAnswer) {
                    layoutDateAnswers(answerLayout, (DateAnswer) answer);
                } else if (answer instanceof TimeAnswer) {
                    layoutTimeAnswers(answerLayout, (TimeAnswer) answer);
                } else if (answer instanceof PNameAnswer) {
                    layoutPNameAnswers(answerLayout, (PNameAnswer) answer);
                } else if (answer instanceof ImageAnswer) {
                    layoutImageAnswers(answerLayout, (ImageAnswer) answer);
                } else if (answer instanceof AudioAnswer) {
                    layoutAudioAnswers(answerLayout, (AudioAnswer) answer);
                } else if (answer instanceof WaveformAnswer) {
                    layoutWaveformAnswers(answerLayout, (WaveformAnswer) answer);
                } else if (answer instanceof UIDRefAnswer) {
                    layoutUIDRefAnswers(answerLayout, (UIDRefAnswer) answer);
                } else if (answer instanceof CalAnswer) {
                    layoutCalAnswers(answerLayout, (CalAnswer) answer);
                }
            }
        }

        /**
         * For single-choice questions (max 1), this wipes every other answer's data and widgets.
         * Clearing an EditText fires that answer's own watcher, which calls back in here with the
         * cleared answer as thisAnswer. The flag ignores that nested call so it cannot clear the
         * answer the user just entered.
         */
        private void clearOtherAnswers(Question question, Answer thisAnswer) {
            if (mClearingInProgress) return;

            mClearingInProgress = true;
            for (Answer answer : question.getAnswerList()) {
                if (answer.equals(thisAnswer)) continue;

                answer.clearData();
                // Extra objects are the widgets registered during layout. Checkboxes and text
                // fields stay in place and are only reset. Image views and buttons are detached
                // from their parent, and any file in their tag is deleted.
                for (Object object : answer.getExtraObjectList()) {
                    if (object instanceof CheckBox) {
                        CheckBox checkBox = (CheckBox) object;
                        checkBox.setChecked(false);
                    } else if (object instanceof EditText) {
                        EditText editText = (EditText) object;
                        editText.setText("");
                    } else if (object instanceof ImageView) {
                        ImageView imageView = (ImageView) object;
                        LinearLayout parent = (LinearLayout) (imageView.getParent());
                        parent.removeView(imageView);
                        File imageFile = (File) (imageView.getTag());
                        if (imageFile != null && imageFile.exists()) {
                            imageFile.delete();
                        }
                    } else if (object instanceof Button) {
                        Button button = (Button) object;
                        LinearLayout parent = (LinearLayout) (button.getParent());
                        parent.removeView(button);
                        File audioFile = (File) (button.getTag());
                        if (audioFile != null && audioFile.exists()) {
                            audioFile.delete();
                        }
                    }
                }
                // Only image and audio widgets were removed from the layout, so only their
                // extra-object lists are dropped. Checkbox and text widgets stay registered for
                // the next clear.
                if (answer instanceof ImageAnswer || answer instanceof AudioAnswer) {
                    answer.clearExtraObjects();
                }
            }
            mClearingInProgress = false;
        }

        class CodeSelectListener implements View.OnClickListener {
            CodeAnswer mCodeAnswer;

            public CodeSelectListener(CodeAnswer codeAnswer) {
                super();
                mCodeAnswer = codeAnswer;
            }

            @Override
            public void onClick(View view) {
                Question question = mCodeAnswer.getQuestion();
                // With max 1 the codes behave like radio buttons. Other answers are cleared before
                // this one is selected.
                if (question.getMax() == 1) {
                    clearOtherAnswers(question, mCodeAnswer);
                }

                CheckBox codeSelect = (CheckBox) view;
                if (codeSelect.isChecked()) {
                    mCodeAnswer.select(true);
                } else {
                    mCodeAnswer.select(false);
                }
            }
        }

        class TextAnswerWatcher implements TextWatcher {
            TextAnswer mTextAnswer;
            int mIndex;

            public TextAnswerWatcher(TextAnswer textAnswer, int index) {
                mTextAnswer = textAnswer;
                mIndex = index;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Question question = mTextAnswer.getQuestion();
                // Every keystroke in a single-choice question clears the sibling answers before
                // this value is stored at mIndex.
                if (question.getMax() == 1) {
                    clearOtherAnswers(question, mTextAnswer);
                }

                mTextAnswer.setTextValue(mIndex, s.toString());
            }
        }

        private void layoutTextAnswers(LinearLayout answerLayout, TextAnswer textAnswer) {
            for (int i = 0; i < textAnswer.getValueCount(); i++) {
                LinearLayout textAnswerLayout =
                        (LinearLayout) mLayoutInflater.inflate(R.layout.answer_text, null);
                answerLayout.addView(textAnswerLayout);

                TextView valueIndex = (TextView) textAnswerLayout.findViewById(R.id.text_value_index);
                // The index label appears only with several values, e.g. the second of three reads
                // "A: (2)".
                if (textAnswer.getValueCount() > 1) {
                    valueIndex.setText(String.format("A: (%d)", i + 1));
                }

                int rows = textAnswer.getRows();

                EditText textValue = (EditText) textAnswerLayout.findViewById(R.id.edit_text_value);
                // More than one row turns the field into a multi-line box with a fixed height of
                // rows lines that scrolls vertically.
                if (rows > 1) {
                    textValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    textValue.setBackgroundColor(Color.parseColor("#E4E4E4"));
                    textValue.setGravity(Gravity.TOP | Gravity.LEFT);
                    textValue.setSingleLine(false);
                    textValue.setHorizontalScrollBarEnabled(false);
                    textValue.setVerticalScrollBarEnabled(true);
                    textValue.setLines(rows);
                    textValue.setMaxLines(1000);
                }

                // Registered so clearOtherAnswers can blank this field.
                textAnswer.addExtraObject(textValue);

                // The stored value is set before the watcher is attached, so filling the field
                // does not count as user input and does not clear other answers.
                textValue.setText(textAnswer.getTextValue(i));
                String hint = textAnswer.getDisplay(mLanguageCode);
                if (!hint.isEmpty()) {
                    textValue.setHint(hint);
                }

                // A max length of 0 or less means no length limit.
                if (textAnswer.getMaxLength() > 0) {
                    textValue.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(textAnswer.getMaxLength())});
                }
                textValue.addTextChangedListener(new TextAnswerWatcher(textAnswer, i));

                String activityClass = textAnswer.getActivityClass();
                // The read button shows whenever an activity class is set. It only gets a click
                // handler outside design and view mode.
                if (!StringUtil.isEmpty(activityClass)) {
                    textAnswerLayout.findViewById(R.id.button_get_text_data)
                                .setVisibility(View.VISIBLE);
                    if (!mDesignMode && !mViewMode) {
                        // Copy of the loop index for the anonymous listener.
                        final int finalI = i;
                        textAnswerLayout.findViewById(R.id.button_get_text_data)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ITextAnswerReader iTextAnswerReader =
                                                (ITextAnswerReader) mContext;
                                        iTextAnswerReader.onReadTextAnswer(textAnswer, finalI);
                                    }
                                });
                    }
                }

                if (mViewMode) {
                    // Removing the key listener makes the field read-only while keeping it
                    // enabled.
                    textValue.setKeyListener(null);
                    if (rows > 1) {
                        textValue.setBackgroundColor(4);
                    }
                }
                textValue.addTextChangedListener(new TextAnswerWatcher(textAnswer, i));
            }
            if (mDesignMode) {
                onDisplayAnswerInfo(answerLayout, textAnswer.toString(), textAnswer);
            }
        }

        private void layoutNumAnswers(LinearLayout answerLayout, NumAnswer numAnswer) {
            for (int i = 0; i < numAnswer.getValueCount(); i++) {
                LinearLayout numAnswerLayout =
                        (LinearLayout) mLayoutInflater.inflate(R.layout.answer_num, null);
                answerLayout.addView(numAnswerLayout);

                TextView valueIndex = (TextView) numAnswerLayout.findViewById(R.id.text_value_index);
                if (numAnswer.getValueCount() > 1) {
                    valueIndex.setText(String.format("A: (%d)", i + 1));
                }

                EditText numValue = (EditText) numAnswerLayout.findViewById(R.id.edit_num_value);
                numAnswer.addExtraObject(numValue);
                // A missing number shows as an empty field. The text is set before the watcher is
                // attached, so it is not treated as an edit.
                BigDecimal num = numAnswer.getNumValue(i);
                numValue.setText(num != null? num.toString():"");

                Spinner unitSpin = (Spinner) numAnswerLayout.findViewById(R.id.spinner_num_unit);
                TextView unitText = (TextView) numAnswerLayout.findViewById(R.id.text_num_unit);

                numValue.addTextChangedListener(new NumAnswerWatcher(numValue, numAnswer, i));

                if (!StringUtil.isEmpty(numAnswer.getActivityClass())) {
                    numAnswerLayout.findViewById(R.id.button_get_num_data)
                            .setVisibility(View.VISIBLE);
                    if (!mDesignMode && !mViewMode) {
                        final int finalI = i;
                        numAnswerLayout.findViewById(R.id.button_get_num_data)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        INumAnswerReader iNumAnswerReader =
                                                (INumAnswerReader) mContext;
                                        iNumAnswerReader.onReadNumAnswer(numAnswer, finalI);
                                    }
                                });
                    }
                }

                // Unit display has four cases: view mode shows the default unit as fixed text; a
                // default with no alternatives shows it as fixed text; alternatives show a
                // spinner; otherwise no unit is shown.
                if (mViewMode) {
                    unitText.setText(numAnswer.getDefaultUnitMeaning());
                    numValue.setKeyListener(null);
                    unitSpin.setEnabled(false);
                    unitSpin.setVisibility(View.GONE);
                    numAnswerLayout.findViewById(R.id.button_get_num_data).setEnabled(false);
                } else if (!numAnswer.getDefaultUnitCode().isEmpty() &&
                        numAnswer.getUnitList().size() == 0) {
                    unitText.setText(numAnswer.getDefaultUnitMeaning());
                    unitSpin.setVisibility(View.GONE);
                } else if (numAnswer.getUnitList().size() > 0) {
                    ArrayList<Unit> unitList = new ArrayList<>();
                    ArrayList<String> unitMeaningList = new ArrayList<>();
                    // When a default unit code exists, the default goes first, so setSelection(0)
                    // starts on it. unitList and unitMeaningList are filled in step, so a spinner
                    // position indexes both.
                    if (!StringUtil.isEmpty(numAnswer.getDefaultUnitCode())) {
                        unitList.add(new Unit(
                                numAnswer.getDefaultUnitCode(),
                                numAnswer.getDefaultUnitCodingScheme(),
                                numAnswer.getDefaultUnitMeaning()));
                        unitMeaningList.add(numAnswer.getDefaultUnitMeaning());
                    }

                    for (Unit unit : numAnswer.getUnitList()) {
                        unitList.add(unit);
                        unitMeaningList.add(unit.getMeaning());
                    }

                    ArrayAdapter<String> unitArrayAdapter =
                            new ArrayAdapter<>(mContext,
                                    android.R.layout.simple_spinner_dropdown_item, unitMeaningList);
                    unitSpin.setAdapter(unitArrayAdapter);
                    unitSpin.setSelection(0);
                    unitSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Callbacks without a row view are ignored.
                            if (view != null) {
                                Unit selectedUnit = unitList.get(position);
                                // In design mode, picking a unit only previews it and does not
                                // change the answer's default unit.
                                if (!mDesignMode) {
                                    numAnswer.setDefaultUnit(selectedUnit.getCode(),
                                            selectedUnit.getCodingScheme(), selectedUnit.getMeaning());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                } else {
                    unitSpin.setVisibility(View.GONE);
                }
            }

            if (mDesignMode) {
                onDisplayAnswerInfo(answerLayout, numAnswer.toString(), numAnswer);
            }
        }

        /**
         * Adds one design row for a unit. Both buttons carry the unit in their tag so the handler
         * knows which unit to edit or remove.
         */
        private void updateUnitInfo(Unit unit, LinearLayout answerLayout, NumAnswer numAnswer) {
            LinearLayout answerUnitDesignLayout =
                    (LinearLayout) mLayoutInflater.inflate(R.layout.design_unit, null);
            answerLayout.addView(answerUnitDesignLayout);

            TextView unitInfoLayout =
                    (TextView) answerUnitDesignLayout
                            .findViewById(R.id.layout_design_answer_num_unit_info);
            unitInfoLayout.setText(unit.toString());

            ImageButton editAnswerUnitButton =
                    (ImageButton) answerUnitDesignLayout.findViewById(R.id.button_edit_unit);
            editAnswerUnitButton.setTag(unit);
            editAnswerUnitButton.setOnClickListener(new DesignHandler(numAnswer));

            ImageButton removeAnswerUnitButton =
                    (ImageButton) answerUnitDesignLayout.findViewById(R.id.button_remove_unit);
            removeAnswerUnitButton.setTag(unit);
            removeAnswerUnitButton.setOnClickListener(new DesignHandler(numAnswer));
        }

        private void layoutUIDRefAnswers(LinearLayout answerLayout, UIDRefAnswer answer) {
            for (int i = 0; i < answer.getValueCount(); i++) {
                LinearLayout valueLayout =
                        (LinearLayout) mLayoutInflater.inflate(R.layout.answer_text, null);
                answerLayout.addView(valueLayout);

                if (answer.getValueCount() > 1) {
                    TextView valueIndex = (TextView) valueLayout.findViewById(R.id.text_value_index);
                    valueIndex.setText(String.format("A: (%d)", i + 1));
                }

                EditText editUIDRefValue = (EditText) valueLayout.findViewById(R.id.edit_text_value);
                editUIDRefValue.setText(answer.getUIDRefValue(i));
                // In view mode the field is disabled and gets no watcher, so the value cannot
                // change.
                if (mViewMode) { // Preview mode
                    editUIDRefValue.setEnabled(false);
                } else {
                    // Copy of the loop index for the anonymous watcher.
                    final int index = i;
                    editUIDRefValue.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Same single-choice rule as text answers: siblings are cleared before
                            // the value at this index is stored.
                            Question question = answer.getQuestion();
                            if (question.getMax() == 1) {
                                clearOtherAnswers(question, answer);
                            }

                            answer.setValue(index, s.toString());
                        }
                    });
                }
            }

            if (mDesignMode) {
                onDisplayAnswerInfo(answerLayout, answer.toString(), answer);
            }
        }

        private void layoutPNameAnswers(LinearLayout answerLayout, PNameAnswer pNameAnswer) {
            for (int i = 0; i < pNameAnswer.getValueCount(); i++) {
                LinearLayout pnameAnswerLayout =
                        (LinearLayout) mLayoutInflater.inflate(R.layout.answer_pname, null);
                answerLayout.addView(pnameAnswerLayout);

                TextView valueIndex = (TextView) pnameAnswerLayout.findViewById(R.id.text_value_index);
                if (pNameAnswer.getValueCount() > 1) {
                    valueIndex.setText(String.format("A: (%d)", i + 1));
                }

                EditText firstName =
                        (EditText) pnameAnswerLayout.findViewById(R.id.edit_firstname_value);
                EditText middleName =
                        (EditText) pnameAnswerLayout.findViewById(R.id.edit_midname_value);
                EditText lastName =
                        (EditText) pnameAnswerLayout.findViewById(R.id.edit_lastname_value);

                // Stored name parts are filled in before the watchers are attached, so loading
                // does not clear other answers.
                firstName.setText(pNameAnswer.getFirstName(i));
                middleName.setText(pNameAnswer.getMiddleName(i));
                lastName.setText(pNameAnswer.getLastName(i));

                if (mViewMode) {
                    firstName.setEnabled(false);
                    middleName.setEnabled(false);
                    lastName.setEnabled(false);
                } else {
                    // Each watcher gets all three fields plus the id of the field it watches, so
                    // an edit to one part is stored together with the other two for value i.
                    firstName.addTextChangedListener(
                            new PNameWatcher(pNameAnswer, R.id.edit_firstname_value, i, firstName, middleName, lastName));
                    middleName.addTextChangedListener(
                            new PNameWatcher(pNameAnswer, R.id.edit_midname_value, i, firstName, middleName, lastName));
                    lastName.addTextChangedListener(
                            new PNameWatcher(pNameAnswer, R.id.edit_lastname_value, i, firstName, middleName, lastName));
                }
            }

            if (mDesignMode) {
                onDisplayAnswerInfo(answerLayout, pNameAnswer.toString(), pNameAnswer);
            }
        }

        /**
         * A code answer is a single checkbox, with no per-value loop.
         */
        private void layoutCodeAnswer(LinearLayout answerLayout, CodeAnswer codeAnswer) {
            LinearLayout codeAnswerLayout =
                    (LinearLayout) mLayoutInflater.inflate(R.layout.answer_code, null);
            answerLayout.addView(codeAnswerLayout);

            CheckBox codeSelect = (CheckBox) codeAnswerLayout.findViewById(R.id.check_code_select);
            codeAnswer.addExtraObject(codeSelect);

            codeSelect.setText(codeAnswer.getDisplay(mLanguageCode));
            // The initial checked state is set programmatically, and this does not fire the click
            // listener.
            codeSelect.setChecked(codeAnswer.isSelected());

            // The click listener is still attached in view mode, but a disabled checkbox never
            // receives clicks.
            if (mViewMode) codeSelect.setEnabled(false);
            codeSelect.setOnClickListener(new CodeSelectListener(codeAnswer));

            // In design mode the answer's info row is added after its widgets.
            if (mDesignMode) {
                onDisplayAnswerInfo(answerLayout, codeAnswer.toString(), codeAnswer);
            }
        }
    }
}
