/*
 * Base for every answer kind of a question: it turns an XML Answer element into the matching
 * subclass and holds state shared by all kinds. importAnswer reads the type attribute and hands
 * the element, and for num and code the owning QuestionSet, to that subclass's own importer.
 * Subclasses supply the value handling through the abstract methods, and typically call
 * checkCompleted with their value count to get the 1, 0 or -1 result of isCompleted. A failed
 * range check leaves its reason in mAnswerErrorMsg for getAnswerErrorMsg to report.
 */
package kr.galsavo.m_teresa.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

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
import kr.galsavo.m_teresa.model.answer.WaveformAnswer;

import org.w3c.dom.Element;

public abstract class Answer extends Common
{
	protected String mType = null;
	protected Question mQuestion = null;
	/**
	 * Free-form objects attached to the answer; the add, remove and clear methods below act on
	 * this same list.
	 */
	protected List<Object> mExtraObjectList = new ArrayList<Object>();
	/**
	 * Written by checkCompleted when a range check fails; a later passing check does not reset it.
	 */
	protected String mAnswerErrorMsg = "";
	
	protected Answer(String type)
	{
		mType = type;
	}
	

	
	/**
	 * Returns null when the element is not named Answer, when its type is video, or when the type
	 * matches none of the branches.
	 */
	public static Answer importAnswer(Element element, QuestionSet set)
	{
		if(!element.getNodeName().equals("Answer"))
			return null;
		
		Answer answer = null;
		// Matching is exact and case-sensitive, so "Text" falls through to null.
		String type = element.getAttribute("type");
		if(type.equals("text"))
		{
			answer = TextAnswer.importAnswer(element);
		}
		else if(type.equals("num"))
		{
			answer = NumAnswer.importAnswer(element, set);
		}
		else if(type.equals("code"))
		{
			answer = CodeAnswer.importAnswer(element, set);
		}
		else if(type.equals("datetime"))
		{
			answer = DateTimeAnswer.importAnswer(element);
		}
		else if(type.equals("date"))
		{
			answer = DateAnswer.importAnswer(element);
		}
		else if(type.equals("time"))
		{
			answer = TimeAnswer.importAnswer(element);
		}
		else if(type.equals("uidref"))
		{
			answer = UIDRefAnswer.importAnswer(element);
		}
		else if(type.equals("pname"))
		{
			answer = PNameAnswer.importAnswer(element);
		}
		else if(type.equals("image"))
		{
			answer = ImageAnswer.importAnswer(element);
		}
		else if(type.equals("audio"))
		{
			answer = AudioAnswer.importAnswer(element);
		}
		else if(type.equals("waveform"))
		{
			answer = WaveformAnswer.importAnswer(element);
		}
		else if (type.equals("cal")){
			answer = CalAnswer.importAnswer(element);
		}
		else if (type.equals("video")){
			// video 타입은 null 을 반환
		}
		return answer;
	}
	
	
	
	

	public String getType()
	{
		return mType;
	}
	
	

	public Question getQuestion()
	{
		return mQuestion;
	}
	

	public void setQuestion(Question question)
	{
		mQuestion = question;
	}
	

	public List<Object> getExtraObjectList() {
		return mExtraObjectList;
	}

	public void addExtraObject(Object obj) {
		mExtraObjectList.add(obj);
	}

	public void removeExtraObject(Object obj) {
		mExtraObjectList.remove(obj);
	}

	public void clearExtraObjects() {
		mExtraObjectList.clear();
	}

	public String getAnswerErrorMsg(){
		return mAnswerErrorMsg;
	}
	public void setAnswerErrorMsg(String mValidationMsg) {
		this.mAnswerErrorMsg = mValidationMsg;
	}
	public abstract void clearData();
	
	public abstract int isCompleted();
	public abstract Element exportAnswer(Element parent);
	public abstract void clear();
	public abstract List<String> getValueList(String id);
	public abstract List<String> getAllValueList();
	public abstract int getValueCount();
	/**
	 * Appends a number from 0 to 9999 without padding, so prefix "N" gives "N0" to "N9999", the
	 * form checkNumID accepts; a new Random is made on each call and values can repeat.
	 */
	public String getRandomID(String prefixID) {
		Random random = new Random();
		return prefixID + random.nextInt(10000);
	}
	public abstract boolean hasValue();

	/**
	 * Checks a value count against the min and max inherited from Common and returns 1 when values
	 * exist and fit, 0 when there are none and no bound fails, and -1 on a bound failure.
	 */
	protected int checkCompleted(int valueSize) {
		int min, max;
		// Negative bounds are clamped to 0, and 0 means no bound on that side.
		min = mMin > 0 ? mMin: 0;
		max = mMax > 0 ? mMax: 0;
		// 정상인 경우 1 , 에러인 경우 -1 , 빈값인 경우 0
		// min, max 검증
		if(min > 0 || max > 0){
			if(min > 0 && valueSize < min){
				mAnswerErrorMsg = "Answer("+getType()+") min,"+min+" completed,"+valueSize+"\n";
				return -1;
			}
			else if (max > 0 && valueSize > max){
				mAnswerErrorMsg = "Answer("+getType()+") max,"+max+" completed,"+valueSize+"\n";
				return -1;
			}
		}
		// With no bounds, or counts inside them, only the count decides: 3 gives 1, 0 gives 0.
		return valueSize != 0 ?  1 : 0;
	}
}
