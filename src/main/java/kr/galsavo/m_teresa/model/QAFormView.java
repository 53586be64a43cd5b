/*
 * Shows questionnaires as a scrolling list of answer inputs and, in design mode, edits their
 * structure. One QuestionSet, or several headed by title rows, feeds QuestionListAdapter, whose
 * getView builds widgets per answer and attaches watchers that write input back into the Answer
 * objects. Mode flags must be set before setQuestionSet or setQuestionSetList, since rows read
 * them while being built. DesignHandler runs the dialogs that add, edit, reorder and remove
 * questions, answers and units. Image, audio and waveform answers pass a context object to the
 * host Activity, which calls update on it once a file exists.
 */
package kr.galsavo.m_teresa.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.audio.AudioEditActivity;
import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.device.HealForceActivity;
import kr.galsavo.m_teresa.device.contec.ECG_PM10Activity;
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
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.m_teresa.utils.ImageUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

/**
 * Layout that displays a QuestionSet through a QuestionListAdapter and opens the design dialogs
 * that add, edit and remove its questions, answers and units.
 *
 * A form of answer inputs for questions. mViewMode makes fields read-only and removes the pickers.
 * mDesignMode appends answer details and disables the capture buttons.
 */
public class QAFormView extends LinearLayout
{
	/*************************
	 * Members
	 *************************/
	
	private static final int ASCORBIC_ACID = 10;
	/**
	 * Index constants for the data-type spinners built in onEditAnswer. The numeric list runs from
	 * SPO2 at 0 to PEF at 9, the text list from UROBILINOGEN at 0 to ASCORBIC_ACID at 10, and the
	 * audio and waveform lists hold FETAL_DOPPLER and ECG at 0. Numbering restarts for each list,
	 * so equal values such as SPO2, UROBILINOGEN and ECG name entries in different lists, and
	 * GLUCOSE is 5 in both the numeric and the text list.
	 */
	private static final int BILIRUBIN = 2;
	private static final int BLOOD_PRESSURE_DIASTOLIC = 2;
	private static final int BLOOD_PRESSURE_SYSTOLIC = 1;
	private static final int ECG = 0;
	private static final int FETAL_DOPPLER = 0;
	private static final int FEV1 = 8;
	/**
	 * Public file suffixes. The capture buttons below name new files as a random UID plus the
	 * matching suffix, so a new image is <uid>.jpg and a new waveform <uid>.xml in the set's
	 * result directory.
	 */
	public static final String FILEEXT_AUDIO_3GP = ".3gp";
	public static final String FILEEXT_AUDIO_WAV = ".wav";
	public static final String FILEEXT_IMAGE_JPG = ".jpg";
	public static final String FILEEXT_XML = ".xml";
	private static final int FVC = 7;
	private static final int GLUCOSE = 5;
	private static final int KETONE = 3;
	private static final int LEUKOCYTES = 4;
	private static final int NITRITE = 8;
	private static final int OCCULT_BLOOD = 1;
	private static final int PEF = 9;
	private static final int PH = 7;
	private static final int PROTEIN = 6;
	private static final int PULSE_RATE = 4;
	private static final int SPECIFIC_GRAVITY = 9;
	private static final int SPO2 = 0;
	private static final int TEMPERATURE = 3;
	private static final int UROBILINOGEN = 0;
	private static final int WEIGHT_SCALE = 6;
	
	private String TAG = QAFormView.class.getName();
	
	/**
	 * The four mode flags are read while rows are built, so changing one through its setter shows
	 * nothing until setQuestionSet, setQuestionSetList or a redraw rebuilds the rows; the review
	 * toggle in DesignHandler flips design and view mode together.
	 */
	boolean mDesignMode = false;					// Flag for setting to DesignMode.
	boolean mViewMode = false;						// Flag for setting to ViewMode.
	boolean mEditMode = false;						// Flag for setting to EditMode.
	/**
	 * Consulted only together with mViewMode: loadQuestionSet and loadQuestionSetList then skip
	 * questions whose hasValue is false, so a review screen lists answered questions only.
	 */
	boolean mHasValueMode = false;					// Flag for Questions hasValue in ViewMode.
	
	/**
	 * Passed to getDisplay and getIDAnswerDisplayMap to pick the localized labels of questions,
	 * answers and condition choices.
	 */
	String mLanguageCode = null;					// Current Language Setting of the App..
	/**
	 * Row source for the single-set path; the design dialogs edit this set in place, and each
	 * structural change gives it a new random unique id.
	 */
	QuestionSet mQuestionSet = null;				// Set only one QuestionSet.
	/**
	 * Row source for the multi-set path, which has no design toolbar. addQuestionSet and
	 * getQuestionSet dereference it, so setQuestionSetList must run first, and added sets appear
	 * only after loadQuestionSetList.
	 */
	List<QuestionSet> mQuestionSetList = null;		// Set more than one QuestionSet.
	/**
	 * Maps an answer's stored file uid to a path. When a file is not found in the result
	 * directory, the layout code keeps only the text after the path's last slash and looks for
	 * that name in the result directory instead.
	 */
	Map<String, String> mLegacyInfoMap = null;		// Legacy information of the QAForm.
	
	/**
	 * Held for callers only; nothing in this view reads it.
	 */
	List<File> mQuestionSetFileList;				// Files of the question sets.
	
	/**
	 * Fixed at construction as the second child of the inflated layout; the design toolbar later
	 * inserted at index 1 shifts child positions, but this reference stays pointed at the list.
	 */
	ListView mQuestionListView = null;				// Views for showing questions in the QaForm.

	/**
	 * Recreated by every setQuestionSet and setQuestionSetList call, which also resets its warning
	 * flag. It is null until the first call; clear, notifyDataSetChanged, loadQuestionSet and
	 * showWarning check for that, while getQuestionByCode requires it to be set.
	 */
	QuestionListAdapter mQuestionListAdapter = null;					// Adapter for filling ListView with questions.
	
	// Context of the pending audio recording, so the result can be attached to its list.
	AudioAnswerContext mAudioAnswerContext = null;	// Context of the AudioAnswer control to record audio. 
	/**
	 * Waveform counterpart, replaced on each get-data press and handed to the host through
	 * onWaveform.
	 */
	private WaveformContext mWaveformContext = null;			// Context of the WaveformAnswer control to record waveform.
	
	/**
	 * Used for inflation, dialogs, toasts and resources, and cast to the host interfaces
	 * (MyAppActivity, OnTitleChangeListener, the reader, capture, audio and waveform listeners)
	 * when those features are used, so the host Activity must implement the ones its forms need.
	 */
	Context mContext;								// Context of the QAFormView.	
	LayoutInflater mLayoutInflater;					// LayoutInflater of the QAFormView.
	
	/**
	 * Static, so it is shared by every QAFormView instance; each design-mode setQuestionSet
	 * replaces it with a newly inflated toolbar, and the review toggle removes whichever toolbar
	 * it currently points to.
	 */
	public static LinearLayout mQaformDesignLayout;	// LinearLayout of the QAFormDesigner in the Design Mode.
	
	/*************************
	 * Constructors & Super Methods
	 *************************/
	
	public QAFormView(Context context, AttributeSet attrs)
	{
		// Inflation constructor: builds the empty frame only; nothing is shown until
		// setQuestionSet or setQuestionSetList creates the adapter and fills it.
		super(context, attrs);
		
		mContext = context;
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		// attachToRoot true places the layout's views under this LinearLayout, and the
		// getChildAt(1) lookup below depends on the ListView ending up as the second child;
		// reordering the layout breaks that cast.
		mLayoutInflater.inflate(R.layout.view_qaform, this, true);
		
		// Refer to view elements of qaform_layout.
		mQuestionListView = (ListView)getChildAt(1);
	}
	
	/**
	 * Programmatic constructor; null attributes give the same setup as inflation from XML.
	 */
	public QAFormView(Context context)
	{
		this(context, null);
	}
	
	/*************************
	 * Public Methods
	 *************************/
	
	public void clear()
	{
		// Empties the rows but keeps mQuestionSet and mQuestionSetList, so loadQuestionSet or
		// loadQuestionSetList can refill them later.
		if (mQuestionListAdapter != null)
		{
			mQuestionListAdapter.clear();
			mQuestionListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Redraws rows from the model, for example after the host changed answers outside the widgets;
	 * does nothing before an adapter exists.
	 */
	public void notifyDataSetChanged()
	{
		if (mQuestionListAdapter != null)
			mQuestionListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns the field itself, so changes the caller makes to the list are seen here and shown
	 * after loadQuestionSetList.
	 */
	public List<QuestionSet> getQuestionSetList()
	{
		return mQuestionSetList;
	}

	public void addQuestionSet(QuestionSet questionSet)
	{
		// Appends without redrawing; call loadQuestionSetList to show the new set with its title
		// row.
		mQuestionSetList.add(questionSet);
	}
	
	public QuestionSet getQuestionSet(int index)
	{
		// Indexes mQuestionSetList directly, so an index outside 0..size-1 throws
		// IndexOutOfBoundsException.
		return mQuestionSetList.get(index);
	}
	
	public List<File> getQuestionSetFileList()
	{
		return mQuestionSetFileList;
	}

	public void setQuestionSetFileList(List<File> questionSetFileList)
	{
		// Stored as given; getQuestionSetFileList returns the same list object.
		mQuestionSetFileList = questionSetFileList;
	}

	public void setDesignMode(boolean designMode)
	{
		// Must be set before setQuestionSet: only that call adds the design toolbar, and getView
		// adds per-question design controls only to rows inflated while the flag is on.
		this.mDesignMode = designMode;
	}
	
	public void setViewMode(boolean viewMode)
	{
		// Read while rows are built; it makes inputs read-only and hides pickers, so call
		// setQuestionSet or setQuestionSetList after changing it.
		this.mViewMode = viewMode;
	}

	/**
	 * Changes how captured files are treated on delete and clear: in edit mode a file is removed
	 * from disk only when it was added during this edit.
	 */
	public void setEditMode(boolean editMode)
	{
		this.mEditMode = editMode;
	}
	
	public void setHasValueMode(boolean hasValueMode)
	{
		this.mHasValueMode = hasValueMode;
	}
	
	public void setLanguage(String languageCode)
	{
		// Takes effect on the next row rebuild; rows already on screen keep their labels until
		// then.
		this.mLanguageCode = languageCode;
	}
	
	public void setLegacyInfoMap(Map<String, String> legacyInfoMap)
	{
		// Set before the rows are built; the image, audio and waveform layouts consult it only for
		// files missing from the result directory.
		this.mLegacyInfoMap = legacyInfoMap;
	}
	
	public void setQuestionSet(QuestionSet questionSet)
	{
		// Order matters: in design mode the toolbar is inflated and inserted before the adapter
		// exists, then a new adapter replaces any old one and loadQuestionSet fills it from the
		// set.
		mQuestionSet = questionSet;
		
		if (mDesignMode)
		{
			mQaformDesignLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.design_qaform, null);
			// Inserted above the ListView. The toolbar handler holds neither question nor answer,
			// so its onClick acts only on the three set-level buttons.
			addView(mQaformDesignLayout, 1);
			
			DesignHandler designHandler = new DesignHandler();
			mQaformDesignLayout.findViewById(R.id.button_edit_question_set).setOnClickListener(designHandler);
			mQaformDesignLayout.findViewById(R.id.button_review_question_set).setOnClickListener(designHandler);
			mQaformDesignLayout.findViewById(R.id.button_addnew_question).setOnClickListener(designHandler);
			
			// Runs before the adapter is created; it needs only the toolbar text view just added
			// to this view.
			updateQuestionSetInfo();
		}
		
		mQuestionListAdapter = new QuestionListAdapter(mContext);
		// Fills the new adapter from mQuestionSet under the current mode flags and attaches it to
		// the list.
		loadQuestionSet();
	}
	
	public void setQuestionSetList(List<QuestionSet> questionSetList)
	{
		// Multi-set path: no design toolbar is added, and each set contributes a title row
		// followed by its questions.
		mQuestionSetList = questionSetList;
		
		mQuestionListAdapter = new QuestionListAdapter(mContext);
		loadQuestionSetList();
	}
	
	public void loadQuestionSet()
	{
		// Rebuilds rows from mQuestionSet. Example: in view mode with hasValue mode on, a set of
		// five questions of which two have values gives two rows; in any other mode all five
		// appear.
		if (mQuestionListAdapter != null)
		{
			mQuestionListAdapter.clear();
			
			if (mQuestionSet != null)
			{
				for(Question question : mQuestionSet.getQuestionList())
				{
					if (mViewMode && mHasValueMode)
					{
						if (question.hasValue())
							mQuestionListAdapter.add(question);
					}
					else
					{
						mQuestionListAdapter.add(question);	
					}
				}
			}

			// Re-attaching the adapter makes the list rebuild its visible rows from scratch with
			// the current mode flags.
			mQuestionListView.setAdapter(mQuestionListAdapter);
			
			// Returns false, so a long press on the list itself is not consumed and other handling
			// goes ahead.
			mQuestionListView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{ 
					return false;
				} 
			});
			
			mQuestionListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rebuilds rows from every non-null set in mQuestionSetList. Example: sets with three and two
	 * questions give seven rows: title, three questions, title, two questions; null entries add
	 * nothing. With view and hasValue modes on, a set's title row still appears even when none of
	 * its questions has a value.
	 */
	public void loadQuestionSetList()
	{
		if (mQuestionListAdapter != null)
		{
			mQuestionListAdapter.clear();
			
			// mQuestionSetList must already be set; this loop dereferences it without a null
			// check.
			for (int i = 0; i < mQuestionSetList.size(); i++)
			{
				QuestionSet questionSet = mQuestionSetList.get(i);
				
				if (questionSet != null)
				{
					// Add Item of QuestionSetTitle.
					QuestionSetTitle questionSetTitle = new QuestionSetTitle(questionSet.getTitle(), questionSet.getStatus(), questionSet.getCreatedDttm());
					// QuestionSetTitle is added to an adapter of Question, so it is a Question
					// subtype; getView recognizes it with instanceof and draws a header instead of
					// answer inputs.
					mQuestionListAdapter.add(questionSetTitle);
					
					// Add Item of Questions.
					for(Question question : questionSet.getQuestionList())
					{
						if (mViewMode && mHasValueMode)
						{
							if (question.hasValue())
								mQuestionListAdapter.add(question);
						}
						else
						{
							mQuestionListAdapter.add(question);	
						}
					}
				}
			}
			
			mQuestionListView.setAdapter(mQuestionListAdapter);
			mQuestionListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Turns on validation highlighting for the current adapter; the flag stays on until a new
	 * adapter is created by setQuestionSet or setQuestionSetList.
	 */
	public void showWarning()
	{
		if(mQuestionListAdapter != null)
		{
			mQuestionListAdapter.showWarning(true);
		}
		
		if(mQuestionListView != null)
		{
			// invalidateViews redraws the visible rows, so getView runs again and paints each row
			// whose isCompleted is not 1 with the warning color and its error text.
			mQuestionListView.invalidateViews();
		}
	}
	
	public void getImageContextByCode(String code)
	{
		for (int i = 0; i < mQuestionListAdapter.getCount(); i++)
		{
			Question q = mQuestionListAdapter.getItem(i);
			if(q.getCode().equals(code))
			{
				q.getAnswerList();
			}
		}
	}
	
	/**
	 * Linear scan over the adapter rows, returning the first whose code equals the argument, or
	 * null when none matches. It needs an adapter, so call it after setQuestionSet or
	 * setQuestionSetList. In multi-set mode title rows are part of the scan, and with hasValue
	 * filtering only questions that are shown can be found.
	 */
	public Question getQuestionByCode(String code)
	{
		for (int i = 0; i < mQuestionListAdapter.getCount(); i++)
		{
			Question q = mQuestionListAdapter.getItem(i);
			if(q.getCode().equals(code))
			{
				return q;
			}
		}
		
		return null;
	}

	/*************************
	 * Private Methods
	 *************************/
	
	/**
	 * Update the text of information in the DesignerMode of QAFormView.
	 */
	private void updateQuestionSetInfo()
	{
		// findViewById searches this view's whole tree, so outside design mode, where no toolbar
		// was added, the lookup returns null and nothing is updated.
		TextView infoLayout = (TextView)findViewById(R.id.layout_design_qaform_info);
		if (infoLayout != null)
			if (mQuestionSet != null)
				infoLayout.setText(mQuestionSet.toString());
	}

	/*******************************
	 * Inner Classes
	 *******************************/
	public interface OnTitleChangeListener
	{
		/**
		 * Called with the new title after the set editor stores a non-empty title. The view's
		 * Context is cast to this interface at that point, so a host that shows the set editor
		 * must implement it.
		 */
		public void onTitleChange(String newTitle);
	}

	public interface OnWaveformListener {
		/**
		 * Called when a waveform answer's get-data button is pressed. The context names a
		 * not-yet-written .xml file in the result directory; once the host has written it, calling
		 * update adds the waveform button and registers the uid with the answer.
		 */
		void onWaveform(View view, WaveformContext context);
	}

	public interface OnEditAudioListener {
		/**
		 * Called from the record button with a fresh context for a new file, and from an existing
		 * clip's button, when the host implements it, with that clip's context.
		 */
		void onEditAudio(View view, AudioAnswerContext context);
	}

	public interface OnCaptureImageListener {
		/**
		 * Called when the image answer names an external activity class; the context is in list
		 * form, so the host fills it with setImageFileList and setImageUIDList and then calls
		 * updateList.
		 */
		void onCallImageActivity(View view, ImageAnswerContext context, String activityClassPath);
		/**
		 * Called for the built-in camera path with a context naming <uid>.jpg in the result
		 * directory; the host writes the picture there and then calls update.
		 */
		void onCaptureImage(View view, ImageAnswerContext context);
	}

	public interface ITextAnswerReader {
		/**
		 * Called when the read button beside a text value is pressed outside design and view mode;
		 * index is the value slot the reading belongs to.
		 */
		public void onReadTextAnswer(TextAnswer answer, int index);
	}

	public interface INumAnswerReader {
		/**
		 * Numeric counterpart of ITextAnswerReader; the Context is cast to it without a check, so
		 * a form with device-bound num answers needs a host that implements it.
		 */
		public void onReadNumAnswer(NumAnswer answer, int index);
	}

	/**
	 * Listener for the all of the Button Events in the QAFormView.
	 *
	 * Acts on the question and answer held in mQuestion and mAnswer; the dialogs below read these
	 * fields when the user confirms, not when they open.
	 *
	 * Click handler for editing a question and its answers. The helpers below move code, unit and
	 * min/max values between the edit fields and the model.
	 */
	class DesignHandler implements OnClickListener
	{
		/**
		 * The constructors set at most one of mQuestion and mAnswer. onClick tries set-level
		 * buttons, then question-level, then answer-level, and a level whose field is null is
		 * skipped.
		 */
		Question mQuestion;
		Answer mAnswer;
		/**
		 * Set in onClick just before a unit or remove-answer dialog opens; the unit dialogs read
		 * the Unit object stored in this button's tag.
		 */
		View mClickedView;
		
		/**
		 * Toolbar handler with no question or answer; only set-level button ids do anything with
		 * it.
		 */
		public DesignHandler()
		{
		}
		
		/**
		 * Row handler built in getView for a question's design buttons; the question reaches every
		 * dialog through mQuestion.
		 */
		public DesignHandler(Question question)
		{
			this.mQuestion = question;
		}
		
		/**
		 * Answer handler built for an answer's design strip and for each unit's edit and remove
		 * buttons.
		 */
		public DesignHandler(Answer answer)
		{
			this.mAnswer = answer;
		}
		
		/**
		 * Dispatches on the clicked view's id in three groups, guarded by mQuestionSet, mQuestion
		 * and mAnswer in that order; each handled id returns before the next group.
		 */
		public void onClick(View v)
		{
			// The mQuestionSet guard wraps only this first switch; the question and answer
			// switches below run regardless of it.
			if(QAFormView.this.mQuestionSet != null)
				switch (v.getId())
				{
					case R.id.button_edit_question_set:
					case R.id.button_addnew_question:
						onShowDialog(v.getId());
						return;
						
					// Toggles between design and preview. Going to preview leaves the current
					// toolbar in place so this same button can switch back; going back removes
					// that toolbar before setQuestionSet, now in design mode again, inserts a
					// fresh one at index 1.
					case R.id.button_review_question_set:
						if (QAFormView.this.mDesignMode)
						{
							QAFormView.this.mViewMode = true;
							QAFormView.this.mDesignMode = false;
							QAFormView.this.setQuestionSet(QAFormView.this.mQuestionSet);
						}
						else if (QAFormView.this.mViewMode)
						{
							QAFormView.this.mViewMode = false;
							QAFormView.this.mDesignMode = true;
							removeViewInLayout(mQaformDesignLayout);
							QAFormView.this.setQuestionSet(QAFormView.this.mQuestionSet);
						}					
						return;
				}

			if(mQuestion != null)
				switch(v.getId())
				{
					// Edit and remove open the shared dialog; the question comes from mQuestion.
					case R.id.button_edit_question:
					case R.id.button_remove_question:
						onShowDialog(v.getId());
						return;
						
					case R.id.button_change_order_question:

						// Builds numbered labels in the current language, such as "1. " followed
						// by the first question's text, and finds the clicked question's index by
						// equals; if none matches, originalPosition stays -1 and no item starts
						// checked.
						final QuestionSet questionSet = mQuestion.getQuestionSet();
						String[] questionListDisplay = new String[questionSet.getQuestionCount()];
						int originalPosition = -1;
						
						for (int i = 0; i < questionListDisplay.length; i++)
						{
							questionListDisplay[i] = (i + 1) + ". " + questionSet.getQuestionList().get(i).getDisplay(mLanguageCode);
							
							if (questionSet.getQuestionList().get(i).equals(mQuestion))
								originalPosition = i;
						}
							
						// Copied to a final local so the anonymous OK listener can compare against
						// it.
						final int finalOriginalPosition = originalPosition;
						// The item listener is null, so choosing an entry only moves the radio
						// check; the choice is read from the dialog's ListView when OK is pressed.
						AlertDialog.Builder alertOrderQuestion = new AlertDialog.Builder(mContext).setTitle(R.string.change_order_question)
								  .setSingleChoiceItems(questionListDisplay, finalOriginalPosition, null)
								  .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
								  {
									   public void onClick(DialogInterface dialog, int which) 
									  {
									    // An unchanged choice does nothing, so OK without moving
									    // leaves the model, adapter and summary as they were.
									    int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
									    
									    if (selectedPosition != finalOriginalPosition)
									    {
									    	// Moves the question in the model first, then mirrors
									    	// the move in the adapter with remove and insert at
									    	// the same index, which assumes adapter rows follow
									    	// the set's question order as loadQuestionSet put
									    	// them. Example: moving index 3 to 0 puts it first in
									    	// both, and the Q numbers, taken from the model index
									    	// in getView, renumber on the redraw.
									    	mQuestionSet.changeQuestionPosition(mQuestion, selectedPosition);
									    	
									    	mQuestionListAdapter.remove(mQuestion);
									    	mQuestionListAdapter.insert(mQuestion, selectedPosition);
									    	
									    	mQuestionListAdapter.notifyDataSetChanged();
									    	
									    	updateQuestionSetInfo();
									    }
									  }
								  })
								  .setNegativeButton(R.string.btn_cancel, null);
						alertOrderQuestion.show();
						
						return;
						
					// Every add-answer button goes to onAddNewAnswer, which sends the code case
					// back to onShowDialog because code answers need a meaning.
					case R.id.button_addnew_textanswer: 
					case R.id.button_addnew_numanswer:
					case R.id.button_addnew_pnameanswer:
					case R.id.button_addnew_uidrefanswer:					
					case R.id.button_addnew_codeanswer:
					case R.id.button_addnew_datetimeanswer:					
					case R.id.button_addnew_dateanswer:
					case R.id.button_addnew_timeanswer:
					case R.id.button_addnew_audioanswer:
					case R.id.button_addnew_imageanswer:
					case R.id.button_addnew_calanswer:
					case R.id.button_addnew_waveformanswer:
						onAddNewAnswer(v);
						return;
				}
			
			// Answer-level buttons: edit opens the full answer editor; unit and remove actions
			// first record the clicked view so the dialog can read its tag.
			if(mAnswer != null)
				switch(v.getId())
				{
					case R.id.button_edit_answer:
						onEditAnswer();
						break;
					case R.id.button_add_unit:
					case R.id.button_remove_answer:
					case R.id.button_edit_unit:
					case R.id.button_remove_unit:
						mClickedView = v;
						onShowDialog(v.getId());
						break;
				}
		}

        /**
         * Builds one dialog layout per action: the switch below fills its body, and the positive
         * button's real click handler is attached in an OnShowListener, so a failed check can
         * return without dismissing while a passing one ends with redraw and dismiss.
         */
        private void onShowDialog(final int btnID) {
            final LinearLayout dialogLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.design_dialog, null);
            // True only for the set and question editors; it reveals the localization view and
            // sizes the window to the screen.
            boolean localization = false;
            final LocalizationView localizationView = (LocalizationView) dialogLayout.findViewById(R.id.localization);
            List<String> codeArrays = null;
            switch (btnID) {//open dialog
                case R.id.button_addnew_question:
                case R.id.button_addnew_codeanswer:
                // These three actions share a meaning field with suggestions. Each meaning array
                // is index-aligned with parallel code and scheme arrays, which the confirm step
                // uses when the typed meaning matches a suggestion exactly.
                case R.id.button_add_unit: {
                    if (btnID == R.id.button_addnew_question) {
                        ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.title_add_question);
                        // question_meaning pairs by index with question_code and question_scheme.
                        codeArrays = Arrays.asList(getResources().getStringArray(R.array.question_meaning));
                    } else if (btnID == R.id.button_addnew_codeanswer) {
                        ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(getResources().getString(R.string.title_add_answer, getAnswerTypeName("code")));
                        // answer_code_meaning pairs by index with answer_code_code and
                        // answer_code_coding_scheme.
                        codeArrays = Arrays.asList(getResources().getStringArray(R.array.answer_code_meaning));
                    } else if (btnID == R.id.button_add_unit) {
                        ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.title_add_answer_num_unit);
                        // ucum_code supplies a unit's meaning and, when chosen from the list, its
                        // code as well.
                        codeArrays = Arrays.asList(getResources().getStringArray(R.array.ucum_code));
                    }
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_required_info);

                    final AutoCompleteTextView completeTextView = new AutoCompleteTextView(mContext);
                    // Created in code rather than in the layout, so the confirm step finds it by
                    // this tag instead of by id.
                    completeTextView.setTag("completeTextView");
                    completeTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    completeTextView.setHint(R.string.hint_meaning);
                    completeTextView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line,
                            codeArrays));
                    ((LinearLayout) dialogLayout.findViewById(R.id.required_info)).addView(completeTextView);
                    break;
                }

                // Set editor: title and display texts. Unlike the question editor, localization
                // here offers every locale the platform reports, not only the set's locale list.
                case R.id.button_edit_question_set: {
                    mLayoutInflater.inflate(R.layout.edit_question_set, (LinearLayout) dialogLayout.findViewById(R.id.required_info));
                    final EditText titleText = (EditText) dialogLayout.findViewById(R.id.edit_title);
                    titleText.setText(String.valueOf(mQuestionSet.getTitle()));
                    // The confirm step writes the edited texts back into this same display map
                    // object through getDisplayMap.
                    localizationView.setDisplayMap(mQuestionSet.getDisplayMap(), Locale.getAvailableLocales());
                    localization = true;
                    ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.msg_title_edit_questionset);
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_form);
                    break;
                }

                // Question editor: condition builder in the main column, code fields and min/max
                // limits in the right column, localization limited to the set's locales.
                case R.id.button_edit_question: {
                    dialogLayout.findViewById(R.id.layout_right).setVisibility(View.VISIBLE);

                    mLayoutInflater.inflate(R.layout.edit_question_condition, (LinearLayout) dialogLayout.findViewById(R.id.required_info));
                    // Condition choices are three fixed tokens, then one entry per answer id in
                    // the set. displayList and valueList stay index-aligned because values() and
                    // keySet() of the same unchanged HashMap iterate in the same order, and both
                    // lists get the tokens at 0 to 2.
                    HashMap<String, String> displayMap = mQuestionSet.getIDAnswerDisplayMap(mLanguageCode);
                    final List<String> displayList = new ArrayList<>(displayMap.values());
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

                            // Positions 0 to 2 are the fixed tokens and find no answer. Picking
                            // one of the edited question's own answers resets the spinner to
                            // position 0 with a toast, so a condition cannot refer to the question
                            // it controls.
                            Answer answer = mQuestionSet.getIDAnswerMap().get(valueList.get(position));
                            if (answer != null) {
                                if (answer.getQuestion().equals(mQuestion)) {
                                    // Resetting to 0 fires this listener again with a token
                                    // position, which finds no answer, so it does not loop.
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


                    // Writes (x,op,y) into the condition field from valueList and condition_opt,
                    // which is index-aligned with condition_opt_display. Example: true on both
                    // sides with an operator code of eq gives (true,eq,true), which the confirm
                    // step stores as the plain condition true. The field stays editable, so
                    // conditions can also be typed.
                    dialogLayout.findViewById(R.id.button_add_condition).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int positionX = ((Spinner) dialogLayout.findViewById(R.id.spinner_condition_x)).getSelectedItemPosition();
                            int positionY = ((Spinner) dialogLayout.findViewById(R.id.spinner_condition_y)).getSelectedItemPosition();
                            // Spinner positions index the value list and the stored operator
                            // codes, not the display texts shown to the user.
                            int optIndex = ((Spinner) dialogLayout.findViewById(R.id.spinner_condition_opt)).getSelectedItemPosition();
                            String condition = "(" + valueList.get(positionX) + "," + getResources().getStringArray(R.array.condition_opt)[optIndex] + "," + valueList.get(positionY) + ")";
                            ((EditText) dialogLayout.findViewById(R.id.text_condition)).setText(condition);
                        }
                    });

                    // Inflated into the right column before onDisplayCode and onDisplayMinMax look
                    // up their fields, which exist only after inflation.
                    mLayoutInflater.inflate(R.layout.edit_code_scheme_meaning, (LinearLayout) dialogLayout.findViewById(R.id.layout_right));
                    onDisplayCode(dialogLayout, mQuestion, false);

                    mLayoutInflater.inflate(R.layout.edit_min_max, (LinearLayout) dialogLayout.findViewById(R.id.layout_right));
                    onDisplayMinMax(dialogLayout, mQuestion);

                    // The array is sized from the set's locale list, so only those locales get
                    // display-text fields.
                    localizationView.setDisplayMap(mQuestion.getDisplayMap(), mQuestionSet.getLocaleList().toArray(new Locale[mQuestionSet.getLocaleList().size()]));
                    localization = true;
                    ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.title_edit_question);
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_optional_question);
                    break;
                }

                // Confirmation only: the body stays empty and the removal happens on Yes.
                case R.id.button_remove_question: {
                    ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.title_remove_question);
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_remove_question);
                    break;
                }

                // mClickedView is the unit's edit button, whose tag holds the Unit set in
                // updateUnitInfo.
                case R.id.button_edit_unit: {
                    mLayoutInflater.inflate(R.layout.edit_code_scheme_meaning, (LinearLayout) dialogLayout.findViewById(R.id.required_info));
                    onDisplayCode(dialogLayout, (Unit) mClickedView.getTag(), false);
                    ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.title_edit_answer_num_unit);
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_optional_answer_num_unit);
                    break;
                }

                case R.id.button_remove_unit: {
                    ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(R.string.title_remove_answer_num_unit);
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_remove_unit);
                    break;
                }

                // The title gets the localized name of the answer's type; an unknown type string
                // gives an empty name.
                case R.id.button_remove_answer: {
                    String titleStr = String.format(getResources().getString(R.string.title_remove_answer), getAnswerTypeName(mAnswer.getType()));
                    ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(titleStr);
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_remove_answer);
                    break;
                }
            }
            // Not cancelable, so the dialog closes only through its buttons; the null positive
            // listener is replaced once the dialog is shown.
            final AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.AppTheme_Dialog).setView(dialogLayout)
                    .setCancelable(false).setPositiveButton(R.string.btn_yes, null).setNegativeButton(R.string.btn_cancel, null).create();
            // Effectively final copy of the selected suggestion array for the confirm handler.
            final List<String> finalCodeArrays = codeArrays;
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // getButton returns the button only after the dialog has been shown, which is
                    // why the override is installed in onShow.
                    Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    b.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            switch (btnID) {
                                // Removes the question from model and adapter. Each successful
                                // structural edit below also gives the set a new random unique id.
                                case R.id.button_remove_question: {
                                    mQuestionSet.removeQuestion(mQuestion);
                                    mQuestionListAdapter.remove(mQuestion);
                                    mQuestionSet.setUniqueId(Common.randomUID());
                                    break;
                                }

                                // Also drops the answer's entries from the set's id-to-answer map
                                // used by the condition spinners. Numeric answers are keyed per
                                // value as id_1 to id_n, so a NumAnswer with id N and three values
                                // removes N_1, N_2 and N_3; a code answer is keyed by its id
                                // alone; other types have nothing removed here.
                                case R.id.button_remove_answer: {
                                    if (mAnswer.getType().equals("num")) {
                                        for (int i = 1; i <= mAnswer.getValueCount(); i++) {
                                            mQuestionSet.getIDAnswerMap().remove(((NumAnswer) mAnswer).getId() + "_" + i);
                                        }
                                    } else if (mAnswer.getType().equals("code")) {
                                        mQuestionSet.getIDAnswerMap().remove(((CodeAnswer) mAnswer).getId());
                                    }
                                    mAnswer.getQuestion().removeAnswer(mAnswer);
                                    mQuestionSet.setUniqueId(Common.randomUID());
                                    break;
                                }

                                case R.id.button_remove_unit: {
                                    ((NumAnswer) mAnswer).removeNumUnit((Unit) mClickedView.getTag());
                                    mQuestionSet.setUniqueId(Common.randomUID());
                                    break;
                                }

                                // Shared add step. position is the meaning's index in the
                                // suggestion array, or -1 for free text. A generated code with
                                // scheme 99IRM is fetched first through the host's database and
                                // replaced only when the meaning matches a suggestion; the cast
                                // requires the host to be a MyAppActivity.
                                case R.id.button_addnew_question:
                                case R.id.button_addnew_codeanswer:
                                case R.id.button_add_unit: {
                                    // The meaning field has no id, so it is found by the tag given
                                    // when it was created.
                                    AutoCompleteTextView auto = (AutoCompleteTextView) dialogLayout.findViewWithTag("completeTextView");
                                    String meaning = auto.getText().toString().trim();
                                    int position = finalCodeArrays.indexOf(meaning);

                                    String code = (((MyAppActivity) mContext).getDb()).generatePatientIdValue();
                                    String scheme = "99IRM";

                                    // An empty meaning shows the required-info toast and adds
                                    // nothing; execution still reaches the dismiss after the
                                    // switch, so the dialog closes.
                                    if (!StringUtil.isEmpty(meaning)) {
                                        if (btnID == R.id.button_addnew_question) {
                                            if (position >= 0) {
                                                code = getResources().getStringArray(R.array.question_code)[position];
                                                scheme = getResources().getStringArray(R.array.question_scheme)[position];

                                            }
                                            // addNewQuestion returns the new question, which is
                                            // appended as the last row.
                                            Question question = mQuestionSet.addNewQuestion(code, scheme, meaning);
                                            mQuestionListAdapter.add(question);
                                            Toast.makeText(mContext, R.string.msg_add_question, Toast.LENGTH_SHORT).show();
                                        } else if (btnID == R.id.button_addnew_codeanswer) {
                                            if (position >= 0) {
                                                code = getResources().getStringArray(R.array.answer_code_code)[position];
                                                scheme = getResources().getStringArray(R.array.answer_code_coding_scheme)[position];
                                            }
                                            // The code answer goes into the model only; the redraw
                                            // after the switch shows it.
                                            mQuestion.addNewCodeAnswer(code, scheme, meaning);
                                            Toast.makeText(mContext, R.string.msg_add_answer_code, Toast.LENGTH_SHORT).show();
                                        } else if (btnID == R.id.button_add_unit) {

                                            // A listed UCUM entry becomes its own code with scheme
                                            // UCUM. The first unit added becomes the default and
                                            // later ones join the extra-unit list. Example: adding
                                            // kg and then g leaves kg as default and g as an
                                            // extra, so the value row's spinner lists kg, g.
                                            if (position >= 0) {
                                                code = meaning;
                                                scheme = "UCUM";
                                            }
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
                                        Toast.makeText(mContext, R.string.msg_required_info, Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                }

                                // An empty title is ignored; a new one is stored and reported to
                                // the host, whose Context must implement OnTitleChangeListener.
                                // The localization view then writes its fields into the set's
                                // display map.
                                case R.id.button_edit_question_set: {

                                    EditText titleText = (EditText) dialogLayout.findViewById(R.id.edit_title);
                                    String titleStr = titleText.getText().toString();
                                    if (!titleStr.isEmpty()) {
                                        mQuestionSet.setTitle(titleStr);
                                        ((OnTitleChangeListener) mContext).onTitleChange(titleStr);
                                    }
                                    // Runs even when the title was empty, so display texts are
                                    // saved either way.
                                    localizationView.getDisplayMap(mQuestionSet.getDisplayMap());
                                    break;
                                }

                                // Empty text or (true,eq,true) becomes the plain condition true.
                                // Text that still contains the token number is rejected with a
                                // toast and the dialog stays open, since return skips the dismiss.
                                // Example: (X,gt,number) is refused until the token is replaced by
                                // typing.
                                case R.id.button_edit_question: {
                                    String condition = ((EditText) dialogLayout.findViewById(R.id.text_condition)).getText().toString().trim();
                                    if (!StringUtil.isEmpty(condition) && !condition.equals("(true,eq,true)")) {
                                        if (condition.contains("number")){
                                            Toast.makeText(mContext, R.string.msg_contains_number, Toast.LENGTH_SHORT).show();
                                            return;
                                        } else
                                            mQuestion.setCondition(condition);
                                    } else {
                                        mQuestion.setCondition("true");
                                    }

                                    // The condition has already been stored at this point, so a
                                    // failed min/max or code check returns with the dialog open
                                    // and the condition applied.
                                    if (!onEditMinMax(dialogLayout, mQuestion)) {
                                        return;
                                    }

                                    // All three code fields must be filled; otherwise a toast
                                    // appears and the dialog stays open. Min and max were already
                                    // written by onEditMinMax.
                                    if (!onEditCode(dialogLayout, mQuestion, false)) {
                                        Toast.makeText(mContext, R.string.msg_err_wrong_attr, Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // Display texts are saved last, only after every check passed.
                                    localizationView.getDisplayMap(mQuestion.getDisplayMap());
                                    break;
                                }

                                case R.id.button_edit_unit: {
                                    // The result is ignored: a partly filled unit is left
                                    // unchanged without a message, and the dialog still closes.
                                    onEditCode(dialogLayout, (Unit) mClickedView.getTag(), true);
                                    break;
                                }

                            }
                            // Common tail for every action that did not return: refresh the
                            // toolbar summary, redraw rows so new answers and units appear, then
                            // close.
                            updateQuestionSetInfo();
                            mQuestionListAdapter.notifyDataSetChanged();
                            alertDialog.dismiss();
                        }
                    });
                }
            });

            // Only the set and question editors are widened: the window gets the screen's width
            // and height as absolute sizes so the localization fields have room; the Context must
            // be an Activity for the size lookup.
            if (localization) {
                dialogLayout.findViewById(R.id.localization).setVisibility(View.VISIBLE);
                localizationView.setHeaderView(getResources().getString(R.string.msg_localize_title));
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = (int) (ImageUtil.getScreenWidth((Activity) mContext) * 1.0f);
                params.height = (int) (ImageUtil.getScreenHeight((Activity) mContext) * 1.0f);
                alertDialog.getWindow().setAttributes(params);
            }

            alertDialog.show();
        }

        // 질문에 대한 응답 항목을 추가하는 다이얼로그 화면
        private void onAddNewAnswer(final View view) {
            // Code answers reuse the meaning dialog; every other type gets a confirmation dialog
            // built here.
            if (view.getId() == R.id.button_addnew_codeanswer) {
                onShowDialog(view.getId());
            } else {
                final LinearLayout dialogLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.design_dialog, null);
                String type = getAnswerTypeName(view.getId());
                ((TextView) dialogLayout.findViewById(R.id.text_title)).setText(String.format(mContext.getString(R.string.title_add_answer), type));
                // Audio, image and waveform answers take no value count; the other types also show
                // the value-count radio group.
                if (!(view.getId() == R.id.button_addnew_audioanswer || view.getId() == R.id.button_addnew_imageanswer || view.getId() == R.id.button_addnew_waveformanswer)) {
                    ((TextView) dialogLayout.findViewById(R.id.text_msg)).setText(R.string.msg_required_answer);
                    mLayoutInflater.inflate(R.layout.edit_value_number, (LinearLayout) dialogLayout.findViewById(R.id.required_info));
                }
                new AlertDialog.Builder(mContext, R.style.AppTheme_Dialog).setView(dialogLayout).setCancelable(false).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Media answers are added without a value count; the host fills them with
                        // files later.
                        if (view.getId() == R.id.button_addnew_audioanswer) {
                            mQuestion.addNewAudioAnswer();

                        } else if (view.getId() == R.id.button_addnew_waveformanswer) {
                            mQuestion.addNewWaveformAnswer();

                        } else if (view.getId() == R.id.button_addnew_imageanswer) {
                            mQuestion.addNewImageAnswer();
                        } else if (mQuestion.getAnswerCount() >= 0) {
                            RadioGroup valueGroup = (RadioGroup) dialogLayout.findViewById(R.id.value_number_group);
                            // The value count is the checked radio button's label parsed as an
                            // integer, defaulting to 1 when the label is not numeric. Example:
                            // choosing 3 for a text answer creates three value slots, which
                            // layoutTextAnswers draws as A: (1) to A: (3).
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
                        // Applied after every add: redraw, new set id and summary refresh.
                        mQuestionListAdapter.notifyDataSetChanged();
                        mQuestionSet.setUniqueId(Common.randomUID());
                        updateQuestionSetInfo();
                    }
                }).setNegativeButton(R.string.btn_cancel, null).show();
            }
        }
        /**
         * Click handler that opens the answer editor for mAnswer, which must be set before the click.
         * The string from getType picks the branch, and each branch casts mAnswer to the matching
         * subclass, so the type string and the concrete class must agree. Unknown types get only the
         * min/max editor.
         *
         * Builds the editor from the answer's current state. Nothing is written back until the
         * positive button passes validation.
         */
        private void onEditAnswer() {
            // One dialog layout per call; the type branches below inflate their panels into the
            // right and center columns before filling them.
            final LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.design_dialog, null);
            final LocalizationView localizationView = (LocalizationView) layout.findViewById(R.id.localization);
            final LinearLayout rightLayout = (LinearLayout) layout.findViewById(R.id.layout_right);
            final LinearLayout centerLayout = (LinearLayout) layout.findViewById(R.id.layout_center);
            rightLayout.setVisibility(VISIBLE);
            // The raw type string, captured final so the confirm handler can dispatch on it; the
            // localized label is only for the title.
            final String type = mAnswer.getType();
            final String title = String.format(mContext.getString(R.string.title_edit_answer),
                    getAnswerTypeName(type));
            ((TextView) layout.findViewById(R.id.text_title)).setText(title);
            ((TextView) layout.findViewById(R.id.text_msg)).setText(R.string.msg_optional_answer);
            // Set only by the code branch; it decides below whether the localization view is shown
            // and the window widened.
            boolean showLocalization = false;

            // Display names below share their indices with the stored value lists
            ArrayList<String> numDataTypeArr = new ArrayList<>();
            ArrayList<String> audioDataTypeArr = new ArrayList<>();
            ArrayList<String> textDataTypeArr = new ArrayList<>();
            ArrayList<String> waveformDataTypeArr = new ArrayList<>();

            // Index order here must match the value list, the device switch in onItemSelected and
            // the position checks in the confirm handler. Example: index 1 shows the systolic
            // blood-pressure label and stores blood_pressure_systolic.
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

            // Eleven text data-type labels at indexes 0 to 10, aligned with textDataTypeValueArr;
            // glucose appears here at 5 as well as in the numeric list.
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

            // Stored values for each label list, saved under the data_type parameter. When the
            // editor reopens, indexOf on the saved value selects the spinner entry, so reordering
            // one list without its partner mislabels saved answers.
            ArrayList<String> numDataTypeValueArr = new ArrayList<>(Arrays.asList("spo2",
                    "blood_pressure_systolic", "blood_pressure_diastolic", "temperature",
                    "pulse_rate", "glucose", "weight_scale", "fvc", "fev1", "pef"));
            ArrayList<String> textDataTypeValueArr = new ArrayList<>(Arrays.asList("urobilinogen",
                    "occult_blood", "bilirubin", "ketone", "leukocytes", "glucose", "protein",
                    "ph", "nitrite", "specific_gravity", "ascorbic_acid"));
            final ArrayList<String> audioDataTypeValueArr = new ArrayList<>(Arrays.asList("fetal_doppler"));
            ArrayList<String> waveformDataTypeValueArr = new ArrayList<>(Arrays.asList("ecg"));
            // Image: min/max, then the capture-source choice. Picking other application shows the
            // class and parameter area and wires the add-parameter button; each added row holds
            // key, type spinner, value and a delete button.
            if ("image".equals(type)) {
                mLayoutInflater.inflate(R.layout.edit_min_max, rightLayout);
                onDisplayMinMax(layout, mAnswer);
                mLayoutInflater.inflate(R.layout.edit_answer_image, rightLayout);
                onDisplayMinMax(layout, mAnswer);
                RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radiogroup_camera_application);
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.radio_camera_default:
                                // Hiding the area keeps any rows it holds, but confirming with the
                                // default camera clears the class and all parameters anyway.
                                layout.findViewById(R.id.layout_app_args).setVisibility(GONE);
                                break;
                            case R.id.radio_other_application:
                                layout.findViewById(R.id.layout_app_args).setVisibility(VISIBLE);
                                layout.findViewById(R.id.button_add_parameter).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        final View parameter =
                                                mLayoutInflater.inflate(R.layout.edit_parameter, null);
                                        parameter.findViewById(R.id.button_delete_parameter).setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                ViewGroup parent = (ViewGroup) view.getParent();
                                                // Clears the delete button's parent and detaches the
                                                // row from layout_parameter, so the confirm loop no
                                                // longer reads it.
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
                // An existing external class preselects other application, shows the class name
                // and rebuilds one row per stored parameter. The type spinner index follows the
                // value: Integer 1, Boolean 2, anything else 0, so the spinner's entries must keep
                // that order. Example: a stored Integer 90 gives a row of type Integer with value
                // 90.
                if (!StringUtil.isEmpty(((ImageAnswer) mAnswer).getActivityClass())) {
                    radioGroup.check(R.id.radio_other_application);
                    layout.findViewById(R.id.layout_app_args).setVisibility(VISIBLE);
                    ((EditText) layout.findViewById(R.id.edit_other_application)).setText(((ImageAnswer) mAnswer).getActivityClass());
                    Map<String, Object> parameters = ((ImageAnswer) mAnswer).getParameterList();
                    for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                        final View parameterLayout = mLayoutInflater.inflate(R.layout.edit_parameter, null);
                        Object value = entry.getValue();
                        String key = entry.getKey();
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
                    // check() above already ran the radio listener, which wired this button; this
                    // replaces that handler with an equivalent one.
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
                // Calculation: min/max, default unit, then one editor per value slot. Each editor
                // lists the set's answers by display name; tapping one appends its id to the
                // formula, and each operator button appends its tag followed by (1,1).
                mLayoutInflater.inflate(R.layout.edit_min_max, rightLayout);
                onDisplayMinMax(layout, mAnswer);
                mLayoutInflater.inflate(R.layout.edit_code_scheme_meaning, rightLayout);
                onDisplayCode(layout, mAnswer, true);
                layout.findViewById(R.id.layout_center).setVisibility(VISIBLE);
                for (int i = 0; i < mAnswer.getValueCount(); i++) {
                    // Editors are added to layout_center in slot order, which the confirm loop
                    // relies on to pair child i with value i.
                    final LinearLayout valueLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.edit_cal_value, null);
                    ((TextView) valueLayout.findViewById(R.id.text_title_value_edit)).setText(mContext.getString(R.string.msg_edit_cal_value, i + 1));
                    ((EditText) valueLayout.findViewById(R.id.edit_result)).setText(((CalAnswer) mAnswer).getCalValue(i));
                    // The display list and the key list are both taken from this one map in the
                    // same iteration order, so a tapped position maps to the matching answer id.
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
                    View.OnClickListener optButton = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The operator name comes from the button's tag. Example: a tag of SUM
                            // would append SUM(1,1), which the user then edits into real
                            // arguments.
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
                // Audio: min/max, default unit and the audio source. The data-type list has one
                // entry; selecting it refills the device spinner.
                centerLayout.setVisibility(VISIBLE);
                mLayoutInflater.inflate(R.layout.edit_min_max, rightLayout);
                onDisplayMinMax(layout, mAnswer);
                mLayoutInflater.inflate(R.layout.edit_code_scheme_meaning, rightLayout);
                onDisplayCode(layout, mAnswer, true);
                mLayoutInflater.inflate(R.layout.edit_answer_audio, centerLayout);

                ((Spinner) layout.findViewById(R.id.spinner_audio_data_type)).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, audioDataTypeArr));
                ((Spinner) layout.findViewById(R.id.spinner_audio_data_type)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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
                        // Reselects the device when the saved activity class contains
                        // FetalDopplerActivity and its label is offered.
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
                        // The device source shows the data-type and device rows; the default
                        // recording hides them.
                        if (i == R.id.radio_audio_from_device) {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(VISIBLE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(VISIBLE);
                        } else {
                            layout.findViewById(R.id.layout_select_data_type).setVisibility(GONE);
                            layout.findViewById(R.id.layout_select_device).setVisibility(GONE);
                        }
                    }
                });
                // A saved activity class selects the device source, which fires the radio
                // listener; a saved data_type found in the value list then selects its spinner
                // entry, and that selection refills and reselects the device.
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
                // Numeric: min/max, default unit, format and range fields, then the device panel
                // whose data-type spinner lists numDataTypeArr.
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
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long leg) {
                        // A new device list is built on every data-type change, so the previous
                        // device choice is lost unless the saved class matches a newly offered
                        // label.
                        ArrayList<String> deviceArr = new ArrayList<>();
                        Log.d(TAG, "onItemSelected: position: " + pos + ", name: " + adapterView.getItemAtPosition(pos));
                        // Device labels offered per data-type index; the same label strings are
                        // compared in the confirm handler to choose an activity class, so both
                        // places must stay in step. Example: index 4 offers six labels, index 6
                        // only one.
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
                        // Preselects the device whose activity-class name fragment matches the
                        // saved class and whose label is offered for the current data type; the
                        // first matching branch wins.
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
                // Same restoring order as the audio editor: source radio first, then the saved
                // data_type index, whose selection callback fills and reselects the device
                // spinner.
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
                // Code: localized display texts for the set's locales, code fields without unit
                // hints, and the point value as stored.
                showLocalization = true;
                localizationView.setDisplayMap(((CodeAnswer) mAnswer).getDisplayMap(),
                        mQuestionSet.getLocaleList().toArray(new Locale[mQuestionSet.getLocaleList().size()]));
                mLayoutInflater.inflate(R.layout.edit_code_scheme_meaning, rightLayout);
                onDisplayCode(layout, mAnswer, false);
                mLayoutInflater.inflate(R.layout.edit_point, rightLayout);
                ((EditText) layout.findViewById(R.id.edit_point)).setText(((CodeAnswer) mAnswer).getPoint());
            } else if ("text".equals(type)) {
                // Text: min/max, maximum length, rows and hint, then the device panel.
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
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long leg) {
                        ArrayList<String> deviceArr = new ArrayList<>();
                        Log.d(TAG, "onItemSelected: position: " + pos + ", name: " + adapterView.getItemAtPosition(pos));
                        // Each of the eleven text data types offers the same single device label.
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
                        // Reselects that label when the saved class contains UrineActivity.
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
                // Waveform: min/max and the device panel, whose one data type offers two device
                // labels.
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
                        switch (pos) {
                            case 0:
                                deviceArr.add("Contec (PM10)");
                                deviceArr.add("Heal Force (PC-304)");
                                break;
                        }
                        ((Spinner) layout.findViewById(R.id.spinner_data_device)).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, deviceArr));
                        // Only the first of the two labels is reselected from a saved class.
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
                // Types without a dedicated panel, such as date, time, person-name and
                // UID-reference answers, edit only their min/max limits.
                showLocalization = false;
                mLayoutInflater.inflate(R.layout.edit_min_max, rightLayout);
                onDisplayMinMax(layout, mAnswer);
            }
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
                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Text confirm: min/max must pass first or the dialog stays open. Max
                            // length and rows are applied only when they parse to zero or more; a
                            // blank or non-numeric field becomes -1 and leaves the old value. An
                            // empty hint keeps the old hint.
                            if ("text".equalsIgnoreCase(type)) {
                                if (!onEditMinMax(layout, mAnswer)) {
                                    return;
                                }
                                localizationView.getDisplayMap(((TextAnswer) mAnswer).getDisplayMap());
                                int maxLength = StringUtil.parseInt(((EditText) layout.findViewById(R.id.edit_text_max_length)).getText().toString(), -1);
                                if (maxLength >= 0) {
                                    ((TextAnswer) mAnswer).setMaxLength(maxLength);
                                }
                                int rows = StringUtil.parseInt(((EditText) layout.findViewById(R.id.edit_text_rows)).getText().toString(), -1);
                                if (rows >= 0) {
                                    ((TextAnswer) mAnswer).setRows(rows);
                                }
                                String hintString = ((EditText) layout.findViewById(R.id.edit_text_hint)).getText().toString().trim();
                                if (!hintString.isEmpty()) {
                                    ((TextAnswer) mAnswer).setHint(hintString);
                                }
                                // The device source stores data_type, then the activity class when
                                // the chosen label matches; any other label clears the class and
                                // all parameters, including the data_type just added.
                                if (((RadioGroup) layout.findViewById(R.id.radiogroup_data_source)).getCheckedRadioButtonId() == R.id.radio_device) {
                                    int position = ((Spinner) layout.findViewById(R.id.spinner_data_type)).getSelectedItemPosition();
                                    String device = "";
                                    // An empty device list leaves the label empty, which falls
                                    // into the clearing branch.
                                    if (((Spinner) layout.findViewById(R.id.spinner_data_device)).getSelectedItem() != null) {
                                        device = ((Spinner) layout.findViewById(R.id.spinner_data_device)).getSelectedItem().toString();
                                    }
                                    Log.d(TAG, "onClick: position: " + position + ", device: " + device);
                                    ((TextAnswer) mAnswer).addParameter("data_type", textDataTypeValueArr.get(position));
                                    // The index test covers every text data type from 0 to 10, so
                                    // only the device label decides.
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
                                // A new set id is issued only when all three code fields are
                                // filled; incomplete fields leave the code unchanged but do not
                                // keep the dialog open.
                                if (onEditCode(layout, mAnswer, false)) {
                                    mQuestionSet.setUniqueId(Common.randomUID());
                                    updateQuestionSetInfo();
                                }
                                localizationView.getDisplayMap(((CodeAnswer) mAnswer).getDisplayMap());
                                // An empty point leaves the stored point unchanged.
                                String point = ((EditText) layout.findViewById(R.id.edit_point)).getText().toString();
                                if (!point.isEmpty()) {
                                    ((CodeAnswer) mAnswer).setPoint(point);
                                }
                            } else if ("num".equalsIgnoreCase(type)) {
                                // The default unit is applied when its three fields are all filled
                                // or all empty. Format and range fields parse to 0 when blank or
                                // invalid, and 0 passes the >= 0 check, so clearing a field stores
                                // 0. Example: a blank max range stores 0.
                                onEditCode(layout, mAnswer, true);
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

                                // Maps data-type index and device label to an activity class; the
                                // first matching branch wins. Example: index 1 with the first
                                // label in its device list is caught by the first branch, which
                                // covers indexes 0 to 4 for that label; index 1 with another label
                                // falls through to the later index-1 branches.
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
                                // Calculation confirm: min/max and default unit, then each value's
                                // formula, uppercased and trimmed. If setCalValue rejects one, the
                                // dialog stays open with the earlier formulas already stored.
                                if (!onEditMinMax(layout, mAnswer)) {
                                    return;
                                }
                                onEditCode(layout, mAnswer, true);
                                for (int i = 0; i < mAnswer.getValueCount(); i++) {
                                    // Child i of layout_center is taken as the i-th value editor,
                                    // relying on the editors having been added in slot order in
                                    // the cal branch.
                                    View child = ((LinearLayout) layout.findViewById(R.id.layout_center)).getChildAt(i);
                                    final EditText editText = (EditText) child.findViewById(R.id.edit_result);
                                    if (editText != null) {
                                        String value;
                                        if (editText.getText() != null) {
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
                                // Image confirm: the set id changes when the external class name
                                // changes or is removed. Parameters are rebuilt from the rows:
                                // rows with empty key, value or type are skipped, Boolean values
                                // are true only for true in any letter case, and an Integer that
                                // fails to parse is stored as text. Example: type Integer with
                                // value 12a stores the string 12a.
                                boolean changeUID = false;
                                if (!onEditMinMax(layout, mAnswer)) {
                                    return;
                                }
                                // Read before any change so the new value can be compared with it.
                                String prevActivityClass = ((ImageAnswer) mAnswer).getActivityClass();

                                // Stored parameters are replaced wholesale by whatever rows are on
                                // screen.
                                if (((RadioButton) layout.findViewById(R.id.radio_other_application)).isChecked()) {
                                    String newActivityClass = ((EditText) layout.findViewById(R.id.edit_other_application)).getText().toString();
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
                                        // This local shadows the outer answer type only inside the
                                        // loop body.
                                        String type = ((Spinner) child.findViewById(R.id.parameter_type)).getSelectedItem().toString();
                                        String value = ((TextView) child.findViewById(R.id.parameter_value)).getText().toString().trim();
                                        if (!StringUtil.isEmpty(key) && !StringUtil.isEmpty(value) && !StringUtil.isEmpty(type)) {
                                            switch (type) {
                                                case "Boolean":
                                                    ((ImageAnswer) mAnswer).addParameter(key, value.equalsIgnoreCase("true"));
                                                    break;
                                                case "Integer":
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
                                    // Switching back to the camera counts as a change only when a
                                    // class was set before.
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
                                // Audio confirm: with the device source, data_type is stored and
                                // the activity class set only for the single offered label;
                                // otherwise class and parameters are cleared. changeUID is raised
                                // only when returning to default recording removes a saved class.
                                boolean changeUID = false;
                                if (!onEditMinMax(layout, mAnswer)) {
                                    return;
                                }
                                String prevActivityClass = ((AudioAnswer) mAnswer).getActivityClass();
                                // The selection is read from the audio radio group, which has its
                                // own ids distinct from the num and text editors.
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
                                // Waveform confirm: same pattern as audio, with each of the two
                                // device labels mapped to its own activity class.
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
                                    // Only data-type index 0 exists, so the label alone picks the
                                    // class.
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
                                // Other types check only min/max, and a failed check keeps the
                                // dialog open.
                                if (!onEditMinMax(layout, mAnswer)) {
                                    return;
                                }
                            }
                            // Reached only by branches that did not return: redraw the rows and
                            // close.
                            mQuestionListAdapter.notifyDataSetChanged();
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            // Unlike onShowDialog, the window here is full width with content height.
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

        /**
         * Copies code, scheme and meaning from the dialog into the target and returns true only
         * when applied. Unit targets accept all three filled or all three empty, so an empty
         * triple clears the unit; other targets need all three filled and must be a Question or
         * CodeAnswer. Example: code kg, scheme UCUM and an empty meaning returns false and changes
         * nothing.
         */
        private boolean onEditCode(LinearLayout layout, Common common, boolean isUnit) {
            AutoCompleteTextView editMeaning = (AutoCompleteTextView)layout.findViewById(R.id.auto_edit_meaning);
            EditText editScheme= (EditText)layout.findViewById(R.id.edit_scheme);
            EditText editCode= (EditText)layout.findViewById(R.id.edit_code);

            String code = editCode.getText().toString().trim();
            String codingScheme = editScheme.getText().toString().trim();
            String meaning = editMeaning.getText().toString().trim();

            if (isUnit) {
                // Unit targets are a NumAnswer or CalAnswer default unit, or a Unit object; any
                // other type returns false.
                if ((!code.isEmpty() && !codingScheme.isEmpty() && !meaning.isEmpty()) ||
                        (code.isEmpty() && codingScheme.isEmpty() && meaning.isEmpty())) {
                    if (common instanceof NumAnswer) {
                        ((NumAnswer)common).setDefaultUnit(code, codingScheme, meaning);
                        return true;
                    } else if (common instanceof CalAnswer) {
                        ((CalAnswer)common).setDefaultUnit(code, codingScheme, meaning);
                        return true;
                    } else if (common instanceof Unit) {
                        ((Unit)common).setUnit(code, codingScheme, meaning);
                        return true;
                    }
                }
            } else {
                // Partial input for a question or code answer returns false without touching it.
                if (!code.isEmpty() && !codingScheme.isEmpty() && !meaning.isEmpty()) {
                    if (common instanceof Question) {
                        ((Question)common).setMeaning(meaning);
                        ((Question)common).setCode(code);
                        ((Question)common).setCodingScheme(codingScheme);
                        return true;
                    } else if (common instanceof CodeAnswer) {
                        ((CodeAnswer)common).setMeaning(meaning);
                        ((CodeAnswer)common).setCode(code);
                        ((CodeAnswer)common).setCodingScheme(codingScheme);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Fills the three code fields from the target and attaches a meaning suggestion list; a
         * target of another type returns early with the fields left as inflated and no
         * suggestions. The Question branch reads the handler's mQuestion, which is what the
         * question editor passes in.
         */
        private void onDisplayCode(LinearLayout layout, Common common, boolean isUnit) {
            final AutoCompleteTextView editMeaning = (AutoCompleteTextView)layout.findViewById(R.id.auto_edit_meaning);
            final EditText editScheme= (EditText)layout.findViewById(R.id.edit_scheme);
            final EditText editCode= (EditText)layout.findViewById(R.id.edit_code);
            int displayArrayID;

            if (isUnit) {
                editCode.setHint(R.string.unit_code);
                editScheme.setHint(R.string.unit_coding_scheme);
                editMeaning.setHint(R.string.unit_meaning);
                if (common instanceof NumAnswer) {
                    // Unit mode shows the default unit of a num or cal answer, or the Unit's own
                    // fields.
                    editCode.setText(((NumAnswer) common).getDefaultUnitCode());
                    editScheme.setText(((NumAnswer) common).getDefaultUnitCodingScheme());
                    editMeaning.setText(((NumAnswer) common).getDefaultUnitMeaning());
                } else if (common instanceof CalAnswer) {
                    editCode.setText(((CalAnswer) common).getDefaultUnitCode());
                    editScheme.setText(((CalAnswer) common).getDefaultUnitCodingScheme());
                    editMeaning.setText(((CalAnswer) common).getDefaultUnitMeaning());
                } else if (common instanceof Unit) {
                    editCode.setText(((Unit) common).getCode());
                    editMeaning.setText(((Unit) common).getMeaning());
                    editScheme.setText(((Unit) common).getCodingScheme());
                } else {
                    return ;
                }
                displayArrayID = R.array.ucum_code;
            } else {
                if (common instanceof Question) {
                    editCode.setText(mQuestion.getCode());
                    editScheme.setText(mQuestion.getCodingScheme());
                    editMeaning.setText(mQuestion.getMeaning());
                    displayArrayID = R.array.question_meaning;
                } else if (common instanceof CodeAnswer) {
                    editCode.setText(((CodeAnswer) common).getCode());
                    editScheme.setText(((CodeAnswer) common).getCodingScheme());
                    editMeaning.setText(((CodeAnswer) common).getMeaning());
                    displayArrayID = R.array.answer_code_meaning;
                } else {
                    return ;
                }
            }

            // Suggestion arrays: ucum_code for units, question_meaning for questions,
            // answer_code_meaning for code answers.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(displayArrayID));
            editMeaning.setAdapter(adapter);

            final int finalDisplayArrayID = displayArrayID;
            editMeaning.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The dropdown is filtered, so position refers to the filtered list; the index
                    // is looked up by text in the full array to reach the parallel code and scheme
                    // arrays.
                    String select = (String) parent.getAdapter().getItem(position);
                    int index = Arrays.asList(getResources().getStringArray(finalDisplayArrayID)).indexOf(select);

                    // The chosen text fills the meaning field before code and scheme are derived
                    // from it.
                    editMeaning.setText(select);
                    if (index >= 0) {
                        switch (finalDisplayArrayID) {
                            case R.array.question_meaning:
                                editScheme.setText(getResources().getStringArray(R.array.question_scheme)[index]);
                                editCode.setText(getResources().getStringArray(R.array.question_code)[index]);
                                break;
                            case R.array.answer_code_meaning:
                                editScheme.setText(getResources().getStringArray(R.array.answer_code_coding_scheme)[index]);
                                editCode.setText(getResources().getStringArray(R.array.answer_code_code)[index]);
                                break;
                            case R.array.ucum_code:
                                editScheme.setText("UCUM");
                                editCode.setText(select);
                                break;
                        }
                    }else{
                        // Text not found in the array falls back to a generated code with scheme
                        // 99IRM from the host's database.
                        editCode.setText(((MyAppActivity)mContext).getDb().generatePatientIdValue());
                        editScheme.setText("99IRM");
                    }
                }
            });
        }

        /**
         * Validates min and max against the count of values (answers) or answers (questions) and
         * writes them when valid. Both must lie in 0..count, and when both are non-zero min must
         * not exceed max; 0 is exempt. Example: count 2 with min 1 and max 3 shows the 0 to 2
         * range toast and returns false; min 2 with max 0 is accepted.
         */
        private boolean onEditMinMax(LinearLayout layoutMinMax, Common common) {
            EditText editMax = (EditText)layoutMinMax.findViewById(R.id.edit_max);
            EditText editMin = (EditText)layoutMinMax.findViewById(R.id.edit_min);
            int count;

            if (common instanceof Answer) {
                count = ((Answer)common).getValueCount();
            } else if (common instanceof Question) {
                count = ((Question)common).getAnswerCount();
            } else {
                return false;
            }
            // Blank or non-numeric fields parse to -1 and fail the range check.
            int min = StringUtil.parseInt(editMin.getText().toString(), -1);
            int max = StringUtil.parseInt(editMax.getText().toString(), -1);

            if (min < 0 || max < 0 || min > count || max > count) {
                Toast.makeText(mContext, getResources().getString(R.string.min_max_range_n_m, 0, count),
                    Toast.LENGTH_SHORT).show();
                return false;
            } else if (min != 0 && max != 0 && min > max) {
                Toast.makeText(mContext, getResources().getString(R.string.min_max_range_n_m, 0, count),
                        Toast.LENGTH_SHORT).show();
                return false;
            }else{
                // Written only after both checks pass, max first and then min.
                common.setMax(max);
                common.setMin(min);
            }
            return true;
        }

        /**
         * Requires edit_min_max to be inflated into the layout first; the fields show the stored
         * numbers as text.
         */
        private void onDisplayMinMax(LinearLayout layout, Common common) {
            EditText editMax = (EditText)layout.findViewById(R.id.edit_max);
            EditText editMin = (EditText)layout.findViewById(R.id.edit_min);

            editMax.setText(String.valueOf(common.getMax()));
            editMin.setText(String.valueOf(common.getMin()));
        }
        /**
         * Localized type label for an add-answer button id; any other id gives an empty string.
         */
        private String getAnswerTypeName(int viewID) {
            String answerType;

            switch (viewID) {
                case R.id.button_addnew_textanswer:
                    answerType = mContext.getString(R.string.text);
                    break;
                case R.id.button_addnew_numanswer:
                    answerType = mContext.getString(R.string.num);
                    break;
                case R.id.button_addnew_pnameanswer:
                    answerType = mContext.getString(R.string.pname);
                    break;
                case R.id.button_addnew_uidrefanswer:
                    answerType = mContext.getString(R.string.uid);
                    break;
                case R.id.button_addnew_codeanswer:
                    answerType = mContext.getString(R.string.code);
                    break;
                case R.id.button_addnew_datetimeanswer:
                    answerType = mContext.getString(R.string.datetime);
                    break;
                case R.id.button_addnew_dateanswer:
                    answerType = mContext.getString(R.string.date);
                    break;
                case R.id.button_addnew_timeanswer:
                    answerType = mContext.getString(R.string.time);
                    break;
                case R.id.button_addnew_audioanswer:
                    answerType = mContext.getString(R.string.audio);
                    break;
                case R.id.button_addnew_imageanswer:
                    answerType = mContext.getString(R.string.image);
                    break;
                case R.id.button_addnew_calanswer:
                    answerType = mContext.getString(R.string.calculation);
                    break;
                case R.id.button_addnew_waveformanswer:
                    answerType = mContext.getString(R.string.waveform);
                    break;
                default:
                    answerType = "";
                    break;
            }

            return answerType;
        }

        /**
         * Localized label for a type string as returned by getType; unknown strings give an empty
         * label, and a null string makes the switch throw NullPointerException.
         */
        private String getAnswerTypeName(String type){
            String answerType;
            switch (type){
                case "text":
                    answerType = mContext.getString(R.string.text);
                    break;
                case "num":
                    answerType = mContext.getString(R.string.num);
                    break;
                case "pname":
                    answerType = mContext.getString(R.string.pname);
                    break;
                case "uidref":
                    answerType = mContext.getString(R.string.uid);
                    break;
                case "code":
                    answerType = mContext.getString(R.string.code);
                    break;
                case "datetime":
                    answerType = mContext.getString(R.string.datetime);
                    break;
                case "date":
                    answerType = mContext.getString(R.string.date);
                    break;
                case "time":
                    answerType = mContext.getString(R.string.time);
                    break;
                case "audio":
                    answerType = mContext.getString(R.string.audio);
                    break;
                case "waveform":
                    answerType = mContext.getString(R.string.waveform);
                    break;
                case "image":
                    answerType = mContext.getString(R.string.image);
                    break;
                case "cal":
                    answerType = mContext.getString(R.string.calculation);
                    break;
                default:
                    answerType = "";
                    break;
            }
            return answerType;
        }
	}

    /**
     * Carries a waveform file, the list it is shown in, its uid and its answer between the
     * get-data button, the host Activity and the later update call. The file need not exist when
     * the context is created.
     */
    public class WaveformContext {
        File mWaveformFile;
        LinearLayout mWaveformLayout;
        String mWaveformUID;
        WaveformAnswer mWaveformAnswer;

        WaveformContext(File waveformFile, LinearLayout waveformListLayout, String waveformUID, WaveformAnswer waveformAnswer){
            this.mWaveformFile = waveformFile;
            this.mWaveformLayout = waveformListLayout;
            this.mWaveformUID = waveformUID;
            this.mWaveformAnswer = waveformAnswer;
        }
        /**
         * Leaves uid and answer null; update on an existing file and addWaveform dereference the
         * answer.
         */
        WaveformContext(File waveformFile, LinearLayout waveformListLayout){
            this.mWaveformFile = waveformFile;
            this.mWaveformLayout = waveformListLayout;
            this.mWaveformUID=null;
            this.mWaveformAnswer=null;
        }
        public WaveformAnswer getmWaveformAnswer(){
            return mWaveformAnswer;
        }
        public File getWaveformFile(){
            return mWaveformFile;
        }
        /**
         * Adds the waveform's button to the list and returns true, or a broken placeholder and
         * false when the file is missing. A null list layout returns false with nothing added.
         */
        public boolean update(){
            boolean ret=false;
            if(mWaveformLayout != null){
                // A null or missing file gets a placeholder that is not registered with the
                // answer.
                if(mWaveformFile == null || mWaveformFile.exists()== false){
                    Button tv = new Button(mContext);
                    tv.setText(String.format("Broken Waveform"));
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_broken_image, 0, 0, 0);
                    mWaveformLayout.addView(tv);
                }else{
                    Question question = mWaveformAnswer.getQuestion();
                    // With a question max of 1, sibling answers are cleared before this waveform
                    // is shown.
                    if (question.getMax() == 1) {
                        mQuestionListAdapter.clearOtherAnswers(question, mWaveformAnswer);
                    }
                    mWaveformLayout.addView(createWaveformView());
                    ret=true;
                    if(mWaveformAnswer!=null) {
                        // The uid is registered with the answer's default MIME type only when not
                        // already contained, so repeated updates do not list it twice.
                        if (mWaveformUID != null) {
                            if (!mWaveformAnswer.contains(mWaveformUID)) {
                                mWaveformAnswer.addWaveformFile(mWaveformUID);
                                mWaveformAnswer.addMimeType(mWaveformAnswer.getDefaultMimeType());
                            }
                        }
                    }

                }
            }
            return ret;
        }
        /**
         * Registers the uid without the contains check that update makes, so calling both for one
         * uid lists it twice.
         */
        public void addWaveform(String waveformUID){
            mWaveformAnswer.addWaveformFile(waveformUID);
            mWaveformAnswer.addMimeType(mWaveformAnswer.getDefaultMimeType());
        }

        /**
         * Builds a button tagged with a one-entry map whose key records whether this waveform is
         * new. The file name without .xml is compared with the answer's values: abc.xml counts as
         * listed if abc is a value. An unlisted file in edit mode gets editModeNewWaveform, which
         * getTagFile and the long-press delete treat as removable.
         */
        private Button createWaveformView(){
            final Button waveformView = new Button(mContext, null, android.R.attr.borderlessButtonStyle);
            waveformView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_waveform, 0, 0, 0);
            waveformView.setText(R.string.waveform);
            HashMap<String, File> waveformInfoMap = new HashMap<String, File>();

            // 값 목록에 없는 파형은 편집모드일 때만 editModeNewWaveform으로 태그
            if(!this.mWaveformAnswer.getValueList(null).contains
                    (this.mWaveformFile.getName().replace(".xml",""))){
                if(mEditMode) {
                    waveformInfoMap.put("editModeNewWaveform", this.mWaveformFile);
                } else {
                    waveformInfoMap.put("defaultModeNewWaveform", this.mWaveformFile);
                }
            }else{
               waveformInfoMap.put("defaultModeNewWaveform", this.mWaveformFile);
            }
            waveformView.setTag(waveformInfoMap);

            waveformView.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Opens the matching device activity in view mode with the file's path and
                    // name; an activity class matching neither of the two known class-name
                    // fragments does nothing.
                    Intent intent = null;
                    if(mWaveformAnswer.getActivityClass().contains("HealForceActivity")){
                        intent = new Intent(mContext.getApplicationContext(), HealForceActivity.class);
                    }else if(mWaveformAnswer.getActivityClass().contains("ECG_PM10Activity")){
                        intent = new Intent(mContext.getApplicationContext(), ECG_PM10Activity.class);
                    }else{
                        return;
                    }
                    HashMap<String,File> waveformInfoMap=(HashMap<String, File>)waveformView.getTag();

                    // The tag map has exactly one entry, so its first key is the one set above.
                    String key=waveformInfoMap.keySet().iterator().next();
                    intent.putExtra("xml_path",waveformInfoMap.get(key).getAbsolutePath());
                    intent.putExtra("xml_name",waveformInfoMap.get(key).getName().replaceAll(".xml",""));
                    // 보기 모드로 Activity를 연다
                    intent.putExtra("data_type", "ECG_VIEW_MODE");
                    mContext.startActivity(intent);
                }
            });

            waveformView.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    HashMap<String,File> waveformInfoMap=null;
                    if(v.getTag()!=null) {
                        waveformInfoMap = (HashMap<String,File>)v.getTag();
                    }
                    final HashMap<String,File> map=waveformInfoMap;
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.msg_title_delete)
                            .setMessage(R.string.msg_delete)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // 편집모드에서 새로 추가된 파형이거나 편집모드가 아니면 파일도 삭제
                                    if(map.containsKey("editModeNewWaveform") || !mEditMode) {
                                        mWaveformFile.delete();
                                    }
                                    // In edit mode a waveform already in the answer loses only its
                                    // button and uid; its file stays on disk.
                                    mWaveformLayout.removeView(waveformView);
                                    mWaveformAnswer.removeWaveformFile(mWaveformUID);
                                    Toast.makeText(mContext, R.string.msg_complete_delete, Toast.LENGTH_SHORT).show();
                                }
                            }).setNegativeButton(R.string.btn_no, null)
                            .show();
                    return true;
                }
            });

            // Registered so clearOtherAnswers can remove this button and, through its tag, decide
            // whether to delete the file.
            mWaveformAnswer.addExtraObject(waveformView);
            return waveformView;
        };
    }

    /**
     * Links an image answer to its thumbnail list. It has two forms: a single captured file with
     * its uid for the camera path, read by update, and a list form filled by the host for external
     * activities, read by updateList.
     */
    public class ImageAnswerContext {
        File mImageFile;
        LinearLayout mImageListLayout;
        String mImageUID;
        ImageAnswer mImageAnswer;
        List<String> mImageUIDList;
        List<File> mImageFileList;

        /**
         * List form: file and uid are null and the lists start empty until the host sets them.
         */
        ImageAnswerContext(LinearLayout imageListLayout, ImageAnswer answer) {
            mImageListLayout = imageListLayout;
            mImageAnswer = answer;
            mImageFileList = new ArrayList<File>();
            mImageUIDList = new ArrayList<String>();
            mImageFile = null;
            mImageUID = null;
        }

        /**
         * Single-file form: the lists stay null, so updateList returns false for it.
         */
        ImageAnswerContext(File imageFile, LinearLayout imageListLayout, String imageUID, ImageAnswer answer) {
            mImageFile = imageFile;
            mImageListLayout = imageListLayout;
            mImageUID = imageUID;
            mImageAnswer = answer;
        }

        public File getImageFile() {
            return mImageFile;
        }

        public String getImageUID() {
            return mImageUID;
        }

        /**
         * The host must set files and uids as equal-length lists paired by index; updateList
         * rejects a length mismatch.
         */
        public boolean setImageFileList(List<File> imageFileList){
            mImageFileList = imageFileList;
            return true;
        }

        public boolean setImageUIDList(List<String> imageUIDList){
            mImageUIDList = imageUIDList;
            return true;
        }

        public ImageAnswer getImageAnswer() {
            return mImageAnswer;
        }

        /**
         * Shows one file and returns true, or returns false with nothing shown when the list
         * layout is null.
         */
        public boolean update() {
            if (mImageListLayout == null) {
                return false;
            }

            // A null or missing file adds a broken-image button to layout_images and returns false
            // without registering anything.
            if (mImageFile == null || !mImageFile.exists()) {
                Button btnImage = new Button(mContext);
                btnImage.setText(R.string.broken_image);
                btnImage.setHeight(200);
                btnImage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_broken_image, 0, 0, 0);
                ((LinearLayout) mImageListLayout.findViewById(R.id.layout_images)).addView(btnImage);
                return false;
            }

            Question question = mImageAnswer.getQuestion();
            // With a question max of 1, sibling answers are cleared before this image is added.
            if(question.getMax() == 1) {
                mQuestionListAdapter.clearOtherAnswers(question,mImageAnswer);
            }

            // The MIME type comes from the file extension, with image/jpeg as the fallback.
            String mimeType = FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(mImageFile.getPath()));
            if (StringUtil.isEmpty(mimeType)) {
                // set mimeType to "image/jpeg" if null
                mimeType = "image/jpeg";
            }

            // Images get a thumbnail in layout_images, DICOM files a plain labelled button in
            // layout_dicom; other MIME types show nothing, though the uid is still registered
            // below.
            if (mimeType.contains("image/")) {
                Bitmap bitmap = ImageUtil.createBitmap(mImageFile.getAbsolutePath(), 8);
                bitmap = ImageUtil.rotateBitmap(mImageFile.getAbsolutePath(), bitmap);
                bitmap = ImageUtil.resizeBitmapFixedHeight(bitmap, 200);
                LinearLayout imageListLayout = (LinearLayout) mImageListLayout.findViewById(R.id.layout_images);
                imageListLayout.addView(createImageView(bitmap, mImageFile, mImageUID));
            } else if (mimeType.equals("application/dicom")) {
                Button btnImage = new Button(mContext);
                btnImage.setText(R.string.dicom);
                btnImage.setHeight(200);
                ((LinearLayout) mImageListLayout.findViewById(R.id.layout_dicom)).addView(btnImage);
            }

            // The uid is registered once with its MIME type; a context without a uid registers
            // nothing.
            if (mImageAnswer != null && mImageUID != null) {
                if (mImageAnswer.contains(mImageUID)) {
                    // do not add same image twice
                } else {
                    mImageAnswer.addImageFile(mImageUID);
                    mImageAnswer.addMimeType(mimeType);
                }
            }

            return true;
        }

        /**
         * Shows the host-supplied files. Files and uids are paired by index; a failed decode skips
         * the thumbnail but still registers the uid. Example: three files with two uids return
         * false and add nothing.
         */
        public boolean updateList() {
            if (mImageListLayout == null) {
                return false;
            }
            else{
                Question question = mImageAnswer.getQuestion();
                if(question.getMax() == 1) {
                    mQuestionListAdapter.clearOtherAnswers(question,mImageAnswer);
                }
            }
            // The sibling clearing above has already happened even when this check fails.
            if (mImageFileList == null || mImageUIDList == null || mImageFileList.size() != mImageUIDList.size()) {
                return false;
            }

            for(int i = 0; i < mImageFileList.size(); i++){
                // This local shadows the field of the same name for the loop.
                String mImageUID = mImageUIDList.get(i);
                String path = mImageFileList.get(i).getAbsolutePath();

                Bitmap bitmap = ImageUtil.createBitmap(path, 8);
                bitmap = ImageUtil.rotateBitmap(path, bitmap);
                bitmap = ImageUtil.resizeBitmapFixedHeight(bitmap, 100);
                // Thumbnails in list form go straight into the list layout given to the
                // constructor, not into its layout_images child that update uses.
                if (bitmap != null) {
                    ImageView imageView = createImageView(bitmap, mImageFileList.get(i), mImageUID);
                    mImageListLayout.addView(imageView);
                }

                // MIME type is derived only for uids not yet contained, with the same image/jpeg
                // fallback as update.
                if (mImageAnswer.contains(mImageUID)) {
                    // do not add same image twice
                }
                else{
                    String mimeType = FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(path));
                    if (StringUtil.isEmpty(mimeType)) {
                        mimeType = "image/jpeg";
                    }
                    mImageAnswer.addImageFile(mImageUID);
                    mImageAnswer.addMimeType(mimeType);
                }
            }

            return true;
        }


        /**
         * Wraps a thumbnail with view and delete actions. Only images not yet among the answer's
         * values (file name minus .jpg) get a tag map; already-listed images carry no tag, so
         * getTagFile returns null for them and clearing keeps their files.
         */
        private ImageView createImageView(Bitmap bitmap, final File imageFile, final String imageUID) {
            final ImageView imageView = new ImageView(mContext);
            imageView.setPadding(10, 0, 10, 0);

            imageView.setImageBitmap(bitmap);
            if(mImageAnswer.getValueList(null).contains(imageFile.getName().replace(".jpg",""))){
                // already part of the answer
            }
            else{
                final HashMap<String, File> imageEditMode = new HashMap<String, File>();
                if(mEditMode) {
                    imageEditMode.put("editModeNewImage", imageFile);
                }
                else{
                    imageEditMode.put("defaultModeNewImage", imageFile);
                }
                imageView.setTag(imageEditMode);
            }


            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens the file in an image viewer through an ACTION_VIEW intent with a
                    // file Uri.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri imageFileUri = Uri.fromFile(imageFile);
                    intent.setDataAndType(imageFileUri, "image/*");
                    mContext.startActivity(intent);
                }
            });

            imageView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Untagged thumbnails give a null map here, which the check below handles.
                    final HashMap<String, File> imageEdit = v.getTag()!=null?(HashMap<String, File>) v.getTag():null;
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.msg_title_delete)
                            .setMessage(R.string.msg_delete)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Deletes the file when it is tagged as added during edit, or
                                    // when not editing; in edit mode an untagged, already-listed
                                    // image keeps its file.
                                    if((imageEdit!=null && imageEdit.containsKey("editModeNewImage"))  || !mEditMode){
                                        imageFile.delete();
                                        Log.d(TAG,"delete image file: "+imageUID);
                                    }
                                    // Removal looks in layout_images, where update places
                                    // thumbnails.
                                    LinearLayout lin = ((LinearLayout) mImageListLayout.findViewById(R.id.layout_images));
                                    lin.removeView(v);
                                    mImageAnswer.removeImageFile(imageUID);
                                    Toast.makeText(mContext, R.string.msg_complete_delete, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(R.string.btn_no, null)
                            .show();
                    return true;
                }
            });
            mImageAnswer.addExtraObject(imageView);
            return imageView;
        }

    }

    //AUDIO
    public class AudioAnswerContext{
        File mAudioFile;
        LinearLayout mAudioListLayout;
        String mAudioUID;
        AudioAnswer mAudioAnswer;

        AudioAnswerContext(File audioFile, LinearLayout audioListLayout, String audioUID, AudioAnswer audioAnswer) {
            mAudioFile = audioFile;
            mAudioListLayout = audioListLayout;
            mAudioUID = audioUID;
            mAudioAnswer = audioAnswer;
        }

        /**
         * Leaves uid and answer null; update on an existing file, addAudio and createAudioView
         * read the answer.
         */
        AudioAnswerContext(File audioFile, LinearLayout audioListLayout) {
            mAudioFile = audioFile;
            mAudioListLayout = audioListLayout;
            mAudioUID = null;
            mAudioAnswer = null;
        }

        public File getAudioFile() {
            return mAudioFile;
        }
        /**
         * Lets the host point the context at a different file; update and addAudio read whichever
         * file is set last.
         */
        public void setAudioFile(File mediaFile) {
             mAudioFile =mediaFile;
        }
        public AudioAnswer getAudioAnswer() {
            return mAudioAnswer;
        }
        public void setAudioUID(String uid){ mAudioUID = uid; }

        /**
         * Adds a playable clip button and returns true, or a broken placeholder and false when the
         * file is missing; a null list layout returns false.
         */
        public boolean update() {
            if (mAudioListLayout == null) return false;
            if (mAudioFile == null || !mAudioFile.exists()) {
                Log.d(TAG,"update: file path: "+mAudioFile.getAbsolutePath()+", file name: "+mAudioFile.getName());
                Button btnAudio = new Button(mContext);
                btnAudio.setText(String.format("Broken Audio"));
                btnAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_broken_audio, 0, 0, 0);
                mAudioListLayout.addView(btnAudio);
                return false;
            }

            // With a question max of 1, sibling answers are cleared before the clip is added.
            final Question question = mAudioAnswer.getQuestion();
            if(question.getMax() == 1) {
                mQuestionListAdapter.clearOtherAnswers(question,mAudioAnswer);
            }

            // getDuration gives milliseconds; it stays 0 when MediaPlayer cannot open the file,
            // and the player is released right after.
            MediaPlayer mediaPlayer = MediaPlayer.create(mContext, Uri.fromFile(mAudioFile));
            int playTimeSeconds = 0;
            if (mediaPlayer != null) {
                playTimeSeconds = mediaPlayer.getDuration();
                mediaPlayer.release();
            }
            mAudioListLayout.addView(createAudioView(playTimeSeconds));

            // The uid is registered once, with audio/3gp when the extension yields no MIME type.
            if (mAudioAnswer != null && mAudioUID != null) {
                if (mAudioAnswer.contains(mAudioUID)) {
                    // do not add same audio twice
                } else {
                    String mimeType = FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(mAudioFile.getPath()));
                    if (StringUtil.isEmpty(mimeType)) {
                        mimeType = "audio/3gp";
                    }
                    mAudioAnswer.addAudioFile(mAudioUID);
                    mAudioAnswer.addMimeType(mimeType);
                }
            }
            return true;
        }

        /**
         * Registers a uid without the contains check used by update; the MIME type comes from the
         * current file's extension.
         */
        public void addAudio(String uid){
            String mimeType = FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(mAudioFile.getPath()));
            if (StringUtil.isEmpty(mimeType)) {
                mimeType = "audio/3gp";
            }
            mAudioAnswer.addAudioFile(uid);
            mAudioAnswer.addMimeType(mimeType);
        }

        /**
         * The label divides milliseconds by 1000, so 12345 shows 12.3 sec. The tag map's key marks
         * the clip's state: a clip already among the answer's values gets EDIT_MODE, VIEW_MODE or
         * defaultModeNewAudio by mode; a new one gets editModeNewAudio in edit mode, otherwise
         * defaultModeNewAudio.
         */
        private Button createAudioView(int playTimeMiliseconds){
            final Button audioView = new Button(mContext, null, android.R.attr.borderlessButtonStyle);
            audioView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);
            audioView.setText(String.format("%.1f sec", playTimeMiliseconds / 1000.0));
            final HashMap<String, File> audioEditMode= new HashMap<String, File>();
            String newAudioFileName;
            if(mAudioAnswer.getActivityClass().contains("FetalDopplerActivity")){
                newAudioFileName = mAudioFile.getName().replace(".wav","");
            }
            else{
                newAudioFileName = mAudioFile.getName().replace(".3gp","");
            }
            // The extension stripped before this comparison is .wav for a FetalDopplerActivity
            // class and .3gp otherwise.
            if(mAudioAnswer.getValueList(null).contains(newAudioFileName)){
                if(mEditMode) {
                    audioEditMode.put("EDIT_MODE", mAudioFile);
                }
                else if(mViewMode){
                    audioEditMode.put("VIEW_MODE", mAudioFile);
                }
                else{
                    audioEditMode.put("defaultModeNewAudio", mAudioFile);
                }
            }
            else{
                if(mEditMode){
                    audioEditMode.put("editModeNewAudio", mAudioFile);
                }
                else{
                    audioEditMode.put("defaultModeNewAudio", mAudioFile);
                }
            }
            audioView.setTag(audioEditMode);
            audioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A host implementing OnEditAudioListener handles playback itself; otherwise
                    // AudioEditActivity opens in view mode with the clip's folder, its name
                    // without extension and the extension to use.
                    if (mContext instanceof OnEditAudioListener) {
                        OnEditAudioListener listener = (OnEditAudioListener) mContext;
                        listener.onEditAudio(v, AudioAnswerContext.this);
                    } else {
                        Intent intent;
                        intent = new Intent(mContext.getApplicationContext(), AudioEditActivity.class);
                        final HashMap<String, File> audioEditMode = audioView.getTag()!=null?(HashMap<String, File>) audioView.getTag():null;
                        String keyFirst= audioEditMode.keySet().iterator().next();
                        if(mAudioAnswer.getActivityClass().contains("FetalDopplerActivity")){
                            intent.putExtra("file_ext", ".wav");
                        }
                        else{
                            intent.putExtra("file_ext", ".3gp");
                        }
                        intent.putExtra("RESULT_DIR", audioEditMode.get(keyFirst).getParent() +"/");
                        intent.putExtra("NEW_FILE_NAME", audioEditMode.get(keyFirst).getName().replaceAll(".3gp", "").replace(".wav", ""));
                        intent.putExtra("MODE", "VIEW_MODE");
                        mContext.startActivity(intent);
                    }
                }
            });

            audioView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final HashMap<String, File> audioEdit = v.getTag()!=null?(HashMap<String, File>) v.getTag():null;
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.msg_title_delete)
                            .setMessage(R.string.msg_delete)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Same rule as images and waveforms: only a clip added in this
                                    // edit, or any clip outside edit mode, has its file deleted.
                                    if(audioEdit.containsKey("editModeNewAudio") || !mEditMode){
                                        Log.d(TAG,"createAudioView: EditMode delete Audio (real) "+mAudioFile.getName());
                                        mAudioFile.delete();
                                       }
                                    mAudioListLayout.removeView(audioView);
                                    mAudioAnswer.removeAudioFile(mAudioUID);
                                    Toast.makeText(mContext, R.string.msg_complete_delete, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(R.string.btn_no, null)
                            .show();
                    return true;
                }
            });

            // Registered so clearOtherAnswers can remove the button and decide by its tag whether
            // to delete the file.
            mAudioAnswer.addExtraObject(audioView);
            return audioView;
        }

        /**
         * Finds the button by an equal tag map: HashMap and File equality compare contents, so a
         * new map with the same key and file matches. Example: EDIT_MODE with x.3gp matches the
         * button tagged that way and removes uid x from the answer.
         */
        public  void removeAudioView(String editMode, File file){
            HashMap<String, File> editModeUpDelAudio  = new HashMap<String, File>();
            editModeUpDelAudio.put(editMode, file);
            // The search covers this whole form, so a clip shown under another answer with an
            // equal tag would also match.
            if(QAFormView.this.findViewWithTag(editModeUpDelAudio)!=null){
                mAudioListLayout.removeView( QAFormView.this.findViewWithTag(editModeUpDelAudio));
            }
            // The uid is removed even when no button matched.
            mAudioAnswer.removeAudioFile(file.getName().replaceAll(".3gp", "").replace(".wav", ""));
        }
    }

    /**
     * Adapter whose rows are Questions and QuestionSetTitle headers; getView builds all widgets
     * itself and reads the enclosing view's mode flags.
     */
    class QuestionListAdapter extends ArrayAdapter<Question> {
        Context mContext;
        /**
         * Set through showWarning; while on, getView paints incomplete questions with the warning
         * color.
         */
        boolean mWarning = false;
        /**
         * Clearing resets sibling EditTexts, whose watchers call clearOtherAnswers again; this
         * flag makes those nested calls return at once.
         */
        private boolean mClearingInProgress = false;


        QuestionListAdapter(Context context) {
            super(context, R.layout.question, R.id.text_question_title);
            mContext = context;
        }

        public void showWarning(boolean show) {
            mWarning = show;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position as the type keeps recycled views per position, so a
            // convertView passed in was built for the same row and already carries its design
            // controls when design mode was on at inflation.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1000;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Question question = getItem(position);

            // Header rows are inflated fresh on each call and never recycled.
            if (question instanceof QuestionSetTitle) {
                QuestionSetTitle documentSetTitle = (QuestionSetTitle) question;
                LinearLayout questionLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.view_question_set_title, parent, false);
                TextView titleView = (TextView) questionLayout.findViewById(R.id.text_docset_title);
                TextView createdDttmView = (TextView) questionLayout.findViewById(R.id.text_docset_created_dttm);
                // Status T shows the title in red.
                if (documentSetTitle.getmStatus().equals("T")) {
                    titleView.setTextColor(0xffff0000);
                }
                titleView.setText(((QuestionSetTitle) question).getmTitle());
                createdDttmView.setText(((QuestionSetTitle) question).getmCreatedDttm());
                return questionLayout;
            }

            else {
                LinearLayout questionLayout = null;
                // Inflated once per position; in design mode the design controls go in at index 1
                // only here, so switching modes needs a new adapter, which setQuestionSet
                // provides.
                if (convertView == null) {
                    questionLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.question, parent, false);
                    if (mDesignMode) {
                        LinearLayout questionDesignLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.design_question, null);
                        questionLayout.addView(questionDesignLayout, 1);
                    }
                    convertView = questionLayout;
                } else {
                    questionLayout =(LinearLayout) convertView;
                }

                TextView questionTitle = (TextView)questionLayout.findViewById(R.id.text_question_title);



                QuestionSet questionSet = question.getQuestionSet();
                // The number comes from the question's index in its own set, not the row position:
                // in multi-set mode numbering restarts per set, and with hasValue filtering a set
                // whose second and fifth questions are answered shows Q2 and Q5. An asterisk marks
                // questions with min above 0.
                int tmpPosBuf = questionSet.getQuestionList().indexOf(question);
                questionTitle.setText(((question.getMin() > 0) ? "*" : "") + String.format("Q%d. %s", tmpPosBuf + 1, question.getDisplay(mLanguageCode)));

                LinearLayout answerLayout = (LinearLayout) questionLayout.findViewById(R.id.layout_answer_list);
                // Disabled questions keep their row but hide the answers with INVISIBLE, which
                // keeps their space.
                if(question.isEnabled()) {
                    answerLayout.setVisibility(View.VISIBLE);
                    // Answer widgets are rebuilt on every bind; edits are already in the model, so
                    // the rebuilt inputs show current values.
                    updateAnswerList(question, answerLayout);
                }
                else {
                    answerLayout.setVisibility(View.INVISIBLE);
                }

                if (mWarning) {
                    // 1 is the complete case; any other result shows the question's error message
                    // on the warning color.
                    switch (question.isCompleted()) {
                        case 1: // valid answer
                            questionLayout.findViewById(R.id.text_validation).setVisibility(View.GONE);
                            // Color 0 is transparent, removing a warning color left on this
                            // recycled row.
                            questionLayout.setBackgroundColor(0);
                            break;
                        default:{
                            questionLayout.findViewById(R.id.text_validation).setVisibility(View.VISIBLE);
                            ((TextView) questionLayout.findViewById(R.id.text_validation)).setText(question.getQuestionErrorMsg());
                            questionLayout.setBackgroundColor(getResources().getColor(R.color.colorWarning));
                        }

                    }
                }
                else {
                    questionLayout.findViewById(R.id.text_validation).setVisibility(View.GONE);
                    questionLayout.setBackgroundColor(0);
                }

                if (mDesignMode) {
                    LinearLayout questionDesignLayout = (LinearLayout) questionLayout.findViewById(R.id.layout_design_question);
                    updateQuestionInfo(question, questionDesignLayout);

                    // A fresh handler per bind carries this question into the dialogs.
                    DesignHandler designHandler = new DesignHandler(question);
                    questionDesignLayout.findViewById(R.id.button_edit_question).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_remove_question).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_change_order_question).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_textanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_uidrefanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_codeanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_datetimeanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_dateanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_timeanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_audioanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_waveformanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_imageanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_numanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_pnameanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_calanswer).setOnClickListener(designHandler);
                }

                // A tap on a row redraws the visible rows, so enabled state and warnings are
                // rechecked after answers change elsewhere.
                questionLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyDataSetChanged();
                    }
                });

                return convertView;
            }
        }

        /**
         * Summary text is the question's toString plus one display entry per language. Example:
         * toString X with display map en to Age gives X / display[en]=Age.
         */
        private void updateQuestionInfo(Question question, LinearLayout questionDesignLayout) {
            TextView textView = (TextView)questionDesignLayout.findViewById(R.id.text_design_question_info);
            String properties = question.toString();

            StringBuffer buf = new StringBuffer();
            buf.append(properties);
            for ( Map.Entry<String, String> entry : question.getDisplayMap().entrySet() ) {
                String extra = " / display["+entry.getKey()+"]="+entry.getValue();
                buf.append(extra);
                properties = String.valueOf(buf);
            }
            textView.setText(properties);
        }

        /**
         * Clears the container and lays out each answer by concrete type; an answer whose class is
         * not listed adds nothing.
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
         * For a single-answer question, wipes every answer but the given one: clears its data,
         * unchecks checkboxes, empties text fields, and removes image and button views, deleting a
         * view's file when getTagFile allows.
         */
        private void clearOtherAnswers(Question question, Answer thisAnswer) {
            if (mClearingInProgress) return;

            mClearingInProgress = true;
            // Answers are compared with equals, so only the given answer itself is spared.
            for (Answer answer : question.getAnswerList()) {
                if (answer.equals(thisAnswer)) continue;

                answer.clearData();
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
                        File imageFile = getTagFile(imageView.getTag());
                        if (imageFile != null && imageFile.exists()) {
                            imageFile.delete();
                        }
                    } else if (object instanceof Button) {
                        Button button = (Button) object;
                        LinearLayout parent = (LinearLayout) (button.getParent());
                        parent.removeView(button);
                        File audioFile = getTagFile(button.getTag());
                        if (audioFile != null && audioFile.exists()) {
                            audioFile.delete();
                        }
                    }
                }
                // Image and audio answers then forget their widget list, since those views were
                // just removed.
                if (answer instanceof ImageAnswer || answer instanceof AudioAnswer) {
                    answer.clearExtraObjects();
                }
            }
            mClearingInProgress = false;
        }

        /**
         * Picks the file a view may delete. A File tag is returned as is. For a map, the first
         * File value qualifies outside edit mode; in edit mode only keys starting with editModeNew
         * do. Example: in edit mode {EDIT_MODE=f} gives null and {editModeNewAudio=f} gives f.
         */
        private File getTagFile(Object tag) {
            if (tag instanceof File) return (File) tag;
            if (tag instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) tag).entrySet()) {
                    // Same rule as the long-click delete: in edit mode only files added in this
                    // edit are deleted.
                    if (entry.getValue() instanceof File
                            && (!mEditMode || String.valueOf(entry.getKey()).startsWith("editModeNew"))) {
                        return (File) entry.getValue();
                    }
                }
            }
            return null;
        }

        /**
         * One text row per value slot.
         */
        private void layoutTextAnswers(LinearLayout answerLayout, TextAnswer textAnswer) {
            for (int i = 0; i < textAnswer.getValueCount(); i++) {
                LinearLayout textAnswerLayout =
                        (LinearLayout) mLayoutInflater.inflate(R.layout.answer_text, null);
                answerLayout.addView(textAnswerLayout);

                TextView valueIndex = (TextView) textAnswerLayout.findViewById(R.id.text_value_index);
                // The index label appears only when there are several slots.
                if (textAnswer.getValueCount() > 1) {
                    valueIndex.setText(String.format("A: (%d)", i + 1));
                }

                int rows = textAnswer.getRows();

                EditText textValue = (EditText) textAnswerLayout.findViewById(R.id.edit_text_value);
                // More than one row switches to a multi-line box with top-left text, vertical
                // scrolling and the given number of lines; the large max-lines value lets it grow.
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

                // Registered so clearOtherAnswers can empty it.
                textAnswer.addExtraObject(textValue);

                textValue.setText(textAnswer.getTextValue(i));
                String hint = textAnswer.getDisplay(mLanguageCode);
                if (!hint.isEmpty()) {
                    textValue.setHint(hint);
                }

                // A maximum length of 0 or less applies no limit.
                if (textAnswer.getMaxLength() > 0) {
                    textValue.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(textAnswer.getMaxLength())});
                }
                // The watcher is added after setText, so loading the stored value does not clear
                // sibling answers or rewrite the model.
                textValue.addTextChangedListener(new TextAnswerWatcher(textAnswer, i));

                // The read button shows whenever an activity class is set, but gets a click
                // handler only in fill mode.
                String activityClass = textAnswer.getActivityClass();
                if (!StringUtil.isEmpty(activityClass)) {
                    textAnswerLayout.findViewById(R.id.button_get_text_data)
                                .setVisibility(View.VISIBLE);
                    // The Context must implement ITextAnswerReader when this button is pressed.
                    if (!mDesignMode && !mViewMode) {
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
                    // A null key listener stops keyboard input while the text stays displayed.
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

        /**
         * Numeric rows: the watcher parses each edit into a BigDecimal.
         */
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
                BigDecimal num = numAnswer.getNumValue(i);
                // A value not yet entered shows as an empty field rather than the text null.
                numValue.setText(num != null? num.toString():"");

                Spinner unitSpin = (Spinner) numAnswerLayout.findViewById(R.id.spinner_num_unit);
                TextView unitText = (TextView) numAnswerLayout.findViewById(R.id.text_num_unit);

                // Added after setText for the same reason as in layoutTextAnswers.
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

                // Unit display: view mode shows the default unit as text; a default with no extra
                // units also shows as text; extra units give a spinner with the default first; no
                // units at all hide the spinner.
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
                    // The default goes first only when it has a code, so the spinner index maps
                    // straight into unitList.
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
                    // Spinners report their initial selection once laid out, so outside design
                    // mode the first entry is written back as the default unit; with no default
                    // set, that promotes the first extra unit. Example: default kg with extra g
                    // lists kg, g, and choosing g makes g the default.
                    unitSpin.setSelection(0);
                    unitSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (view != null) {
                                Unit selectedUnit = unitList.get(position);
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

        private void updateUnitInfo(Unit unit, LinearLayout answerLayout, NumAnswer numAnswer) {
            LinearLayout answerUnitDesignLayout =
                    (LinearLayout) mLayoutInflater.inflate(R.layout.design_unit, null);
            // Design row per extra unit, placed after the answer's design strip; both buttons
            // carry the Unit in their tag and a handler holding the NumAnswer.
            answerLayout.addView(answerUnitDesignLayout);

            TextView unitInfoLayout =
                    (TextView) answerUnitDesignLayout
                            .findViewById(R.id.layout_design_answer_num_unit_info);
            unitInfoLayout.setText(unit.toString());

            ImageButton editAnswerUnitButton =
                    (ImageButton) answerUnitDesignLayout.findViewById(R.id.button_edit_unit);
            // The tag is how the unit dialogs know which Unit to edit or remove.
            editAnswerUnitButton.setTag(unit);
            editAnswerUnitButton.setOnClickListener(new DesignHandler(numAnswer));

            ImageButton removeAnswerUnitButton =
                    (ImageButton) answerUnitDesignLayout.findViewById(R.id.button_remove_unit);
            removeAnswerUnitButton.setTag(unit);
            removeAnswerUnitButton.setOnClickListener(new DesignHandler(numAnswer));
        }

        /**
         * UID references reuse the text row layout.
         */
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
                // View mode disables the field outright; fill mode adds an inline watcher after
                // setText.
                if (mViewMode) { // Preview mode
                    editUIDRefValue.setEnabled(false);
                } else {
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
                            // With max 1, editing this field clears the question's other answers
                            // before storing the text.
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

        /**
         * Person-name rows: three fields per value slot. Each field's watcher writes all three
         * current texts, taking its own from the Editable, so any edit stores a complete name.
         */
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

                firstName.setText(pNameAnswer.getFirstName(i));
                middleName.setText(pNameAnswer.getMiddleName(i));
                lastName.setText(pNameAnswer.getLastName(i));

                // View mode disables the three fields and attaches no watchers.
                if (mViewMode) {
                    firstName.setEnabled(false);
                    middleName.setEnabled(false);
                    lastName.setEnabled(false);
                } else {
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
         * One checkbox per code answer, showing its localized display text.
         */
        private void layoutCodeAnswer(LinearLayout answerLayout, CodeAnswer codeAnswer) {
            LinearLayout codeAnswerLayout =
                    (LinearLayout) mLayoutInflater.inflate(R.layout.answer_code, null);
            answerLayout.addView(codeAnswerLayout);

            CheckBox codeSelect = (CheckBox) codeAnswerLayout.findViewById(R.id.check_code_select);
            codeAnswer.addExtraObject(codeSelect);

            codeSelect.setText(codeAnswer.getDisplay(mLanguageCode));
            codeSelect.setChecked(codeAnswer.isSelected());

            // View mode disables the checkbox, so the click listener attached next cannot fire.
            if (mViewMode) codeSelect.setEnabled(false);
            codeSelect.setOnClickListener(new CodeSelectListener(codeAnswer));

            if (mDesignMode) {
                onDisplayAnswerInfo(answerLayout, codeAnswer.toString(), codeAnswer);
            }
        }

		private void layoutDateTimeAnswers(LinearLayout answerLayout, final DateTimeAnswer dateTimeAnswer) {
			for(int i = 0 ; i < dateTimeAnswer.getValueCount() ; i++) {

				// Get layout object for the answer type, and add to view.
				LinearLayout dateTimeAnswerLayout = (LinearLayout) mLayoutInflater
						.inflate(R.layout.answer_datetime, null);
				answerLayout.addView(dateTimeAnswerLayout);

				// If there are multiple answer objects, prefix a number, starting from "1".
				TextView valueIndex = (TextView) dateTimeAnswerLayout.findViewById(R.id.text_value_index);
				if(dateTimeAnswer.getValueCount() > 1) {
					valueIndex.setText(String.format("A: (%d)", i + 1));
				}

				// A text entry box for the datetime.
				final EditText dateTimeValue = (EditText) dateTimeAnswerLayout.findViewById(R.id.edit_datetime_value);
				dateTimeAnswer.addExtraObject(dateTimeValue);

				// Set the edit box text to the current value, if available.
				dateTimeValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
				// The 16-character limit fits yyyy-MM-dd/HH:mm exactly, the form the picker and
				// the watcher produce.
				dateTimeValue.setText(dateTimeAnswer.getDateTimeValueToString(i));

				// Disable editing if viewing prior results.
				if(mViewMode) {
					dateTimeValue.setKeyListener(null);
				}

				// When the edit box text changes, parse the value back into the answer.
				final int dateTimeIndex = i;
				// Added after setText, so showing the stored value does not trigger clearing.
				dateTimeValue.addTextChangedListener(new DateTimeAnswerWatcher(dateTimeAnswer, dateTimeIndex, dateTimeValue));

				// Button to click for date/time picker tool.
				ImageButton buttonDateTimePicker = (ImageButton) dateTimeAnswerLayout.findViewById(
						R.id.button_datetime_picker);
				buttonDateTimePicker.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The pickers start at the stored value, or at the current time when none
						// is stored.
						Date currentDate = dateTimeAnswer.getDateTimeValue(dateTimeIndex);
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

								// The date is stored at once with the previous time of day;
								// choosing a time in the next picker stores the full value again.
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
												// setText runs DateTimeAnswerWatcher, which parses
												// the same text; the direct set after it stores the
												// Calendar value.
												dateTimeValue.setText(dateTime);

												// Set the new date/time value to answer object.
												dateTimeAnswer.setDateTimeValue(dateTimeIndex, calendar.getTime());
											}
										}, calendar.get(Calendar.HOUR_OF_DAY),
										calendar.get(Calendar.MINUTE), false);
								// The final false asks for a 12-hour picker even though the text
								// uses 24-hour HH:mm.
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
				// The 10-character limit fits yyyy-MM-dd.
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
						// The typed text decides where the picker opens; empty text opens at
						// today.
						String tempDate = dateValue.getText().toString();
						Calendar c = Calendar.getInstance();
						int year = c.get(Calendar.YEAR);
						int month = c.get(Calendar.MONTH);
						int day = c.get(Calendar.DAY_OF_MONTH);
						DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// DatePicker months count from 0, hence monthOfYear + 1 in the
								// text; setText runs the date watcher, and the parsed date is
								// stored as well.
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
							// Separators are stripped so only digits remain; the first four are
							// the year and the rest are split into month and day by length.
							tempDate = tempDate.replaceAll("(\\.|\\/|\\-)", "")
									.trim();
							// Work with a 1-based month while parsing the typed text.
							month++;
							if (tempDate.length() >= 4) {
								year = Integer.valueOf(tempDate.substring(0, 4));
								tempDate = tempDate.substring(4, tempDate.length());
								// Digits after the year decide month and day. One digit is the
								// month only. Two digits above 12, such as 13, become month 1 and
								// day 3. Three digits such as 715 read 71, above 12, so month 7
								// and day 15. Four digits split two and two.
								switch (tempDate.length()) {
								case 1:
									month = Integer.valueOf(tempDate.substring(0, 1));
									break;
								case 2:
									month = Integer.valueOf(tempDate.substring(0, 2));
									if (month > 12) {
										month = Integer
												.valueOf(tempDate.substring(0, 1));
										day = Integer.valueOf(tempDate.substring(1, 2));
									}
									break;
								case 3:
									month = Integer.valueOf(tempDate.substring(0, 2));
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
								// With fewer than four digits the whole text is the year, and
								// today's month and day are kept.
								year = Integer.valueOf(tempDate.substring(0, tempDate.length()));
							}
							// month was made 1-based above, so 1 is subtracted for the picker.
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
				// The 5-character limit fits HH:mm.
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
						// Opens at the stored time or now, in 12-hour mode; the chosen time is
						// written as HH:mm text and stored.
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

		/**
		 * Calculation rows: the result is computed when the row is built and again on each
		 * calculate press.
		 */
		private void layoutCalAnswers(LinearLayout answerLayout, final CalAnswer answer) {
			for(int i = 0 ; i < answer.getValueCount() ; i++) {

				// Get layout object for the answer type, and add to view.
				LinearLayout calAnswerLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.answer_cal, answerLayout, false);
				answerLayout.addView(calAnswerLayout);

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
				// The button recomputes from the current model values, so results follow edits
				// made in other rows.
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
		 * Shows the result string when Common.checkNumber accepts it; otherwise a failure label
		 * whose tap shows the raw result in a toast.
		 */
		private void setCalculationResult(TextView textValue, CalAnswer answer, int i) {
			final String value = answer.getCalResult(i);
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
			// All captured files live in the set's result directory; a null or unwritable
			// directory disables capture.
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
					// The legacy fallback keeps only the text after the last slash. Example:
					// a/b/name.jpg gives resultDir/name.jpg. A path whose only slash is at
					// position 0, or with none, is ignored.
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

			// An external activity class relabels the capture button.
			if (!StringUtil.isEmpty(imageAnswer.getActivityClass())) {
				buttonCapture.setText(getResources().getString(R.string.capture_other));
			}

			// Disable the capture button if the result directory is not writable.
			if (resultDir == null || !resultDir.canWrite()) {
				// Without a writable directory no listener is attached at all.
				buttonCapture.setEnabled(false);
			} else {
				buttonCapture.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// With an activity class the Context is cast to OnCaptureImageListener
						// unconditionally; the camera path checks instanceof and does nothing when
						// the host lacks it.
						String activityClass = imageAnswer.getActivityClass();
						if(!StringUtil.isEmpty(activityClass)) {
							// Pass control to the listener to implement a specializing activity chain.
							OnCaptureImageListener listener = (OnCaptureImageListener) mContext;
							listener.onCallImageActivity(v, new ImageAnswerContext(imageListLayout, imageAnswer), activityClass);
						} else if(mContext instanceof OnCaptureImageListener) {
							// The camera path names the file <uid>.jpg in the result directory
							// before handing it over.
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
				// Disabled after wiring, so the listener stays attached but cannot fire.
				buttonCapture.setEnabled(false);
			}

			// If in designer mode, show internal details of the answer.
			if (mDesignMode) {
				buttonCapture.setEnabled(false);
				onDisplayAnswerInfo(answerLayout, imageAnswer.toString(), imageAnswer);
			}
		}

		private void layoutAudioAnswers(LinearLayout answerLayout, final AudioAnswer audioAnswer) {
			// Audio files live in the set's result directory; a null or unwritable directory
			// disables recording.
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
					String locationPath = mLegacyInfoMap.get(audioAnswer.getAudioFile(i));
					if (locationPath != null && !locationPath.isEmpty()) {
						// Same legacy fallback as for images: only the last path segment is kept.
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

			// A FetalDopplerActivity class relabels the button and switches new files to .wav;
			// other classes record .3gp.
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

						// Kept in mAudioAnswerContext and passed to the host, which records into
						// the file and then calls update on the same context.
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
			// Waveform answers reuse the audio layout and its record button; each stored value is
			// a uid whose file is uid.xml in the result directory.
			final File resultDir = waveformAnswer.getQuestion().getQuestionSet().getResultDir();

			// Waveform answer objects are not laid out separately: instead, a list of filenames
			// gets added to each, and these answer objects are all linked to one Get Data button.
			LinearLayout waveformLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.answer_audio, null);
			answerLayout.addView(waveformLayout);

			// Create the scrollable list of filenames, that gets dynamically added to with the
			// waveform filenames as they get captured.
			LinearLayout waveformListLayout = (LinearLayout) waveformLayout.findViewById(R.id.layout_audio_list);

			// Same legacy fallback as for images and audio.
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
			// The shared record button is relabelled for data acquisition.
			btnGetECG.setText(R.string.get_data);
			btnGetECG.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_waveform, 0, 0, 0);

			// Disable the button if the result directory is not writable.
			if (resultDir == null || !resultDir.canWrite()) {
				// Without a writable directory no listener is attached.
				btnGetECG.setEnabled(false);
			} else {
				btnGetECG.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Remember the waveform context so we know where to attach the result.
						// Create the file path, using a random UID and the ".xml" extension.
						String ecgUID = Common.randomUID();
						// New waveform files are named <uid>.xml in the result directory; the host
						// writes the file before calling update.
						File waveformFile = new File(resultDir, ecgUID + ".xml");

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
			// The design strip follows the answer's inputs. For num answers one unit row per extra
			// unit is added after it and the add-unit button is revealed; every handler here holds
			// the answer, so onClick takes its answer branch.
			layout.addView(answerDesignLayout);

			// set answer description
			TextView infoLayout = (TextView) answerDesignLayout.findViewById(R.id.layout_design_answer_info);
			infoLayout.setText(properties);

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
		 * Keeps a time answer value in step with its field.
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

				// With max 1, editing this field clears the question's other answers first.
				Question question = mTimeAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mTimeAnswer);
				}

				String s = editable.toString();
				// A recognized format stores the value; text reported as HHmm gets a colon at
				// index 2, so 1430 becomes 14:30. The insert runs this watcher again on the new
				// text, and the outer call then stores the formatted value. Unrecognized text
				// shows an error and stores null.
				String timeFormat = DateUtil.determineTimeFormat(s);
				if (!StringUtil.isEmpty(timeFormat)) {
					if (timeFormat.equals("HHmm")) {
						// The insert re-enters afterTextChanged before this call continues.
						editable.insert(2, ":");
					}
					mEditText.setError(null);
					mTimeAnswer.setTimeValueFromString(mIndex, editable.toString());
				} else {
					mEditText.setError(getResources().getString(R.string.msg_answer_invalid));
					mTimeAnswer.setTimeValue(mIndex, null);
				}
			} // afterTextChanged
		}

		/**
		 * Keeps a date answer value in step with its field.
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

				// With max 1, editing this field clears the question's other answers first.
				Question question = mDateAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mDateAnswer);
				}

				String s = editable.toString();
				// Text reported as yyyy-MM-dd with dots or slashes is rewritten with dashes. Other
				// recognized formats besides the two handled show an error but are still passed to
				// setDateValueFromString; unrecognized text stores null.
				String dateFormat = DateUtil.determineDateFormat(s);
				if (!StringUtil.isEmpty(dateFormat)) {
					if (dateFormat.equals("yyyy-MM-dd")) {
						// Replacing the whole Editable re-enters this watcher with the dashed
						// text.
						if (s.contains(".") || s.contains("/")) {
							s = s.replaceAll("(\\.|\\/)", "-");
							editable.replace(0, editable.length(), s);
						}
						mEditText.setError(null);
					} else if (dateFormat.equals("yyyyMMdd")) {
						// Eight digits get dashes at 4 and then 7, the second index counting the
						// first dash: dddddddd becomes dddd-dd-dd.
						editable.insert(4, "-");
						editable.insert(7, "-");
					} else {
						mEditText.setError(getResources().getString(R.string.msg_answer_invalid));
					}
					mDateAnswer.setDateValueFromString(mIndex, editable.toString());

				} else {
					mEditText.setError(getResources().getString(R.string.msg_answer_invalid));
					mDateAnswer.setDateValue(mIndex, null);
				}
			} // afterTextChanged
		}

		/**
		 * Keeps a date-time answer value in step with its field.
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

				// With max 1, editing this field clears the question's other answers first.
				Question question = mDateTimeAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mDateTimeAnswer);
				}

				String s = editable.toString();
				// Twelve digits reported as yyyyMMddHHmm get separators at 4, 7, 10 and 13, each
				// index counting earlier inserts, giving yyyy-MM-dd/HH:mm. Other recognized
				// formats besides the two handled store nothing; unrecognized text shows an error
				// and stores null.
				String format = DateUtil.determineDateTimeFormat(s);
				if (!StringUtil.isEmpty(format)) {

					if (format.equals("yyyyMMddHHmm")) {
						editable.insert(4, "-");
						editable.insert(7, "-");
						editable.insert(10, "/");
						editable.insert(13, ":");
						mEditText.setError(null);
						mDateTimeAnswer.setDateTimeValueFromString(mIndex, editable.toString());
					} else if (format.equals("yyyy-MM-dd/HH:mm")) {
						// Separated input is normalized: every separator becomes a dash before
						// splitting into parts.
						s = s.replaceAll("(\\.|\\/|\\-|\\s|\\:)", "-");
						String arr[] = s.split("-");
						// Five parts are zero-padded, the year to four digits and the rest to two,
						// then joined as yyyy-MM-dd/HH:mm; any other part count is stored as the
						// dashed text.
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

				// Clears sibling answers before applying the new checkbox state; setChecked on
				// those siblings does not fire their click listeners, so clearing does not
				// cascade.
				Question question = mCodeAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mCodeAnswer);
				}

				CheckBox codeSelect = (CheckBox) view;
				// The model follows the checkbox's state after the click.
				if (codeSelect.isChecked()) {
					mCodeAnswer.select(true);
				} else {
					mCodeAnswer.select(false);
				}
			}
		}

		/**
		 * Writes a whole person name on each edit of one of its three fields.
		 */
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

				// With max 1, editing any name part clears the question's other answers first.
				Question question = mPnameAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mPnameAnswer);
				}

				// viewID says which field this watcher sits on: that part comes from the Editable,
				// the other two from their fields.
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

			/**
			 * Parses each edit of a numeric field into the answer value.
			 */
			public NumAnswerWatcher(EditText thisView, NumAnswer numAnswer, int index) {
				mNumAnswer = numAnswer;
				mIndex = index;
				mView = thisView;
			}

			@Override
			public void afterTextChanged(Editable editable) {

				// With max 1, editing this field clears the question's other answers first.
				Question question = mNumAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mNumAnswer);
				}

				// Empty text stores null. Text BigDecimal rejects, such as a lone minus sign, is
				// logged and stores null.
				String numValueString = editable.toString().trim();
				if (numValueString.isEmpty()) {
					mNumAnswer.setNumValue(mIndex, null);
				} else {
					try {
						// A lone dot is rewritten as 0., which runs this watcher again and stores
						// 0 as a BigDecimal.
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
			/**
			 * Keeps one text value slot in step with its field.
			 */
			TextAnswer mTextAnswer;
			int mIndex;

			public TextAnswerWatcher(TextAnswer textAnswer, int index) {
				mTextAnswer = textAnswer;
				mIndex = index;
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// With max 1, any edit clears the question's other answers first.
				Question question = mTextAnswer.getQuestion();
				if (question.getMax() == 1) {
					clearOtherAnswers(question, mTextAnswer);
				}

				// The raw text is stored for this slot, empty text included.
				mTextAnswer.setTextValue(mIndex, editable.toString());

			} // afterTextChanged


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		} // TextAnswerWatcher
    }
}
