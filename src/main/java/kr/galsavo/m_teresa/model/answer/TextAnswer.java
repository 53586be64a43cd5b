/*
 * Holds a free-text answer as a list of trimmed strings, one per slot. It also keeps display
 * settings (maximum length, rows, columns, hint, per-language display text) and a map of typed
 * parameters. importAnswer reads all of these from an Answer element of type text, and
 * exportAnswer writes them back as attributes, Parameter children and Value children. isCompleted
 * checks the slot count against the min/max bounds and each non-empty value against the maximum
 * length, then passes the count of accepted values to checkCompleted. Parameters are written with
 * a Boolean, Integer or String type tag; any other value type is tagged String and comes back as
 * its text.
 */
package kr.galsavo.m_teresa.model.answer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kr.galsavo.m_teresa.model.Answer;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TextAnswer extends Answer {

	// attribute
	protected int mMaxLength = 0; // max characters
	protected int mRows = 0; // height in rows
	protected int mColumns = 0; // width in characters
	protected String mHint = ""; // help text

	/**
	 * Display text keyed by language; the TreeMap keeps entries sorted by language key.
	 */
	protected Map<String, String> mDisplayMap = new TreeMap<>();

	/**
	 * One entry per slot; addTextValue and setTextValue refuse null, so entries stored through
	 * them are never null, though they may be empty.
	 */
	protected List<String> mTextValueList = new ArrayList<>(3);

	private String mActivityClass = "";

	/**
	 * Values are expected to be Boolean, Integer or String; toString and exportAnswer tag any
	 * other type as String.
	 */
	protected Map<String, Object> mParameterList = new HashMap<>();

	// getter, setter
	public String getActivityClass() {
		return mActivityClass;
	}

	public void setActivityClass(String activityClass) {
		this.mActivityClass = activityClass;
	}

	@Override
	public int getValueCount() {
		return mTextValueList.size();
	}

	public Map<String, Object> getParameterList() {
		return mParameterList;
	}

	public void setParameterList(Map<String, Object> mParameterList) {
		this.mParameterList = mParameterList;
	}

	public void addParameter(String key, Object value) {
		mParameterList.put(key, value);
	}

	public Object getParameterValue(String key) {
		// Returns null both for a missing key and for a key stored with a null value.
		if (!mParameterList.containsKey(key)) {
			return null;
		} else {
			return mParameterList.get(key);
		}
	}

	public void removeAllParameters() {
		mParameterList.clear();
	}

	// member methods

	public TextAnswer() {
		super("text");
	}

	/**
	 * Pre-creates valueCount empty slots so setTextValue has positions to write to.
	 */
	public TextAnswer(int valueCount) {
		super("text");
		for (int i = 0; i < valueCount; i++) {
			mTextValueList.add("");
		}
	}

	@Override
	public void clear() {
		mTextValueList.clear();
	}

	@Override
	public void clearData() {
		// Keeps the slot count and empties each slot through setTextValue; clear removes the slots
		// instead.
		for (int i = 0; i < mTextValueList.size(); i++) {
			setTextValue(i, "");
		}
	}

	public String getHint() {
		return mHint;
	}

	public void setHint(String hint) {
		mHint = hint;
	}

	public Map<String, String> getDisplayMap() {
		return mDisplayMap;
	}

	/**
	 * Falls back to the hint when nLang is null or has no entry; with only an en entry, asking for
	 * ko returns the hint.
	 */
	public String getDisplay(String nLang) {
		String display = null;
		if (null != nLang) {
			display = mDisplayMap.get(nLang);
			if (null != display)
				return display;
		}
		display = getHint();
		return display;
	}

	public boolean setDisplay(String nLang, String nDisplay) {
		// Null or empty language or text is refused, so the map never holds an empty display
		// entry.
		if (null == nLang || nLang.isEmpty() || null == nDisplay || nDisplay.isEmpty())
			return false;

		mDisplayMap.put(nLang, nDisplay);

		return true;
	}

	public boolean addTextValue(String value) {
		if (null == value)
			return false;
		value = value.trim();
		mTextValueList.add(value);
		return true;
	}

	public boolean setTextValue(int index, String value) {
		// The index is not checked against the size, so writing past the last slot throws from
		// List.set.
		if (index < 0 || null == value)
			return false;
		value = value.trim();
		mTextValueList.set(index, value);
		return true;
	}

	public boolean setTextValue(String value) {
		return setTextValue(0, value);
	}

	public String getTextValue(int i) {
		// An out-of-range index gives null, not the empty text.
		String result = null;
		if (i >= 0 && i < mTextValueList.size())
			result = mTextValueList.get(i);
		return result;
	}

	public String getTextValue() {
		return getTextValue(0);
	}

	public int getMaxLength() {
		return mMaxLength;
	}

	public int getRows() {
		return mRows;
	}

	public int getColumns() {
		return mColumns;
	}

	public void setMaxLength(int maxLength) {
		this.mMaxLength = maxLength;
	}

	public void setRows(int rows) {
		this.mRows = rows;
	}

	public void setColumns(int columns) {
		this.mColumns = columns;
	}

	@Override
	public boolean isValid() {
		boolean valid = true;
		if (mMin > 0 && mTextValueList.size() < mMin) {
			valid = false;
		} else if (mMax > 0 && mTextValueList.size() > mMax) {
			valid = false;
		}
		return valid;
	}

	@Override
	public int isCompleted() {
		// Starts at -1, so both an invalid slot count and an over-long value return -1; only the
		// fully accepted path replaces it with the result of checkCompleted.
		int result = -1;
		int completedValue = 0;
		boolean answerCompleted = true;
		mAnswerErrorMsg = "";
		if (!isValid()) {
			mAnswerErrorMsg = "Invalid Answer (" + getType() + ")\n";
		} else {
			for (int i = 0; i < mTextValueList.size(); i++) {
				String value = mTextValueList.get(i);
				boolean valueCompleted = true;
				// Empty values are neither counted nor length-checked.
				if (!StringUtil.isEmpty(value)) {
					if (mMaxLength > 0 && value.length() > mMaxLength) {
						// The index is 1-based: with mMaxLength 5 and a six-character first value
						// this appends a tab, then 1Answer Max Length :5.
						mAnswerErrorMsg += "\t" + (i + 1) + "Answer Max Length :" + mMaxLength + "\n";
						valueCompleted = false;
					}

					if (valueCompleted) {
						completedValue++;
					} else {
						answerCompleted = false;
					}
				}
			}
			// The per-value lines gathered above are wrapped under one header only when at least
			// one value was too long.
			if (!answerCompleted) {
				mAnswerErrorMsg = "Invalid Answer (" + getType() + ")\n" + mAnswerErrorMsg + "\n";
			} else {
				result = checkCompleted(completedValue);
			}
		}
		return result;
	}

	@Override
	public boolean hasValue() {
		for (String value : mTextValueList) {
			// Input made only of whitespace is already empty after trimming, so it does not count
			// as a value.
			if (!value.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<String> getValueList(String locale) {
		List<String> valueList = new ArrayList<>();
		// Empty slots are skipped, so positions are lost; getAllValueList returns every slot in
		// order.
		for (String value : mTextValueList) {
			if (!value.isEmpty()) {
				valueList.add(value);
			}
		}
		return valueList;
	}

	@Override
	public List<String> getAllValueList() {
		List<String> valueList = new ArrayList<>();
		for (String value : mTextValueList) {
			if (value.isEmpty()) {
				valueList.add("");
			} else {
				valueList.add(value);
			}
		}
		return valueList;
	}

	@Override
	public String toString() {
		String rt = "type=text / max_length=" + getMaxLength() + " / rows=" + getRows() + " / hint="
				+ getHint() + " / min=" + getMin() + " / max=" + getMax() + " / number of values ="
				+ getValueCount();

		// add parameter information.
		if (mParameterList.size() > 0) {
			// Each parameter is appended as [Parameter=(key,value,Type)], with the type chosen the
			// same way exportAnswer chooses it.
			Iterator<Map.Entry<String, Object>> iter = mParameterList.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				Object value = entry.getValue();

				rt += " [Parameter=(" + entry.getKey() + "," + String.valueOf(value) + ",";
				if (value instanceof Boolean) {
					rt += ("Boolean)]");
				} else {
					if (value instanceof Integer) {
						rt += ("Integer)]");
					} else {
						rt += ("String)]");
					}
				}
			}
		}
		return rt;
	} // end of toString()

	public static Answer importAnswer(Element nAnswer) {
		String name = nAnswer.getNodeName();
		if (!name.equals("Answer"))
			return null;

		String type = nAnswer.getAttribute("type");
		if (!type.equals("text"))
			return null;

		TextAnswer answer = new TextAnswer();
		// DOM getAttribute returns the empty text for a missing attribute, so absent attributes
		// keep their defaults; non-numeric text makes Integer.valueOf throw NumberFormatException.
		String maxLength = nAnswer.getAttribute("max_length");
		if (!maxLength.isEmpty())
			answer.mMaxLength = Integer.valueOf(maxLength);
		String rows = nAnswer.getAttribute("rows");
		if (!rows.isEmpty())
			answer.mRows = Integer.valueOf(rows);
		String columns = nAnswer.getAttribute("columns");
		if (!columns.isEmpty())
			answer.mColumns = Integer.valueOf(columns);
		String hint = nAnswer.getAttribute("hint");
		if (!hint.isEmpty())
			answer.mHint = hint;
		answer.importCommons(nAnswer);
		importDisplays(nAnswer, answer.mDisplayMap);
		String activityClass = nAnswer.getAttribute("activity_class");
		if (!StringUtil.isEmpty(activityClass)) {
			answer.mActivityClass = activityClass;
		}

		// Value and Parameter elements are both matched at any depth under the answer, in document
		// order.
		NodeList valueList = nAnswer.getElementsByTagName("Value");
		if (valueList != null) {
			for (int valueNum = 0; valueNum < valueList.getLength(); valueNum++) {
				Element eValue = (Element) valueList.item(valueNum);
				String valueText = Answer.getFirstLevelTextContent(eValue);
				answer.mTextValueList.add(valueText);
			}
		}
		NodeList paramList = nAnswer.getElementsByTagName("Parameter");
		if (paramList != null) {
			for (int paramNum = 0; paramNum < paramList.getLength(); paramNum++) {
				Element eParam = (Element) paramList.item(paramNum);
				String param_key = eParam.getAttribute("key");
				String param_type = eParam.getAttribute("type");
				String param_value = Answer.getFirstLevelTextContent(eParam);

				// Only the Boolean, Integer and String types are kept; a Parameter with any other
				// or missing type is skipped, and non-numeric Integer text makes parseInt throw.
				if (param_type.equals("Boolean")) {
					answer.addParameter(param_key, Boolean.parseBoolean(param_value));
				} else {
					if (param_type.equals("Integer")) {
						answer.addParameter(param_key, Integer.parseInt(param_value));
					} else {
						if (param_type.equals("String"))
							answer.addParameter(param_key, param_value);
					}
				}

			} // end of for

		}// end of if

		return answer;
	}

	@Override
	public Element exportAnswer(Element nParent) {
		Document document = nParent.getOwnerDocument();
		Element answer = document.createElement("Answer");
		answer.setAttribute("type", getType());
		// The numeric attributes and the hint are always written, even as 0 or empty, so a
		// reimport sets them explicitly.
		answer.setAttribute("max_length", String.valueOf(mMaxLength));
		answer.setAttribute("rows", String.valueOf(mRows));
		answer.setAttribute("columns", String.valueOf(mColumns));
		answer.setAttribute("hint", getHint());
		exportCommons(answer);
		exportDisplays(answer, mDisplayMap);

		if (!StringUtil.isEmpty(mActivityClass)) {
			answer.setAttribute("activity_class", mActivityClass);
		}

		// The answer is attached to nParent before its children are added; Parameter elements come
		// before Value elements.
		nParent.appendChild(answer);

		// add the parameters
		Iterator<Map.Entry<String, Object>> iter = mParameterList.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			String key = entry.getKey();
			Object value = entry.getValue();

			Element nParameter = document.createElement("Parameter");
			if (value instanceof Boolean) {
				nParameter.setAttribute("type", "Boolean");
			} else if (value instanceof Integer) {
				nParameter.setAttribute("type", "Integer");
			} else {
				nParameter.setAttribute("type", "String");
			}

			nParameter.setAttribute("key", key);
			// String.valueOf gives true/false or decimal digits, which Boolean.parseBoolean and
			// Integer.parseInt in importAnswer read back.
			nParameter.setTextContent(String.valueOf(value));

			answer.appendChild(nParameter);
		}

		for (String value : mTextValueList) {
			Element nValue = document.createElement("Value");
			nValue.setTextContent(value);
			answer.appendChild(nValue);
		}

		return answer;
	}

}
