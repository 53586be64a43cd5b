package kr.galsavo.m_teresa.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

import kr.galsavo.m_teresa.R;

public class QAFormView extends LinearLayout
{
	/*************************
	 * Members
	 *************************/
	
	private static final int ASCORBIC_ACID = 10;
	private static final int BILIRUBIN = 2;
	private static final int BLOOD_PRESSURE_DIASTOLIC = 2;
	private static final int BLOOD_PRESSURE_SYSTOLIC = 1;
	private static final int ECG = 0;
	private static final int FETAL_DOPPLER = 0;
	private static final int FEV1 = 8;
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
	
	boolean mDesignMode = false;					// Flag for setting to DesignMode.
	boolean mViewMode = false;						// Flag for setting to ViewMode.
	boolean mEditMode = false;						// Flag for setting to EditMode.
	boolean mHasValueMode = false;					// Flag for Questions hasValue in ViewMode.
	
	String mLanguageCode = null;					// Current Language Setting of the App..
	QuestionSet mQuestionSet = null;				// Set only one QuestionSet.
	List<QuestionSet> mQuestionSetList = null;		// Set more than one QuestionSet.
	Map<String, String> mLegacyInfoMap = null;		// Legacy information of the QAForm.
	
	List<File> mQuestionSetFileList;				// Files of the question sets.
	
	ListView mQuestionListView = null;				// Views for showing questions in the QaForm.

	QuestionListAdapter mQuestionListAdapter = null;					// Adapter for filling ListView with questions.
	
	AudioAnswerContext mAudioAnswerContext = null;	// Context of the AudioAnswer control to record audio. 
	private WaveformContext mWaveformContext = null;			// Context of the WaveformAnswer control to record waveform.
	
	Context mContext;								// Context of the QAFormView.	
	LayoutInflater mLayoutInflater;					// LayoutInflater of the QAFormView.
	
	/**
	 * Static, so it is shared by every QAFormView and holds only the most recently inflated design
	 * layout.
	 */
	public static LinearLayout mQaformDesignLayout;	// LinearLayout of the QAFormDesigner in the Design Mode.
	
	/*************************
	 * Constructors & Super Methods
	 *************************/
	
	public QAFormView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mContext = context;
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		// Inflated with attachToRoot true, so the layout's children become direct children of this
		// view and getChildAt can reach them.
		mLayoutInflater.inflate(R.layout.view_qaform, this, true);
		
		// Refer to view elements of qaform_layout.
		mQuestionListView = (ListView)getChildAt(1);
	}
	
	public QAFormView(Context context)
	{
		this(context, null);
	}
	
	/*************************
	 * Public Methods
	 *************************/
	
	public void clear()
	{
		if (mQuestionListAdapter != null)
		{
			mQuestionListAdapter.clear();
			mQuestionListAdapter.notifyDataSetChanged();
		}
	}
	
	public void notifyDataSetChanged()
	{
		if (mQuestionListAdapter != null)
			mQuestionListAdapter.notifyDataSetChanged();
	}
	
	public List<QuestionSet> getQuestionSetList()
	{
		return mQuestionSetList;
	}

	public void addQuestionSet(QuestionSet questionSet)
	{
		// Throws NullPointerException until setQuestionSetList has supplied a list.
		mQuestionSetList.add(questionSet);
	}
	
	public QuestionSet getQuestionSet(int index)
	{
		return mQuestionSetList.get(index);
	}
	
	public List<File> getQuestionSetFileList()
	{
		return mQuestionSetFileList;
	}

	public void setQuestionSetFileList(List<File> questionSetFileList)
	{
		mQuestionSetFileList = questionSetFileList;
	}

	public void setDesignMode(boolean designMode)
	{
		this.mDesignMode = designMode;
	}
	
	public void setViewMode(boolean viewMode)
	{
		this.mViewMode = viewMode;
	}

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
		this.mLanguageCode = languageCode;
	}
	
	public void setLegacyInfoMap(Map<String, String> legacyInfoMap)
	{
		this.mLegacyInfoMap = legacyInfoMap;
	}
	
	public void setQuestionSet(QuestionSet questionSet)
	{
		mQuestionSet = questionSet;
		
		if (mDesignMode)
		{
			// Each call in design mode inflates and adds a new design layout. The review toggle
			// removes the current one before calling back in, so returning to design mode still
			// shows a single copy.
			mQaformDesignLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.design_qaform, null);
			addView(mQaformDesignLayout, 1);
			
			DesignHandler designHandler = new DesignHandler();
			mQaformDesignLayout.findViewById(R.id.button_edit_question_set).setOnClickListener(designHandler);
			mQaformDesignLayout.findViewById(R.id.button_review_question_set).setOnClickListener(designHandler);
			mQaformDesignLayout.findViewById(R.id.button_addnew_question).setOnClickListener(designHandler);
			
			updateQuestionSetInfo();
		}
		
		// A fresh adapter is built on every call and the old one is dropped. loadQuestionSet then
		// attaches the new one to the list.
		mQuestionListAdapter = new QuestionListAdapter(mContext);
		loadQuestionSet();
	}
	
	public void setQuestionSetList(List<QuestionSet> questionSetList)
	{
		mQuestionSetList = questionSetList;
		
		mQuestionListAdapter = new QuestionListAdapter(mContext);
		loadQuestionSetList();
	}
	
	public void loadQuestionSet()
	{
		if (mQuestionListAdapter != null)
		{
			mQuestionListAdapter.clear();
			
			if (mQuestionSet != null)
			{
				for(Question question : mQuestionSet.getQuestionList())
				{
					// Questions without a value are filtered out only when view mode and has-value
					// mode are both on. In every other mode all questions are listed.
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

			mQuestionListView.setAdapter(mQuestionListAdapter);
			
			mQuestionListView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{ 
					// Returning false leaves the long click unconsumed, so other handling still
					// receives it.
					return false;
				} 
			});
			
			mQuestionListAdapter.notifyDataSetChanged();
		}
	}
	
	public void loadQuestionSetList()
	{
		if (mQuestionListAdapter != null)
		{
			mQuestionListAdapter.clear();
			
			// mQuestionSetList must already be set, or this throws NullPointerException. Null
			// entries are skipped without adding a title row.
			for (int i = 0; i < mQuestionSetList.size(); i++)
			{
				QuestionSet questionSet = mQuestionSetList.get(i);
				
				if (questionSet != null)
				{
					// Add Item of QuestionSetTitle.
					QuestionSetTitle questionSetTitle = new QuestionSetTitle(questionSet.getTitle(), questionSet.getStatus(), questionSet.getCreatedDttm());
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
	
	public void showWarning()
	{
		if(mQuestionListAdapter != null)
		{
			mQuestionListAdapter.showWarning(true);
		}
		
		if(mQuestionListView != null)
		{
			// Redraws the visible rows so they pick up the warning flag without reloading the
			// data.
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
	
	public Question getQuestionByCode(String code)
	{
		// Searches only what the adapter holds, so questions filtered out in has-value mode are
		// never found. The first match wins, and null means no match. The adapter must already
		// exist.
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
		// This only finds the view while the design layout is attached, so outside design mode it
		// does nothing.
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
		public void onTitleChange(String newTitle);
	}

	/**
	 * Listener for the all of the Button Events in the QAFormView.
	 */
	class DesignHandler implements OnClickListener
	{
		/**
		 * Which constructor was used decides which switch below can act. The no-argument handler
		 * only ever serves the question-set buttons.
		 */
		Question mQuestion;
		Answer mAnswer;
		
		public DesignHandler()
		{
		}
		
		public DesignHandler(Question question)
		{
			this.mQuestion = question;
		}
		
		public DesignHandler(Answer answer)
		{
			this.mAnswer = answer;
		}
		
		public void onClick(View v)
		{
			// The set-level buttons are handled only while a question set is loaded. Each case
			// returns so it never falls through to the question or answer switches.
			if(QAFormView.this.mQuestionSet != null)
				switch (v.getId())
				{
					case R.id.button_edit_question_set:
					case R.id.button_addnew_question:
						onShowDialog(v.getId());
						return;
						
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
					case R.id.button_edit_question:
					case R.id.button_remove_question:
						onShowDialog(v.getId());
						return;
						
					case R.id.button_change_order_question:

						final QuestionSet questionSet = mQuestion.getQuestionSet();
						String[] questionListDisplay = new String[questionSet.getQuestionCount()];
						// Stays -1 when the question is not found in its set, and then no item
						// starts checked.
						int originalPosition = -1;
						
						for (int i = 0; i < questionListDisplay.length; i++)
						{
							questionListDisplay[i] = (i + 1) + ". " + questionSet.getQuestionList().get(i).getDisplay(mLanguageCode);
							
							if (questionSet.getQuestionList().get(i).equals(mQuestion))
								originalPosition = i;
						}
							
						final int finalOriginalPosition = originalPosition;
						AlertDialog.Builder alertOrderQuestion = new AlertDialog.Builder(mContext).setTitle(R.string.change_order_question)
								  .setSingleChoiceItems(questionListDisplay, finalOriginalPosition, null)
								  .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
								  {
									   public void onClick(DialogInterface dialog, int which) 
									  {
									    int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
									    
									    // getCheckedItemPosition returns -1 when nothing is
									    // checked. That equals the original position only if the
									    // question was not found either.
									    if (selectedPosition != finalOriginalPosition)
									    {
									    	// The same index moves the question in the set and in
									    	// the adapter. The two stay in step only while the
									    	// adapter lists exactly this set's questions,
									    	// unfiltered and in order.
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
						onShowDialog(v.getId());
						break;
				}
		}
	}
}
