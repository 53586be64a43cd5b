/*
 * Holds an ordered list of date slots, each either null or a day-precision date written as
 * yyyy-MM-dd. Slots are created by the count constructor, addDateValue or importAnswer, and the
 * set methods only overwrite existing slots. Strings enter through setDateValueFromString or
 * import and leave through the string getters, the value lists and exportAnswer. exportAnswer
 * writes one Value per slot, so an export re-imports to the same number of slots.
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

public class DateAnswer extends Answer {
	protected List<Date> mDateValueList = new ArrayList<Date>(2);
	
	public DateAnswer() {
		super("date");
	}
	
	public DateAnswer(int count) {
		super("date");
		for (int i = 0; i < count; i++) {
			// Pre-filling null slots lets setDateValue write indexes 0 to count-1. An answer built
			// with the no-argument constructor has no slots until dates are added.
			mDateValueList.add(i, null);
		}
	}

	@Override
	public void clear() {
		// Removes the slots themselves, whereas clearData keeps their number and nulls each one.
		mDateValueList.clear();
	}

	@Override
	public void clearData() {
		for (int i = 0; i < mDateValueList.size(); i++) {
			setDateValue(i, null);
		}
	}
	
	@Override
	public int getValueCount() {
		return mDateValueList.size(); 
	}

	public boolean addDateValue(Date dateValue) {
		mDateValueList.add(dateValue);
		return true;
	}
	
	public boolean setDateValue(int index, Date dateValue) {
		boolean result;
		// Only a negative index is turned away with false. An index at or past the list size
		// reaches ArrayList.set, which throws IndexOutOfBoundsException, so callers must stay
		// below getValueCount().
		if (index < 0) {
			result = false;
		} else {
			mDateValueList.set(index, dateValue);
			result = true;
		}
		return result;
	}
	
	public boolean setDateValue(Date dateValue) {
		return setDateValue(0, dateValue); 
	}

	public boolean setDateValueFromString(int index, String dateValueString) {
		boolean result = false;
		if (dateValueString != null) {
			String[] arr = dateValueString.split("-");
			switch (arr.length) {
			case 3: // Y-M-D
				// Each part is zero-padded so that short forms parse; for example "5-3-7" becomes
				// "0005-03-07". A part that is not an integer makes Integer.valueOf throw
				// NumberFormatException, which is not caught in this method.
				arr[0] = String.format("%04d", Integer.valueOf(arr[0])); // Y
				arr[1] = String.format("%02d", Integer.valueOf(arr[1])); // M
				arr[2] = String.format("%02d", Integer.valueOf(arr[2])); // D
				// This slot is emptied before parsing, so a failed parse leaves it empty.
				setDateValue(index, null);
				try {
					String s = TextUtils.join("-", arr);  // "yyyy-MM-dd"
					Date date = new SimpleDateFormat("yyyy-MM-dd").parse(s);
					result = setDateValue(index, date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			default:
				// Text without exactly two dashes clears the slot and still reports true when the
				// index is not negative. Only a null string or a failed parse returns false.
				result = setDateValue(index, null);
				break;
			}
		}
		return result;
	}
	
	public boolean setDateValueFromString(String dateValueString) {
		return setDateValueFromString(0, dateValueString); 
	}

	public Date getDateValue(int index) {
		return index >= 0 && index < mDateValueList.size() ? mDateValueList.get(index) : null;
	}
	
	public Date getDateValue() {
		return getDateValue(0); 
	}
	
	public String getDateValueToString(int index) {
		Date date = getDateValue(index);
		return date != null ? new SimpleDateFormat("yyyy-MM-dd").format(date) : ""; 		
	}
	
	public String getDateValueToString() {
		return getDateValueToString(0); 
	}
	
	@Override
	public boolean isValid() {
		// A min or max of zero or less means no limit; with min 1 and max 2, three slots fail.
		// Null slots count toward the size here.
		return (mMin <= 0 || mDateValueList.size() >= mMin) && (mMax <= 0 || mDateValueList.size() <= mMax);
	}

	@Override
	public int isCompleted() {
		int result;
		mAnswerErrorMsg = "";
		if (!isValid()) {
			mAnswerErrorMsg = "Invalid Answer (" + getType() + ")" + "\n";
			result = -1; 
		} else {
			int completedValue = 0;
			for (Date dateValue : mDateValueList) {
				if (dateValue != null) {
					completedValue++;
				}
			}
			// Only non-null slots count as answered, so two slots holding one date pass 1 to
			// checkCompleted.
			result = checkCompleted(completedValue); 
		}
		return result;
	}
	
	@Override
	public boolean hasValue() {
		boolean result;
		for (Date dateValue : mDateValueList) {
			if (dateValue != null) {
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}

	@Override
	public List<String> getValueList(String lang) {
		List<String> valueList = new ArrayList<String>();
		// Null slots are skipped here, while getAllValueList puts an empty string in their place
		// so that positions match the slots.
		for (Date dateValue : mDateValueList) {
			if (dateValue != null) {
				valueList.add(new SimpleDateFormat("yyyy-MM-dd").format(dateValue));
			}
		}
		return valueList;
	}
	
	@Override
	public List<String> getAllValueList() {
		List<String> valueList = new ArrayList<String>();
		for (Date dateValue : mDateValueList) {
			if (dateValue != null) {
				valueList.add(new SimpleDateFormat("yyyy-MM-dd").format(dateValue));
			} else {
				valueList.add("");
			}
		}
		return valueList;
	}
	
	@Override
	public String toString() {
		String string = " type=date / min=" + getMin() + " / max=" + getMax() + " / number of values =" + getValueCount();
		return string;
	}
	
	/**
	 * Only 10-character texts are parsed, and other lengths keep their position as a null slot. A
	 * 10-character text that fails to parse also keeps its position as a null slot.
	 */
	public static Answer importAnswer(Element element) {
		DateAnswer dateAnswer = null;
		if (element.getNodeName().equals("Answer") && element.getAttribute("type").equals("date")) {
			dateAnswer = new DateAnswer();
			dateAnswer.importCommons(element);
			// getElementsByTagName also finds Value elements nested deeper, and each one becomes a
			// slot in document order.
			NodeList nodeList = element.getElementsByTagName("Value");
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element valueElement = (Element)nodeList.item(i);
					String valueText = getFirstLevelTextContent(valueElement);
					try {
						if (valueText.length() == 10) { // yyyy-MM-dd  
							dateAnswer.mDateValueList.add(new SimpleDateFormat("yyyy-MM-dd").parse(valueText));
						} else {
							dateAnswer.mDateValueList.add(null);
						}
					} catch (ParseException e) {
						e.printStackTrace();
						dateAnswer.mDateValueList.add(null);
					}
				}
			}
		}
		return dateAnswer; 
	}
	
	@Override
	public Element exportAnswer(Element parent) {
		Document doc = parent.getOwnerDocument();
		Element element = doc.createElement("Answer");
		element.setAttribute("type", getType());
		exportCommons(element);
		parent.appendChild(element);
		for (Date dateValue : mDateValueList) {
			// A null slot still writes an empty Value, which importAnswer turns back into a null
			// slot because its length is not 10.
			Element valueElement = doc.createElement("Value");
			if (dateValue != null) {
				valueElement.setTextContent(new SimpleDateFormat("yyyy-MM-dd").format(dateValue));
			}
			element.appendChild(valueElement);
		}
		return element;
	}
}
