/*
 * Holds an ordered list of minute-precision date-time slots, each either null or a moment written
 * as yyyy-MM-dd/HH:mm. The count constructor or addDateTimeValue creates slots, and the set
 * methods overwrite them. exportAnswer writes one Value per slot, which importAnswer reads back
 * into the same number of slots. Strings can be set with a shortened leading part of the pattern,
 * but import and every output use the full form.
 */
package kr.galsavo.m_teresa.model.answer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.galsavo.m_teresa.model.Answer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DateTimeAnswer extends Answer {
	protected List<Date> mDateTimeValueList = new ArrayList<Date>(2);
	
	public DateTimeAnswer() {
		super("datetime");
	}
	
	public DateTimeAnswer(int count) {
		super("datetime");
		for (int i = 0; i < count; i++) {
			// Null slots let setDateTimeValue write indexes 0 to count-1. The no-argument
			// constructor starts with no slots.
			mDateTimeValueList.add(i, null);
		}
	}

	@Override
	public void clear() {
		// Removes the slots, while clearData keeps their count and nulls each one.
		mDateTimeValueList.clear();
	}

	@Override
	public void clearData() {
		for (int i = 0; i < mDateTimeValueList.size(); i++) {
			setDateTimeValue(i, null);
		}
	}
	
	@Override
	public int getValueCount() {
		return mDateTimeValueList.size(); 
	}

	public boolean addDateTimeValue(Date dateTimeValue) {
		mDateTimeValueList.add(dateTimeValue);
		return true;
	}
	
	public boolean setDateTimeValue(int index, Date dateTimeValue) {
		boolean result;
		// A negative index returns false. An index at or past the size reaches ArrayList.set and
		// throws IndexOutOfBoundsException.
		if (index < 0) {
			result = false;
		} else {
			mDateTimeValueList.set(index, dateTimeValue);
			result = true;
		}
		return result;
	}
	
	public boolean setDateTimeValue(Date dateValue) {
		return setDateTimeValue(0, dateValue); 
	}
	
	public boolean setDateTimeValueFromString(int index, String dateTimeValueString) {
		boolean result = false;
		if (dateTimeValueString != null) {
			String format = "yyyy-MM-dd/HH:mm";
			final int length = dateTimeValueString.length();
			// the pattern used is the leading part of the full format, as long as the input
			switch (length) { 
			// Each accepted length ends where the full pattern ends a field or a separator: 5
			// gives "yyyy-", 8 gives "yyyy-MM-", 11 gives "yyyy-MM-dd/", 14 gives "yyyy-MM-dd/HH:"
			// and 16 gives the whole pattern. Fields left out are not read from the input, so a
			// 5-character text fixes only the year.
			case 5:
			case 8:
			case 11:
			case 14:
			case 16:
				format = format.substring(0, length);				
				try {
					Date dateTime = new SimpleDateFormat(format).parse(dateTimeValueString);
					result = setDateTimeValue(index, dateTime);
				} catch (ParseException e) {
					// A failed parse leaves the slot unchanged and returns false, unlike the date
					// answer, which nulls its slot before parsing.
					e.printStackTrace();
				}
				break;
			// Any other length, such as a 10-character date with no time, leaves the slot
			// untouched and returns false.
			default:
				break;
			}
		}
		return result;
	}
	
	public boolean setDateTimeValueFromString(String dateTimeValueString) {
		return setDateTimeValueFromString(0, dateTimeValueString); 
	}

	public Date getDateTimeValue(int index) {
		return index >= 0 && index < mDateTimeValueList.size() ? mDateTimeValueList.get(index) : null;
	}
	
	public Date getDateTimeValue() {
		return getDateTimeValue(0); 
	}
	
	public String getDateTimeValueToString(int index) {
		Date date = getDateTimeValue(index);
		return date != null ? new SimpleDateFormat("yyyy-MM-dd/HH:mm").format(date) : ""; 		
	}
	
	public String getDateTimeValueToString() {
		return getDateTimeValueToString(0); 
	}
	
	@Override
	public boolean isValid() {
		// Zero or less for min or max means no limit. Null slots count toward the size, so min 2
		// with two empty slots still passes.
		return (mMin <= 0 || mDateTimeValueList.size() >= mMin) && (mMax <= 0 || mDateTimeValueList.size() <= mMax);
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
			for (Date dateTimeValue : mDateTimeValueList) {
				if (dateTimeValue != null) {
					completedValue++;
				}
			}
			// Only non-null slots count as answered when the count is handed to checkCompleted.
			result = checkCompleted(completedValue); 
		}
		return result;
	}
	
	@Override
	public boolean hasValue() {
		boolean result;
		for (Date dateTimeValue : mDateTimeValueList) {
			if (dateTimeValue != null) {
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
		// Null slots are dropped here but become empty strings in getAllValueList, which keeps one
		// entry per slot.
		for (Date dateTimeValue : mDateTimeValueList) {
			if (dateTimeValue != null) {
				valueList.add(new SimpleDateFormat("yyyy-MM-dd/HH:mm").format(dateTimeValue));
			}
		}
		return valueList;
	}
	
	@Override
	public List<String> getAllValueList() {
		List<String> valueList = new ArrayList<String>();
		for (Date dateTimeValue : mDateTimeValueList) {
			if (dateTimeValue != null) {
				valueList.add(new SimpleDateFormat("yyyy-MM-dd/HH:mm").format(dateTimeValue));
			} else {
				valueList.add("");
			}
		}
		return valueList;
	}
	
	@Override
	public String toString() {
		String string = " type=datetime / min=" + getMin() + " / max=" + getMax() + " / number of values =" + getValueCount();
		return string;
	}
	
	public static Answer importAnswer(Element element) {
		DateTimeAnswer dateTimeAnswer = null;
		if (element.getNodeName().equals("Answer") && element.getAttribute("type").equals("datetime")) {
			dateTimeAnswer = new DateTimeAnswer();
			dateTimeAnswer.importCommons(element);
			// Value elements at any depth are read in document order, one slot each.
			NodeList nodeList = element.getElementsByTagName("Value");
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element valueElement = (Element)nodeList.item(i);
					String valueText = getFirstLevelTextContent(valueElement);
					try {
						// Only full 16-character texts are parsed. A full-length text that fails
						// to parse adds a null slot, so later values keep their index.
						if (valueText.length() == 16) { // yyyy-MM-dd/HH:mm
							dateTimeAnswer.mDateTimeValueList.add(new SimpleDateFormat("yyyy-MM-dd/HH:mm").parse(valueText));
						} else {
							dateTimeAnswer.mDateTimeValueList.add(null);
						}
					} catch (ParseException e) {
						e.printStackTrace();
						dateTimeAnswer.mDateTimeValueList.add(null);
					}
				}
			}
		}
		return dateTimeAnswer; 
	}
	
	@Override
	public Element exportAnswer(Element parent) {
		Document doc = parent.getOwnerDocument();
		Element element = doc.createElement("Answer");
		element.setAttribute("type", getType());
		exportCommons(element);
		parent.appendChild(element);
		for (Date dateTimeValue : mDateTimeValueList) {
			Element valueElement = doc.createElement("Value");
			// An empty Value written for a null slot is read back as a null slot, because its text
			// is not 16 characters long.
			if (dateTimeValue != null) {
				valueElement.setTextContent(new SimpleDateFormat("yyyy-MM-dd/HH:mm").format(dateTimeValue));
			}
			element.appendChild(valueElement);
		}
		return element;
	}
}
