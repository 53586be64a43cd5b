/*
 * Hosts one question-and-answer form (a QuestionSet drawn by a QAFormView). It loads the form from
 * scratch, an asset or a file as the launch extras direct, lets the user fill, design or only view
 * it, and writes it as XML into the result directory. When filling, it returns the saved set to
 * the caller with a COMPLETED or PARTIAL result code. The view reports image, audio, waveform,
 * number and text requests through listener callbacks. For each request the activity stores the
 * answer or context and its value index, then launches a camera, editor, measuring or external
 * activity, and onActivityResult routes the reply back by request code. Device readings are cached
 * in per-device maps and in mHealForceData, so a later question can reuse them through a dialog
 * instead of measuring again.
 */
package kr.galsavo.m_teresa;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.galsavo.m_teresa.audio.AudioEditActivity;
import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.device.HealForceActivity;
import kr.galsavo.m_teresa.device.HealForceData;
import kr.galsavo.m_teresa.device.contec.BloodPressure08Activity;
import kr.galsavo.m_teresa.device.contec.BloodPressure08CActivity;
import kr.galsavo.m_teresa.device.contec.ContecActivity;
import kr.galsavo.m_teresa.device.contec.ECG_PM10Activity;
import kr.galsavo.m_teresa.device.contec.FetalDopplerActivity;
import kr.galsavo.m_teresa.device.contec.GlucoseBG01Activity;
import kr.galsavo.m_teresa.device.contec.PulmometerActivity;
import kr.galsavo.m_teresa.device.contec.SpO2Cms50DActivity;
import kr.galsavo.m_teresa.device.contec.SpO2Cms50EActivity;
import kr.galsavo.m_teresa.device.contec.TemperatureActivity;
import kr.galsavo.m_teresa.device.contec.UrineActivity;
import kr.galsavo.m_teresa.device.contec.WeightScaleActivity;
import kr.galsavo.m_teresa.device.i_sens.GlucoseBLEActivity;
import kr.galsavo.m_teresa.device.i_sens.GlucoseUSBActivity;
import kr.galsavo.m_teresa.model.Answer;
import kr.galsavo.m_teresa.model.Common;
import kr.galsavo.m_teresa.model.QAFormView;
import kr.galsavo.m_teresa.model.Question;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.model.answer.AudioAnswer;
import kr.galsavo.m_teresa.model.answer.ImageAnswer;
import kr.galsavo.m_teresa.model.answer.NumAnswer;
import kr.galsavo.m_teresa.model.answer.TextAnswer;
import kr.galsavo.m_teresa.model.answer.WaveformAnswer;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implemented QAFormView interfaces are the view's callbacks into this activity, so every
 * capture, edit or read request on a question arrives through one of the on* methods below.
 */
public class QAFormActivity extends MyAppActivity implements QAFormView.OnCaptureImageListener,
		QAFormView.OnTitleChangeListener, QAFormView.OnEditAudioListener, QAFormView.INumAnswerReader, QAFormView.OnWaveformListener,
		QAFormView.ITextAnswerReader
{
	/**
	 * The saved QuestionSet is put into the result intent under this key by saveDocumentSet.
	 */
	public static final String QUESTIONSET = "QuestionSet";

	/**
	 * String array of file paths. onCreate reads it into mQuestionSetFileList only when neither
	 * view nor design mode is set.
	 */
	public static final String QUESTIONSET_FILES = "QuestionSetFiles";

	/**
	 * Required File extra: onCreate finishes when it is missing and creates the directory when it
	 * doesn't exist. The same directory is returned with the result.
	 */
	public static final String RESULT_DIR = "ResultDir";

	/**
	 * Result-intent keys for the saved file: RESULT_FILENAME carries only its name, RESULT_FILE
	 * carries the File itself.
	 */
	public static final String RESULT_FILENAME = "ResultFilename";

	public static final String RESULT_FILE = "ResultFile";

	public static final String DISPLAY_LANG = "DisplayLang";

	/**
	 * A saved form is named by its unique id plus this suffix, e.g. uid "abc" gives "abc.xml".
	 */
	public static final String FILEEXT_QAFORM = ".xml";

	/**
	 * The three mode flags are read as booleans that default to false. View mode disables saving,
	 * and design mode saves the form itself rather than a filled document.
	 */
	public static final String DESIGN_MODE = "DesignMode";

	public static final String VIEW_MODE = "ViewMode";

	public static final String EDIT_MODE = "EditMode";

	/**
	 * Holds one of the CREATE_FROM_* or RELOAD_FROM_FILE values. Bundle.getInt returns 0 when the
	 * key is absent, which selects CREATE_FROM_SCRATCH.
	 */
	public static final String ACTION_MODE = "ActionMode";

    /**
     * Long copied from the launch extras into m_docset_key and returned unchanged in the result
     * intent.
     */
    public static final String DOCSET_KEY = "DocSetKey";

    /**
     * JSON text with the patient fields read by drawPatientInfo and initIntent. An absent key is
     * treated as an empty string, so no patient object is built.
     */
    public static final String PATIENT_KEY = "PatientKey";

    public static final String HAS_VALUE = "HasValue";

	public static final String SERVICE_START_TIME = "ServiceStartTime";

	public static final String SOURCE_FILENAME = "SourceFilename";

	public static final String SOURCE_DIR = "SourceDir";

    /**
     * When present, the docset uid is stored on the QuestionSet and later passed to launched
     * activities as StudyInstanceUID.
     */
    public static final String DOCSET_UID = "DocSetUid";

    /**
     * In edit mode the result carries the pre-save unique id as RELATED_UID with RELATION_TYPE set
     * to REPLACE, because the saved copy receives a new id.
     */
    public static final String RELATION_TYPE = "RelationType";

    public static final String REPLACE = "RPLC";

    public static final String RELATED_UID = "RelatedUid";

	/**
	 * Result codes set by saveDocumentSet. COMPLETED and PARTIAL are also the values compared
	 * against QuestionSet.isCompleted(). CANCELED has the same value as the platform's
	 * RESULT_CANCELED.
	 */
	public static final int CANCELED = 0;

	public static final int COMPLETED = 1;

	public static final int PARTIAL = 2;

    /**
     * Values for ACTION_MODE, switched on in onCreate to decide how mQuestionSet is filled.
     */
    public static final int CREATE_FROM_SCRATCH = 0;

    public static final int CREATE_FROM_ASSET = 1;

    public static final int CREATE_FROM_FILE = 2;

    public static final int RELOAD_FROM_FILE = 3;

	private String TAG = QAFormActivity.class.getName();

	/**
	 * Request codes that onActivityResult uses to tell replies apart. Each must stay distinct,
	 * since a reply is routed only by this number.
	 */
	public static final int REQUESTCODE_CAMERA = 0;

	public static final int REQUESTCODE_EXTERNAL_APP = 2;

	public static final int REQUESTCODE_GET_CONTENT = 3;

	/**
	 * onEditAudio launches the audio editor with the literal 4, which equals this constant, so
	 * both must change together.
	 */
	private static final int REQUESTCODE_AUDIO = 4;

	private static final int REQUESTCODE_NUMBER = 5;

	private static final int REQUESTCODE_WAVEFORM = 6;

	private static final int REQUESTCODE_FETAL_DOPPLER = 7;

	private static final int REQUESTCODE_TEXT = 8;

	private static final int REQUESTCODE_WAVEFORM_CONTEC = 9;

	/**
	 * Static, so it outlives this activity instance. It holds the code of the question whose
	 * images were handed to an external app just before the form was partially saved and closed.
	 */
	public static String TEMP_QUESTION_CODE;

    /**
     * Directory where saved forms, copied images and temp answer files live. It is set once in
     * onCreate and also given to the QuestionSet.
     */
    File mResultDir = null;

    /**
     * The form model. Saved files are named after its unique id, so changing that id changes the
     * target file.
     */
    QuestionSet mQuestionSet = new QuestionSet();

    /**
     * The same list object is given to the view in onCreate and filled from the QUESTIONSET_FILES
     * paths in fill mode.
     */
    List<File> mQuestionSetFileList = new ArrayList<>();

    QAFormView mQAFormView;

    /**
     * Patient id taken from the patient JSON. A cached HealForce reading is offered again only
     * when its patient id equals this value.
     */
    private String m_patient_id_value = null;

    TextView mQuestionSetTitle;

    boolean mEditMode = false;

    boolean mViewMode = false;

    boolean mDesignMode = false;

    /**
     * Launch extras. saveTempDocsetInfo adds "backup_xml" to them before serializing the whole
     * bundle.
     */
    Bundle mExtra = null;

    /**
     * Contexts stored when the image or audio request is launched and read back in
     * onActivityResult to update the matching answer view.
     */
    QAFormView.ImageAnswerContext mImageAnswerContext = null;

    QAFormView.AudioAnswerContext mAudioAnswerContext = null;

	/**
	 * Number answer and value index of the pending device read, set in onReadNumAnswer and written
	 * by setDeviceNumAnswerData.
	 */
	private NumAnswer mNumAnswer;

	private int mNumAnswerValueIndex = -1;

	/**
	 * Cached device results that can be reused for the next question. Each is cleared when a fresh
	 * measurement is started or when the user chooses to measure again.
	 */
	private HealForceData mHealForceData = null;

	private HashMap<String, String> mContecMap = null;

	private HashMap<String, String> mUrineMap = null;

	private HashMap<String, String> mPulmometerMap = null;

	private HashMap<String, String> mECGMap = null;

	private TextAnswer mTextAnswer;

	/**
	 * Waveform request context set in onWaveform; it is used by the waveform result and by the ECG
	 * reuse dialog buttons.
	 */
	QAFormView.WaveformContext mWaveformContext = null;
	/**
	 * Value slot of mTextAnswer that setDeviceTextAnswerData fills; it is set in onReadTextAnswer.
	 */
	private int mTextAnswerValueIndex = -1;

	/**
	 * Only logs and then defers to the superclass. Android calls this only for the configuration
	 * changes the activity declares it handles itself.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(TAG, "onConfigurationChanged: " + newConfig);
		super.onConfigurationChanged(newConfig);
	}

    /**
     * Returns false without touching the set when the name is null or when opening or reading the
     * asset throws IOException; otherwise it returns importFromStream's result.
     */
    private boolean loadQuestionSetFromAsset(String filename)
    {
        boolean result = false;
        if (filename != null)
        {
            AssetManager am = getAssets();
            try
            {
                InputStream in = am.open(filename);
                result = mQuestionSet.importFromStream(in);
                in.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
		return result;
    }

    /**
     * Reads modes, language and directories from the extras, fills mQuestionSet per ACTION_MODE,
     * and then configures the title, the form view and the buttons for the mode. After that it
     * attaches any image files passed in by an external app.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.d(getLocalClassName(), "OnCreate()");
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_qaform);

        // The screen needs its extras for every later step, so without them it shows an error and
        // finishes at once.
        mExtra = getIntent().getExtras();
        if (mExtra == null)
        {
            Toast.makeText(this, R.string.msg_error_environment, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mDesignMode = mExtra.getBoolean(QAFormActivity.DESIGN_MODE, false);
        mViewMode = mExtra.getBoolean(QAFormActivity.VIEW_MODE, false);
        mEditMode = mExtra.getBoolean(QAFormActivity.EDIT_MODE, false);

        // Without an explicit display language, the app-wide current language is used for both the
        // button label and the form.
        String disp_lang = mExtra.getString(QAFormActivity.DISPLAY_LANG);
        if (disp_lang == null)
        {
            disp_lang = LanguageSelector.getCurrentLanguage();
        }

        Button button = (Button) findViewById(R.id.button_language_question_set);
        button.setText("[" + disp_lang + "]");

        // Without a result directory there is nowhere to save, so the activity finishes. An
        // existing but missing path is created with mkdirs.
        mResultDir = (File) mExtra.getSerializable(QAFormActivity.RESULT_DIR);
        if (mResultDir == null)
        {
            Toast.makeText(this, R.string.msg_error_directory_not_provided, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        else if (!mResultDir.exists())
        {
            mResultDir.mkdirs();
        }
        if (!mResultDir.canWrite())
        {
            Toast.makeText(this, R.string.msg_error_directory_not_valid, Toast.LENGTH_SHORT).show();
            finish();
        }
        mQuestionSet.setResultDir(mResultDir);

	    /*
         * Modes
	     */
        String input_qaform_filename = mExtra.getString(QAFormActivity.SOURCE_FILENAME);
        // Source directory defaults to the result directory, so a reload reads from where saves
        // are written.
        File input_qaform_directory = (File) mExtra.getSerializable(QAFormActivity.SOURCE_DIR);
        if (input_qaform_directory == null)
        {
            input_qaform_directory = mResultDir;
	    }

        // Only overrides the docset uid when the caller supplied one; otherwise the loaded or new
        // set keeps its own.
        if (mExtra.containsKey(QAFormActivity.DOCSET_UID))
        {
            mQuestionSet.setDocSetUid(mExtra.getString(QAFormActivity.DOCSET_UID));
        }

	    boolean actionResult = false;
        // Missing ACTION_MODE reads as 0, so a caller that omits it gets a new blank form.
        int mode = mExtra.getInt(QAFormActivity.ACTION_MODE);
	    Log.d(TAG, "onCreate: normal xml loaded");
        switch (mode) {
            // A new form gets fresh unique and template ids and the default title "New Form"; it
            // always counts as loaded.
            case QAFormActivity.CREATE_FROM_SCRATCH :
                mQuestionSet.setUniqueId(Common.randomUID());
                mQuestionSet.setTemplateId(Common.randomUID());
                mQuestionSet.setTitle("New Form");
                actionResult = true;
                break;
            // A form copied from an asset keeps the source's unique id as its template id when it
            // had none, then takes a fresh unique id so saving never overwrites the template. For
            // example, asset uid A with an empty template id gives template A and a new uid.
            case QAFormActivity.CREATE_FROM_ASSET :
	            actionResult = loadQuestionSetFromAsset(input_qaform_filename);
                if (mQuestionSet.getTemplateId().isEmpty())
                {
                    mQuestionSet.setTemplateId(mQuestionSet.getUniqueId());
                }
                mQuestionSet.setUniqueId(Common.randomUID());
                break;
            case QAFormActivity.CREATE_FROM_FILE :
	            actionResult = mQuestionSet.importFromFile(new File(input_qaform_directory, input_qaform_filename));
                if (mQuestionSet.getTemplateId().isEmpty())
                {
                    mQuestionSet.setTemplateId(mQuestionSet.getUniqueId());
                }
                mQuestionSet.setUniqueId(Common.randomUID());
                break;
            // A reload keeps the stored ids, so the next save writes over the same file name
            // unless edit mode assigns a new id.
            case QAFormActivity.RELOAD_FROM_FILE :
	            actionResult = mQuestionSet.importFromFile(new File(input_qaform_directory, input_qaform_filename));
                break;
            default:
                break;
        }
	    // A failed load shows an error and finishes; an unknown ACTION_MODE also leaves
	    // actionResult false.
	    if (!actionResult)
        {
            Toast.makeText(this, R.string.msg_error_qaform_load, Toast.LENGTH_SHORT).show();
            finish();
        }

	    // Both values are passed through untouched and returned by saveDocumentSet.
	    this.m_docset_key = mExtra.getLong(DOCSET_KEY);
	    this.m_service_start_dttm = mExtra.getString(SERVICE_START_TIME);

	    /*
         * QuestionSet 제목 설정
         */
        mQuestionSetTitle = (TextView) findViewById(R.id.text_question_set_title);
        mQuestionSetTitle.setText(mQuestionSet.getDisplay(disp_lang));

        /*
         * 문서 작성 
         */
        mQAFormView = (QAFormView) findViewById(R.id.qaform);
        mQAFormView.setDesignMode(mDesignMode);
        mQAFormView.setViewMode(mViewMode);
	    mQAFormView.setEditMode(mEditMode);
        mQAFormView.setLanguage(disp_lang);
        mQAFormView.setQuestionSet(mQuestionSet);
        mQAFormView.setQuestionSetFileList(mQuestionSetFileList);

        // View mode disables saving and hides the save dropdown. The cancel button is tagged with
        // the mode flag.
        if (mViewMode)
        {
            View button_save = findViewById(R.id.button_save_question_set);
            button_save.setEnabled(false);
	        View button_save_dropdown = findViewById(R.id.button_save_dropdown);
	        button_save_dropdown.setEnabled(false);
	        button_save_dropdown.setVisibility(View.GONE);
            View button_cancel = findViewById(R.id.button_cancel_question_set);
            button_cancel.setTag(mViewMode);
        }
        else if (!mDesignMode)
        {
	        // Fill mode parses the patient JSON. Because getString throws when "patient_id_value"
	        // is missing, the catch would also skip reading the QUESTIONSET_FILES list.
	        try
	        {
		        String patient_info_string = null;
		        if (mExtra.containsKey(PATIENT_KEY))
                {
					patient_info_string = mExtra.getString(PATIENT_KEY);
                }
                else
				{
					patient_info_string = "";
				}
		        if (!StringUtil.isEmpty(patient_info_string)) {
                    m_patient_info = new JSONObject(patient_info_string);
                    m_patient_id_value = m_patient_info.getString("patient_id_value");
                }
		        String[] list = mExtra.getStringArray(QUESTIONSET_FILES);
		        for (String filename : list)
		        {
			        mQuestionSetFileList.add(new File(filename));
		        }
	        }
	        catch (JSONException e)
	        {
		        e.printStackTrace();
	        }
	        TextView tvPatientInfo = (TextView)findViewById(R.id.text_patient_info);
	        drawPatientInfo(tvPatientInfo, m_patient_info);
        }
        else if (mDesignMode)
        {
            // Design mode saves only through the main button, so the partial-save dropdown is
            // hidden.
            View button_save_dropdown = findViewById(R.id.button_save_dropdown);
            button_save_dropdown.setEnabled(false);
            button_save_dropdown.setVisibility(View.GONE);
        }

		/*
		 * 외부 앱에서 넘겨받은 이미지 파일 위치를 해당 질문의 이미지 답변에 추가
		 */
		List<String> imageFileLocations = getIntent().getStringArrayListExtra("image_file_locations");
		// Image locations from an external app are attached to the first ImageAnswer of the
		// question named by the "QuestionCode" extra. A question with no image answer throws, and
		// an unknown code is ignored.
		if (imageFileLocations != null)
		{
			String questionCode = "";
			if (getIntent().hasExtra("QuestionCode"))
			{
				questionCode = getIntent().getStringExtra("QuestionCode");
			}
			assert !StringUtil.isEmpty(questionCode);
			Question question = mQAFormView.getQuestionByCode(questionCode);
			if (question != null)
			{
				List<Answer> answers = question.getAnswerList();
				ImageAnswer imageAnswer = null;
				for (Answer answer : answers)
				{
					if (answer instanceof ImageAnswer)
					{
						imageAnswer = (ImageAnswer) answer;
						break;
					}
				}
				if (imageAnswer != null)
				{
					handleImageFileLocations(imageAnswer, imageFileLocations);
				}
				else
				{
					throw new UnsupportedOperationException("Answer is null. Answers count: " + answers.size());
				}
			}
		}
    }

	long m_docset_key;
	String m_service_start_dttm;
	JSONObject m_patient_info;

	public void drawPatientInfo(TextView tvPatientInfo, JSONObject jsonPatientInfo)
	{
		try
        {
            tvPatientInfo.setVisibility(View.VISIBLE);
            tvPatientInfo.setPadding(16, 16, 16, 16);
            tvPatientInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_home, 0, 0, 0);

            String patient_id_value = "";
            if (jsonPatientInfo.has("patient_id_value"))
            {
                patient_id_value = jsonPatientInfo.getString("patient_id_value");
            }
            // The id is trimmed before the comparison, so surrounding spaces still match the
            // outreach marker.
            if ("@@outreach".equals(patient_id_value.trim()))
            {
                tvPatientInfo.setText("[" + getSession().getvGroupName().trim() + "] " + getString(R.string.outreach));
            }
            else
            {
                String patient_name = "";
                if (jsonPatientInfo.has("patient_name"))
                {
                    patient_name = jsonPatientInfo.getString("patient_name");
                }

                String patient_sex = "";
                if (jsonPatientInfo.has("patient_sex"))
                {
                    patient_sex = jsonPatientInfo.getString("patient_sex");
                }

                String patient_age = "";
                if (jsonPatientInfo.has("patient_birth_dttm"))
                {
                    patient_age = jsonPatientInfo.getString("patient_birth_dttm");
                }
                // The stored birth date is replaced by an age in years, which DateUtil derives
                // from the day difference between it and today's UTC date.
                if (!StringUtil.isEmpty(patient_age))
                {
                    int nYearDiff = DateUtil.getDaysDiff(patient_age, DateUtil.getTodayUTC());
                    patient_age = String.valueOf(DateUtil.getAgeInYears(patient_age, nYearDiff));
                }
                String strPatientDetail;
				// The separator appears only when both parts exist: sex "F" and age 34 give "(F /
				// 34)", sex only gives "(F)", and neither gives "()".
				if (!StringUtil.isEmpty(patient_sex) && !StringUtil.isEmpty(patient_age))
				{
					strPatientDetail = "(" + patient_sex + " / " + patient_age + ")";
				}
				else
				{
					strPatientDetail = "(" + patient_sex + patient_age + ")";
				}
				tvPatientInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visit, 0, 0, 0);
				tvPatientInfo.setText("[ " + patient_id_value + " ]  " + patient_name + "  " + strPatientDetail);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Back asks for confirmation. On yes, answer files added in this session are deleted (not in
     * view mode) and the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.msg_leave_page)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
	                            if (!mViewMode)
	                            {
		                            deleteTempAnswerFiles();
	                            }
	                            setResult(RESULT_CANCELED);
                                QAFormActivity.this.finish();
                            }
                        })
                .setNegativeButton(R.string.btn_no, null).show();
    }

    /**
     * Returns true without inflating anything, so no options items are shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

		//noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the soft keyboard, then lists the form's languages. Picking one relabels the button,
     * stores the choice and redraws the form in that language.
     */
    public void onLanguageQuestionSet(View v)
    {
        View qaFormView = this.getCurrentFocus();
        if (qaFormView != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(qaFormView.getWindowToken(), 0);
        }
        final List<String> languageCodeList = mQuestionSet.getLanguageList();
        final String[] languageCodeArray = languageCodeList
                .toArray(new String[languageCodeList.size()]);
        List<String> languageList = new ArrayList<String>();
        for (String language : languageCodeArray)
        {
            Locale locale = new Locale(language);
            // Each entry shows the code, the native name and the English name; for example "fr"
            // becomes "[fr] français (French)".
            String lang = String.format("[%s] %s (%s)",
                    locale.getLanguage(),
                    locale.getDisplayLanguage(locale),
                    locale.getDisplayName(Locale.ENGLISH));

            languageList.add(lang);
        }
        final String[] languageArray = languageList
                .toArray(new String[languageList.size()]);
	    final QAFormActivity activity = this;


        new AlertDialog.Builder(this)
                .setTitle(R.string.msg_select_form_language)
                .setItems(languageArray, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String language = languageCodeArray[whichButton];

                        Button button = (Button) QAFormActivity.this.findViewById(R.id.button_language_question_set);
                        button.setText("[" + language + "]");

                        // The choice is stored per signed-in user under DOCUMENT_LANGUAGE_SET.
                        // commit() writes it synchronously before the form is redrawn.
                        long userKey = ((MyApp) getApplication()).getSession(activity).getSignInUserKey();
                        SharedPreferences preferences = getSharedPreferences(Session.getSettingPreName(userKey), MODE_PRIVATE);
                        preferences.edit().putString("DOCUMENT_LANGUAGE_SET", language).commit();

                        mQuestionSetTitle = (TextView) QAFormActivity.this.findViewById(R.id.text_question_set_title);
                        mQuestionSetTitle.setText(mQuestionSet.getDisplay(language));
                        mQAFormView = (QAFormView) QAFormActivity.this.findViewById(R.id.qaform);
                        mQAFormView.setLanguage(language);
                        // The design layout is removed before the question set is set again, so
                        // the view is rebuilt in the new language.
                        mQAFormView.removeViewInLayout(QAFormView.mQaformDesignLayout);
                        mQAFormView.setQuestionSet(mQuestionSet);
                    }
                })
                .setPositiveButton(R.string.btn_yes, null)
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Design mode writes the form straight to "<uid>.xml" and closes only on success. Otherwise a
     * complete form is saved as COMPLETED. In edit mode an incomplete form is refused, and in
     * other cases the user may save it as PARTIAL or go back to the highlighted gaps.
     */
    public void onSaveQuestionSet(View v)
    {
        View qaFormView = this.getCurrentFocus();
        if (qaFormView != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(qaFormView.getWindowToken(), 0);
        }
        if (mDesignMode)
        {
	        File resultFile = new File(mResultDir, mQuestionSet.getUniqueId() + QAFormActivity.FILEEXT_QAFORM);
            if (mQuestionSet.exportToFile(resultFile))
            {
                Toast.makeText(QAFormActivity.this, R.string.msg_complete_edit, Toast.LENGTH_SHORT).show();
                QAFormActivity.this.finish();
            }
            else
            {
                Toast.makeText(QAFormActivity.this, R.string.msg_error_edit, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
			// isCompleted() returns an int compared against the COMPLETED constant, so any other
			// value, including PARTIAL, counts as incomplete here.
			int nCompleted = mQuestionSet.isCompleted();
			if (nCompleted == QAFormActivity.COMPLETED)
			{
				saveDocumentSet(QAFormActivity.COMPLETED);
			}
            else if (mEditMode)
            {
                // Edit mode never saves an incomplete form; the only button shows the view's
                // warning markers.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.msg_error_temp_save)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_yes,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        mQAFormView.showWarning();
                                    }
                                })
                        .show();
            }
            else
            {
                // OK saves the incomplete form as PARTIAL, and Cancel leaves it open with warnings
                // shown.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.msg_error_temp_edit)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_ok,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        saveDocumentSet(QAFormActivity.PARTIAL);
                                    }
                                })
                        .setNegativeButton(R.string.btn_cancel,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        mQAFormView.showWarning();
                                    }
                                })
                        .show();
            }
        }
    }
	/**
	 * Offers the temp-save entry from a popup anchored on the pressed button. The listener returns
	 * true only for that entry, so other items fall through unhandled.
	 */
	public void onSaveDropDown(View v){
		View qaFormView = this.getCurrentFocus();
		if (qaFormView != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(qaFormView.getWindowToken(), 0);
		}
		PopupMenu popupMenu = new PopupMenu(this, v);
		popupMenu.getMenuInflater().inflate(R.menu.save_popup_menu, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean result = false;
				switch (item.getItemId())
				{
					case R.id.temp_save:
						// Partial saves are refused in edit mode, matching onSaveQuestionSet.
						if (mEditMode)
						{
							new AlertDialog.Builder(QAFormActivity.this)
									.setMessage(R.string.msg_error_temp_save)
									.setCancelable(false)
									.setPositiveButton(R.string.btn_ok,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													mQAFormView.showWarning();
												}
											})
									.show();
						} else {
							saveDocumentSet(QAFormActivity.PARTIAL);
						}
						result = true;
						break;
					default:
						break;
				}
				return result;
			}
		});
		popupMenu.show();
	}

    /**
     * Writes the form to "<uid>.xml" in the result directory. On success it fills a result intent
     * and finishes with iDocType as the result code; on failure it shows an error and stays open.
     * It returns whether the export succeeded.
     */
    private boolean saveDocumentSet(int iDocType)
    {
        boolean retVal = false;
        Intent intent = new Intent();
        // All incoming extras are copied first, so the caller gets its own keys back, including
        // any added to this activity's intent, such as activity_to_start_extras.
        intent.putExtras(getIntent().getExtras());
        // Edit mode records the current id as the related uid to replace, then takes a new id so
        // the edited copy is written to a new file instead of over the original.
        if (mEditMode)
        {
        	intent.putExtra(QAFormActivity.RELATED_UID, mQuestionSet.getUniqueId());
        	intent.putExtra(QAFormActivity.RELATION_TYPE, QAFormActivity.REPLACE);
        	intent.putExtra(QAFormActivity.EDIT_MODE, mEditMode);
        	mQuestionSet.setUniqueId(Common.randomUID());
        }
		File resultFile = new File(mResultDir, mQuestionSet.getUniqueId() + QAFormActivity.FILEEXT_QAFORM);
        if (mQuestionSet.exportToFile(resultFile))
        {
            retVal = true;
            // The extra objects hold the answer Views (deleteTempAnswerFiles casts them so) and
            // are cleared before the set is put into the result intent.
            mQuestionSet.clearExtraObjects();
            intent.putExtra(QAFormActivity.QUESTIONSET, mQuestionSet);
            intent.putExtra(QAFormActivity.RESULT_DIR, mResultDir);
	        intent.putExtra(QAFormActivity.RESULT_FILE, resultFile);
            intent.putExtra(QAFormActivity.RESULT_FILENAME, resultFile.getName());
	        intent.putExtra(QAFormActivity.PATIENT_KEY, m_patient_info != null ? m_patient_info.toString() : "");
	        intent.putExtra(QAFormActivity.DOCSET_KEY, m_docset_key);
	        intent.putExtra(QAFormActivity.SERVICE_START_TIME, m_service_start_dttm);
            // Both result codes finish the activity; only the toast differs. A value other than
            // COMPLETED or PARTIAL leaves the result unset and the activity open.
            switch (iDocType)
            {
                case QAFormActivity.COMPLETED:
                    setResult(QAFormActivity.COMPLETED, intent);
                	if (mEditMode)
                	{
		                Toast.makeText(QAFormActivity.this, R.string.msg_complete_edit, Toast.LENGTH_SHORT).show();
                	}
                	else
                	{
		                Toast.makeText(QAFormActivity.this, R.string.msg_complete_edit, Toast.LENGTH_SHORT).show();
                	}
                    this.finish();
                    break;
                case QAFormActivity.PARTIAL:
                    setResult(QAFormActivity.PARTIAL, intent);
                    Toast.makeText(QAFormActivity.this, R.string.msg_complete_temp_save, Toast.LENGTH_SHORT).show();
		            this.finish();
                    break;
                default:

                    break;
            }


        }
        else
        {
            // A failed export shows the error matching the intended save type, and the user can
            // try again.
            switch (iDocType)
            {
                case QAFormActivity.COMPLETED:
                    Toast.makeText(QAFormActivity.this, R.string.msg_error_edit, Toast.LENGTH_SHORT).show();
                    break;
                case QAFormActivity.PARTIAL:
                    Toast.makeText(QAFormActivity.this, R.string.msg_error_temp_save, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
        return retVal;
    }

    public void onCancelQuestionSet(View v)
    {
        View qaFormView = this.getCurrentFocus();
        if (qaFormView != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(qaFormView.getWindowToken(), 0);
        }
	    // View mode has nothing to discard, so it closes at once. Otherwise a confirmation deletes
	    // this session's new answer files first.
	    if (mViewMode) {
		    setResult(RESULT_CANCELED);
		    this.finish();
	    }
	    else
	    {
		    new AlertDialog.Builder(QAFormActivity.this)
				    .setMessage(R.string.msg_cancel)
				    .setCancelable(false)
				    .setPositiveButton(R.string.btn_yes,
						    new DialogInterface.OnClickListener()
						    {
							    public void onClick(DialogInterface dialog, int id)
							    {
								    deleteTempAnswerFiles();
								    setResult(RESULT_CANCELED);
								    QAFormActivity.this.finish();
							    }
						    })
				    .setNegativeButton(R.string.btn_no, null).show();
	    }
    }

	/**
	 * The view reports title edits here; the title TextView is looked up again before it is
	 * updated.
	 */
	public void onTitleChange(String title)
	{
		mQuestionSetTitle = (TextView) findViewById(R.id.text_question_set_title);
		mQuestionSetTitle.setText(title);
	}

	/**
	 * Left empty: this screen does nothing for the patient search and back hooks.
	 */
	@Override
	protected void patientSearch(String patient_query)
	{

	}

	@Override
	protected void backPressed()
	{

	}

	/**
	 * 작성 취소 시 새로 추가한 이미지, 오디오, 파형 파일을 삭제 한다.
	 */
	private void deleteTempAnswerFiles()
	{
		mQuestionSet.getQuestionList();
		// Each extra object of an image, audio or waveform answer is cast to a View whose tag may
		// map marker keys to files. The else-if chain deletes at most one file per view, taking
		// the first matching key in the listed order.
		for(Question q : mQuestionSet.getQuestionList())
		{
			for(Answer a : q.getAnswerList())
			{
				for(int i = 0; i < a.getExtraObjectList().size(); i++)
				{
					Object o = a.getExtraObjectList().get(i);
					switch (a.getType())
					{
						case "image":
						case "audio":
						case "waveform":

							HashMap<String, File> extra = null;
							// Views without a tag own no new file and are skipped.
							if(((View)o).getTag() != null)
							{
								extra = (HashMap<String, File>)((View)o).getTag();
							}

							if(extra != null)
							{
								Log.d(TAG, "Cancel Document Write: File remove");

								if (extra.containsKey("editModeNewImage"))
								{
									extra.get("editModeNewImage").delete();
								}
								else if (extra.containsKey("defaultModeNewImage"))
								{
									extra.get("defaultModeNewImage").delete();
								}
								else if (extra.containsKey("editModeNewAudio"))
								{
									extra.get("editModeNewAudio").delete();
								}
								else if (extra.containsKey("defaultModeNewAudio"))
								{
									extra.get("defaultModeNewAudio").delete();
								}
								else if (extra.containsKey("editModeNewWaveform"))
								{
									extra.get("editModeNewWaveform").delete();
								}
								else if (extra.containsKey("defaultModeNewWaveform"))
								{
									extra.get("defaultModeNewWaveform").delete();
								}
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Stores the answer and slot so the result can be written back. It reuses a cached urine
	 * reading through a dialog when the question's activity is UrineActivity, and otherwise clears
	 * three caches and launches the reader.
	 */
	@Override
	public void onReadTextAnswer(TextAnswer textAnswer, int valueIndex)
	{
		mTextAnswer = textAnswer;
		mTextAnswerValueIndex = valueIndex;
		Log.d(TAG, "onReadTextAnswer: value index - " + mTextAnswerValueIndex);
		String activity_class = textAnswer.getActivityClass();
		Intent intent = new Intent();
		// initIntent returns null only for an external component whose package isn't installed.
		if (initIntent(intent, textAnswer.getParameterList(), activity_class) == null)
		{
			Snackbar.make(mQAFormView, R.string.app_not_installed, Snackbar.LENGTH_SHORT).show();
		}
		else if (mUrineMap != null && activity_class.contains("UrineActivity"))
		{
			showUsedUrineContecDataDialog(intent);
		}
		else
		{
			// Only the HealForce, general and urine caches are cleared here; the pulmometer and
			// ECG caches survive a text read.
			mHealForceData = null;
			mContecMap = null;
			mUrineMap = null;
			startActivityForResult(intent, REQUESTCODE_TEXT);
		}
	}

	/**
	 * Stores the answer and slot, then checks the caches in a fixed order: HealForce for the same
	 * patient, the shared map for SpO2 and blood-pressure classes, then pulmometer, then ECG. The
	 * first match shows a reuse dialog. With no match, all five caches are cleared and a fresh
	 * measurement starts.
	 */
	@Override
	public void onReadNumAnswer(NumAnswer numAnswer, int valueIndex)
	{
		mNumAnswer = numAnswer;
		mNumAnswerValueIndex = valueIndex;
		Log.d(TAG, "onReadNumAnswer: value index - " + mNumAnswerValueIndex);
		String activity_class = numAnswer.getActivityClass();
		Intent intent = new Intent();
		if (initIntent(intent, numAnswer.getParameterList(), activity_class) == null)
		{
			Snackbar.make(mQAFormView, R.string.app_not_installed, Snackbar.LENGTH_SHORT).show();
		}
		// 같은 환자의 HealForce 측정값이 남아 있으면 재사용 여부 확인
		else if (mHealForceData != null && !StringUtil.isEmpty(mHealForceData.getPatientIDValue())
				&& mHealForceData.getPatientIDValue().equals(m_patient_id_value)
				&& activity_class.contains("HealForceActivity"))
		{
			// A HealForce reading is offered again only if it has a patient id equal to this
			// form's patient.
			showUsedDataHealforceDialog(intent);
		}
		else if (mContecMap != null && (activity_class.contains("SpO2Cms50DActivity")
				|| activity_class.contains("SpO2Cms50EActivity")
				|| activity_class.contains("BloodPressure08Activity")
				|| activity_class.contains("BloodPressure08CActivity")))
		{
			// The contains checks are exact substrings: "BloodPressure08CActivity" doesn't contain
			// "BloodPressure08Activity", which is why both are listed.
			showUsedDataContecDialog(intent);
		}
		else if (mPulmometerMap != null && activity_class.contains("PulmometerActivity"))
		{
			showUsedPulmometerContecDataDialog(intent);
		}
		else if (mECGMap != null && activity_class.contains("ECG_PM10Activity"))
		{
			showUsedECGContecDataDialog(intent);
		}
		else
		{
			// Clearing every cache before a fresh measurement means the result handler fills only
			// the map returned by this measurement.
			mHealForceData = null;
			mContecMap = null;
			mUrineMap = null;
			mPulmometerMap = null;
			mECGMap = null;
			startActivityForResult(intent, REQUESTCODE_NUMBER);
		}
	}

	// HealForce 측정값 사용
	private void showUsedDataHealforceDialog(final Intent intent)
	{
		// Inflates the measuring screen's layout only as a read-only summary of the cached reading
		// inside a dialog.
		View healforceLayout = getLayoutInflater().inflate(R.layout.activity_heal_force, null);
		// Only the five listed data types build the summary; any other type shows a toast and
		// returns without a dialog, so nothing is launched. Without a data_type extra, the
		// unfilled layout is shown.
		if (intent.hasExtra("data_type"))
		{
			String dataType = intent.getStringExtra("data_type");
			switch (dataType)
			{
				case "blood_pressure_systolic":
				case "blood_pressure_diastolic":
				case "spo2":
				case "pulse_rate":
				case "temperature":
					healforceLayout.findViewById(R.id.view_buttons).setVisibility(View.GONE);
					healforceLayout.findViewById(R.id.btn_reconnect).setVisibility(View.GONE);

					TextView textTitle = (TextView) healforceLayout.findViewById(R.id.re_measure);
					textTitle.setVisibility(View.VISIBLE);
					textTitle.setText(R.string.title_temp_healforce_data);
					textTitle.setTextSize(15.0f);

					((TextView) healforceLayout.findViewById(R.id.date_time)).setText(mHealForceData.getDateTime());

					Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "DS-DIGII.TTF");
					((TextView) healforceLayout.findViewById(R.id.systolic)).setTypeface(typeface);
					((TextView) healforceLayout.findViewById(R.id.diastolic)).setTypeface(typeface);
					((TextView) healforceLayout.findViewById(R.id.temper)).setTypeface(typeface);
					((TextView) healforceLayout.findViewById(R.id.spO2)).setTypeface(typeface);
					((TextView) healforceLayout.findViewById(R.id.pulse_rate)).setTypeface(typeface);

					((TextView) healforceLayout.findViewById(R.id.systolic)).setText(String.valueOf(mHealForceData.getSystolic()));
					((TextView) healforceLayout.findViewById(R.id.diastolic)).setText(String.valueOf(mHealForceData.getDiastolic()));
					((TextView) healforceLayout.findViewById(R.id.spO2)).setText(String.valueOf(mHealForceData.getSpo2()));
					((TextView) healforceLayout.findViewById(R.id.temper)).setText(String.valueOf(mHealForceData.getTemperature()));
					((TextView) healforceLayout.findViewById(R.id.pulse_rate)).setText(String.valueOf(mHealForceData.getPulseRate()));

					Log.d(TAG, "showUsedDataHealforceDialog: type: " + dataType);

					// 선택된 측정 항목 강조
					TextView selectedTitle = (TextView) healforceLayout.findViewWithTag(dataType);
					// The row to highlight is found by a tag equal to the data type, and its value
					// and unit by the same tag plus "_value" and "_unit", so layout tags must
					// match these strings.
					selectedTitle.setTypeface(Typeface.DEFAULT_BOLD);
					selectedTitle.setText(selectedTitle.getText());
					selectedTitle.setTextColor(Color.WHITE);
					((TextView) healforceLayout.findViewById(R.id.layout_measurements).findViewWithTag(dataType + "_value")).setTextColor(Color.WHITE);
					((TextView) healforceLayout.findViewById(R.id.layout_measurements).findViewWithTag(dataType + "_unit")).setTextColor(Color.WHITE);
					((View) selectedTitle.getParent()).setBackgroundColor(getResources().getColor(R.color.colorFormManager));
					break;
				default:
					Toast.makeText(this, getString(R.string.msg_form_data_type_error, dataType), Toast.LENGTH_SHORT).show();
					return;
			}
		}

		// "Use" writes the cached value through setDeviceNumAnswerData with the launch intent,
		// whose data_type picks the field. "Remeasure" drops the cache and starts the device
		// activity.
		new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
				.setView(healforceLayout)
				.setPositiveButton(R.string.btn_use, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setDeviceNumAnswerData(intent);
					}
				}).setNegativeButton(R.string.btn_remeasurement, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mHealForceData = null;
						startActivityForResult(intent, REQUESTCODE_NUMBER);
					}
				}).show();
	}

	/**
	 *  Image Capture 버튼 선택시 호출
	 * @param v
	 * @param imageAnswerContext
	 */
	@Override
	public void onCaptureImage(View v, QAFormView.ImageAnswerContext imageAnswerContext)
	{
		// On a device whose Build.BRAND equals the checked string, only a message is shown and no
		// camera is started.
		Log.d(TAG, "onCaptureImage: " + Build.BRAND);
		// Xiaomi 기기에서는 카메라를 호출하지 않음
		if (Build.BRAND.equals("Xiaomi"))
		{
			Toast.makeText(this, getString(R.string.msg_xiaomi_camera), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The context is stored before launching, because the REQUESTCODE_CAMERA result only
			// calls update() on it. The camera writes straight into the context's image file
			// through EXTRA_OUTPUT.
			mImageAnswerContext = imageAnswerContext;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageAnswerContext.getImageFile()));
			startActivityForResult(intent, QAFormActivity.REQUESTCODE_CAMERA);
		}
	}

	/**
	 *  CallImageActivity 버튼 선택시 호출
	 * @param v
	 * @param imageAnswerContext
	 * @param activity_class
	 */
	@SuppressLint("StringFormatInvalid")
	@Override
	public void onCallImageActivity(View v, QAFormView.ImageAnswerContext imageAnswerContext, String activity_class)
	{
		// Stores the context and builds the external-app intent from the answer's parameters, then
		// checks the answer's image limit before handing off.
		mImageAnswerContext = imageAnswerContext;
		ImageAnswer imageAnswer = imageAnswerContext.getImageAnswer();
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent = initIntent(intent, imageAnswer.getParameterList(), activity_class);
			if (intent == null)
			{
				Snackbar.make(mQAFormView, R.string.app_not_installed, Snackbar.LENGTH_SHORT).show();
			}
			else
			{
				// A max of 0 means no limit; otherwise the remaining slots are max minus current
				// values. For example, max 5 with 3 images leaves 2, sent as "max_count", while
				// max 3 with 3 images shows the limit toast.
				int answerMax = imageAnswer.getMax();
				int availableMaxCount = answerMax - imageAnswer.getValueCount();
				if (answerMax == 0 || availableMaxCount > 0)
				{
					if (availableMaxCount > 0)
					{
						intent.putExtra("max_count", availableMaxCount);
					}
					// The package is the class name up to its last dot, e.g. "a.b.Camera" gives
					// "a.b".
					String packageName = activity_class.substring(0,
							activity_class.lastIndexOf("."));
					// If the package lookup fails, versionCode keeps its negative initial value,
					// which also passes the ≤ 109 test below.
					int versionCode = -42;
					try
					{
						PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
						versionCode = packageInfo.versionCode;
					}
					catch (PackageManager.NameNotFoundException e)
					{
						// Activity 가 설치되어 있지 않음
					}

					// For the one named package at version 109 or lower, the app is started for a
					// result that arrives as REQUESTCODE_EXTERNAL_APP. For any other package the
					// app is not started here.
					if (versionCode <= 109 && "com.healcerion.hermionedroid_s3ph1r0th".equals(packageName))
					{
						try
						{
							startActivityForResult(intent, REQUESTCODE_EXTERNAL_APP);
						}
						catch (ActivityNotFoundException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// In that case the launch details and the question code are put into this
						// activity's own intent. saveDocumentSet copies them into the result,
						// saves the form as PARTIAL and closes it.
						String text = mImageAnswerContext.getImageAnswer().getQuestion().getCode();
						assert !StringUtil.isEmpty(text);
						intent.putExtra("activity_to_start", activity_class);
						intent.putExtra("QuestionCode", text);
						intent.putExtra("PackageName", getApplicationContext().getPackageName());
						intent.putExtra("ActivityName", HomeActivity.class.getName());
						TEMP_QUESTION_CODE = text;
						getIntent().putExtra("activity_to_start_extras", intent.getExtras());
						// 임시 저장 후 화면 종료
						saveDocumentSet(PARTIAL);
					}
				}
				else
				{
					Toast.makeText(this, String.format(getString(R.string.msg_answer_max_check), answerMax), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 *  Edit Audio 버튼 선택시 호출
	 * @param v
	 * @param audioContext
	 */
	@Override
	public void onEditAudio(View v, QAFormView.AudioAnswerContext audioContext)
	{
		// 4 is REQUESTCODE_AUDIO, the code onActivityResult expects from the audio editor.
		int reqCode = 4;
		String fileExt = ".3gp";
		mAudioAnswerContext = audioContext;
		String audioName;
		String originFile, activity_class ;

		AudioAnswer audioAnswer = mAudioAnswerContext.getAudioAnswer();
		activity_class = audioAnswer.getActivityClass();
		// Answers tied to FetalDopplerActivity store ".wav" files and all others ".3gp". The
		// extension is stripped from the current file name, e.g. "rec1.3gp" gives "rec1".
		if(audioAnswer.getActivityClass().contains("FetalDopplerActivity"))
		{
			audioName = mAudioAnswerContext.getAudioFile().getName().replaceAll(".wav", "");
			fileExt = ".wav";
		}
		else{
			audioName = mAudioAnswerContext.getAudioFile().getName().replaceAll(".3gp", "");
		}

		// The trailing slash lets result handlers append a file name directly, as onActivityResult
		// does with OLD_FILE_PATH.
		originFile = audioAnswer.getQuestion().getQuestionSet().getResultDir().getAbsolutePath() + "/";
		// The mode comes from the pressed view's tag. A tag with EDIT_MODE or VIEW_MODE keeps that
		// mode, any other tag gives defaultModeNewAudio, and no tag leaves it empty.
		HashMap<String, File> extra = (HashMap<String, File>) v.getTag();
		String mode = "";
		if (extra != null)
		{
			if (extra.containsKey("EDIT_MODE"))
			{
				mode = "EDIT_MODE";
			}
			else if (extra.containsKey("VIEW_MODE"))
			{
				mode = "VIEW_MODE";
			}
			else
			{
				mode = "defaultModeNewAudio";
			}
		}

		Log.d(TAG, "onEditAudio: resultDir: " + originFile +  ", file name: " + audioName);
		Log.d(TAG, "onEditAudio: 모드 : " + mode);

		// Only an untagged FetalDopplerActivity answer starts a new measurement, which returns as
		// REQUESTCODE_FETAL_DOPPLER. Every other case goes to the in-app audio editor.
		if(activity_class.contains("FetalDopplerActivity") && StringUtil.isEmpty(mode)){

			Intent intent = new Intent();
			intent.putExtra("file_name", audioName);
			intent.putExtra("file_path", originFile);
			intent = initIntent(intent, audioAnswer.getParameterList(), activity_class);

			startActivityForResult(intent, REQUESTCODE_FETAL_DOPPLER);
		}
		else
		{
			Intent intent = new Intent(QAFormActivity.this, AudioEditActivity.class);
			intent.putExtra("MODE", mode);

			// The editor records when the answer doesn't list this name yet, and opens the
			// existing recording otherwise.
			if (audioAnswer.contains(audioName))
			{
				intent.putExtra("IS_RECORDING", false);
			}
			else
			{
				intent.putExtra("IS_RECORDING", true);
			}
			intent.putExtra("file_ext", fileExt);
			intent.putExtra("NEW_FILE_NAME", audioName);
			intent.putExtra("RESULT_DIR", originFile);
			startActivityForResult(intent, reqCode);
		}
	}


	/**
	 * waveform 뷰 버튼 선택시 호출
	 *
	 * @param v
	 * @param wf_context
	 */
	@Override
	public void onWaveform(View v, QAFormView.WaveformContext wf_context)
	{
		// HealForceActivity answers open that activity, and ECG_PM10Activity answers either reuse
		// a cached ECG through a dialog or start a new measurement. Answers with any other class
		// return without doing anything.
		mWaveformContext = wf_context;
		WaveformAnswer wav_answer = mWaveformContext.getmWaveformAnswer();
		String filePath = mWaveformContext.getWaveformFile().getAbsolutePath();
		String fileName = mWaveformContext.getWaveformFile().getName();
		HashMap<String, File> extra = (HashMap<String, File>) v.getTag();

		String activity_class = wav_answer.getActivityClass();

		Intent intent;
		boolean isUsedECGContecData = false;
		if (activity_class.contains("HealForceActivity"))
		{
			intent = new Intent(QAFormActivity.this, HealForceActivity.class);
		}
		else
		{
			if (!activity_class.contains("ECG_PM10Activity"))
			{
				return;
			}

			// With a cached ECG, the dialog owns the launch. It is shown here, but its buttons
			// only run later, so the extras added below still end up in the intent its "Use"
			// button starts.
			if (mECGMap != null)
			{
				intent = new Intent();
				initIntent(intent, wav_answer.getParameterList(), activity_class);
				// Replacing extra with an empty map forces ECG_VIEW_MODE below even for an
				// untagged view.
				isUsedECGContecData = showUsedECGContecDataDialog(intent);
				// waveform View 모드로 해야되서... map 값 초기화
				extra = new HashMap<>();
			}
			else
			{
				intent = new Intent(QAFormActivity.this, ECG_PM10Activity.class);
			}
		}

		/*
		 * 태그가 있으면 저장된 파형 조회 모드, 없으면 새 측정
		 */
		if (extra != null)
		{
			intent.putExtra("data_type", "ECG_VIEW_MODE");
		}
		else
		{
			intent.putExtra("data_type", "ecg");
		}
		// An unknown patient id is sent as an empty string. A JSON failure leaves it null.
		String patient_id = null;

		try
		{
			if (m_patient_info != null && m_patient_info.has("patient_id_value"))
			{
				patient_id = m_patient_info.getString("patient_id_value");
			}
			else
			{
				patient_id = "";
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		String group_id = getSession().getvGroupId();
		String group_id_type = getSession().getvGroupIdType();

        // The measuring screen gets the waveform file's full path and its name separately.
        intent.putExtra("xml_path", filePath);
        intent.putExtra("xml_name", fileName);
		intent.putExtra("patient_id", patient_id);
		intent.putExtra("group_id", group_id);
		intent.putExtra("group_type", group_id_type);

		// When the reuse dialog was shown it handles the launch, so no second activity is started
		// here.
		if (!isUsedECGContecData)
		{
			startActivityForResult(intent, REQUESTCODE_WAVEFORM);
		}
	}

	/**
	 * Maps known in-app device class names to explicit classes and everything else to an external
	 * component. It then copies the answer's parameters and the patient fields into the extras.
	 * Returns null only when the external package isn't installed.
	 */
	private Intent initIntent(Intent intent, Map<String, Object> activity_parameter_list, String activity_class)
	{
		// HealForceActivity is matched with contains, while the other device classes need a
		// case-insensitive full-name match.
		if (activity_class.contains("kr.galsavo.m_teresa.device.HealForceActivity"))
		{
			intent.setClass(this, HealForceActivity.class);
		}
		else if (activity_class.contains("kr.galsavo.m_teresa.device.i_sens.GlucoseBLEActivity"))
		{
			// These four classes return at once, so they get neither the answer parameters nor
			// StudyInstanceUID nor patient extras.
			intent.setClass(this, GlucoseBLEActivity.class);
			return intent;
		}
		else if (activity_class.equalsIgnoreCase("kr.galsavo.m_teresa.device.i_sens.GlucoseUSBActivity"))
		{
			intent.setClass(this, GlucoseUSBActivity.class);
			return intent;
		}
		else if (activity_class.equalsIgnoreCase("kr.galsavo.m_teresa.device.contec.WeightScaleActivity"))
		{
			intent.setClass(this, WeightScaleActivity.class);
			return intent;
		}
		else if (activity_class.equalsIgnoreCase("kr.galsavo.m_teresa.device.contec.TemperatureActivity"))
		{
			intent.setClass(this, TemperatureActivity.class);
			return intent;
		}
		else if (activity_class.equalsIgnoreCase("kr.galsavo.m_teresa.device.contec.PulmometerActivity"))
		{
			intent.setClass(this, PulmometerActivity.class);
		}
		else if (activity_class.equalsIgnoreCase("kr.galsavo.m_teresa.device.contec.SpO2Cms50DActivity"))
		{
			intent.setClass(this, SpO2Cms50DActivity.class);
		}
		else if (activity_class.equalsIgnoreCase("kr.galsavo.m_teresa.device.contec.SpO2Cms50EActivity"))
		{
			intent.setClass(this, SpO2Cms50EActivity.class);
		}
		else if (activity_class.equalsIgnoreCase("kr.galsavo.m_teresa.device.contec.GlucoseBG01Activity"))
		{
			intent.setClass(this, GlucoseBG01Activity.class);
		}
		else if (activity_class.equalsIgnoreCase("kr.galsavo.m_teresa.device.contec.FetalDopplerActivity"))
		{
			intent.setClass(this, FetalDopplerActivity.class);
		}
		else if (activity_class.equalsIgnoreCase("kr.galsavo.m_teresa.device.contec.BloodPressure08Activity"))
		{
			intent.setClass(this, BloodPressure08Activity.class);
		}
		else if (activity_class.equalsIgnoreCase("kr.galsavo.m_teresa.device.contec.BloodPressure08CActivity"))
		{
			intent.setClass(this, BloodPressure08CActivity.class);
		}
		else if (activity_class.equalsIgnoreCase("kr.galsavo.m_teresa.device.contec.ECG_PM10Activity"))
		{
			intent.setClass(this, ECG_PM10Activity.class);
		}
		else if (activity_class.equalsIgnoreCase("kr.galsavo.m_teresa.device.contec.UrineActivity"))
		{
			intent.setClass(this, UrineActivity.class);
		}
		else
		{
			// The package is taken as everything before the last dot of the class name.
			String package_name = activity_class
					.substring(0, activity_class.lastIndexOf("."));

			if (!checkAppInstalled(package_name))
			{
				intent = null;
				return intent;
			}

			ComponentName componentName = new ComponentName(package_name,
					activity_class);
			intent.setComponent(componentName);
		}

		// Booleans and Integers keep their types; any other value is sent as its String.valueOf
		// text, e.g. a Double 1.5 becomes "1.5" and null becomes "null".
		if (activity_parameter_list.size() > 0)
		{
			for (Map.Entry<String, Object> entry : activity_parameter_list.entrySet())
			{
				Object obj = entry.getValue();
				String value = String.valueOf(obj);

				if (obj instanceof Boolean)
				{
					boolean isTrue = Boolean.parseBoolean(value);
					intent.putExtra(entry.getKey(), isTrue);
				}
				else if (obj instanceof Integer)
				{
					int inputInt = Integer.parseInt(value);
					intent.putExtra(entry.getKey(), inputInt);
				}
				else
				{
					intent.putExtra(entry.getKey(), value);
				}
			}
		}

		// StudyInstanceUID 로 DocSet UID 전달
		intent.putExtra("StudyInstanceUID", mQuestionSet.getDocSetUid());

		// 환자 정보
		try
		{
            // Any failure here, such as no patient JSON, is caught after StudyInstanceUID is
            // already set. The intent is still returned, just without the remaining patient
            // extras.
            String patientID = "";

			if (m_patient_info.has("patient_id_value"))
			{
				patientID = m_patient_info.getString("patient_id_value");
			}
			if (!StringUtil.isEmpty(patientID))
			{
				intent.putExtra("PatientID", patientID);
			}
			String patientName = "";

			if (m_patient_info.has("patient_name"))
			{
				patientName = m_patient_info.getString("patient_name");
			}
			if (!StringUtil.isEmpty(patientName))
			{
				intent.putExtra("PatientName", patientName);
			}
			String patientSex = "";

			if (m_patient_info.has("patient_sex"))
			{
				patientSex = m_patient_info.getString("patient_sex");
			}
			if (!StringUtil.isEmpty(patientSex))
			{
				intent.putExtra("PatientSex", patientSex);
			}
			String patientBirthdate = "";
			if (m_patient_info.has("patient_birth_dttm"))
			{
				patientBirthdate = DateUtil.convertUTCStringToYYYYMMDD(m_patient_info.getString("patient_birth_dttm"));
			}
			if (!StringUtil.isEmpty(patientBirthdate))
			{
				intent.putExtra("PatientBirthDate", patientBirthdate);
			}
			String patientAddress = "";

			if (m_patient_info.has("patient_address"))
			{
				patientAddress = m_patient_info.getString("patient_address");
			}
			if (!StringUtil.isEmpty(patientAddress))
			{
				intent.putExtra("PatientAddress", patientAddress);
			}
			String patientPhone = "";

			if (m_patient_info.has("patient_phone"))
			{
				patientPhone = m_patient_info.getString("patient_phone");
			}
			if (!StringUtil.isEmpty(patientPhone))
			{
				intent.putExtra("PatientTelephoneNumbers", patientPhone);
			}
			// Sent as a File (Serializable) extra holding the result directory, not as a String
			// path.
			intent.putExtra("xml_path", mResultDir);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return intent;
	}

	/**
	 * Reports whether the package manager knows the package; NameNotFoundException means it isn't
	 * installed.
	 */
	private boolean checkAppInstalled(String pkgName)
	{

		PackageManager pm = getPackageManager();
		boolean app_installed;

		try
		{
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
			Log.d(TAG, "checkAppInstalled: App is installed - " + pkgName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
			Log.d(TAG, "checkAppInstalled: App is not installed - " + pkgName);
		}

		return app_installed;
	}

	/**
	 * 카메라, 외부 앱, 오디오 편집, 측정 장비 화면의 결과 처리
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each branch below matches one request code. The context or answer stored before that
		// launch receives the reply; a cancelled reply mostly clears the matching cache or shows
		// "not saved".
		Log.d(TAG, "onActivityResult: requestCode " + requestCode + ", resultCode: " + resultCode);
		if (requestCode == REQUESTCODE_CAMERA && resultCode == RESULT_OK)
		{
			// The camera has already written to the context's file, so the view only needs to
			// refresh.
			mImageAnswerContext.update();
		}
		// 사진 여러장
		else if (requestCode == REQUESTCODE_EXTERNAL_APP && resultCode == RESULT_OK)
		{
			Log.d(TAG, "onActivityResult: REQUESTCODE_EXTERNAL_APP ");
			// A missing "file_list" leaves the list null, which handleImageFileLocations treats as
			// nothing to add.
			List<String> fileLocationList = null;
			if (data.hasExtra("file_list"))
			{
				fileLocationList = data.getStringArrayListExtra("file_list");
			}

			if (mImageAnswerContext != null)
			{
				handleImageFileLocations(mImageAnswerContext.getImageAnswer(), fileLocationList);
			}
		}
		/*
		 * 오디오 편집 화면의 리턴 값
		 */
		else if (requestCode == REQUESTCODE_AUDIO)
		{
			if (resultCode == RESULT_OK)
			{
				String origin_file_name = data.getStringExtra("OLD_FILE_NAME");
				String edit_file_name = data.getStringExtra("NEW_FILE_NAME");
				String old_file_path = data.getStringExtra("OLD_FILE_PATH");
				String mode = data.getStringExtra("MODE");
				String fileExt = mAudioAnswerContext.getAudioAnswer().getActivityClass().contains("FetalDopplerActivity") ? ".wav" : ".3gp";
				// Both files are rebuilt as returned path + name + the answer's extension; for
				// example "/dir/", "a1" and ".3gp" give "/dir/a1.3gp".
				File old_file = new File(old_file_path + origin_file_name + fileExt);
				File new_file = new File(old_file_path + edit_file_name + fileExt);

				// The old audio view is removed before the edited file is added and made current,
				// so the answer keeps one entry per edit.
				mAudioAnswerContext.removeAudioView(mode, old_file);
				mAudioAnswerContext.addAudio(edit_file_name);
				mAudioAnswerContext.setAudioFile(new_file);
				mAudioAnswerContext.setAudioUID(edit_file_name);
				mAudioAnswerContext.update();
			}
			else
			{
				Toast.makeText(this, getString(R.string.not_saved), Toast.LENGTH_SHORT).show();
			}
		}
		/*
		 * Fetal Doppler 측정 화면의 리턴 값
		 */
		else if (requestCode == REQUESTCODE_FETAL_DOPPLER)
		{
			if (resultCode == RESULT_OK)
			{
				// The measuring screen returns a directory ending in a slash and a bare name, so
				// ".wav" is appended here.
				String fileName = data.getStringExtra("file_name");
				String filePath = data.getStringExtra("file_path");
				File file = new File(filePath + fileName + ".wav");
				Log.d(TAG, "onActivityResult: 파일 경로" + file.getAbsolutePath() + file.getName());
				mAudioAnswerContext.addAudio(fileName);
				mAudioAnswerContext.setAudioFile(file);
				mAudioAnswerContext.setAudioUID(fileName);
				mAudioAnswerContext.update();
			}
			else
			{
				Toast.makeText(this, getString(R.string.not_saved), Toast.LENGTH_SHORT).show();
			}
		}
		/*
		 * 파형 화면의 리턴 값
		 *
		 * 리턴 값 6: 파형 조회
		 * 리턴 값 9: ECG Measure
		 *
		 */
		else if (requestCode == REQUESTCODE_WAVEFORM || requestCode == REQUESTCODE_WAVEFORM_CONTEC)
		{
			if (resultCode == RESULT_OK)
			{
				String filePath_xml = data.getStringExtra("xml_path");
				String filePath_xmlName = data.getStringExtra("xml_name");

				// Only the first returned ECG map is kept. A cached map is not replaced by a later
				// result.
				if (mECGMap == null && data.hasExtra("ecg_map"))
				{
					mECGMap = (HashMap<String, String>) data.getSerializableExtra("ecg_map");
				}

				Log.d(TAG, "onActivityResult: filePath xml: " + filePath_xml);
				Log.d(TAG, "onActivityResult: filePath xmlName: " + filePath_xmlName);
				// The waveform is stored under its name without the extension, e.g. "ecg_1.xml"
				// becomes "ecg_1".
				filePath_xmlName = filePath_xmlName.replace(".xml", "");

				mWaveformContext.addWaveform(filePath_xmlName);
				mWaveformContext.update();
			}
			else
			{
				// Contec map 지우기 (ECG 측정에서 측정 안하고 나온 경우)
				mECGMap = null;
			}
		}
		/*
		 * 장비 측정 후 숫자 데이터를 가져오는 경우
		 */
		else if (requestCode == REQUESTCODE_NUMBER)
		{
			if (resultCode == RESULT_OK)
			{
				setDeviceNumAnswerData(data);
			}
			else
			{
				// A cancelled number read drops only the HealForce cache; a cancelled text read
				// drops only the urine cache.
				mHealForceData = null;
			}
		}
		else if (requestCode == REQUESTCODE_TEXT)
		{
			if (resultCode == RESULT_OK)
			{
				setDeviceTextAnswerData(data);
			}
			else
			{
				mUrineMap = null;
			}
		}
	}

	/**
	 * Copies each given content or file URI into the answer's result directory under a random uid.
	 * It keeps no more copies than the answer's remaining slots, then adds the mime types and uids
	 * and refreshes the view.
	 */
	public void handleImageFileLocations(ImageAnswer imageAnswer, List<String> locationList)
	{
		int answerMax = imageAnswer.getMax();
		// Example: max 4 with 1 image gives 3 free slots; with 5 locations, only the first 3
		// successful copies are kept and the rest are logged. A max of 0 accepts all of them.
		int availableMaxCount = answerMax - imageAnswer.getValueCount();
		int saveCount = 0;

		List<File> imageFileList = new ArrayList<>();
		List<String> imageUIDList = new ArrayList<>();
		if (locationList != null)
		{
			for (int i = 0; i < locationList.size(); i++)
			{
				boolean result;
				String fileLocation = locationList.get(i);
				Uri imageUri = Uri.parse(fileLocation);
				InputStream inputStream = null;
				try
				{
					// Each URI is opened through the content resolver. A failure to open is logged
					// and skips only that location.
					inputStream = getContentResolver().openInputStream(imageUri);
					String mimeType = "image/jpeg";
					if (fileLocation.contains("."))
					{
						String extension = fileLocation.substring(0, fileLocation.lastIndexOf("."));
						mimeType = FileUtil.getMimeTypeFromExtension(extension);
					}
					// The copy keeps the source extension, or ".jpg" when none is found.
					String fUID = Common.randomUID();
					String ext = FileUtil.getExtensionFromFilePath(fileLocation);
					File file = new File(imageAnswer.getQuestion()
							.getQuestionSet()
							.getResultDir(), fUID + (StringUtil.isEmpty(ext) ? ".jpg" : ext));
					if (answerMax == 0 || availableMaxCount > 0 && availableMaxCount > saveCount)
					{
						result = false;
						try
						{
							result = FileUtil.fileCopy(inputStream, file);
							Log.d(TAG, "File Copy success : uri- " + imageUri.toString() + " > path- " + file.getAbsolutePath());
						}
						catch (Exception e)
						{
							Log.e(TAG, "File Copy failed : uri- " + imageUri.toString() + " > path- " + file.getAbsolutePath());
							e.printStackTrace();
						}
						// Only successful copies count toward the limit, so a failed copy doesn't
						// use up a slot.
						if (result)
						{
							imageFileList.add(file);
							imageUIDList.add(fUID);
							saveCount++;
						}
					}
					else
					{
						Log.e(TAG, "Image Answer Max : Max - " + answerMax + " >>>>> file deleted - " + imageUri);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.e(TAG, "Open Image Uri failed : " + imageUri);
				}
				finally
				{
					// The stream is closed in finally, whether the copy was made, refused by the
					// limit or failed.
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			// Both loops walk the saved files in the same order, so the nth mime type added
			// matches the nth image uid. An unknown extension falls back to image/jpeg.
			for (File f : imageFileList)
			{
				String filePath = f.getAbsolutePath();
				String mimeType = FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(filePath));
				if (StringUtil.isEmpty(mimeType))
				{
					mimeType = "image/jpeg";
				}
				imageAnswer.addMimeType(mimeType);
			}
			for (String imageUid : imageUIDList)
			{
				imageAnswer.addImageFile(imageUid);
			}
			mQAFormView.notifyDataSetChanged();
		}
	}

	/**
	 * Names are built from the keys, e.g. user 3, vgroup 7 and patient 12 give
	 * "temp_docset_extra_file_user_3_vgroup_7_patient_12.xml".
	 */
	public String getTempXmlFileName(long user_key, long vgroup_key, long patient_key)
	{
		return String.format("temp_docset_extra_file_user_%d_vgroup_%d_patient_%d.xml", user_key, vgroup_key, patient_key);
	}

	/**
	 * The extras file is keyed only by user and group, so saving for another patient in the same
	 * group replaces it.
	 */
	public String getTempExtraFileName(long user_key, long vgroup_key)
	{
		return String.format("temp_docset_extra_file_user_%d_vgroup_%d.bin", user_key, vgroup_key);
	}

	/*
	 *  임시 Docset XML File과 Extra 정보를 Temp 파일로 저장
	 */
	public void saveTempDocsetInfo()
	{
		try
		{
			// A missing "patient_key" (or no patient JSON) throws before anything is written, and
			// the error is only logged.
			long patient_key = m_patient_info.getLong("patient_key");
			File xml_file = new File(MyKey.TEMP_DIR_PATH, getTempXmlFileName(
					getSession().getSignInUserKey(),
					getSession().getvGroupKey(),
					patient_key));

			mQuestionSet.exportToFile(xml_file);
			// backup_xml is added to mExtra before the bundle is parcelled, so the saved extras
			// point at the saved XML.
			mExtra.putString("backup_xml", xml_file.getPath());
			Log.d(TAG, "saveTempDocsetInfo: BACKUP_XML - " + xml_file.getPath());

			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(MyKey.TEMP_DIR_PATH, getTempExtraFileName(
					getSession().getSignInUserKey(),
					getSession().getvGroupKey()))));
			// A Bundle is not Serializable, so its parcelled bytes are written.
			Parcel parcel = Parcel.obtain();
			// The Bundle's parcel bytes are written as one byte[] object, which
			// loadTempDocsetExtra reads back in the same form.
			parcel.writeBundle(mExtra);
			oos.writeObject(parcel.marshall());
			parcel.recycle();
			oos.flush();
			oos.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "saveTempDocset: Could not save a temp docset.", new UnsupportedOperationException());
			e.printStackTrace();
		}
	}

	/*
	 * 임시 저장한 Extra 정보를 로드
	 */
	public Bundle loadTempDocsetExtra()
	{
		// Returns null when the file is missing or unreadable; the stream is closed in finally
		// either way.
		Bundle temp_extra = null;
		FileInputStream fis = null;
		try
		{
			ObjectInputStream ois = new ObjectInputStream(fis = new FileInputStream(new File(MyKey.TEMP_DIR_PATH, getTempExtraFileName(
					getSession().getSignInUserKey(),
					getSession().getvGroupKey()))));
			byte[] data = (byte[]) ois.readObject();
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(data, 0, data.length);
			// After unmarshall the parcel position sits at the end, so it must be reset to 0
			// before readBundle can read from the start.
			parcel.setDataPosition(0);
			temp_extra = parcel.readBundle(getClassLoader());
			parcel.recycle();
			Log.d(TAG, "loadTempDocset: extra - " + temp_extra);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return temp_extra;
	}

	public void deleteTempDocsetInfo()
	{
		try
		{
			// Deletes both temp files built from the same keys as saveTempDocsetInfo. A missing
			// "patient_key" skips both deletes.
			long patient_key = m_patient_info.getLong("patient_key");
			File xml_file = new File(MyKey.TEMP_DIR_PATH, getTempXmlFileName(
					getSession().getSignInUserKey(),
					getSession().getvGroupKey(),
					patient_key));
			if (xml_file.exists())
			{
				xml_file.delete();
			}
			File extra_file = new File(MyKey.TEMP_DIR_PATH, getTempExtraFileName(
					getSession().getSignInUserKey(),
					getSession().getvGroupKey()));
			if (extra_file.exists())
			{
				extra_file.delete();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	//ecg 디바이스 사용
	private boolean showUsedECGContecDataDialog(Intent intent)
	{
		// Shows the ECG reuse dialog only when initIntent set ECG_PM10Activity as the intent's
		// component. It returns true in that case so onWaveform skips its own launch.
		boolean isUsedData = false;
		LinearLayout devicelLayout;

		ComponentName component = intent.getComponent();
		if (component != null && component.getClassName().contains("ECG_PM10Activity"))
		{
			View contecView = getLayoutInflater().inflate(R.layout.activity_ecg__pm10, null);
			devicelLayout = contecView.findViewById(R.id.layout_ecg);
			isUsedData = true;
		}
		else
		{
			return isUsedData;
		}

		usedContecDataDialog(devicelLayout, intent, mECGMap);
		return isUsedData;
	}

	//pulmometer 장비 사용
	private void showUsedPulmometerContecDataDialog(Intent intent)
	{
		LinearLayout devicelLayout;

		// Both helpers inflate the device screen's layout and pass it to usedContecDataDialog with
		// their cache. They do nothing when the stored answer's class doesn't match.
		if (mNumAnswer.getActivityClass().contains("PulmometerActivity"))
		{
			View contecView = getLayoutInflater().inflate(R.layout.activity_pulmometer, null);
			devicelLayout = contecView.findViewById(R.id.layout_pulmometer);
		}
		else
		{
			return;
		}

		usedContecDataDialog(devicelLayout, intent, mPulmometerMap);
	}


	// urine 장비 사용
	private void showUsedUrineContecDataDialog(Intent intent)
	{
		LinearLayout devicelLayout;

		if (mTextAnswer.getActivityClass().contains("UrineActivity"))
		{
			View contecView = getLayoutInflater().inflate(R.layout.activity_urine, null);
			devicelLayout = contecView.findViewById(R.id.layout_urine);
		}
		else
		{
			return;
		}

		usedContecDataDialog(devicelLayout, intent, mUrineMap);
	}

	private void showUsedDataContecDialog(Intent intent)
	{
		LinearLayout devicelLayout;

		String className = "";
		String dateTime = "";

		// class_name records which device produced the cached map. When it is absent, the empty
		// string is contained in every class name, so reuse is always offered.
		if (mContecMap.get("class_name") != null)
		{
			className = mContecMap.get("class_name");
		}

		if (mContecMap.get("dateTime") != null)
		{
			dateTime = mContecMap.get("dateTime");
		}

		// Without a data_type extra nothing happens; there is neither a dialog nor a launch.
		if (intent.hasExtra("data_type"))
		{
			// 해당 장비를 사용하지 않는 경우
			if (!mNumAnswer.getActivityClass().contains(className))
			{
				startActivityForResult(intent, REQUESTCODE_NUMBER);
				mContecMap = null;
			}
			else
			{
				// The matching device layout is inflated and its result fields, found by tag, are
				// filled from the cached map.
				if (mNumAnswer.getActivityClass().contains("SpO2Cms50DActivity"))
				{
					View contecView = getLayoutInflater().inflate(R.layout.activity_spo2_cms50d, null);
					devicelLayout = contecView.findViewById(R.id.layout_spo2);

					((TextView) devicelLayout.findViewWithTag("pulse_rate_result")).setText(String.valueOf(mContecMap.get("pulse_rate")));
					((TextView) devicelLayout.findViewWithTag("spo2_result")).setText(String.valueOf(mContecMap.get("spo2")));
				}
				else if (mNumAnswer.getActivityClass().contains("SpO2Cms50EActivity"))
				{
					View contecView = getLayoutInflater().inflate(R.layout.activity_spo2_cms50e, null);
					devicelLayout = contecView.findViewById(R.id.layout_spo2);

					TextView pulse_rate_result = devicelLayout.findViewWithTag("pulse_rate_result");
					pulse_rate_result.setText(String.valueOf(mContecMap.get("pulse_rate")));
					TextView spo2_result = devicelLayout.findViewWithTag("spo2_result");
					spo2_result.setText(String.valueOf(mContecMap.get("spo2")));
				}
				else if (mNumAnswer.getActivityClass().contains("BloodPressure08Activity") ||
						mNumAnswer.getActivityClass().contains("BloodPressure08CActivity"))
				{
					View contecView;
					if (mNumAnswer.getActivityClass().contains("BloodPressure08Activity"))
					{
						contecView = getLayoutInflater().inflate(R.layout.activity_blood_pressure08, null);
					}
					else
					{
						contecView = getLayoutInflater().inflate(R.layout.activity_blood_pressure08c, null);
					}

					devicelLayout = contecView.findViewById(R.id.layout_blood_pressure);

					((TextView) devicelLayout.findViewWithTag("pulse_rate_result")).setText(String.valueOf(mContecMap.get("pulse_rate")));
					((TextView) devicelLayout.findViewWithTag("blood_pressure_systolic_result")).setText(String.valueOf(mContecMap.get("blood_pressure_systolic")));
					((TextView) devicelLayout.findViewWithTag("blood_pressure_diastolic_result")).setText(String.valueOf(mContecMap.get("blood_pressure_diastolic")));

					Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "DS-DIGII.TTF");
					((TextView) devicelLayout.findViewWithTag("pulse_rate_result")).setTypeface(typeface);
					((TextView) devicelLayout.findViewWithTag("blood_pressure_systolic_result")).setTypeface(typeface);
					((TextView) devicelLayout.findViewWithTag("blood_pressure_diastolic_result")).setTypeface(typeface);
				}
				else
				{
					return;
				}

				// The device screen's own action controls are hidden, leaving the dialog's Use and
				// Remeasure as the only actions.
				devicelLayout.findViewWithTag("_get_data").setVisibility(View.GONE);
				devicelLayout.findViewWithTag("_pair_device").setVisibility(View.GONE);
				devicelLayout.findViewWithTag("_use_data").setVisibility(View.GONE);
				devicelLayout.findViewWithTag("_close").setVisibility(View.GONE);

				TextView dateTimeTextView = (TextView) devicelLayout.findViewWithTag("_date_time");

				dateTimeTextView.setText(dateTime);
				// A view that still has a parent can't be set as dialog content, so the layout is
				// detached from its inflated root first.
				if (devicelLayout.getParent() != null)
				{
					((ViewGroup) devicelLayout.getParent()).removeView(devicelLayout);
					devicelLayout.findViewWithTag("_close").setVisibility(View.GONE);

				}

				// Touching outside doesn't close it, so the user must choose between reusing and
				// remeasuring.
				AlertDialog dialog = new AlertDialog.Builder(this, R.style.contecDialog)
						.setTitle("")
						.setView(devicelLayout)
						.setPositiveButton(R.string.btn_use, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setDeviceNumAnswerData(intent);
							}
						}).setNegativeButton(R.string.btn_remeasurement, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mContecMap = null;
								startActivityForResult(intent, REQUESTCODE_NUMBER);
							}
						}).create();

				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}
	}

	private void setDeviceTextAnswerData(Intent intent)
	{
		// Reads the value for data_type from the urine map, keeping the first map a result
		// supplies. For example, data_type "ph" writes mUrineMap.get("ph") into the stored slot; a
		// missing map is caught and logged.
		if (intent.hasExtra("data_type"))
		{
			String dataType = intent.getStringExtra("data_type");

			try
			{
				if (mUrineMap == null && intent.hasExtra("urine_map"))
				{
					mUrineMap = (HashMap<String, String>) intent.getSerializableExtra("urine_map");
				}

				Log.d(TAG, "setDeviceTextAnswerData: dataType: " + dataType);

				mTextAnswer.setTextValue(mTextAnswerValueIndex, mUrineMap.get(dataType));
				mQAFormView.notifyDataSetChanged();
			}
			catch (Exception e)
			{
				Log.e(TAG, "setDeviceNumAnswerData: Text Read Error - ", e);
			}
		}
	}

	private void setDeviceNumAnswerData(Intent intent)
	{
		// Picks the first source that fits: an ECG map entry "<type>_result", then a pulmometer
		// map, then the general result_map, then a float or int "result_data", and finally a
		// HealForceData object. Any parse or lookup failure is caught and logged.
		if (intent.hasExtra("data_type"))
		{
			String result = "";
			String dataType = intent.getStringExtra("data_type");
			float resultFloat = -1;
			int resultInt = -1;

			Log.d(TAG, "setDeviceNumAnswerData: dataType: " + dataType);

			try
			{
				// {data_type}_result 값으로 key 저장
				if (mECGMap == null && intent.hasExtra("ecg_map"))
				{
					mECGMap = (HashMap<String, String>) intent.getSerializableExtra("ecg_map");
				}

				// Each map is cached only the first time it arrives, so later intents don't
				// replace a cached map.
				if (mECGMap != null && mECGMap.get(dataType + "_result") != null)
				{

					result = mECGMap.get(dataType + "_result");
					Log.d(TAG, "setDeviceNumAnswerData: " + result);
					mNumAnswer.setNumValue(mNumAnswerValueIndex, new BigDecimal(result));
					mQAFormView.notifyDataSetChanged();
				}
				else
				{
					if (mPulmometerMap == null && intent.hasExtra("pulmometer_map"))
					{
						mPulmometerMap = (HashMap<String, String>) intent.getSerializableExtra("pulmometer_map");
					}

					if (mPulmometerMap != null)
					{
						// Pulmometer values come from "<type>_result" rounded half-up to 2 places,
						// e.g. "3.456" gives 3.46.
						mNumAnswer.setNumValue(mNumAnswerValueIndex, new BigDecimal(mPulmometerMap.get(dataType + "_result"))
								.setScale(2, BigDecimal.ROUND_HALF_UP));
						mQAFormView.notifyDataSetChanged();
					}
					else
					{
						if (mContecMap == null && intent.hasExtra("result_map"))
						{
							mContecMap = (HashMap<String, String>) intent.getSerializableExtra("result_map");
						}

						// The general map is keyed by the data type itself, without a suffix.
						if (mContecMap != null)
						{
							mNumAnswer.setNumValue(mNumAnswerValueIndex, new BigDecimal(mContecMap.get(dataType)));
							mQAFormView.notifyDataSetChanged();
						}
						// weight scale, 체온, pulmometer, BG01 혈당은 float 결과 사용
						else if ("weight_scale".equals(dataType)
								|| "temperature".equals(dataType) && mNumAnswer.getActivityClass().contains("TemperatureActivity")
								|| "pulmometer".equals(dataType)
								|| "glucose".equals(dataType) && mNumAnswer.getActivityClass().contains("GlucoseBG01Activity"))
						{
							// && binds tighter than ||, so "temperature" takes this path only for
							// TemperatureActivity, and "glucose" only for GlucoseBG01Activity.
							// Values are rounded to one place, e.g. 72.36f gives 72.4. A negative
							// result means none, so the answer is left unchanged but the view is
							// still refreshed.
							resultFloat = intent.getFloatExtra("result_data", -1);
							Log.d(TAG, "setDeviceNumAnswerData: result: " + resultFloat);
							if (resultFloat >= 0)
							{
								mNumAnswer.setNumValue(mNumAnswerValueIndex, new BigDecimal(resultFloat)
										.setScale(1, BigDecimal.ROUND_HALF_UP));
							}

							mQAFormView.notifyDataSetChanged();
						}
						else if ("glucose".equals(dataType) || "spo2".equals(dataType) && mNumAnswer.getActivityClass().contains("SpO2"))
						{
							// Other glucose reads and SpO2-class spo2 reads come back as ints. An
							// spo2 read from HealForceActivity fails the "SpO2" class test and
							// goes to the HealForce branch.
							resultInt = intent.getIntExtra("result_data", -1);
							Log.d(TAG, "setDeviceNumAnswerData: result: " + resultInt);
							if (resultInt >= 0)
							{
								mNumAnswer.setNumValue(mNumAnswerValueIndex, new BigDecimal(resultInt));
							}
							mQAFormView.notifyDataSetChanged();
						}
						else
						{
							// The HealForce object carries all five readings; the data type picks
							// which one fills the slot.
							if (mHealForceData == null && intent.hasExtra("result_data"))
							{
								mHealForceData = (HealForceData) intent.getSerializableExtra("result_data");
							}

							// HealForce에서 받은 Data를 Number Value에 설정
							switch (intent.getStringExtra("data_type"))
							{
								case "blood_pressure_systolic":
									mNumAnswer.setNumValue(mNumAnswerValueIndex, new BigDecimal(mHealForceData.getSystolic()));
									break;
								case "blood_pressure_diastolic":
									mNumAnswer.setNumValue(mNumAnswerValueIndex, new BigDecimal(mHealForceData.getDiastolic()));
									break;
								case "spo2":
									mNumAnswer.setNumValue(mNumAnswerValueIndex, new BigDecimal(mHealForceData.getSpo2()));
									break;
								case "temperature":
									// Temperature is converted through its text, so 36.5f becomes
									// exactly 36.5 instead of its binary expansion.
									mNumAnswer.setNumValue(mNumAnswerValueIndex, new BigDecimal(String.valueOf(mHealForceData.getTemperature())));
									break;
								case "pulse_rate":
									mNumAnswer.setNumValue(mNumAnswerValueIndex, new BigDecimal(mHealForceData.getPulseRate()));
									break;
								default:
									break;
							}

							mQAFormView.notifyDataSetChanged();
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "setDeviceNumAnswerData: Number Read Error - ", e);
			}
		}
	}

	private void usedContecDataDialog(LinearLayout devicelLayout, Intent intent, HashMap<String, String> map)
	{

		// Fills the given device layout from the cache, shows it in a dialog, and routes "Use" and
		// "Remeasure" by the data type read when the dialog is built.
		if (intent.hasExtra("data_type"))
		{
			String dataType = intent.getStringExtra("data_type");
			Log.d(TAG, "usedContecDataDialog: dataType: " + dataType);

			// The ContecActivity instance is never started; here it is only a helper that fills
			// the given layout from a map.
			ContecActivity contecActivity = new ContecActivity();
			contecActivity.setLinearLayout(devicelLayout);

			String dateTime = "";

			// The passed map is matched to a cache by equals, so the first cache with equal
			// contents wins. A null cache never matches.
			if (map.equals(mContecMap))
			{
				dateTime = mContecMap.get("dateTime");
			}
			else if (map.equals(mUrineMap))
			{
				dateTime = mUrineMap.get("dateTime");
				contecActivity.setUrineTextView(false, mUrineMap);
			}
			else if (map.equals(mPulmometerMap))
			{
				dateTime = mPulmometerMap.get("dateTime");
				contecActivity.setPulmometerTextView(false, mPulmometerMap);
			}
			else if (map.equals(mECGMap))
			{
				dateTime = mECGMap.get("dateTime");
				contecActivity.setECGTextView(false, mECGMap);
			}


			// The device screen's controls are hidden and the layout detached, as in
			// showUsedDataContecDialog, so the dialog can host it.
			devicelLayout.findViewWithTag("_get_data").setVisibility(View.GONE);
			devicelLayout.findViewWithTag("_pair_device").setVisibility(View.GONE);
			devicelLayout.findViewWithTag("_use_data").setVisibility(View.GONE);
			devicelLayout.findViewWithTag("_close").setVisibility(View.GONE);

			TextView dateTimeTextView = (TextView) devicelLayout.findViewWithTag("_date_time");
			dateTimeTextView.setText(dateTime);
			if (devicelLayout.getParent() != null)
			{
				((ViewGroup) devicelLayout.getParent()).removeView(devicelLayout);
			}

			AlertDialog dialog = new AlertDialog.Builder(this, R.style.contecDialog)
					.setView(devicelLayout)
					.setPositiveButton(R.string.btn_use, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// ECG types reopen the ECG screen in used-view mode with the cached
							// map and record that mode on the waveform answer. The listed
							// urine-strip types go through the text path, and everything else
							// through the number path.
							switch (dataType)
							{
								case "ecg":
								case "ECG_VIEW_MODE":
								case "ECG_USED_VIEW_MODE":
									mWaveformContext.getmWaveformAnswer().addParameter("data_type", "ECG_USED_VIEW_MODE");
									intent.putExtra("data_type", "ECG_USED_VIEW_MODE");
									intent.putExtra("ecg_map", mECGMap);
									startActivityForResult(intent, REQUESTCODE_WAVEFORM_CONTEC);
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
									setDeviceTextAnswerData(intent);
									break;
								default:
									setDeviceNumAnswerData(intent);
									break;
							}
						}
					})
					.setNegativeButton(R.string.btn_remeasurement, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Remeasuring drops whichever cache was shown. ECG types then start a
							// fresh ECG_PM10Activity on the waveform file, and other types
							// relaunch the original intent with the matching request code.
							if (map.equals(mContecMap))
							{
								mContecMap = null;
							}
							else if (map.equals(mUrineMap))
							{
								mUrineMap = null;
							}
							else if (map.equals(mPulmometerMap))
							{
								mPulmometerMap = null;
							}
							else if (map.equals(mECGMap))
							{
								mECGMap = null;
							}

							switch (dataType)
							{
								case "ecg":
								case "ECG_VIEW_MODE":
								case "ECG_USED_VIEW_MODE":
									Intent waveformIntent = new Intent(QAFormActivity.this, ECG_PM10Activity.class);
									waveformIntent.putExtra("xml_path", mWaveformContext.getWaveformFile().getAbsolutePath());
									waveformIntent.putExtra("xml_name", mWaveformContext.getWaveformFile().getName());
									waveformIntent.putExtra("data_type", "ecg");
									startActivityForResult(waveformIntent, REQUESTCODE_WAVEFORM_CONTEC);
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
									startActivityForResult(intent, REQUESTCODE_TEXT);
									break;
								default:
									startActivityForResult(intent, REQUESTCODE_NUMBER);
									break;
							}
						}
					})
					.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	@Override
	protected int getActivityViewID()
	{
		// Same layout that onCreate sets as content.
		return R.layout.activity_qaform;
	}

	@Override
	protected Context getActivityContext()
	{
		return this;
	}
}
