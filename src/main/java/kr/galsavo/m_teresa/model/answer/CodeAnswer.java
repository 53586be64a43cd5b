/*
 * Models one coded answer option whose only value is whether it is selected, plus an optional
 * point text. importAnswer builds an instance from an Answer element of type code, registers it in
 * the QuestionSet under its id, and reads selection and point from the first Value element.
 * exportAnswer writes the same attributes, displays and Value back. getDisplay turns the option
 * into text for a language, and the value methods report the selection either as that text or as
 * TRUE/FALSE.
 */
package kr.galsavo.m_teresa.model.answer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kr.galsavo.m_teresa.model.Answer;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CodeAnswer extends Answer {
	protected String mID = "";
	protected String mCode = null;
	protected String mCodingScheme = null;
	protected String mMeaning = null;
	protected boolean mSelected = false;
	protected String mPoint = null;
	/**
	 * Display texts keyed by language. A TreeMap keeps the keys sorted, so toString lists them in
	 * key order. getDisplayMap hands out this same map, so callers can fill it in place.
	 */
	protected Map<String,String> mDisplayMap = new TreeMap<String,String>();
	
	public CodeAnswer(String code, String codingScheme, String meaning) {
		super("code");
		mCode = code;
		mCodingScheme = codingScheme;
		mMeaning = meaning;
	}

	@Override
	public void clear() {
		// Only the selection is reset; code, meaning, id, point and displays stay, so clearData
		// behaves the same way.
		mSelected = false;
	}

	@Override
	public void clearData() {
		clear();
	}
	
	@Override
	public int getValueCount() {
		return 1; 
	}

	public String getCode() {
		return mCode;
	}
	
	public String getCodingScheme() {
		return mCodingScheme;
	}
	
	public String getMeaning() {
		return mMeaning;
	}
	
	public Map<String,String> getDisplayMap() {
		return mDisplayMap;
	}
	
	/**
	 * Falls back in three steps: the display stored for lang, then the meaning, then code and
	 * scheme. For example, with no display for "en", an empty meaning, code "A01" and scheme "X",
	 * the result is "A01 [X]". A null lang skips the map lookup.
	 */
	public String getDisplay(String lang) {
		String display;
		if (lang != null) {
			display = mDisplayMap.get(lang);
			if (display != null) {
				return display;
			}
		}
		if (!StringUtil.isEmpty(mMeaning)) {
			display = mMeaning;
		} else {
			display = String.format("%s [%s]", mCode, mCodingScheme);
		}
		return display;
	}
	
	public String getId() {
		return mID;
	}
	
	public void setId(String id) {
		mID = id;
	}

	public void select(boolean selected) {
		mSelected = selected;
	}
	
	public boolean isSelected() {
		return mSelected;
	}
	
	public String getPoint() {
		return mPoint;
	}
	
	public void setPoint(String point) {
		// Empty input clears the point to null; other text is stored trimmed, so " 5 " becomes
		// "5".
		if (!StringUtil.isEmpty(point)) {
			mPoint = point.trim();
		} else {
			mPoint = null;
		}
	}

	public void setCode(String s){
		mCode = s;
	}

	public void setCodingScheme(String s){
		mCodingScheme = s;
	}

	public void setMeaning(String s){
		mMeaning = s;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public int isCompleted() {
		return mSelected ? 1 : 0;
	}

	@Override
	public boolean hasValue() {
		return mSelected; 
	}

	@Override
	public List<String> getValueList(String lang) {
		List<String> valueList = new ArrayList<String>(); 
		if (mSelected) {
			valueList.add(getDisplay(lang));
		}
		return valueList;
	}
	
	@Override
	public List<String> getAllValueList() {
		List<String> valueList = new ArrayList<String>(); 
		if (mSelected) {
			// Every option yields exactly one entry here, so positions line up across options
			// whether they are selected or not.
			valueList.add("TRUE");
		} else {
			valueList.add("FALSE");
		}
		return valueList;
	}
	
	@Override
	public String toString() {
		String string = " type=code / code=" + getCode() + " / codingScheme=" + getCodingScheme() + " / meaning=" + getMeaning() + " / point=" + getPoint() + " / ID=" + getId();
		for (Map.Entry<String,String> entry : mDisplayMap.entrySet()) {
			string += " / display[" + entry.getKey() + "]=" + entry.getValue();
		}
		return string;
	}
	
	public static Answer importAnswer(Element element, QuestionSet questionSet) {
		CodeAnswer codeAnswer = null;
		// Any other element, or a missing code or scheme, makes this return null. DOM getAttribute
		// returns an empty string for an absent attribute, so the isEmpty checks below also cover
		// missing attributes.
		if (element.getNodeName().equals("Answer") && element.getAttribute("type").equals("code")) {
			String code = element.getAttribute("code"); // 必須
			String codingScheme = element.getAttribute("codingScheme"); // 必須
			if (StringUtil.isEmpty(codingScheme) && element.hasAttribute("codingShemce")) {
				codingScheme = element.getAttribute("codingShemce"); // fallback to misspelled attribute name
			}
			String meaning = element.getAttribute("meaning");
			if (!code.isEmpty() && !codingScheme.isEmpty()) { // 必須項目チェック
				codeAnswer = new CodeAnswer(code, codingScheme, meaning);
				importDisplays(element, codeAnswer.mDisplayMap);
				String id = element.getAttribute("id");
				if (!StringUtil.isEmpty(id)) {
					codeAnswer.setId(id);
				} else {
					// Without an id attribute, a generated id with prefix "C" is used. Either way
					// the answer is registered in the QuestionSet before its value is read.
					codeAnswer.setId(questionSet.getRandomID("C"));
				}
				questionSet.addIDAnswer(codeAnswer.getId(), codeAnswer);
				NodeList nodeList = element.getElementsByTagName("Value");
				if (nodeList != null && nodeList.getLength() > 0) {
					Element valueElement = (Element)nodeList.item(0);
					String selectedAttr = valueElement.getAttribute("selected");
					// Selection accepts true, on, yes or 1 in any letter case. Any other text,
					// including an absent attribute, means unselected.
					if (selectedAttr.equalsIgnoreCase("true") || selectedAttr.equalsIgnoreCase("on")
							|| selectedAttr.equalsIgnoreCase("yes") || selectedAttr.equalsIgnoreCase("1")) {
						codeAnswer.mSelected = true;
					} else {
						codeAnswer.mSelected = false;
					}
					codeAnswer.setPoint(valueElement.getTextContent());
				}
			}
		}
		return codeAnswer; 
	}
	
	@Override
	public Element exportAnswer(Element parent) {
		Document doc = parent.getOwnerDocument();
		Element answerElement = doc.createElement("Answer");
		answerElement.setAttribute("type", getType());
		answerElement.setAttribute("code", mCode);
		answerElement.setAttribute("codingScheme", mCodingScheme);
		answerElement.setAttribute("meaning", mMeaning);
		answerElement.setAttribute("id", mID);
		exportDisplays(answerElement, mDisplayMap);
		parent.appendChild(answerElement);
		// A Value element is written only when there is something to keep. An unselected option is
		// exported with no selected attribute, which importAnswer reads back as unselected.
		if (!StringUtil.isEmpty(mPoint) || mSelected) {
			Element valueElement = doc.createElement("Value");
			if (mSelected) {
				valueElement.setAttribute("selected", "true");
			}
			if (!StringUtil.isEmpty(mPoint)) {
				valueElement.setTextContent(mPoint);
			}
			answerElement.appendChild(valueElement);
		}
		return answerElement;
	}
}
