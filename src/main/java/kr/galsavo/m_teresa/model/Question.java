/*
 * Holds one coded question: code, coding scheme and meaning, a condition string, per-language
 * display texts, min/max counts from Common and an ordered list of answers. importQuestion builds
 * it from a DOM element and exportQuestion writes it back. The addNew* methods create answers and
 * link them back to this question. Numeric and code answers are also registered in the owning
 * QuestionSet under random IDs, and isEnabled evaluates the condition against those registered
 * answers. isCompleted combines each answer's status with min/max into a result code and an error
 * message.
 */
package kr.galsavo.m_teresa.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Question extends Common {

    /**
     * Must be set before addNewNumAnswer, addNewCodeAnswer or a non-trivial isEnabled, all of
     * which dereference it.
     */
    protected QuestionSet mQuestionSet = null;

    protected String mCode = null;
    protected String mCodingScheme = null;
    protected String mMeaning = null;
    /**
     * The default "true" makes isEnabled return true without parsing.
     */
    protected String mCondition = "true";
    /**
     * TreeMap keeps display texts ordered by language code.
     */
    protected Map<String,String> mDisplayMap = new TreeMap<String,String>();

    protected java.util.List<Answer> mAnswerList = new ArrayList<Answer>(3);

    protected boolean mIsKeyQuestion = false;

	private String mQuestionErrorMsg = "";

    public Question(String code, String codingScheme, String meaning) {
        mCode = code;
        mCodingScheme = codingScheme;
        mMeaning = meaning;
    }

    public QuestionSet getQuestionSet() {
		return mQuestionSet;
	}

	public void setQuestionSet(QuestionSet mQuestionSet) {
		this.mQuestionSet = mQuestionSet;
	}

	public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getCodingScheme() {
        return mCodingScheme;
    }

    public void setCodingScheme(String codingScheme) {
        mCodingScheme = codingScheme;
    }

    public String getMeaning() {
        return mMeaning;
    }

    public void setMeaning(String meaning) {
        mMeaning = meaning;
    }

    public Map<String, String> getDisplayMap() {
		return mDisplayMap;
	}

	public String getCondition() {
        return mCondition;
    }

    public void setCondition(String condition) {
        mCondition = condition;
    }

    /**
     * The condition is split on "(", ")" and "," and empty pieces are dropped, so it must yield
     * exactly three tokens: value, operator, value. For example, "3(lt)5" gives [3, lt, 5]; if
     * Common.checkNumber accepts both numbers this compares 3 < 5 and returns true. Any other
     * token count, unrecognized operand or operator makes the question disabled.
     */
    public boolean isEnabled() {
        boolean ret = true;

        if(!StringUtil.isEmpty(mCondition) && !mCondition.equalsIgnoreCase("true")) {
            String[] argArray = mCondition.split("(\\(|\\)|,)");
            ArrayList<String> args = new ArrayList<String>(Arrays.asList(argArray));
            args.removeAll(Arrays.asList("", null));

            if(args.size() == 3) {
                String opt = args.get(1).trim().toLowerCase();
                String val1 = args.get(0).trim();
                String val2 = args.get(2).trim();

                // Numeric IDs are looked up through mQuestionSet.getIDNumAnswer and may be
                // compared with literals or with other numeric IDs.
                if(Common.checkNumID(val1)) {
                    BigDecimal bigVal1 = mQuestionSet.getIDNumAnswer(val1);

                    if(Common.checkNumber(val2))
                        ret = compareNumber(opt, bigVal1, new BigDecimal(val2));
                    else if(Common.checkNumID(val2)) {
                        BigDecimal bigVal2 = mQuestionSet.getIDNumAnswer(val2);
                        ret = compareNumber(opt, bigVal1, bigVal2);
                    }
                    else
                        ret = false;
                }
                else if(Common.checkNumber(val1)) {
                    if(Common.checkNumber(val2))
                        ret = compareNumber(opt, new BigDecimal(val1), new BigDecimal(val2));
                    else if(Common.checkNumID(val2)) {
                        BigDecimal bigVal2 = mQuestionSet.getIDNumAnswer(val2);
                        ret = compareNumber(opt, new BigDecimal(val1), bigVal2);
                    }
                    else
                        ret = false;
                }
                else if(Common.checkCodeID(val1)) {
                    // Code IDs are cast to CodeAnswer and compared by selection state, either with
                    // another code ID or with a true/false literal.
                    CodeAnswer codeAnswer1 = (CodeAnswer)mQuestionSet.getIDAnswerMap().get(val1);

                    if(Common.checkCodeID(val2)) {
                        CodeAnswer codeAnswer2 = (CodeAnswer)mQuestionSet.getIDAnswerMap().get(val2);
                        ret = compareCode(opt, codeAnswer1.isSelected(), codeAnswer2.isSelected());
                    }
                    else
                        ret = "true,false".contains(val2.toLowerCase()) ? compareCode(opt, codeAnswer1.isSelected(), Boolean.valueOf(val2)) : false;
                }
                else if("true,false".contains(val1.toLowerCase())) {
                    if(Common.checkCodeID(val2)) {
                        CodeAnswer codeAnswer2 = (CodeAnswer)mQuestionSet.getIDAnswerMap().get(val2);
                        ret = compareCode(opt, Boolean.valueOf(val1), codeAnswer2.isSelected());
                    }
                    else
                        ret = "true,false".contains(val2.toLowerCase()) ? compareCode(opt, Boolean.valueOf(val1), Boolean.valueOf(val2)) : false;
                }
                else
                    ret = false;
            }
            else
                ret = false;
        }

        return ret;
    }

    /**
     * Supports only eq and ne on selection flags; any other operator gives false.
     */
    private boolean compareCode(String opt, boolean val1, boolean val2) {
        boolean ret = true;

        switch (opt) {
        case "eq":
            ret = (val1 == val2);
            break;

        case "ne":
            ret = (val1 != val2);
            break;

        default:
            ret = false;
        }

        return ret;
    }


    private boolean compareNumber(String opt, BigDecimal val1, BigDecimal val2) {
        boolean ret = true;
        // A null operand counts as zero, so an unanswered numeric value compared "eq" with 0
        // yields true.
        int result = ((val1 == null) ? new BigDecimal(BigInteger.ZERO) : val1).compareTo((val2 == null) ? new BigDecimal(BigInteger.ZERO) : val2);

        switch (opt) {
        case "eq":
            ret = (result == 0);
            break;

        case "ne":
            ret = (result != 0);
            break;

        case "lt":
            ret = (result < 0);
            break;

        case "le":
            ret = (result <= 0);
            break;

        case "gt":
            ret = (result > 0);
            break;

        case "ge":
            ret = (result >= 0);
            break;

        default:
            ret = false;

        }

        return ret;
    }

    /**
     * Fallback order: the display for the language, then meaning, then "code [scheme]"; e.g. code
     * "123", scheme "ABC" and empty meaning give "123 [ABC]".
     */
    public String getDisplay(String language) {
        String ret = null;

        if(language != null) {
            ret = mDisplayMap.get(language);

            if(ret != null) {
                return ret;
            }
        }

        if( !StringUtil.isEmpty(mMeaning)) {
            ret = mMeaning;
        }
        else        {
            ret = String.format("%s [%s]", mCode ,mCodingScheme);
        }

        return ret;
    }

    /**
     * Rejects a null or empty language or text and returns false; otherwise adds or overwrites
     * that language's entry.
     */
    public boolean setDisplay(String language, String display) {
        boolean ret = false;

        if(language != null && !language.isEmpty() && display != null && !display.isEmpty()) {
            mDisplayMap.put(language, display);
            ret = true;
        }

        return ret;
    }

    public java.util.List<Answer> getAnswerList() {
        return mAnswerList;
    }

    /**
     * Sets the answer's back-link to this question; the addNew* factories do the same after
     * creating the answer.
     */
    public void addAnswer(Answer answer) {
        mAnswerList.add(answer);
        answer.setQuestion(this);
    }

    public int getAnswerCount() {
        return mAnswerList.size();
    }

    public void clearExtraObjects() {
    	for(Answer answer : mAnswerList) {
    		answer.clearExtraObjects();
    	}
    }
    
    public int clearAnswerCount() {
    	// Returns 0 and changes no state.
    	return 0;
    }

    public TextAnswer addNewTextAnswer(int maxText) {
        TextAnswer answer = new TextAnswer(maxText);
        mAnswerList.add(answer);
        answer.setQuestion(this);
        return answer;
    }

    public PNameAnswer addNewPnameAnswer(int maxText) {
        PNameAnswer answer = new PNameAnswer(maxText);
        mAnswerList.add(answer);
        answer.setQuestion(this);
        return answer;
    }

    /**
     * Registers the answer once per value slot, so maxNum 2 with ID X gives keys "X_1" and "X_2"
     * for conditions to reference.
     */
    public NumAnswer addNewNumAnswer(int maxNum) {
        NumAnswer answer = new NumAnswer(maxNum);
        answer.setId(mQuestionSet.getRandomID("N"));
        mAnswerList.add(answer);
        for(int i = 1; i <= maxNum; i++)
        	mQuestionSet.addIDAnswer(answer.getId() + "_" + i, answer);
        answer.setQuestion(this);
        return answer;
    }

    public UIDRefAnswer addNewUIDRefAnswer(int maxUIDRefAnswer) {
        UIDRefAnswer answer = new UIDRefAnswer(maxUIDRefAnswer);
        mAnswerList.add(answer);
        answer.setQuestion(this);
        return answer;
    }

    public CodeAnswer addNewCodeAnswer(String code, String codingScheme, String meaning) {
        CodeAnswer answer = new CodeAnswer(code, codingScheme, meaning);
        // A code answer is registered under its bare ID, which the code-ID branch of isEnabled
        // looks up.
        answer.setId(mQuestionSet.getRandomID("C"));
        mAnswerList.add(answer);
        mQuestionSet.addIDAnswer(answer.getId(), answer);
        answer.setQuestion(this);
        return answer;
    }

    public DateTimeAnswer addNewDateTimeAnswer(int maxDateTime) {
        DateTimeAnswer answer = new DateTimeAnswer(maxDateTime);
        mAnswerList.add(answer);
        answer.setQuestion(this);
        return answer;
    }

    public DateAnswer addNewDateAnswer(int maxDate) {
        DateAnswer answer = new DateAnswer(maxDate);
        mAnswerList.add(answer);
        answer.setQuestion(this);
        return answer;
    }

    public TimeAnswer addNewTimeAnswer(int maxTime) {
        TimeAnswer answer = new TimeAnswer(maxTime);
        mAnswerList.add(answer);
        answer.setQuestion(this);
        return answer;
    }

    public AudioAnswer addNewAudioAnswer() {
        AudioAnswer answer = new AudioAnswer();
        mAnswerList.add(answer);
        answer.setQuestion(this);
        return answer;
    }

    public WaveformAnswer addNewWaveformAnswer() {
        WaveformAnswer answer = new WaveformAnswer();
        mAnswerList.add(answer);
        answer.setQuestion(this);
        return answer;
    }

    public ImageAnswer addNewImageAnswer() {
        ImageAnswer answer = new ImageAnswer();
        mAnswerList.add(answer);
        answer.setQuestion(this);
        return answer;
    }
    
    public CalAnswer addNewCalAnswer(int max) {
        CalAnswer answer = new CalAnswer(max);
        mAnswerList.add(answer);
        answer.setQuestion(this);
        return answer;
    }

    public void removeAnswer(Answer answer) {
        mAnswerList.remove(answer);
    }

    @Override
    public boolean isValid() {
    	// Stops at the first invalid answer, so later answers are not checked.
    	for(Answer answer : mAnswerList) {	    	// 중간에 잘못된 Answer를 발견할 경우 (valid가 false일 경우) 종료 : 
    		if (!answer.isValid())
    			return false;
        } 
        return true;
    }

    @Override
    public int isCompleted() {
    	int completedCount = 0;
    	
    	boolean invalidAnswerFound = false;
    	mQuestionErrorMsg = "";
    	
        for(int i = 0; i < mAnswerList.size(); i++) {
        	
            Answer answer = mAnswerList.get(i);

            switch(answer.isCompleted()) {
            case INVALIDED: // Invalid를 발견하면 완료된 답변의 수가 Min(최소 완료 답변의 수)와 같더라도 에러 처리함 : 
            	mQuestionErrorMsg += answer.getAnswerErrorMsg();
            	invalidAnswerFound = true;	
                break;
            case COMPLETED: // 완료된 Answer만 카운트 : 
                completedCount++;
                break;
            }
        }

        // This part executes only when no invalid answer found : 
        
        if (!invalidAnswerFound) {
			if (mMin > 0 && completedCount < mMin) {
				// Only reached when no answer was invalid, so the message is still empty and the
				// appended copy adds nothing.
				mQuestionErrorMsg += "Question min: " + mMin + ", completed answer: " + completedCount + "\n" + mQuestionErrorMsg;
				invalidAnswerFound = true;
			} 
			else if (mMax > 0 && completedCount > mMax) {
				mQuestionErrorMsg += "Question max: " + mMax + ", completed answer: " + completedCount + "\n" + mQuestionErrorMsg;
				invalidAnswerFound = true;
			}
		}
        
		int retCode = invalidAnswerFound? INVALIDED: COMPLETED;
		
        return retCode;
    }

    @Override
    public boolean hasValue() {
        // True as soon as any answer reports a value.
        for(Answer answer : mAnswerList) {
        	if (answer.hasValue())
                return true;
        } 
        return false;
    }

    public boolean isKeyQuestion() {
        return mIsKeyQuestion;
    }

    public void setKeyQuestion(boolean isKey) {
        mIsKeyQuestion = isKey;
    }

    /**
     * Concatenates each answer's values in answer-list order, with no separators or
     * de-duplication.
     */
    public List<String> getKeyValueList(String language) {

	    List<String> valueList = new ArrayList<String>();

	    for (Answer answer : getAnswerList()) {
		    valueList.addAll(answer.getValueList(language));
	    }

	    return valueList;
    }

    @Override
    public String toString() {
        // Debug summary of the question's own fields; answers and displays are left out.
        StringBuilder retString = new StringBuilder(64);
        retString.append(" code="); retString.append(mCode);
        retString.append(" / codingScheme="); retString.append(mCodingScheme);
        retString.append(" / meaning="); retString.append(mMeaning);
        retString.append(" / min="); retString.append(mMin);
        retString.append(" / max="); retString.append(mMax);
        retString.append(" / condition="); retString.append(mCondition);
        return retString.toString();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////
    //// importQuestion : XML DOM (Question Element) => Question Object
    ////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static Question importQuestion(Element questionElement, QuestionSet questionSet) {
		
		// Returns null when the element is not named "Question" or lacks code or codingScheme.
		Question question = null;
		
		if (questionElement.getNodeName().equals("Question")) {
			
			String code = questionElement.getAttribute("code");
			String codingScheme = questionElement.getAttribute("codingScheme");
			String meaning = questionElement.getAttribute("meaning");
			if (!code.isEmpty() && !codingScheme.isEmpty()) {
				question = new Question(code, codingScheme, meaning);
				
				String condition = questionElement.getAttribute("condition");
                // A missing or empty condition becomes "true", so the question is always enabled.
                if(StringUtil.isEmpty(condition)) {
                    question.setCondition("true");
                }
                else {
                	question.setCondition(condition);
                }
				
				Common.importDisplays(questionElement, question.mDisplayMap);

				String min = questionElement.getAttribute("min");
				if (!min.isEmpty()) {
					// Integer.valueOf throws NumberFormatException on a non-numeric min or max
					// attribute.
					question.setMin(Integer.valueOf(min));
				}

				String max = questionElement.getAttribute("max");
				if (!max.isEmpty()) {
					question.setMax(Integer.valueOf(max));
				}

				String key = questionElement.getAttribute("key");
				if (Common.checkBoolean(key)) {
					question.setKeyQuestion(true);
				}

				// Make Answer List :
				NodeList	 answerNodeList = questionElement.getElementsByTagName("Answer");
				for(int j = 0; j < answerNodeList.getLength(); j++) {
					Element answerElement = (Element)answerNodeList.item(j);

					// Answers are built against the passed question set, where numeric and code
					// IDs are registered; null results are skipped.
					Answer answer = Answer.importAnswer(answerElement, questionSet);
					
					if (answer != null) {
						question.addAnswer(answer);
					}
				} 
			}
		}
		
		return question;
	}

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////
    //// exportQuestion : Question 객체 정보를 XML Element (DOM 구조) 로 저장한다 : 
    ////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    public Element exportQuestion(Element questionSetElement) {
        // The element is created in the parent's own document so it can be appended to it.
        Element questionElement = questionSetElement.getOwnerDocument().createElement("Question");

    	// Set Code, Code Scheme, Meaning :
        questionElement.setAttribute("code", mCode);
        questionElement.setAttribute("codingScheme", mCodingScheme);
        questionElement.setAttribute("meaning", mMeaning);
        questionElement.setAttribute("condition", mCondition);

    	// Set Key Question :
    	if (mIsKeyQuestion) {
    		// The key attribute is written only when true; importQuestion treats its absence as
    		// false.
    		questionElement.setAttribute("key", "true");
    	}

    	// Export Common Attributes : 
        exportCommons(questionElement);
        exportDisplays(questionElement, mDisplayMap);

        // Export Answers to Question Element : 
        for(Answer answer : mAnswerList) {
            answer.exportAnswer(questionElement);
        }

        // Appended after all answers are added, and also returned for further changes.
        questionSetElement.appendChild(questionElement);
        return questionElement;
    }

	public String getQuestionErrorMsg() {
		return mQuestionErrorMsg;
	}

	public void setQuestionErrorMsg(String mQuestionErrorMsg) {
		this.mQuestionErrorMsg = mQuestionErrorMsg;
	}
}
