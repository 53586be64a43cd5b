package kr.galsavo.m_teresa.model;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.model.answer.AudioAnswer;
import kr.galsavo.m_teresa.model.answer.CalAnswer;
import kr.galsavo.m_teresa.model.answer.DateAnswer;
import kr.galsavo.m_teresa.model.answer.DateTimeAnswer;
import kr.galsavo.m_teresa.model.answer.ImageAnswer;
import kr.galsavo.m_teresa.model.answer.TimeAnswer;
import kr.galsavo.m_teresa.model.answer.WaveformAnswer;
import kr.galsavo.m_teresa.utils.StringUtil;

/**
 * A form of answer inputs for questions. mViewMode makes fields read-only and removes the pickers.
 * mDesignMode appends answer details and disables the capture buttons.
 */
public class QAFormView extends LinearLayout {
	boolean mDesignMode = false;
	boolean mViewMode = false;

	Context mContext;
	LayoutInflater mLayoutInflater;
	/**
	 * An optional map from a stored file id to an older full path. When null, missing media files
	 * get no fallback lookup.
	 */
	Map<String, String> mLegacyInfoMap = null;

	// Context of the pending audio recording, so the result can be attached to its list.
	AudioAnswerContext mAudioAnswerContext = null;
	private WaveformContext mWaveformContext = null;

	/**
	 * Implemented by the hosting Context, since the button handlers cast mContext to these
	 * interfaces.
	 */
	public interface OnWaveformListener {
		void onWaveform(View view, WaveformContext context);
	}

	public interface OnEditAudioListener {
		void onEditAudio(View view, AudioAnswerContext context);
	}

	public interface OnCaptureImageListener {
		void onCallImageActivity(View view, ImageAnswerContext context, String activityClassPath);
		void onCaptureImage(View view, ImageAnswerContext context);
	}

	/**
	 * Builds the input rows for each answer type. Date, time and calculation answers get one row
	 * per stored value, while media answers share one list and one button.
	 */
	class QuestionListAdapter extends ArrayAdapter<Question> {
		Context mContext;

		private void layoutDateTimeAnswers(LinearLayout answerLayout, final DateTimeAnswer dateTimeAnswer) {
			// Zero values add no rows, but designer details are still appended.
			for(int i = 0 ; i < dateTimeAnswer.getValueCount() ; i++) {

				// Get layout object for the answer type, and add to view.
				LinearLayout dateTimeAnswerLayout = (LinearLayout) mLayoutInflater
						.inflate(R.layout.answer_datetime, null);
				answerLayout.addView(dateTimeAnswerLayout);

				// If there are multiple answer objects, prefix a number, starting from "1".
				TextView valueIndex = (TextView) dateTimeAnswerLayout.findViewById(R.id.text_value_index);
				// The index label is shown only when there is more than one value.
				if(dateTimeAnswer.getValueCount() > 1) {
					valueIndex.setText(String.format("A: (%d)", i + 1));
				}

				// A text entry box for the datetime.
				final EditText dateTimeValue = (EditText) dateTimeAnswerLayout.findViewById(R.id.edit_datetime_value);
				dateTimeAnswer.addExtraObject(dateTimeValue);

				// Set the edit box text to the current value, if available.
				dateTimeValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
				// The text is filled before the watcher is added below, so the initial value does
				// not pass through the watcher.
				dateTimeValue.setText(dateTimeAnswer.getDateTimeValueToString(i));

				// Disable editing if viewing prior results.
				if(mViewMode) {
					// A null key listener blocks typing but still shows the text.
					dateTimeValue.setKeyListener(null);
				}

				// When the edit box text changes, parse the value back into the answer.
				final int dateTimeIndex = i;
				dateTimeValue.addTextChangedListener(new DateTimeAnswerWatcher(dateTimeAnswer, dateTimeIndex, dateTimeValue));

				// Button to click for date/time picker tool.
				ImageButton buttonDateTimePicker = (ImageButton) dateTimeAnswerLayout.findViewById(
						R.id.button_datetime_picker);
				buttonDateTimePicker.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Date currentDate = dateTimeAnswer.getDateTimeValue(dateTimeIndex);
						// With no stored value, the picker opens at the current date and time.
						if (currentDate == null) {
							currentDate = Calendar.getInstance().getTime();
						}

						final Calendar calendar = Calendar.getInstance();
						calendar.setTime(currentDate);
						DatePickerDialog dateDlg = new DatePickerDialog(mContext,
								new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								calendar.set(Calendar.YEAR, year);
								calendar.set(Calendar.MONTH, monthOfYear);
								calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

								SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
								final String dateTime_date = format1.format(calendar.getTime());

								// The date is stored before the time dialog opens. Dismissing that
								// dialog keeps the new date with the earlier time, and the edit
								// box changes only once a time is chosen.
								dateTimeAnswer.setDateTimeValue(dateTimeIndex, calendar.getTime());
								TimePickerDialog timeDlg = new TimePickerDialog(
										mContext,
										new TimePickerDialog.OnTimeSetListener() {

											@Override
											public void onTimeSet(TimePicker view,
													int hourOfDay, int minute) {
												calendar.set(Calendar.HOUR_OF_DAY,
														hourOfDay);
												calendar.set(Calendar.MINUTE,
														minute);

												SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");
												String dateTime_time = format2.format(calendar
														.getTime());
												String dateTime = dateTime_date
														+ "/" + dateTime_time;
												// Setting the text fires the text watcher, which
												// runs before the direct store just below.
												dateTimeValue.setText(dateTime);

												// Set the new date/time value to answer object.
												dateTimeAnswer.setDateTimeValue(dateTimeIndex, calendar.getTime());
											}
										}, calendar.get(Calendar.HOUR_OF_DAY),
										calendar.get(Calendar.MINUTE), false);
								timeDlg.show();
							}
						}, calendar.get(Calendar.YEAR), calendar
								.get(Calendar.MONTH), calendar
								.get(Calendar.DAY_OF_MONTH));
						dateDlg.show();
					}
				});

				// Disable the DateTimePicker when viewing prior results.
				if(mViewMode) {
					buttonDateTimePicker.setEnabled(false);
					buttonDateTimePicker.setVisibility(View.GONE);
				}
			}

			// If in designer mode, show internal details of the answer.
			if (mDesignMode) {
				onDisplayAnswerInfo(answerLayout, dateTimeAnswer.toString(), dateTimeAnswer);
			}
		}

		private void layoutDateAnswers(LinearLayout answerLayout, final DateAnswer dateAnswer) {
			for(int i = 0 ; i < dateAnswer.getValueCount() ; i++) {

				// Get layout object for the answer type, and add to view.
				LinearLayout dateAnswerLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.answer_date, null);
				answerLayout.addView(dateAnswerLayout);

				// If there are multiple answer objects, prefix a number, starting from "1".
				TextView valueIndex = (TextView) dateAnswerLayout.findViewById(R.id.text_value_index);
				if(dateAnswer.getValueCount() > 1) {
					valueIndex.setText(String.format("A: (%d)", i + 1));
				}

				// The date edit box.
				final EditText dateValue = (EditText) dateAnswerLayout.findViewById(R.id.edit_date_value);
				dateAnswer.addExtraObject(dateValue);

				// Set the edit box text to the current value, if available.
				dateValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
				// Filled before the watcher is attached, so loading the value does not trigger it.
				dateValue.setText(dateAnswer.getDateValueToString(i));

				// Disable editing if viewing prior results.
				if(mViewMode) {
					dateValue.setKeyListener(null);
				}

				// Watch for editing of the date field and update the value in the answer.
				final int avi = i;
				dateValue.addTextChangedListener(new DateAnswerWatcher(dateAnswer, avi, dateValue));

				// Button to click for date picker tool.
				ImageButton buttonDatePicker = (ImageButton) dateAnswerLayout.findViewById(R.id.button_date_picker);
				buttonDatePicker.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The typed text, read at tap time, sets where the picker opens.
						String tempDate = dateValue.getText().toString();
						Calendar c = Calendar.getInstance();
						int year = c.get(Calendar.YEAR);
						int month = c.get(Calendar.MONTH);
						int day = c.get(Calendar.DAY_OF_MONTH);
						DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// The picker reports a 0-based month, hence the +1. Month index 0
								// and day 5 give "-01-05" after the year.
								String msg = String.format("%04d-%02d-%02d",
										year, monthOfYear + 1, dayOfMonth);
								try {
									dateValue.setText(msg);
									SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
									Date date = format.parse(msg);
									dateAnswer.setDateValue(date);
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
						};
						// Open the picker at the typed date, if any, otherwise at today.
						if (StringUtil.isEmpty(tempDate)) {
							new DatePickerDialog(mContext, myDateListener,
									year, month, day).show();
						} else {
							// Dropping '.', '/' and '-' reduces "yyyy-MM-dd", "yyyy/MM/dd" and
							// "yyyy.MM.dd" input to plain digits before the split below.
							tempDate = tempDate.replaceAll("(\\.|\\/|\\-)", "")
									.trim();
							// Work with a 1-based month while parsing the typed text.
							month++;
							if (tempDate.length() >= 4) {
								// The first four digits are the year, and the rest is read as
								// month and day, in the 1-based month set above. For example, a
								// remainder of "0105" gives month 1, day 5.
								year = Integer.valueOf(tempDate.substring(0, 4));
								tempDate = tempDate.substring(4, tempDate.length());
								// A remainder of zero digits or more than four matches no case, so
								// today's month and day are kept.
								switch (tempDate.length()) {
								case 1:
									month = Integer.valueOf(tempDate.substring(0, 1));
									break;
								case 2:
									month = Integer.valueOf(tempDate.substring(0, 2));
									// Two digits over 12 cannot be a month, so they split into a
									// one-digit month and a one-digit day: "15" becomes month 1,
									// day 5. A remainder of "12" sets month 12 and keeps today's
									// day.
									if (month > 12) {
										month = Integer
												.valueOf(tempDate.substring(0, 1));
										day = Integer.valueOf(tempDate.substring(1, 2));
									}
									break;
								case 3:
									month = Integer.valueOf(tempDate.substring(0, 2));
									// Three digits split the same way: "131" becomes month 1, day
									// 31, while "105" stays month 10, day 5.
									if (month > 12) {
										month = Integer
												.valueOf(tempDate.substring(0, 1));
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
								// With fewer than four digits, the whole text is taken as the
								// year, and today's month and day are kept.
								year = Integer.valueOf(tempDate.substring(0, tempDate.length()));
							}
							// DatePickerDialog takes a 0-based month, so the 1-based month is
							// shifted back here.
							new DatePickerDialog(mContext, myDateListener, year,
									month - 1, day).show();
						}
					}
				});

				// Disable the DateTimePicker when viewing prior results.
				if(mViewMode) {
					buttonDatePicker.setEnabled(false);
					buttonDatePicker.setVisibility(View.GONE);
				}
			}

			// If in designer mode, show internal details of the answer.
			if (mDesignMode) {
				onDisplayAnswerInfo(answerLayout, dateAnswer.toString(), dateAnswer);
			}
		}

		private void layoutTimeAnswers(LinearLayout answerLayout, final TimeAnswer timeAnswer) {
			for(int i = 0 ; i < timeAnswer.getValueCount() ; i++) {

				// Get layout object for the answer type, and add to view.
				LinearLayout timeAnswerLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.answer_time, null);
				answerLayout.addView(timeAnswerLayout);

				// If there are multiple answer objects, prefix a number, starting from "1".
				TextView valueIndex = (TextView) timeAnswerLayout.findViewById(R.id.text_value_index);
				if(timeAnswer.getValueCount() > 1) {
					valueIndex.setText(String.format("A: (%d)", i + 1));
				}

				// A text entry box for the time.
				final EditText timeValue = (EditText) timeAnswerLayout.findViewById(R.id.edit_time_value);
				timeAnswer.addExtraObject(timeValue);

				// Set the edit box text to the current value, if available.
				timeValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
				timeValue.setText(timeAnswer.getTimeValueToString(i));

				// Disable editing if viewing prior results.
				if(mViewMode) {
					timeValue.setKeyListener(null);
				}

				// When the edit box text changes, parse the value back into the answer.
				final int timeIndex = i;
				timeValue.addTextChangedListener(new TimeAnswerWatcher(timeAnswer, timeIndex, timeValue));

				// Button to click for time picker tool.
				ImageButton buttonTimePicker = (ImageButton) timeAnswerLayout.findViewById(R.id.button_time_picker);
				buttonTimePicker.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Date currentTime = timeAnswer.getTimeValue(timeIndex);
						if (currentTime == null) {
							currentTime = Calendar.getInstance().getTime();
						}

						final Calendar calendar = Calendar.getInstance();
						calendar.setTime(currentTime);
						TimePickerDialog timeDlg = new TimePickerDialog(mContext,
								new TimePickerDialog.OnTimeSetListener() {

									@Override
									public void onTimeSet(TimePicker view,
											int hourOfDay, int minute) {
										calendar.set(Calendar.HOUR_OF_DAY,
												hourOfDay);
										calendar.set(Calendar.MINUTE,
												minute);

										SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");
										String time_text = format2.format(calendar
												.getTime());
										timeValue.setText(time_text);

										// Set the new value to the answer object.
										timeAnswer.setTimeValue(timeIndex, calendar.getTime());
									}
								}, calendar.get(Calendar.HOUR_OF_DAY),
								calendar.get(Calendar.MINUTE), false);
						timeDlg.show();
					}
				});

				// Disable the time picker when viewing prior results.
				if(mViewMode) {
					buttonTimePicker.setEnabled(false);
					buttonTimePicker.setVisibility(View.GONE);
				}
			}

			// If in designer mode, show internal details of the answer.
			if (mDesignMode) {
				onDisplayAnswerInfo(answerLayout, timeAnswer.toString(), timeAnswer);
			}
		}

		private void layoutCalAnswers(LinearLayout answerLayout, final CalAnswer answer) {
			for(int i = 0 ; i < answer.getValueCount() ; i++) {

				// Get layout object for the answer type, and add to view.
				LinearLayout calAnswerLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.answer_cal, answerLayout);

				// If there are multiple answer objects, prefix a number, starting from "1".
				TextView valueIndex = (TextView) calAnswerLayout.findViewById(R.id.text_value_index);
				if(answer.getValueCount() > 1) {
					valueIndex.setText(String.format("A: (%d)", i + 1));
				}

				// Label to display the calculation results.
				final TextView textValue = (TextView) calAnswerLayout.findViewById(R.id.text_value);
				answer.addExtraObject(textValue);

				// Calculate a result.
				setCalculationResult(textValue, answer, i);

				// Calculation button.
				final int finalI = i;
				View buttonCompute = calAnswerLayout.findViewById(R.id.button_calculate);
				buttonCompute.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setCalculationResult(textValue, answer, finalI);
					}
				});
			}

			// If in designer mode, show internal details of the answer.
			if (mDesignMode) {
				onDisplayAnswerInfo(answerLayout, answer.toString(), answer);
			}
		}

		/**
		 * Runs once at layout and again on each tap of the calculate button.
		 */
		private void setCalculationResult(TextView textValue, CalAnswer answer, int i) {
			final String value = answer.getCalResult(i);
			// Only a result passing Common.checkNumber is shown. Otherwise a failure label
			// appears, and tapping it shows the raw result in a toast.
			if (Common.checkNumber(value)) {
				textValue.setText(value);
			} else {
				textValue.setText(mContext.getString(R.string.calculation_failed));
				textValue.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Toast.makeText(
								mContext,
								mContext.getString(R.string.calculation_failed)
										+ ": " + value, Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		}

		// DATE/TIME ANSWER LAYOUTS ^^
		// MULTIMEDIA ANSWER LAYOUTS vv

		private void layoutImageAnswers(LinearLayout answerLayout, final ImageAnswer imageAnswer) {
			// This may be null. The capture button is then disabled below, while existing entries
			// are still listed.
			final File resultDir = imageAnswer.getQuestion().getQuestionSet().getResultDir();

			// Multimedia answer objects are not laid out separately: instead, a list of filenames
			// gets added to each, and these answer objects are all linked to one Capture/Record button.
			LinearLayout imageAnswerLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.answer_image, null);
			answerLayout.addView(imageAnswerLayout);

			// Create the scrollable list of filenames, that gets dynamically added to with the
			// image filenames as they get captured.
			LinearLayout imageListLayout = (LinearLayout) imageAnswerLayout.findViewById(R.id.layout_image_list);

			for(int i = 0 ; i < imageAnswer.getValueCount() ; i++) {

				// Check if the image file exists before adding it to the list.
				File imageFile = new File(resultDir, imageAnswer.getImageFilename(i));

				// If missing, fall back to the file name from the legacy location map.
				if(!imageFile.exists() && mLegacyInfoMap != null) {
					// The map holds an older full path under the stored file id. Only its last
					// segment is reused under the current result directory, so "/a/b/x.jpg" gives
					// "x.jpg". A path with no '/', or with its only '/' first, is ignored.
					String locationPath = mLegacyInfoMap.get(imageAnswer.getImageFile(i));
					if (locationPath != null && !locationPath.isEmpty()) {
						int androidDataDirPos = locationPath.lastIndexOf('/');
						if (androidDataDirPos > 0) {
							String filename = locationPath.substring(androidDataDirPos + 1);
							imageFile = new File(resultDir, filename);
						}
					}
				}

				// Add the image file to the scrollable list and update the visual status indicator.
				new ImageAnswerContext(imageFile, imageListLayout, imageAnswer.getImageFile(i), imageAnswer).update();
			}

			// Button to click for camera tool.
			Button buttonCapture = (Button) imageAnswerLayout.findViewById(R.id.button_capture);

			if (!StringUtil.isEmpty(imageAnswer.getActivityClass())) {
				buttonCapture.setText(getResources().getString(R.string.capture_other));
			}

			// Disable the capture button if the result directory is not writable.
			if (resultDir == null || !resultDir.canWrite()) {
				buttonCapture.setEnabled(false);
			} else {
				buttonCapture.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String activityClass = imageAnswer.getActivityClass();
						if(!StringUtil.isEmpty(activityClass)) {
							// Pass control to the listener to implement a specializing activity chain.
							OnCaptureImageListener listener = (OnCaptureImageListener) mContext;
							listener.onCallImageActivity(v, new ImageAnswerContext(imageListLayout, imageAnswer), activityClass);
						} else if(mContext instanceof OnCaptureImageListener) {
							// A fresh random id names the new ".jpg" file in the result directory.
							String imageUID = Common.randomUID();
							File imageFile = new File(resultDir, imageUID + ".jpg");

							OnCaptureImageListener listener = (OnCaptureImageListener) mContext;
							listener.onCaptureImage(v, new ImageAnswerContext(imageFile, imageListLayout, imageUID, imageAnswer));
						}
					}
				});
			}

			// Disable the capture button when viewing prior results.
			if(mViewMode) {
				// This comes after the listener is set, so view mode disables the button whatever
				// the directory check decided.
				buttonCapture.setEnabled(false);
			}

			// If in designer mode, show internal details of the answer.
			if (mDesignMode) {
				// Designer mode likewise overrides the directory check and disables capture.
				buttonCapture.setEnabled(false);
				onDisplayAnswerInfo(answerLayout, imageAnswer.toString(), imageAnswer);
			}
		}

		private void layoutAudioAnswers(LinearLayout answerLayout, final AudioAnswer audioAnswer) {
			final File resultDir = audioAnswer.getQuestion().getQuestionSet().getResultDir();

			// Multimedia answer objects are not laid out separately: instead, a list of filenames
			// gets added to each, and these answer objects are all linked to one Capture/Record button.
			final LinearLayout audioAnswerLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.answer_audio, null);
			answerLayout.addView(audioAnswerLayout);

			// Create the scrollable list of filenames, that gets dynamically added to with the
			// audio filenames as they get recorded.
			LinearLayout audioListLayout = (LinearLayout) audioAnswerLayout.findViewById(R.id.layout_audio_list);

			for(int i = 0 ; i < audioAnswer.getValueCount() ; i++) {
				// Check if the audio file exists before adding it to the list.
				File audioFile = new File(resultDir, audioAnswer.getAudioFilename(i));

				// If missing, fall back to the file name from the legacy location map.
				if(!audioFile.exists() && mLegacyInfoMap != null) {
					// The same legacy lookup as for images, keyed by the stored audio id.
					String locationPath = mLegacyInfoMap.get(audioAnswer.getAudioFile(i));
					if (locationPath != null && !locationPath.isEmpty()) {
						int androidDataDirPos = locationPath.lastIndexOf('/');
						if (androidDataDirPos > 0) {
							String filename = locationPath.substring(androidDataDirPos + 1);
							audioFile = new File(resultDir, filename);
						}
					}
				}

				// Add the audio file to the scrollable list and update the visual status indicator.
				new AudioAnswerContext(audioFile, audioListLayout, audioAnswer.getAudioFile(i), audioAnswer).update();
			}

			// Button to click for recording tool.
			final Button buttonRecord = (Button) audioAnswerLayout.findViewById(R.id.button_record);

			// The activity class must be non-null here, because contains() is called on it
			// directly. The same match also picks ".wav" over ".3gp" for the new file below.
			if (audioAnswer.getActivityClass().contains("FetalDopplerActivity")) {
				buttonRecord.setText(getResources().getString(R.string.get_data));
			}

			// Disable the record button if the result directory is not writable.
			if (resultDir == null || !resultDir.canWrite()) {
				buttonRecord.setEnabled(false);
			} else {
				buttonRecord.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Remember the recording context so we know where to attach the result.
						// Create the file path, using a random UID and the recording extension.
						String audioUID = Common.randomUID();
						File audioFile;

						if(audioAnswer.getActivityClass().contains("FetalDopplerActivity")) {
							audioFile = new File(resultDir, audioUID + ".wav");
						} else {
							audioFile = new File(resultDir, audioUID + ".3gp");
						}

						// Only the latest pending recording is held, so a second tap before the
						// result returns replaces the earlier context.
						mAudioAnswerContext = new AudioAnswerContext(audioFile, audioListLayout, audioUID, audioAnswer);

						// Ask the listener to start the audio recording app.
						OnEditAudioListener listener = (OnEditAudioListener) mContext;
						listener.onEditAudio(v, mAudioAnswerContext);
					}
				});
			}

			// Disable the record button when viewing prior results.
			if(mViewMode) {
				buttonRecord.setEnabled(false);
			}

			// If in designer mode, show internal details of the answer.
			if (mDesignMode) {
				buttonRecord.setEnabled(false);
				onDisplayAnswerInfo(audioAnswerLayout, audioAnswer.toString(), audioAnswer);
			}
		}

		// MULTIMEDIA ANSWER LAYOUTS ^^
		// WAVEFORM ANSWER LAYOUT vv

		private void layoutWaveformAnswers(LinearLayout answerLayout, final WaveformAnswer waveformAnswer) {
			final File resultDir = waveformAnswer.getQuestion().getQuestionSet().getResultDir();

			// Waveform answer objects are not laid out separately: instead, a list of filenames
			// gets added to each, and these answer objects are all linked to one Get Data button.
			LinearLayout waveformLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.answer_audio, null);
			answerLayout.addView(waveformLayout);

			// Create the scrollable list of filenames, that gets dynamically added to with the
			// waveform filenames as they get captured.
			LinearLayout waveformListLayout = (LinearLayout) waveformLayout.findViewById(R.id.layout_audio_list);

			for(int i = 0 ; i < waveformAnswer.getValueCount() ; i++) {
				// Check if the waveform file exists before adding it to the list.
				File audioFile = new File(resultDir, waveformAnswer.getWaveformFile(i) + ".xml");

				// If missing, fall back to the file name from the legacy location map.
				if(!audioFile.exists() && mLegacyInfoMap != null) {
					String locationPath = mLegacyInfoMap.get(waveformAnswer.getWaveformFile(i));
					if (locationPath != null && !locationPath.isEmpty()) {
						int androidDataDirPos = locationPath.lastIndexOf('/');
						if (androidDataDirPos > 0) {
							String filename = locationPath.substring(androidDataDirPos + 1);
							audioFile = new File(resultDir, filename);
						}
					}
				}

				// Add the waveform file to the scrollable list and update the visual status indicator.
				new WaveformContext(audioFile, waveformListLayout, waveformAnswer.getWaveformFile(i), waveformAnswer).update();
			}

			// Button to click for waveform acquisition.
			Button btnGetECG = (Button) waveformLayout.findViewById(R.id.button_record);
			btnGetECG.setText(R.string.get_data);
			// The zeros leave the top, right and bottom without a drawable.
			btnGetECG.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_waveform, 0, 0, 0);

			// Disable the button if the result directory is not writable.
			if (resultDir == null || !resultDir.canWrite()) {
				btnGetECG.setEnabled(false);
			} else {
				btnGetECG.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Remember the waveform context so we know where to attach the result.
						// Create the file path, using a random UID and the ".xml" extension.
						String ecgUID = Common.randomUID();
						File waveformFile = new File(resultDir, ecgUID + ".xml");

						// Only the latest pending acquisition is held, so a second tap replaces
						// the earlier context.
						mWaveformContext = new WaveformContext(waveformFile, waveformListLayout, ecgUID, waveformAnswer);

						// Ask the listener to acquire the waveform.
						OnWaveformListener listener = (OnWaveformListener) mContext;
						listener.onWaveform(v, mWaveformContext);
					}
				});
			}

			// Disable the button when viewing prior results.
			if(mViewMode) {
				btnGetECG.setEnabled(false);
			}

			// If in designer mode, show internal details of the answer.
			if (mDesignMode) {
				btnGetECG.setEnabled(false);
				onDisplayAnswerInfo(waveformLayout, waveformAnswer.toString(), waveformAnswer);
			}
		}

		// WAVEFORM ANSWER LAYOUT ^^
	}
}
