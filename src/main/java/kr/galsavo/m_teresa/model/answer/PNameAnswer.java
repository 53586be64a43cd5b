/*
 * Holds a person-name answer as three parallel lists of first, middle and last parts, where
 * position i across the lists forms one name slot. Values enter through the sized constructor,
 * addPNameValue, setPNameValue or importAnswer, and leave through the getters, getValueList,
 * getAllValueList and exportAnswer. getPNameValue joins a slot as first^middle^last. importAnswer
 * splits that same text back apart, so exported XML can be read again. The index-based reads and
 * the count checks go through getValueCount, which treats the lists as empty whenever their sizes
 * disagree.
 */
package kr.galsavo.m_teresa.model.answer;

import java.util.ArrayList;
import java.util.List;

import kr.galsavo.m_teresa.model.Answer;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PNameAnswer extends Answer {

	// attribute

	protected List<String> mFirstNameList = new ArrayList<>();
	/**
	 * Together with the first and last lists, index i here forms slot i, so each add or set
	 * touches all three lists at the same position.
	 */
	protected List<String> mMiddleNameList = new ArrayList<>();
	protected List<String> mLastNameList = new ArrayList<>();

	// member methods

	public PNameAnswer() {
		super("pname");
	}
	
	/**
	 * Pre-creates valueCount blank slots so setPNameValue can write to indexes 0 to valueCount-1;
	 * a count of zero or less leaves all lists empty.
	 */
	public PNameAnswer(int valueCount) {
		super("pname");
		for (int i = 0; i < valueCount; i++) {
			mFirstNameList.add("");
			mMiddleNameList.add("");
			mLastNameList.add("");
		}
	}

	/**
	 * Removes every slot, while clearData keeps the slot count and blanks each part.
	 */
	@Override public void clear() {
		mFirstNameList.clear();
		mMiddleNameList.clear();
		mLastNameList.clear();
	}

	@Override
	public void clearData() {
		// The loop runs to getValueCount, so if the lists differ in size nothing is blanked.
		for (int i = 0; i < getValueCount(); i++) {
			mFirstNameList.set(i, "");
			mMiddleNameList.set(i, "");
			mLastNameList.set(i, "");
		}
	}

	@Override
	public int getValueCount() {
		// A mismatch can arise when one list is replaced through its setter; returning 0 then
		// makes every index-based getter return the empty text.
		if (mFirstNameList.size() == mMiddleNameList.size() && mMiddleNameList.size() == mLastNameList.size())
			return mFirstNameList.size();
		else
			return 0;
	}

	/**
	 * Appends one slot holding the trimmed value as its middle part with empty first and last
	 * parts; null is refused and leaves the lists unchanged.
	 */
	public boolean addPNameValue(String value) {
		if (null == value)
			return false;
		value = value.trim();
		mFirstNameList.add("");
		mMiddleNameList.add(value);
		mLastNameList.add("");

		return true;
	}

	public boolean setPNameValue(int index, String first, String middle, String last) {
		// Only a negative index is refused here; the slot must already exist, since List.set
		// throws for an index at or past the size.
		if (index < 0 || null == first || null == middle || null == last)
			return false;
		first = first.trim();
		middle = middle.trim();
		last = last.trim();
		mFirstNameList.set(index, first);
		mMiddleNameList.set(index, middle);
		mLastNameList.set(index, last);

		return true;
	}
	public boolean setPNameValue(String first, String middle, String last) {
		return setPNameValue(0, first, middle, last);
	}

	public String getPNameValue(int index) {
		// Example: first Kim, empty middle, last Lee gives Kim^^Lee; an out-of-range index gives
		// the empty text rather than an exception.
		if(index<0 || index>=getValueCount()){
			return "";
		}else
			return mFirstNameList.get(index) + "^" + mMiddleNameList.get(index) + "^"
					+ mLastNameList.get(index);
	}

	public String getPNameValue() {
		return getPNameValue(0);
	}

	public List<String> getFirstNameList() {
		return mFirstNameList;
	}

	public void setFirstNameList(List<String> mFirstNameList) {
		this.mFirstNameList = mFirstNameList;
	}

	public List<String> getMiddleNameList() {
		return mMiddleNameList;
	}

	public void setMiddleNameList(List<String> mMiddleNameList) {
		this.mMiddleNameList = mMiddleNameList;
	}

	public List<String> getLastNameList() {
		return mLastNameList;
	}

	public void setLastNameList(List<String> mLastNameList) {
		this.mLastNameList = mLastNameList;
	}

	public String getFirstName(int i) {
		String result = "";
		if (i >= 0 && getValueCount() > i) {
			result = mFirstNameList.get(i);
		}
		return result;
	}

	public String getMiddleName(int i) {
		String result = "";
		if (i >= 0 && getValueCount() > i) {
			result = mMiddleNameList.get(i);
		}
		return result;
	}

	public String getLastName(int i) {
		String result = "";
		if (i >= 0 && getValueCount() > i) {
			result = mLastNameList.get(i);
		}
		return result;
	}

	@Override
	public boolean isValid() {
		boolean valid = true;
		// A bound of zero or less is not enforced; with min 1 and max 3, counts 1 to 3 pass.
		if (mMin > 0 && getValueCount() < mMin) {
			valid = false;
		} else if (mMax > 0 && getValueCount() > mMax) {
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
			// A slot counts as completed when any one of its three parts is non-empty, and that
			// count goes to checkCompleted, whose result is returned.
			for (int i = 0; i < getValueCount(); i++) {
				if (!StringUtil.isEmpty(mFirstNameList.get(i)) || !StringUtil.isEmpty(mMiddleNameList.get(i))
						|| !StringUtil.isEmpty(mLastNameList.get(i))) {
					completedValue++;
				}
			}
			result = checkCompleted(completedValue);
		}
		return result;
	}

	@Override
	public boolean hasValue() {
		// Returns true at the first slot with any non-empty part, so a list made only of blank
		// slots reports no value.
		for (int i = 0; i < getValueCount(); i++) {
			if (!StringUtil.isEmpty(mFirstNameList.get(i)) || !StringUtil.isEmpty(mMiddleNameList.get(i))
					|| !StringUtil.isEmpty(mLastNameList.get(i))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<String> getValueList(String locale) {
		List<String> valueList = new ArrayList<>();
		// Blank slots are skipped, so the result can be shorter than getValueCount and positions
		// are lost; getAllValueList keeps them.
		for (int i = 0; i < getValueCount(); i++) {
			if (!StringUtil.isEmpty(mFirstNameList.get(i)) || !StringUtil.isEmpty(mMiddleNameList.get(i))
					|| !StringUtil.isEmpty(mLastNameList.get(i))) {
				valueList.add(getPNameValue(i));
			}
		}
		return valueList;
	}

	@Override
	public List<String> getAllValueList() {
		List<String> valueList = new ArrayList<>();
		for (int i = 0; i < getValueCount(); i++) {
			valueList.add(getPNameValue(i));
		}
		return valueList;
	}

	@Override
	public String toString() {
		return "type=" + getType() + " / min=" + getMin() + " / max=" + getMax() + " / number of values ="
				+ getValueCount();
	}

	/**
	 * Returns null unless the element is named Answer and has type pname.
	 */
	public static Answer importAnswer(Element nAnswer) {
		if (!nAnswer.getNodeName().equals("Answer"))
			return null;
		if (!nAnswer.getAttribute("type").equals("pname"))
			return null;

		PNameAnswer answer = new PNameAnswer();
		answer.importCommons(nAnswer);

		// getElementsByTagName matches Value elements at any depth under the answer, in document
		// order.
		NodeList valueList = nAnswer.getElementsByTagName("Value");
		if (valueList != null) {
			for (int valueNum = 0; valueNum < valueList.getLength(); valueNum++) {
				Element eValue = (Element) valueList.item(valueNum);
				String valueStr = Answer.getFirstLevelTextContent(eValue);
				// Text with no caret, including the empty text, becomes a blank slot, so each
				// Value element adds exactly one slot.
				if (!StringUtil.isEmpty(valueStr) && valueStr.contains("^")) {
					// String.split drops trailing empty parts: Kim^^Lee gives three parts, Kim^^
					// gives one, and ^^ gives none, which the default branch leaves blank, as it
					// does for more than three parts.
					String[] splitedStr = valueStr.split("\\^");
					String f = "";
					String m = "";
					String l = "";
					// cases fall through so that all present parts are taken
					switch (splitedStr.length) {
					case 3:
						l = splitedStr[2];
					case 2:
						m = splitedStr[1];
					case 1:
						f = splitedStr[0];
						break;
					default:
						break;
					}
					answer.mFirstNameList.add(f);
					answer.mMiddleNameList.add(m);
					answer.mLastNameList.add(l);
				} else {
					answer.mFirstNameList.add("");
					answer.mMiddleNameList.add("");
					answer.mLastNameList.add("");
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

		// Every slot is written, blank ones as ^^, which importAnswer reads back as a blank slot,
		// so the slot count survives a round trip.
		for (int i = 0; i < getValueCount(); i++) {
			Element value = document.createElement("Value");
			value.setTextContent(getPNameValue(i));
			answer.appendChild(value);
		}

		return answer;
	}

}
