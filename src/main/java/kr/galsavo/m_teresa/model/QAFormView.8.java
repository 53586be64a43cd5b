package kr.galsavo.m_teresa.model;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.math.BigDecimal;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.model.answer.CodeAnswer;
import kr.galsavo.m_teresa.model.answer.DateAnswer;
import kr.galsavo.m_teresa.model.answer.DateTimeAnswer;
import kr.galsavo.m_teresa.model.answer.NumAnswer;
import kr.galsavo.m_teresa.model.answer.PNameAnswer;
import kr.galsavo.m_teresa.model.answer.TextAnswer;
import kr.galsavo.m_teresa.model.answer.TimeAnswer;
import kr.galsavo.m_teresa.model.answer.Unit;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

public class QAFormView extends LinearLayout {
	private String TAG = QAFormView.class.getName();
	LayoutInflater mLayoutInflater;

	class QuestionListAdapter extends ArrayAdapter<Question> {
		/**
		 * Adds the design view of an answer to the given layout
		 * 
		 * @param layout
		 * @param properties
		 * @param answer
		 */
		private void onDisplayAnswerInfo(LinearLayout layout, String properties, Answer answer) {
			// create answer edit view
			LinearLayout answerDesignLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.design_answer, null);
			// The design view is added before any unit rows, so it comes first in the layout.
			layout.addView(answerDesignLayout);

			// set answer description
			TextView infoLayout = (TextView) answerDesignLayout.findViewById(R.id.layout_design_answer_info);
			infoLayout.setText(properties);

			// Only numeric answers show the add-unit button. It shares a DesignHandler type with
			// the edit and remove buttons but uses its own instance.
			if (answer instanceof NumAnswer) {
				NumAnswer numAnswer = (NumAnswer) answer;
				for (Unit unit : numAnswer.getUnitList()) {
					updateUnitInfo(unit, layout, numAnswer);
				}
				ImageButton addUnitAnswerButton = (ImageButton) answerDesignLayout
					.findViewById(R.id.button_add_unit);
				addUnitAnswerButton.setVisibility(View.VISIBLE);
				addUnitAnswerButton.setOnClickListener(new DesignHandler(answer));
			}
			// set button 
			DesignHandler designHandler = new DesignHandler(answer);
			answerDesignLayout.findViewById(R.id.button_edit_answer).setOnClickListener(designHandler);
			answerDesignLayout.findViewById(R.id.button_remove_answer).setOnClickListener(designHandler);
		}

		/**
		 * Keeps the time value at mIndex of the answer in step with its EditText, normalising
		 * "HHmm" input to "HH:mm".
		 */
		class TimeAnswerWatcher implements TextWatcher {
			TimeAnswer mTimeAnswer;
			int mIndex;
			EditText mEditText;

			public TimeAnswerWatcher(TimeAnswer timeAnswer, int index, EditText editText) {
				mTimeAnswer = timeAnswer;
				mIndex = index;
				mEditText = editText;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

				Question question = mTimeAnswer.getQuestion();
				// When the question allows a single answer, editing this one clears the others
				// first.
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mTimeAnswer);
				}

				String s = editable.toString();
				String timeFormat = DateUtil.determineTimeFormat(s);
				if (!StringUtil.isEmpty(timeFormat)) {
					if (timeFormat.equals("HHmm")) {
						// Inserting into the Editable runs this watcher again on the new text, so
						// the colon form must not be reported as "HHmm" or the insert would
						// repeat.
						editable.insert(2, ":");
					}
					mEditText.setError(null);
					mTimeAnswer.setTimeValueFromString(mIndex, editable.toString());
				} else {
					// Invalid input shows an error and stores null for this index.
					mEditText.setError(getResources().getString(R.string.msg_answer_invalid));
					mTimeAnswer.setTimeValue(mIndex, null);
				}
			} // afterTextChanged
		}

		/**
		 * Keeps the date value at mIndex in step with its EditText, normalising input to the
		 * "yyyy-MM-dd" form.
		 */
		class DateAnswerWatcher implements TextWatcher {
			DateAnswer mDateAnswer;
			int mIndex;
			EditText mEditText;

			public DateAnswerWatcher(DateAnswer dateAnswer, int index, EditText editText) {
				mDateAnswer = dateAnswer;
				mIndex = index;
				mEditText = editText;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

				Question question = mDateAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mDateAnswer);
				}

				String s = editable.toString();
				String dateFormat = DateUtil.determineDateFormat(s);
				if (!StringUtil.isEmpty(dateFormat)) {
					if (dateFormat.equals("yyyy-MM-dd")) {
						if (s.contains(".") || s.contains("/")) {
							s = s.replaceAll("(\\.|\\/)", "-");
							// Replacing the text runs this watcher again, this time on the
							// dash-only form.
							editable.replace(0, editable.length(), s);
						}
						mEditText.setError(null);
					} else if (dateFormat.equals("yyyyMMdd")) {
						// Worked example: "20200115" becomes "2020-0115", then "2020-01-15"; the
						// second index is 7 because the first dash has already shifted the text by
						// one.
						editable.insert(4, "-");
						editable.insert(7, "-");
					} else {
						mEditText.setError(getResources().getString(R.string.msg_answer_invalid));
					}
					mDateAnswer.setDateValueFromString(mIndex, editable.toString());

				} else {
					// Unrecognised text shows an error and stores null for this index.
					mEditText.setError(getResources().getString(R.string.msg_answer_invalid));
					mDateAnswer.setDateValue(mIndex, null);
				}
			} // afterTextChanged
		}

		/**
		 * Keeps the date-time value at mIndex in step with its EditText, in the "yyyy-MM-dd/HH:mm"
		 * form.
		 */
		class DateTimeAnswerWatcher implements TextWatcher {
			DateTimeAnswer mDateTimeAnswer;
			int mIndex;
			EditText mEditText;

			public DateTimeAnswerWatcher(DateTimeAnswer dateTimeAnswer, int index, EditText editText) {
				mDateTimeAnswer = dateTimeAnswer;
				mIndex = index;
				mEditText = editText;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

				Question question = mDateTimeAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mDateTimeAnswer);
				}

				String s = editable.toString();
				String format = DateUtil.determineDateTimeFormat(s);
				if (!StringUtil.isEmpty(format)) {

					if (format.equals("yyyyMMddHHmm")) {
						// Worked example: "202001151230" becomes "2020-01151230",
						// "2020-01-151230", "2020-01-15/1230", then "2020-01-15/12:30"; each index
						// counts the separators already inserted.
						editable.insert(4, "-");
						editable.insert(7, "-");
						editable.insert(10, "/");
						editable.insert(13, ":");
						mEditText.setError(null);
						mDateTimeAnswer.setDateTimeValueFromString(mIndex, editable.toString());
					} else if (format.equals("yyyy-MM-dd/HH:mm")) {
						// All separators are turned into dashes so the parts can be split. With
						// exactly five parts each is zero-padded, e.g. "2020.1.5 9:3" is stored as
						// "2020-01-05/09:03". The text in the field itself is left as typed.
						s = s.replaceAll("(\\.|\\/|\\-|\\s|\\:)", "-");
						String arr[] = s.split("-");
						switch (arr.length) {
						case 5:
							arr[4] = String.format("%02d", Integer.valueOf(arr[4]));
							arr[3] = String.format("%02d", Integer.valueOf(arr[3]));
							arr[2] = String.format("%02d", Integer.valueOf(arr[2]));
							arr[1] = String.format("%02d", Integer.valueOf(arr[1]));
							arr[0] = String.format("%04d", Integer.valueOf(arr[0]));
							s = arr[0] + "-" + arr[1] + "-" + arr[2] + "/" + arr[3] + ":" + arr[4];
							break;
						}
						mDateTimeAnswer.setDateTimeValueFromString(mIndex, s);
						mEditText.setError(null);
					}
				} else {
					// Unrecognised text shows an error and stores null for this index.
					mEditText.setError(getResources().getString(R.string.msg_answer_invalid));
					mDateTimeAnswer.setDateTimeValue(mIndex, null);
				}
			} // afterTextChanged
		}

		/**
		 * Listener to the selection of a code checkbox
		 * 
		 */
		class CodeSelectListener implements OnClickListener {
			CodeAnswer mCodeAnswer;

			public CodeSelectListener(CodeAnswer codeAnswer) {
				mCodeAnswer = codeAnswer;
			}

			@Override
			public void onClick(View view) {

				Question question = mCodeAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mCodeAnswer);
				}

				CheckBox codeSelect = (CheckBox) view;
				// The checkbox state has already been toggled by the click, so it gives the new
				// selection.
				if (codeSelect.isChecked()) {
					mCodeAnswer.select(true);
				} else {
					mCodeAnswer.select(false);
				}
			}
		}

		private class PNameWatcher implements TextWatcher {
			PNameAnswer mPnameAnswer;
			int viewID;
			int mIndex;

			EditText mFirst;
			EditText mMiddle;
			EditText mLast;

			public PNameWatcher(PNameAnswer pNameAnswer, int id, int index, EditText first, EditText middle,
				EditText last) {
				mPnameAnswer = pNameAnswer;
				viewID = id;
				mIndex = index;
				mFirst = first;
				mMiddle = middle;
				mLast = last;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				Question question = mPnameAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mPnameAnswer);
				}

				// One watcher is attached to each name field. viewID picks which part comes from
				// the edited text, and the other two parts are read from the sibling fields. An
				// unknown id stores nothing.
				switch (viewID) {
				case R.id.edit_firstname_value:
					mPnameAnswer.setPNameValue(mIndex, s.toString(), mMiddle.getText().toString(), mLast.getText()
						.toString());
					break;
				case R.id.edit_midname_value:
					mPnameAnswer.setPNameValue(mIndex, mFirst.getText().toString(), s.toString(), mLast.getText()
						.toString());
					break;
				case R.id.edit_lastname_value:
					mPnameAnswer.setPNameValue(mIndex, mFirst.getText().toString(), mMiddle.getText().toString(),
						s.toString());
					break;
				default:
					break;
				}


			} // afterTextChanged

		} // PNameWatcher

		/**
		 * Watcher to handle the change in number input
		 * 
		 */

		class NumAnswerWatcher implements TextWatcher {
			NumAnswer mNumAnswer;
			int mIndex;
			EditText mView;

			public NumAnswerWatcher(EditText thisView, NumAnswer numAnswer, int index) {
				mNumAnswer = numAnswer;
				mIndex = index;
				mView = thisView;
			}

			@Override
			public void afterTextChanged(Editable editable) {

				Question question = mNumAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mNumAnswer);
				}

				String numValueString = editable.toString().trim();
				// Blank or whitespace-only input clears the stored value.
				if (numValueString.isEmpty()) {
					mNumAnswer.setNumValue(mIndex, null);
				} else {
					try {
						// A lone "." cannot be parsed by BigDecimal, so the field is rewritten to
						// "0." and zero is stored. The rewrite runs this watcher again on "0.".
						if (numValueString.equals(".") && numValueString.length() == 1) {
							editable.replace(0, editable.length(), String.valueOf("0."));
							mNumAnswer.setNumValue(mIndex, new BigDecimal(("0.")));
						} else {
							mNumAnswer.setNumValue(mIndex, new BigDecimal(numValueString));
						}

					} catch (Exception e) {
						Log.e(TAG, "afterTextChanged: Exception", e);
						mNumAnswer.setNumValue(mIndex, null);
					}
				}
			} // afterTextChanged


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		} // NumAnswerWatcher



		/**
		 * Watch any changes of text input
		 * 
		 */
		class TextAnswerWatcher implements TextWatcher {
			TextAnswer mTextAnswer;
			int mIndex;

			public TextAnswerWatcher(TextAnswer textAnswer, int index) {
				mTextAnswer = textAnswer;
				mIndex = index;
			}

			@Override
			public void afterTextChanged(Editable editable) {
				Question question = mTextAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mTextAnswer);
				}

				// Text is stored exactly as typed, including an empty string.
				mTextAnswer.setTextValue(mIndex, editable.toString());

			} // afterTextChanged


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		} // TextAnswerWatcher
	} // QuestionListAdapter

} // QAFormView
