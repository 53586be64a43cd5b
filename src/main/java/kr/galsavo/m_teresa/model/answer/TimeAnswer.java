/*
 * Holds a time-of-day answer as a list of Date slots, where null marks an unanswered slot. Times
 * come in as Date objects, as text through setTimeValueFromString, or from XML through
 * importAnswer. All text output, from getTimeValueToString to the value lists and exportAnswer,
 * formats them with the HH:mm pattern, using a new SimpleDateFormat each time. exportAnswer writes
 * a null slot as an empty Value element, and importAnswer turns that back into null, so slot
 * positions survive the round trip. isCompleted counts the non-null slots once the slot count is
 * within the min/max bounds.
 */
package kr.galsavo.m_teresa.model.answer;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.galsavo.m_teresa.model.Answer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TimeAnswer extends Answer {

	// attribute

	protected List<Date> mTimeValueList = new ArrayList<>(2);

	// member methods

	public TimeAnswer() {
		super("time");
	}
	
	/**
	 * Pre-creates valueCount null slots so the index-based setters have positions to write to.
	 */
	public TimeAnswer(int valueCount) {
		super("time");
		for (int i = 0; i < valueCount; i++) {
			mTimeValueList.add(i, null);
		}
	}

	@Override public void clear() {
		mTimeValueList.clear();
	}

	@Override
	public void clearData() {
		// Sets each slot to null while keeping the count; clear removes the slots instead.
		for (int i = 0; i < mTimeValueList.size(); i++) {
			setTimeValue(i, null);
		}
	}

	@Override
	public int getValueCount() {
		return mTimeValueList.size();
	}

	public boolean addTimeValue(Date value) {
		// Null is accepted and appends an unanswered slot.
		mTimeValueList.add(value);
		return true;
	}

	public boolean setTimeValue(int index, Date value) {
		// Only negative indexes are refused; an index at or past the size throws from List.set.
		if (index < 0)
			return false;
		mTimeValueList.set(index, value);
		return true;
	}

	public boolean setTimeValue(Date value) {
		return setTimeValue(0, value);
	}

	public boolean setTimeValueFromString(int i, String value) {
		boolean result = false;
		if (value != null) {
			// Text with exactly one colon is padded to two digits per part before parsing, so 9:5
			// becomes 09:05; a part that is not a number makes Integer.valueOf throw
			// NumberFormatException, which is not caught here.
			String[] valueSplit = value.split(":");
			switch (valueSplit.length) {
			case 2:
				valueSplit[0] = String.format("%02d", Integer.valueOf(valueSplit[0]));
				valueSplit[1] = String.format("%02d", Integer.valueOf(valueSplit[1]));
				try {
					value = TextUtils.join(":", valueSplit);
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
					Date date = formatter.parse(value);
					result = setTimeValue(i, date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			// Text without exactly one colon, such as 0930 or 9:30:00, clears the slot and returns
			// false; null text changes nothing.
			default:
				setTimeValue(i, null);
				break;
			}
		}
		return result;
	}

	public boolean setTimeValueFromString(String value) {
		return setTimeValueFromString(0, value);
	}

	public Date getTimeValue(int i) {
		// An out-of-range index gives null, the same as an unanswered slot.
		if (i < 0 || i >= mTimeValueList.size()) {
			return null;
		} else
			return mTimeValueList.get(i);
	}

	public Date getTimeValue() {
		return getTimeValue(0);
	}

	public String getTimeValueToString(int i) {
		String result = "";
		Date value = getTimeValue(i);
		if (null != value) {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			result = formatter.format(value);
		}
		return result;
	}

	public String getTimeValueToString() {
		return getTimeValueToString(0);
	}

	@Override
	public boolean isValid() {
		boolean valid = true;
		if (mMin > 0 && mTimeValueList.size() < mMin) {
			valid = false;
		} else if (mMax > 0 && mTimeValueList.size() > mMax) {
			valid = false;
		}
		return valid;
	}

	@Override
	public int isCompleted() {
		int result = 0;
		int completedValue = 0;
		mAnswerErrorMsg = "";
		if (!isValid()) {
			mAnswerErrorMsg = "Invalid Answer (" + getType() + ")\n";
			result = -1;
		} else {
			// Only non-null slots count as completed, and that count goes to checkCompleted; an
			// out-of-bounds slot count returns -1 instead.
			for (Date value : mTimeValueList) {
				if (value != null) {
					completedValue++;
				}
			}
			result = checkCompleted(completedValue);
		}
		return result;
	}

	@Override
	public boolean hasValue() {
		for (Date value : mTimeValueList) {
			if (value != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<String> getValueList(String locale) {
		List<String> valueList = new ArrayList<>();
		// Null slots are skipped, so positions are lost; getAllValueList keeps them as empty text.
		for (Date value : mTimeValueList) {
			if (value != null) {
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				valueList.add(formatter.format(value));
			}
		}
		return valueList;
	}

	@Override
	public List<String> getAllValueList() {
		List<String> valueList = new ArrayList<>();
		for (Date value : mTimeValueList) {
			if (value == null) {
				valueList.add("");
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				valueList.add(formatter.format(value));
			}
		}
		return valueList;
	}

	@Override
	public String toString() {
		String rt = " type=time / min=" + getMin() + " / max=" + getMax() + " / number of values ="
				+ getValueCount();
		return rt;
	}

	/**
	 * Returns null unless the element is named Answer and has type time.
	 */
	public static Answer importAnswer(Element nAnswer) {
		if (!nAnswer.getNodeName().equals("Answer"))
			return null;
		if (!nAnswer.getAttribute("type").equals("time"))
			return null;

		TimeAnswer answer = new TimeAnswer();
		answer.importCommons(nAnswer);

		NodeList valueList = nAnswer.getElementsByTagName("Value");
		if (valueList != null) {
			for (int valueNum = 0; valueNum < valueList.getLength(); valueNum++) {
				Element eValue = (Element) valueList.item(valueNum);
				String valueStr = Answer.getFirstLevelTextContent(eValue);
				try {
					// Only five-character text is parsed. Anything else, including the empty text
					// written for null on export, is stored as null. A five-character text that
					// fails to parse also keeps its position as a null slot.
					if (valueStr.length() == "HH:mm".length()) {
						SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
						Date date = formatter.parse(valueStr);
						answer.mTimeValueList.add(date);
					} else {
						answer.mTimeValueList.add(null);
					}
				} catch (ParseException e) {
					e.printStackTrace();
					answer.mTimeValueList.add(null);
				}
			}
		}
		return answer;
	}

	@Override
	public Element exportAnswer(Element nParent) {
		Document document = nParent.getOwnerDocument();
		Element answer = document.createElement("Answer");
		answer.setAttribute("type", getType());
		exportCommons(answer);
		nParent.appendChild(answer);

		for (Date value : mTimeValueList) {
			Element nValue = document.createElement("Value");
			// A null slot leaves the Value element without text, which still keeps its position in
			// the exported list.
			if (value != null) {
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				nValue.setTextContent(formatter.format(value));
			}
			answer.appendChild(nValue);
		}
		return answer;
	}

}
