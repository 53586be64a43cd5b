/*
 * Shows one patient's record: a header with the photo and personal details, a table of the
 * patient's document sets filtered by a row of radio buttons, and a form view that displays either
 * the selected set's form or every matching set at once. onCreateView reads the patient_key and
 * optional docset_key arguments, fills the header and table, then picks a document set. Table
 * clicks, radio changes and the show-all checkbox all lead to showOneQuestionSet or
 * showAllQuestionSet, which feed the form view and reconfigure the edit, overflow and language
 * buttons. selDocsetKey and mShowAll are shared by every listener, which read them when they fire
 * rather than when they are installed.
 */
package kr.galsavo.m_teresa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.MyFragment;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.model.Common;
import kr.galsavo.m_teresa.model.QAFormView;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.model.pdf.CreateDocumentPDF;
import kr.galsavo.m_teresa.model.table.WorklistTableView;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.DocsetUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailFragment extends MyFragment {
	private String TAG = this.getClass().getName();
	/**
	 * Table of the patient's document sets; its search filters, selected row key and cursor are
	 * read and changed by several listeners.
	 */
	private WorklistTableView mDocsetTable;
	private QAFormView mQaformView;
	/**
	 * Patient row loaded by displayPatientInfo; it is also handed to the PDF builder in the
	 * overflow menu, so it stays set after the header is drawn.
	 */
	private JSONObject mPatient;
	/**
	 * Keys of the patient from the arguments and of the document set currently shown; selDocsetKey
	 * is -1 when the current filter matches no set.
	 */
	private long selPatientKey, selDocsetKey;
	/**
	 * True while the show-all checkbox is checked; it decides whether form reloads use the list or
	 * the single form, and whether the overflow button is shown.
	 */
	private boolean mShowAll = false;
	private View mView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Builds the view and wires every control. Without any arguments the fragment pops itself off
	 * the back stack and returns the bare inflated view. Patient info and the radio buttons are
	 * built before displayDocsetList, the label count is read once the table has its body, and the
	 * initial set is chosen only after the table has its data.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mHomeActivity = (HomeActivity) getActivity();
		mView = inflater.inflate(R.layout.fragment_detail, container, false);

		mDocsetTable = (WorklistTableView) mView.findViewById(R.id.layout_docset_list);
		mQaformView = (QAFormView) mView.findViewById(R.id.qaform_view);

		CheckBox check_show_all = (CheckBox) mView.findViewById(R.id.toggle_show_condition);
		// Checking hides the edit button, loads every matching set and clears the table selection
		// with key -1. Unchecking restores the highlighted row to selDocsetKey and reloads just
		// that set, so the last single selection survives a round trip through show-all.
		check_show_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mShowAll = isChecked;
				if (mShowAll) {
					mView.findViewById(R.id.button_docset_edit).setVisibility(View.GONE);
					mView.findViewById(R.id.button_docset_edit).setEnabled(false);

					showAllQuestionSet(null);
					mDocsetTable.setSelectedItemKey(-1);
					buttonView.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					buttonView.setTypeface(Typeface.DEFAULT);
					mDocsetTable.setSelectedItemKey(selDocsetKey);
					showOneQuestionSet(selDocsetKey, null);
				}
			}
		});

		RadioGroup radioGroup = (RadioGroup) mView.findViewById(R.id.radiogroup_detail);

		Bundle bundle = getArguments();
		if (null == bundle) {
			getFragmentManager().popBackStack();
			return mView;
		}
		
		
		if (bundle.containsKey("patient_key")) {
			this.selPatientKey = bundle.getLong("patient_key");

			displayPatientInfo();

			// Each docset title known for this patient becomes one extra radio button, appended
			// after whatever buttons the layout already holds.
			JSONArray titles = getDb().getDocsetTitles(this.selPatientKey);
			drawRadioButtons(radioGroup, titles);
			displayDocsetList();
			

			// Reads the button checked at this point, before the change listener below exists, and
			// shows its text followed by the raw row count.
			RadioButton selectedRadio = (RadioButton) mView.findViewById(radioGroup.getCheckedRadioButtonId());
			((TextView) mView.findViewById(R.id.text_selected_docset)).setText(selectedRadio.getText() + "(" + mDocsetTable.getBodyAdapterCursor().getCount() + ")");
			
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				// Unchecking show-all first means that, if it was on, its own listener restores
				// single mode before the filter changes; setChecked fires that listener only when
				// the state actually changes.
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					((CheckBox) mView.findViewById(R.id.toggle_show_condition)).setChecked(false);
					
					RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
					// Bold marks the checked button, and every other radio button is reset to the
					// default face.
					for (int i = 0; i < group.getChildCount(); i++) {
						View child = group.getChildAt(i);
						if (child instanceof RadioButton) {
							((RadioButton) child).setTypeface(((RadioButton) child).isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
						}
					}
					
					String tag = radioButton.getTag().toString();
					
					// The search restarts from only the patient filter. Tag "all" adds nothing,
					// "today" compares created_dttm with the SQL expression date('now'), and any
					// other tag is a docset title, which is the tag drawRadioButtons sets on the
					// buttons it creates.
					mDocsetTable.removeAllSearch();
					mDocsetTable.addSearch("patient_key", String.valueOf(DetailFragment.this.selPatientKey));
					
					if (tag.equals("all")) {
						// nothing
					} else if (tag.equals("today")) {
						mDocsetTable.addSearch("created_dttm", "date('now')");
					} else {
						mDocsetTable.addSearch("docset_title", tag);
					}

					// After the data changes, the first row, newest first by the table's sort,
					// becomes the selection; with no rows the key is -1 and the title label is
					// cleared.
					mDocsetTable.changeData();
					selDocsetKey = getFirstDocsetKey();
					mDocsetTable.setSelectedItemKey(selDocsetKey);
					showOneQuestionSet(selDocsetKey, null);

					// Counts of 100 or more are shown as "100+", so 150 rows display as "Title
					// (100+) " and 42 rows as "Title (42) ".
					String count = mDocsetTable.getBodyAdapterCursor().getCount() >= 100 ? "100+" : String.valueOf(mDocsetTable.getBodyAdapterCursor().getCount());
					((TextView) mView.findViewById(R.id.text_selected_docset)).setText(radioButton.getText() + " (" + count + ") ");
				}
			});
		} else {
			// Arguments without patient_key pop the fragment as well.
			getFragmentManager().popBackStack();
		}
		
		// A docset_key argument selects that set directly and takes its title from docset_title;
		// otherwise the first table row is selected, which also sets the title label.
		if(bundle.containsKey("docset_key")) {
			((TextView) mView.findViewById(R.id.text_docset_title)).setText(bundle.getString("docset_title"));
			selDocsetKey = bundle.getLong("docset_key");
			mDocsetTable.setSelectedItemKey(selDocsetKey);
			showOneQuestionSet(selDocsetKey, null);
		}else {
			selDocsetKey = getFirstDocsetKey();
			mDocsetTable.setSelectedItemKey(selDocsetKey);
			showOneQuestionSet(selDocsetKey, null);
		}
		
		mView.findViewById(R.id.button_patient_edit).setOnClickListener(btnEvetnListner);
		mView.findViewById(R.id.button_new_document_dialog).setOnClickListener(btnEvetnListner);
		mView.findViewById(R.id.button_new_document).setOnClickListener(btnEvetnListner);

		CheckBox checkHasValue = (CheckBox) mView.findViewById(R.id.check_has_value);
		// Toggling the only-with-values mode reloads the form view in whichever mode is active:
		// the full list under show-all, the single set otherwise.
		checkHasValue.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mQaformView.setHasValueMode(true);
				} else {
					mQaformView.setHasValueMode(false);
				}

				if (mShowAll) {
					mQaformView.loadQuestionSetList();
				} else {
					mQaformView.loadQuestionSet();
				}
			}
		});
		
		// Gives the form view the files of every question set of the patient, independent of the
		// current radio filter.
		setXmlFilesToQaformView();
		
		
		// The time series screen receives the patient key as a long under the extra name
		// patient_info.
		mView.findViewById(R.id.button_time_series_display).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tsd = new Intent(getActivity(), TimeSeriesDisplayActivity.class);
				Log.d(TAG, "onClick: selPatientKey: "+selPatientKey );
				tsd.putExtra("patient_info", selPatientKey);
				startActivity(tsd);
			}
		});

		return mView;
	}

	

	/**
	 * Appends one styled radio button per element of titles; the visible text and the tag are both
	 * the docset_title, or empty when the element lacks one. An element that cannot be read as a
	 * JSON object is logged and skipped, so the remaining titles are still added.
	 */
	private void drawRadioButtons(RadioGroup radioGroup, JSONArray titles) {
		for (int i = 0; i < titles.length(); i++) {
			try {
				JSONObject jsonTitle = titles.getJSONObject(i);
				String string = "";
				if (jsonTitle.has("docset_title")) {
					string = jsonTitle.getString("docset_title");
				}

				// create the RadioButton
				RadioButton radioButton = new RadioButton(mHomeActivity);
				radioButton.setText(string);
				radioButton.setTag(string);
				radioButton.setSingleLine(true);

				// set width height weight
				RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				// Every button gets the same fixed width and weight 1. The transparent button
				// drawable with a selector background draws it as a tab instead of a radio circle.
				radioButton.setWidth((int) getResources().getDimension(R.dimen.dp100));
				int padding = (int) getResources().getDimension(R.dimen.dp8);
				radioButton.setPadding(padding, padding, padding, padding);

				// style
				radioButton.setButtonDrawable(android.R.color.transparent);
				radioButton.setBackgroundResource(R.drawable.selector_btn_radio);
				radioButton.setGravity(Gravity.CENTER);
				radioButton.setLayoutParams(params);
				radioButton.setTextColor(getResources().getColorStateList(R.color.selector_btn_radio_text));

				// add to the radiogroup
				radioGroup.addView(radioButton);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the patient row and fills the photo and two text views. If the row is missing, the
	 * fragment pops itself and returns before touching any text. The text views are appended to,
	 * not replaced, so calling this twice on the same view would repeat the text.
	 */
	private void displayPatientInfo() {
		ImageView pt_img = (ImageView) mView.findViewById(R.id.image_patient_photo);
		TextView tvPatientInfoMain = (TextView) mView.findViewById(R.id.text_patient_info);
		TextView tvPatientInfoSub = (TextView) mView.findViewById(R.id.text_patient_info_sub);

		mPatient = getDb().getPatientLocal(this.selPatientKey);
		if (null == mPatient) {
			Log.d(TAG, "patient not exist (" + this.selPatientKey + ")");
			getFragmentManager().popBackStack();
			return;
		}

		if (mPatient.has("patient_photo")) {
			String patient_photo = null, patient_id_value = null;
			byte[] stream = null;
			
			// If either field cannot be read, the exception is logged and that value stays null.
			try {
				patient_id_value = mPatient.getString("patient_id_value");
				patient_photo = mPatient.getString("patient_photo");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			if(!StringUtil.isEmpty(patient_photo)){
				// A cached main.png under the group key and patient id directory is preferred.
				// Only when it is absent is the Base64 photo decoded, scaled to the screen and
				// given the tap-to-enlarge dialog.
				String imgPath = MyKey.PATIENT_DIR_PATH + File.separator + getSession().getvGroupKey() + File.separator + patient_id_value;
				File file = new File(imgPath, "main.png");
				if (file.isFile()) {
					Bitmap bitmap_img = BitmapFactory.decodeFile(file.getPath());
					pt_img.setImageBitmap(bitmap_img);
					
				}else{
					try {
						// Flag 0 is Base64.DEFAULT. Any decode or scaling failure is caught below
						// and leaves the image view unchanged.
						stream = Base64.decode(patient_photo.getBytes(), 0);
						Bitmap original = BitmapFactory.decodeByteArray(stream, 0, stream.length);
						final Bitmap bitmap_img = bitmapScaleChange(original);
						pt_img.setImageBitmap(bitmap_img);
						
						pt_img.setScaleType(ImageView.ScaleType.FIT_CENTER);
						pt_img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the photo shows it alone in a dialog, and tapping the
								// enlarged image closes that dialog.
								final ImageView image = new ImageView(mHomeActivity);
								image.setImageBitmap(bitmap_img);

								AlertDialog.Builder builder = new AlertDialog.Builder(mHomeActivity);
								builder.setView(image);

								final AlertDialog dialog = builder.create();
								dialog.show();

								image.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
							}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Set patient info for display.
		String patientInfoDisplayString = "";
		String patientInfoSubString = "";
		try {
			// Fields missing from the row fall back to empty strings. A birth date stored as the
			// text "null" counts as missing, so no birth line and no age are shown.
			String patient_sex = (mPatient.has("patient_sex")? mPatient.getString("patient_sex") : "");
			String patient_birth_dttm = (mPatient.has("patient_birth_dttm")? mPatient.getString("patient_birth_dttm") : "");
			int age = -1;

			if (patient_birth_dttm.length() > 0 && !"null".equals(patient_birth_dttm)) {
				patientInfoSubString += (getString(R.string.birth_dttm) + ": " + DateUtil.convertStringToDeviceDateFormat(patient_birth_dttm, mHomeActivity) + "\n");
				age = DateUtil.getAge(patient_birth_dttm);
			}
			// The main text is the id, then sex and age in parentheses, then the name on the next
			// line. For id P01, sex F and age 34 it starts "P01 (F/34)"; with no sex it is
			// "P01(/34)", and with no birth date "P01 (F)".
			patientInfoDisplayString += (mPatient.has("patient_id_value")? mPatient.getString("patient_id_value") : "");
			patientInfoDisplayString += (patient_sex.length() > 0? " (" + patient_sex : "(");
			patientInfoDisplayString += (age >= 0 ? "/" + age + ")\n" : ")\n");
			patientInfoDisplayString += (mPatient.has("patient_name")? mPatient.getString("patient_name") : "");

			// Phone, address and guardian lines are added only when present and non-empty.
			// created_dttm is added whenever the key exists, passed through the UTC-to-user-format
			// helper.
			patientInfoSubString += (mPatient.has("patient_phone") && mPatient.getString("patient_phone").length() > 0 ? (getString(R.string.phone) + ": " + mPatient.getString("patient_phone") + "\n") : "");
			patientInfoSubString += (mPatient.has("patient_address") && mPatient.getString("patient_address").length() > 0 ? (getString(R.string.address)+ ": " + mPatient.getString("patient_address") + "\n") : "");
			patientInfoSubString += (mPatient.has("patient_guardian") && mPatient.getString("patient_guardian").length() > 0 ? (getString(R.string.guardian) + ": " + mPatient.getString("patient_guardian") + "\n") : "");
			patientInfoSubString += (mPatient.has("created_dttm") ? (getString(R.string.created_dttm) + ": " + DateUtil.convertUTCStringToUserSettingFormat(mPatient.getString("created_dttm"), mHomeActivity) + "\n") : "");

			tvPatientInfoMain.append(patientInfoDisplayString);
			tvPatientInfoSub.append(patientInfoSubString);

			tvPatientInfoMain.setTextIsSelectable(true);
			tvPatientInfoSub.setTextIsSelectable(true);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Scales a photo to the screen size less the dp48 dimension on each axis, keeping the aspect
	 * ratio; a null bitmap is returned unchanged.
	 */
	private Bitmap bitmapScaleChange(Bitmap original) {
		if (original != null) {
			DisplayMetrics dm = mHomeActivity.getResources().getDisplayMetrics();
			final int screenWidth = dm.widthPixels - (int) getResources().getDimension(R.dimen.dp48);
			final int screenHeight = dm.heightPixels - (int) getResources().getDimension(R.dimen.dp48);
			if (original.getHeight() > original.getWidth()) {
				// Portrait images are scaled to the available height and keep their ratio. With
				// 936x1776 px available, a 600x800 photo first becomes 1332x1776, using integer
				// division, and the width check below then reduces it.
				original = Bitmap.createScaledBitmap(original, (original.getWidth() * screenHeight) / original.getHeight(),
						screenHeight, true);
			} else if (original.getHeight() == original.getWidth()) {
				// Square images first use the available height for both sides.
				original = Bitmap.createScaledBitmap(original, screenHeight, screenHeight, true);
			} else {
				// Landscape images take the available width. With 936 px available, a 1600x1200
				// photo becomes 936x702.
				original = Bitmap.createScaledBitmap(original, screenWidth,
						(original.getHeight() * screenWidth) / original.getWidth(), true);
			}
			// An image still wider than the available width is scaled down to fit it.
			if (original.getWidth() > screenWidth) {
				// Continuing the portrait example, 1332x1776 becomes 936x1248.
				original = Bitmap.createScaledBitmap(original, screenWidth,
						(original.getHeight() * screenWidth) / original.getWidth(), true);
			}
		}
		
		return original;
	}

	/**
	 * Configures the table once: patient filter, four columns with their titles and weights,
	 * newest-first sort on created_dttm, then header and body. The row listener turns off
	 * show-all, reads docset_key and docset_title from the Cursor stored as each row's tag, and
	 * shows that one set.
	 */
	private void displayDocsetList() {
		mDocsetTable.addSearch("patient_key", String.valueOf(this.selPatientKey));
		mDocsetTable.setColumnKey(new String[] { "rowid", "created_dttm", "docset_title", "docset_comments" });
		mDocsetTable.setColumnTitle(new String[] { "No", getString(R.string.created_dttm), getString(R.string.form_type), getString(R.string.comments) });
		mDocsetTable.setColumnWeight(new float[] { 0.2f, 1f, 1f, 0.5f });
		mDocsetTable.setSort(new String[] { "created_dttm", "desc" });
		mDocsetTable.setHeader();
		mDocsetTable.setBody(1);

		mDocsetTable.setItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((CheckBox) mView.findViewById(R.id.toggle_show_condition)).setChecked(false);
				mShowAll = false;

				if (!mShowAll) {
					LinearLayout selectedRow = (LinearLayout) view;
					Cursor c = (Cursor) selectedRow.getTag();
					selDocsetKey = c.getLong(c.getColumnIndex("docset_key"));
					String docsetTitle = c.getString(c.getColumnIndex("docset_title"));
					
					((TextView) mView.findViewById(R.id.text_docset_title)).setText(docsetTitle);

					mDocsetTable.setSelectedItemKey(selDocsetKey);
					showOneQuestionSet(selDocsetKey, null);
				}
			}
		});
	}

	/**
	 * Reads docset_key from the first table row and, as a side effect, writes its docset_title to
	 * the title label; an empty table clears the label and yields -1.
	 */
	public long getFirstDocsetKey() {
		long docsetKey = -1;

		if (mDocsetTable.getBodyAdapter().getCount() > 0) {
			Cursor firstCursor = (Cursor) mDocsetTable.getItem(0);
			docsetKey = firstCursor.getLong(firstCursor.getColumnIndex("docset_key"));
			String docsetTitle = firstCursor.getString(firstCursor.getColumnIndex("docset_title"));
			((TextView) mView.findViewById(R.id.text_docset_title)).setText(docsetTitle);
		} else {
			((TextView) mView.findViewById(R.id.text_docset_title)).setText("");
		}

		return docsetKey;
	}

	/**
	 * Picks the document to show from the set's documents: the first whose class_code equals the
	 * fixed code and whose status is A or T. That one is loaded from its XML file and configures
	 * the language, edit and overflow buttons. Every other document with a document_title goes
	 * into fileMap, title to location path, for the form view's legacy info; a repeated title
	 * keeps the last path. With no matching document, a toast is shown and the form view is
	 * cleared.
	 */
	private void showOneQuestionSet(long docsetKey, String selLanguage) {
		SharedPreferences pref = mHomeActivity.getSharedPreferences(Session.getSessionPreName(getSession().getSignInUserKey()), Context.MODE_PRIVATE);
		JSONArray documents = getDb().getDocumentListLocal(docsetKey, false, false);
		boolean xmlIsNull = true, xmlDisplay = true;
		Map<String, String> fileMap = new HashMap<String, String>();
		String lang = "";

		File resultDir = new File("");
		QuestionSet questionSet = new QuestionSet();
		
		for (int i = 0; i < documents.length(); i++) {
			try {
				JSONObject document = documents.getJSONObject(i);
				String classCode = (document.has("class_code")) ? document.getString("class_code") : "";
				// Documents without document_status are treated as D, so they never match below.
				String status = document.has("document_status") ? document.getString("document_status") : "D";

				if (classCode.equals("1.2.410.200055.140.3.1^^ISO") && (status.equals("A") || status.equals("T")) && xmlDisplay) {
					String location = document.getString("location_path");
					
					// An XML document whose path lacks the extension gets it appended, so location
					// docs/abc with mime type text/xml is read from ROOT_PATH/docs/abc.xml.
					if (document.getString("mime_type").contains("xml") && !location.contains(".xml")) {
						location += ".xml";
					}
					File xmlFile = new File(MyKey.ROOT_PATH + "/"+ location);
					resultDir = xmlFile.getAbsoluteFile().getParentFile();
					
					questionSet.setCreatedDttm(document.getString("created_dttm"));
					questionSet.importFromFile(xmlFile);
					questionSet.setResultDir(resultDir);
					
					// Language precedence: a non-empty selLanguage argument, then the document's
					// language_code, then the saved DOCUMENT_LANGUAGE_SET preference, which
					// defaults to the current app language.
					lang = (document.has("language_code")) ? document.getString("language_code") : "";
					
					// 1. Input parameter.
					if (selLanguage != null && !selLanguage.isEmpty()) {
						lang = selLanguage;
					}
					
					// 2. Read the preference
					if (StringUtil.isEmpty(lang)) {
						// find the module language or default language
						lang = pref.getString("DOCUMENT_LANGUAGE_SET", LanguageSelector.getCurrentLanguage());
					}
					List<String> languageCodeList = questionSet.getLanguageList();
					setLanguageButton(languageCodeList, false);
					setDocsetEditButtonEnable(status);
					// The overflow menu receives the result directory path, which it passes on to
					// the PDF builder.
					setOverFlowButton(questionSet, lang,questionSet.getResultDir().getPath());

					((Button) mView.findViewById(R.id.button_docset_language)).setText("[" + lang + "]");
					// Clearing xmlDisplay makes later matching documents fall through to fileMap
					// instead of replacing the loaded set.
					xmlDisplay = false;
					xmlIsNull = false;
					
					
					InputMethodManager imm = (InputMethodManager) this.mHomeActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mQaformView.getWindowToken(), 0);
				} else {
					if (document.has("document_title")) {
						Log.d(TAG, document.getString("document_uid"));
						fileMap.put(document.getString("document_title"), document.getString("location_path"));
						
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (xmlIsNull) {
			Toast.makeText(mHomeActivity, getString(R.string.msg_no_medical_record), Toast.LENGTH_SHORT).show();
			mQaformView.clear();
		} else {
			// The form view gets the language and fileMap before the question set. The has-value
			// mode follows the checkbox, so it survives switching sets.
			mQaformView.setViewMode(true);
			mQaformView.setLanguage(lang);
			mQaformView.setLegacyInfoMap(fileMap);
			mQaformView.setQuestionSet(questionSet);

			if (((CheckBox) mView.findViewById(R.id.check_has_value)).isChecked()) {
				mQaformView.setHasValueMode(true);
			} else {
				mQaformView.setHasValueMode(false);
			}
		}
	}

	/**
	 * Loads every question set matching the checked radio button into the form view at once. The
	 * tag becomes a search object whose keys carry the "s." prefix: "today" adds the date('now')
	 * condition, and any other non-empty tag except "all" filters by docset_title. The title label
	 * shows the button text with the show-all marker. Each cursor row is imported from ROOT_PATH
	 * joined directly to location_path, with its date converted for display and its status
	 * recorded.
	 */
	private void showAllQuestionSet(String language) {
		RadioGroup radioGroup = (RadioGroup) mView.findViewById(R.id.radiogroup_detail);
		RadioButton radioButton = (RadioButton) mView.findViewById(radioGroup.getCheckedRadioButtonId());
		String type = radioButton.getTag().toString();

		JSONObject searchObject = new JSONObject();
		try {
			// set Search.
			if (type.equals("all")) {
				// do nothing
			} else if (type.equals("today")) {
				searchObject.put("s." + "created_dttm", "date('now')");
			} else if (!StringUtil.isEmpty(type)) {
				if (type.equals("all")) {
					// do nothing
				} else if (type.equals("today")) {
					// do nothing but change title
				} else {
					searchObject.put("s." + "docset_title", type);
				}
			}

			((TextView) mView.findViewById(R.id.text_docset_title)).setText(radioButton.getText() + " (" + getString(R.string.show_all) + ")");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Cursor cursor = getDb().getQuestionSetList(selPatientKey, searchObject, null);

		List<QuestionSet> listQuestionSet = new ArrayList<>();
		
		List<String> languageList = new ArrayList<String>();
		while (cursor.moveToNext()) {
			QuestionSet questionSet = new QuestionSet();
			String questionSetFilePath = cursor.getString(cursor.getColumnIndex("location_path"));
			File questionSetFile = new File(MyKey.ROOT_PATH + questionSetFilePath);
			questionSet.importFromFile(questionSetFile);
			questionSet.setResultDir(questionSetFile.getParentFile());
			questionSet.setCreatedDttm(DateUtil.convertUTCStringToUserSettingFormat(cursor.getString(cursor.getColumnIndex("created_dttm")),mHomeActivity));
			questionSet.setStatus(cursor.getString(cursor.getColumnIndex("document_status")));
			listQuestionSet.add(questionSet);
			languageList.addAll(questionSet.getLanguageList());
			
			String dbLang = cursor.getString(cursor.getColumnIndex("language_code"));
			// Without a language argument, the first row supplies it from language_code, or the
			// current app language if that is empty; later rows keep it as long as it stays
			// non-empty.
			if(StringUtil.isEmpty(language)){
				if(StringUtil.isEmpty(dbLang)){
					language = LanguageSelector.getCurrentLanguage();
					
				}else{
					language = dbLang;
				}
			}
			
		}

		// Languages from all sets are deduplicated through a HashSet. Sorting after
		// setLanguageButton still orders the dialog, because its listener turns this same list
		// into an array only when clicked.
		List<String> languageCodeList = new ArrayList<String>(new HashSet<String>(languageList));
		((Button) mView.findViewById(R.id.button_docset_language)).setText("[" + language + "]");
		setLanguageButton(languageCodeList, true);
		Collections.sort(languageCodeList);
		// In the checkbox path mShowAll is already true, so the overflow button is hidden and the
		// null question set is not reached.
		setOverFlowButton(null,language,null);
		// Initialize
		mQaformView.clear();

		// Set QAFormView mode
		mQaformView.setViewMode(true);
		mQaformView.setLanguage(language);
		mQaformView.setQuestionSetList(listQuestionSet);

		if (((CheckBox) mView.findViewById(R.id.check_has_value)).isChecked()) {
			mQaformView.setHasValueMode(true);
		} else {
			mQaformView.setHasValueMode(false);
		}

		cursor.close();
	}

	/**
	 * Collects the XML file of every question set of the patient, with no search filter, and hands
	 * the list to the form view; the cursor is closed before the view is updated.
	 */
	public void setXmlFilesToQaformView() {
		Cursor cursor = getDb().getQuestionSetList(selPatientKey, new JSONObject(), null);

		List<File> questionSetFiles = new ArrayList<>();
		while (cursor.moveToNext()) {
			String questionSetFilePath = cursor.getString(cursor.getColumnIndex("location_path"));
			questionSetFiles.add(new File(MyKey.ROOT_PATH + File.separator + questionSetFilePath));
		}
		cursor.close();

		mQaformView.setQuestionSetFileList(questionSetFiles);
	}

	/**
	 * Shared click handler for the patient edit button and the two new-document buttons,
	 * dispatching on the view id.
	 */
	private OnClickListener btnEvetnListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Editing replaces the content frame with NewPatientFragment for this patient and adds
			// the transaction to the back stack, so Back returns here.
			case R.id.button_patient_edit:
				Bundle bd = new Bundle();
				bd.putLong("patient_key", selPatientKey);
				NewPatientFragment fr = new NewPatientFragment();
				fr.setArguments(bd);

				getFragmentManager().beginTransaction().replace(R.id.content_frame, fr).addToBackStack(null).commit();

				break;
			case R.id.button_new_document:
				// With no docset values in the session, only an alert appears; otherwise the form
				// is created with -1 where the dialog path passes the chosen index.
				if (getSession().getDocsetValues().size() == 0) {
					new AlertDialog.Builder(mHomeActivity).setTitle(R.string.msg_file_not_exist).setNegativeButton(getResources().getString(R.string.btn_cancel), null).show();
				} else {
					DocsetUtil.createQAForm(mHomeActivity, selPatientKey, QAFormActivity.CREATE_FROM_FILE, -1, -1, null, null);
				}
				break;
			case R.id.button_new_document_dialog:
				// The dialog lists the session's docset titles, and the tapped position is passed
				// on as the index.
				String[] docset_titles = getSession().getDocsetTitles().toArray(new String[getSession().getDocsetTitles().size()]);

				new AlertDialog.Builder(mHomeActivity)
				.setTitle(getResources().getString(R.string.msg_select_docset_type))
				.setItems(docset_titles, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DocsetUtil.createQAForm(mHomeActivity, selPatientKey, QAFormActivity.CREATE_FROM_FILE, which, -1, null, null);
					}
				})
				.setNegativeButton(getResources().getString(R.string.btn_cancel), null)
				.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows and enables the edit button. Its click reads documents for selDocsetKey at click time,
	 * while docsetStatus is fixed when the listener is installed. createQAForm runs for each
	 * document whose status is present and not D, so a set with several such documents triggers
	 * several calls; an empty list shows a toast instead.
	 */
	public void setDocsetEditButtonEnable(final String docsetStatus) {
		final Button editButton = ((Button) mView.findViewById(R.id.button_docset_edit));
		editButton.setEnabled(true);
		editButton.setVisibility(View.VISIBLE);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONArray documents = getDb().getDocumentListLocal(selDocsetKey, true, false);
				if (documents.length() > 0) {
					for (int i = 0; i < documents.length(); i++) {
						try {
							JSONObject document = documents.getJSONObject(i);
							if (document.has("document_status")) {
								if (!document.getString("document_status").equals("D")) {
									DocsetUtil.createQAForm(mHomeActivity, selPatientKey, QAFormActivity.RELOAD_FROM_FILE, -1, selDocsetKey, document.getString("location_path"), docsetStatus);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					Toast.makeText(mHomeActivity, getString(R.string.msg_no_xml), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Shows the overflow button only outside show-all mode. Its popup offers saving the shown set
	 * as a new form and, from API level 19, exporting it as a PDF into the public Downloads
	 * directory; every menu click is reported as handled.
	 */
	public void setOverFlowButton(final QuestionSet questionSet, final String language,final String dirPath) {
		final Button overflowButton = ((Button) mView.findViewById(R.id.button_docset_overflow));
		
		if (mShowAll) {
			overflowButton.setEnabled(false);
			overflowButton.setVisibility(View.GONE);
		}else{
			overflowButton.setEnabled(true);
			overflowButton.setVisibility(View.VISIBLE);
			
			overflowButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PopupMenu popupMenu =new PopupMenu(mHomeActivity, overflowButton);
					popupMenu.getMenuInflater().inflate(R.menu.detail_popup_menu, popupMenu.getMenu());
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case R.id.save_as_form:
									// Save-as-form changes the questionSet captured here: the
									// title and every display text get the copied suffix, and a
									// random UID replaces the unique id. The dialog checkbox
									// decides whether all values are removed or only audio and
									// image values. The file is written as UID.xml in the
									// session's general form directory, and then the form titles
									// are refreshed.
									if (questionSet != null) {
										final View dialogView = mHomeActivity.getLayoutInflater().inflate(R.layout.view_save_as_new_form, null);
										TextView message = (TextView) dialogView.findViewById(R.id.text_message);
										
										final String newUid = Common.randomUID();
										final String title = questionSet.getTitle() + " (" + getString(R.string.copied) + ")";
										message.setText(getString(R.string.original_form)+" : " + questionSet.getTitle()+ " (" +questionSet.getUniqueId()+".xml) \n\n"+getString(R.string.new_form)+": "+title+" ("+newUid+".xml)");
										new AlertDialog.Builder(mHomeActivity)
										.setTitle(getResources().getString(R.string.save_document_as_form))
										.setView(dialogView)
										.setNegativeButton(getResources().getString(R.string.btn_cancel), null)
										.setPositiveButton(getResources().getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.check_save_value);
												boolean saveValue = checkBox.isChecked();
												String userDir = getSession().getGeneralFormDirPath();
												
												questionSet.setTitle(title);
												Map<String, String> map = questionSet.getDisplayMap();
												Set<String> key = map.keySet();
												for (String lang : map.keySet()) {
													questionSet.setDisplay(lang, map.get(lang)+" ("+ getString(R.string.copied) + ")");
												}
												questionSet.setUniqueId(newUid);
												
												if (!saveValue) {
													questionSet.removeAllValues();
												}else{
													questionSet.removeAudioImageValues();
												}
												questionSet.setResultDir(new File(userDir));
												questionSet.exportToFile(new File(userDir, questionSet.getUniqueId() + ".xml"));
												getSession().setFormTitlesValues();
												Toast.makeText(mHomeActivity, getString(R.string.msg_form_saved_success), Toast.LENGTH_SHORT).show();
											}
										})
										.show();
									}
									break;
								case R.id.create_document_pdf:
									if (Build.VERSION.SDK_INT >= 19) {
										
										final View inner = mHomeActivity.getLayoutInflater().inflate(R.layout.dialog_save_file, null);
										((RadioButton) inner.findViewById(R.id.radio_show)).setText(getString(R.string.include_image));
										final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
										((TextView) inner.findViewById(R.id.text_explain)).setText(getString(R.string.download_location) +path);
										((EditText) inner.findViewById(R.id.edit_file_name)).setText(questionSet.getTitle()+"_"+DateUtil.getCurrentDateTimeForFileName());
										
										new AlertDialog.Builder(mHomeActivity)
										.setTitle(getString(R.string.create_document_pdf))
										.setView(inner)
										.setPositiveButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
												// The PDF is built on a new thread while a spinner
												// that ignores outside touches is shown. The file
												// name is read from the dialog field, and the
												// include-image choice from the radio button.
												final ProgressDialog progressDialog = new ProgressDialog(mHomeActivity);
												progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
												progressDialog.setMessage(getString(R.string.loading));
												progressDialog.setCanceledOnTouchOutside(false);
												progressDialog.show();
												Thread t = new Thread(new Runnable() {
													@Override
													public void run() {
														
														String filename =((EditText) inner.findViewById(R.id.edit_file_name)).getText().toString();
														CreateDocumentPDF createDocumentPDF = new CreateDocumentPDF(mHomeActivity, questionSet,mPatient);
														createDocumentPDF.setQuestionSetDirPath(dirPath);
														createDocumentPDF.drawPDF(language,((RadioButton) inner.findViewById(R.id.radio_show)).isChecked(), getSession().getvGroupName());
														// Every character outside the regex class is
														// replaced with an underscore, so "report 1" is
														// written as "report_1.pdf".
														File pdf =createDocumentPDF.writePDF(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename.replaceAll("[^\uac00-\ud7a3xfe0-9a-zA-Z]", "_") + ".pdf"));
														progressDialog.dismiss();
														createDocumentPDF.openPDF(pdf);
														
													}
												});
												t.start();
											}
										})
										.setNegativeButton(getString(R.string.btn_cancel), null).show();
										
									}else{
										// Below API level 19 only a toast appears.
										Toast.makeText(mHomeActivity, getString(R.string.msg_not_supported), Toast.LENGTH_SHORT).show();
									}
									break;
								default:
									break;
							}
							return true;
						}
					});
					popupMenu.show();
				}
			});
		}
		
	}

	/**
	 * Enables the language button when there are codes and disables it otherwise. The dialog shows
	 * each code as "[code] own name (English name)": "kh" is shown as "km", and longer codes are
	 * cut to two letters, so "en_US" appears as "[en] English (English)". The chosen entry is
	 * mapped back through the unconverted array, so "kh" is still passed on. The form is reloaded
	 * in the mode given by showAll, the button label is updated, and the code is stored under
	 * DOCUMENT_LANGUAGE_SET.
	 */
	public void setLanguageButton(List<String> languageCodeList, final Boolean showAll) {
		if (languageCodeList.size() > 0) {
			mView.findViewById(R.id.button_docset_language).setEnabled(true);
			final List<String> languageList = languageCodeList;
			mView.findViewById(R.id.button_docset_language).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String[] languageCodeArray = languageList.toArray(new String[languageList.size()]);
					List<String> languageDisplayList = new ArrayList<>();
					for (String code : languageCodeArray) {
						if (code.equals("kh")) {
							code = "km";
						} else if (code.length() > 2) {
							code = code.substring(0, 2);
						}
						Locale locale = new Locale(code);
						String displayLanguage = "[" + code + "] " + locale.getDisplayLanguage(locale) + " ("+ locale.getDisplayLanguage(new Locale("en")) + ") ";
						languageDisplayList.add(displayLanguage);
					}
					final String[] languageArray = languageDisplayList.toArray(new String[languageDisplayList.size()]);

					new AlertDialog.Builder(mHomeActivity)
					.setTitle(getString(R.string.msg_select_form_language))
					.setItems(languageArray, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String languageCode = languageCodeArray[whichButton];

							if (showAll) {
								showAllQuestionSet(languageCode);
							} else {
								showOneQuestionSet(selDocsetKey, languageCode);
							}
							
							((Button) mView.findViewById(R.id.button_docset_language)).setText("[" + languageCode + "]");
							mHomeActivity.getPref().edit().putString("DOCUMENT_LANGUAGE_SET", languageCode).commit();
						}
					})
					.setNegativeButton(R.string.btn_cancel, null)
					.show();
				}
			});
		} else {
			mView.findViewById(R.id.button_docset_language).setEnabled(false);
		}
	}

}
