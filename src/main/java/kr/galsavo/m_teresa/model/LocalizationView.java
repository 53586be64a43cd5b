/*
 * A vertical panel for editing one text per language: it inflates a header, a list and a footer,
 * sizes the list to half the screen height, and shows one row per language with a checkbox and an
 * edit box. setDisplayMap builds a fresh adapter of Localization rows from a language-to-text map
 * and a locale array. Row listeners then edit those Localization objects in place. getDisplayMap
 * copies the checked rows back into a caller's map, so it returns entries only after setDisplayMap
 * has run.
 */
package kr.galsavo.m_teresa.model;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.model.answer.TextAnswer;
import kr.galsavo.m_teresa.utils.ImageUtil;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Custom Component : 
//
/////////////////////////////////////////////////////////////////////////////////////////////////////////
public class  LocalizationView extends LinearLayout {
	
	/**
	 * Children of the inflated layout, found by index in the constructor; the header must be a
	 * TextView for setHeaderView.
	 */
	View				mHeaderView = null;
	View				mFooterView = null;
	ListView			mLocalizationListView = null;
	/**
	 * Stays null until setDisplayMap runs; getDisplayMap checks for that and then leaves the
	 * caller's map empty.
	 */
	LocalizationListAdapter	mLocalizationListAdapter = null;
	
    Context mContext;
    LayoutInflater mLayoutInflater;
    
    public LocalizationView(Context context) {
        this(context, null);
    }
    
    public LocalizationView(Context context, AttributeSet attrs) {

        super(context, attrs);
        mContext = context;

		// The context is cast to Activity below, so this view must be created with an Activity
		// context or the constructor throws ClassCastException.
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        
        mLayoutInflater.inflate(R.layout.view_localization, this, true );
    
        // Child indexes depend on view_localization putting the header at 0, the list at 1 and the
        // footer at 2.
        mLocalizationListView = (ListView)this.getChildAt(1);
        LinearLayout.LayoutParams	param = (LinearLayout.LayoutParams)mLocalizationListView.getLayoutParams();
        // Example: a screen height of 1920 gives a list height of 960, whatever the number of
        // rows.
        param.height = (int)(ImageUtil.getScreenHeight((Activity)mContext) * 0.5f);
        mLocalizationListView.setLayoutParams(param);

        mHeaderView = this.getChildAt(0);
        mFooterView = this.getChildAt(2);
    }    

    /**
     * Clears the caller's map, then puts language code to text for each checked row; unchecked
     * rows are left out even if they hold text. Returns false only when the map is null.
     */
    public boolean getDisplayMap(Map<String,String> displayMap) {
    	if (displayMap != null) {
    		displayMap.clear();
    		
    		if (mLocalizationListAdapter != null) {
	    		for(int i = 0; i < mLocalizationListAdapter.getCount(); i++) {
	    			Localization localization = mLocalizationListAdapter.getItem(i);
	    			
	    			if (localization.mSelected) {
	    				displayMap.put(localization.mLocale.getLanguage(), localization.mLocalizedText);
	    			}
	    		}
    		}
        }
    	else {
    		return false;
    	}
    	
    	return true;
    }

    /**
     * Replaces any earlier adapter. Both arguments must be non-null. Locales whose language code
     * is longer than two characters are skipped, and repeats of a language keep only the first.
     * For example, en_US followed by en_GB yields one "en" row. A row starts checked, with its
     * text, only when displayMap already has that language.
     */
    public void setDisplayMap(Map<String,String> displayMap, Locale[] languages) {
    	
    	mLocalizationListAdapter = new LocalizationListAdapter(mContext);
    	
    	for(Locale locale : languages) {
    		
    		if (locale.getLanguage().length() <= 2 && mLocalizationListAdapter.hasLanguage(locale.getLanguage()) == false) {
    			
    			if (displayMap.containsKey(locale.getLanguage())) {
    				mLocalizationListAdapter.add(new Localization(true, locale, displayMap.get(locale.getLanguage())));
    			}
    			else {
    				mLocalizationListAdapter.add(new Localization(false, locale, ""));
    			}
    		}
    	}
    	mLocalizationListView.setAdapter(mLocalizationListAdapter);
    }
    
    public void setHeaderView(String msg) {
    	((TextView)mHeaderView).setText(msg);
    }

    
    /**
     * Mutable row model shared by reference with that row's listeners, which write checkbox and
     * text edits straight into it.
     */
    class Localization {
		boolean	mSelected;
		Locale	mLocale;
		String 	mLocalizedText;
		
		public Localization(boolean selected, Locale locale, String localizedText) {
			mSelected = selected;
			mLocale = locale;
			mLocalizedText = localizedText;
		}
	}
    	    
    private class ViewHolder {
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Custom Adapter : 
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
	class LocalizationListAdapter extends ArrayAdapter<Localization> {
		/**
		 * Shadows the outer view's mContext with the same context passed in setDisplayMap.
		 */
		Context mContext;
		/**
		 * Locale used to render each language's English name in the row label.
		 */
		Locale	mLocaleEN = new Locale("en");
		
		LocalizationListAdapter(Context context) {
			super(context, R.layout.localized, R.id.check_language);

			mContext = context;
		}

		/**
		 * Every position gets its own view type, so ListView hands a recycled row back only for
		 * the same position, and the watchers already on it write to the same Localization.
		 */
		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// ListView needs at least one view type, so an empty adapter still reports 1.
			return Math.max(getCount(), 1);
		}

		/**
		 * Linear, case-insensitive scan over the rows added so far; setDisplayMap uses it to drop
		 * duplicate languages.
		 */
		public boolean hasLanguage(String language) {
			boolean languageFound = false;
			
			for(int i = 0; i < getCount(); i++) {
				Localization localization = getItem(i);
				if (localization.mLocale.getLanguage().equalsIgnoreCase(language)) {
					languageFound = true;
					break;
				}
			}
			
			return languageFound;
		}
	    
		@Override
		public View getView(int position, final View row, final ViewGroup parent) {
			
			View convertView;
			
			final Localization localization = getItem(position);
			
			LinearLayout localizationLayout = null;
			
			if (row == null) {
				localizationLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.localized, parent, false );
				convertView = localizationLayout;
			}
			else {
				localizationLayout = (LinearLayout)row;
				convertView = row;
			}
			
			// Language 세팅 : 
			CheckBox checkLanguage = (CheckBox)localizationLayout.findViewById(R.id.check_language);
			checkLanguage.setChecked(localization.mSelected);
			// Label shows code, native name and English name, e.g. Locale("fr") gives "[fr]
			// français (French)".
			checkLanguage.setText(String.format("[%s] %s (%s)", localization.mLocale.getLanguage(), localization.mLocale.getDisplayLanguage(localization.mLocale), localization.mLocale.getDisplayName(mLocaleEN)));

			// Localized Text 세팅 : 
			EditText editLocalizedText = (EditText)localizationLayout.findViewById(R.id.edit_localized_text);
			// The text is set before this call's watcher is attached, so loading the stored text
			// does not pass through the new watcher.
			editLocalizedText.setText(localization.mLocalizedText);
			editLocalizedText.setEnabled(localization.mSelected);
			editLocalizedText.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Keeps the model in step with the edit box so getDisplayMap reads the latest
					// text.
					localization.mLocalizedText = s.toString();
				}});
			
			// Language Select Listener 설정 : 
			
			checkLanguage.setOnClickListener(new LanguageSelectListener(localization, editLocalizedText));
			
			return convertView;
		}

		/**
		 * Inflates one answer_text row per value of the TextAnswer, each bound to its index by a
		 * TextAnswerWatcher. A "(n)" index label appears only when there are two or more values,
		 * e.g. three values give "(1)", "(2)" and "(3)".
		 */
		private void layoutTextAnswers(LinearLayout answerLayout, TextAnswer textAnswer) {
			
			for(int i = 0; i < textAnswer.getValueCount(); i++) {
				
				LinearLayout textAnswerLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.answer_text, null);
				answerLayout.addView(textAnswerLayout);

				TextView valueIndexTextView = (TextView)textAnswerLayout.findViewById(R.id.text_value_index);
				if (textAnswer.getValueCount() > 1) {
					valueIndexTextView.setText(String.format("(%d)", i+1));
				}

				EditText valueEdit = (EditText)textAnswerLayout.findViewById(R.id.edit_text_value);
				valueEdit.setText(textAnswer.getTextValue(i));

				TextAnswerWatcher textAnswerWatcher = new TextAnswerWatcher(textAnswer, i); 
				valueEdit.addTextChangedListener(textAnswerWatcher);
			}		
		}
		
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		// Localization Select Event Listener : 
		//
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		class LanguageSelectListener implements OnClickListener {
			
			Localization mLocalization;
			EditText	mLocalizedText;
			
			public LanguageSelectListener(Localization localization, EditText localizedText) {
				mLocalization = localization;
				mLocalizedText = localizedText;
			}
				    
			/**
			 * Reads the checkbox state after the click and mirrors it into mSelected and the edit
			 * box's enabled flag. Text already typed stays in the model when unchecked.
			 */
			@Override
			public void onClick(View v) {
				CheckBox languageCheck = (CheckBox)v;
				if (languageCheck.isChecked()) {
					mLocalization.mSelected = true;
					mLocalizedText.setEnabled(true);
				}
				else {
					mLocalization.mSelected = false;
					mLocalizedText.setEnabled(false);
				}
				
			}
		}

		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		// TextWatcher : 
		//
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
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
				// Writes the edited text into the TextAnswer value at the fixed index captured
				// when the row was built.
				mTextAnswer.setTextValue(mIndex, s.toString());
			}
		}
	}

}
