package kr.galsavo.m_teresa.model.answer;

import java.util.ArrayList;
import java.util.List;

import kr.galsavo.m_teresa.model.Answer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answer holding UID reference values.
 */
public class UIDRefAnswer extends Answer {

    /**
     * Slots exist only once the int constructor or importAnswer has added them. setValue and
     * setUIDRefValue replace an existing slot and never grow the list.
     */
    protected List<String> mUIDRefValueList = new ArrayList<String>(3);
    
    /**
     * Starts with no slots. importAnswer then adds one slot per Value element.
     */
    protected UIDRefAnswer() {
        super("uidref");
    }
    /**
     * Constructor for UIDRef Answer.
     * @param num number of empty UIDRef values to create
     */
    public UIDRefAnswer(int num) {
        super("uidref");
        
        for (int i = 0; i < num; i++) {
            mUIDRefValueList.add("");
        }
        
    }

    @Override
    public void clear() {
    	mUIDRefValueList.clear();
    }

    @Override
    public void clearData() {
        // Keeps the number of slots and blanks each one, unlike clear(), which removes them.
        for (int i = 0; i < mUIDRefValueList.size(); i++) {
            setUIDRefValue(i, "");
        }
    }


    /**
     * Set the UIDRef value
     * @param num index of the value to set
     * @param value new value
     */
    private void setUIDRefValue(int num, String value) {
        mUIDRefValueList.set(num, value);
    }
    
	@Override
	public int getValueCount() {
		return mUIDRefValueList.size();
	}	
	
	@Override
	public boolean isValid()
	{
        // A bound of zero or less means no limit. Empty slots count toward the size, e.g. min=2,
        // max=3 with three blank slots is valid.
        return (    ( (mMin<=0) || (mUIDRefValueList.size() >= mMin) )
                 && ( (mMax<=0) || (mUIDRefValueList.size() <= mMax) )
               );
	}
    
    @Override
    public int isCompleted() {
        int ret;
        int completedMinNum=0;

        mAnswerErrorMsg="";

        if(isValid() == false) {
            mAnswerErrorMsg = "Invalid Answer (" + getType() + ")\n";
            return -1;
        }

        // Any non-null slot is counted, including an empty string.
        for (String uirRefValue : mUIDRefValueList) {
            if (uirRefValue != null) {
            	completedMinNum++;	
            }
        }
			
        ret = checkCompleted(completedMinNum);
        return ret;
	}
	@Override
	public boolean hasValue(){
        for(String textValue : mUIDRefValueList){
            // An empty string is treated as no value.
            if( textValue.isEmpty() == false){
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> getValueList(String lang){
        List<String> valueList = new ArrayList<String>();
        for(String textValue : mUIDRefValueList){
            if( textValue.isEmpty() == false){
                valueList.add(textValue);
            }
        }
        return valueList;
    }

    @Override
    public List<String> getAllValueList() {
        List<String> valueList = new ArrayList<String>();
        for (String textValue : mUIDRefValueList) {
            // One entry per slot, blanks included, so positions match the indices used by
            // getUIDRefValue.
            if (textValue.isEmpty()) {
                valueList.add("");
            } else {
                valueList.add(textValue);
            }
        }
        return valueList;
    }

    @Override
    public String toString()
    {
    	return "type="+getType()+" / min="+getMin()+" / max="+getMax()+" / number of values ="+getValueCount();
    }	

	/**
	 * This function will import UID Ref Answer information from the XML element.
	 * @param   element           XML element of Answer node, which contains UID Ref Answer
	 * @return  uidRefAnswer, or null if the element is not a uidref Answer
	 */
	public static Answer importAnswer(Element element) {
		UIDRefAnswer uidRefAnswer = null;

		if( element.getNodeName().equals("Answer") 
            && element.getAttribute("type").equals("uidref")) 
		{
			uidRefAnswer = new UIDRefAnswer();
			uidRefAnswer.importCommons(element);
			
			// getElementsByTagName matches Value elements at any depth, in document order, and
			// empty texts are kept as slots.
			NodeList nodeList = element.getElementsByTagName("Value");
			if (nodeList != null) {
				for(int j=0;j<nodeList.getLength();j++) {
					Element valueElement = (Element)nodeList.item(j);
					String valueText = Answer.getFirstLevelTextContent(valueElement);
					uidRefAnswer.mUIDRefValueList.add(valueText);
				}
			}
		}
		return uidRefAnswer;
	}

	/**
	 * This function will export UID Ref Answer information
	 * @param   parent          Element which is parent node of Answer node
	 * @return  answerElement   Answer Element
	 */
	@Override
	public Element exportAnswer(Element parent) {
		Document doc = parent.getOwnerDocument();

		Element answerElement = doc.createElement("Answer");
		answerElement.setAttribute("type", getType());
		exportCommons(answerElement);

		parent.appendChild(answerElement);

		// Every slot is written, blanks included, so a later import restores the same slot count.
		for(String uidRefValue : mUIDRefValueList) {
			Element valueElement = doc.createElement("Value");
            valueElement.setTextContent(uidRefValue);
			answerElement.appendChild(valueElement);
		}

		return answerElement;
	}

	
	/**
	 * Return the UIDRef value
	 * @param numberOfValue index of the value
	 * @return the specific UIDRef value
	 */
	public String getUIDRefValue(int numberOfValue) {
		return mUIDRefValueList.get(numberOfValue);
	}
    public boolean setValue(int numberOfValue, String value){
        // Only negative indices are rejected here. An index at or past the size throws from
        // List.set.
        if(numberOfValue < 0){ return false; }
		mUIDRefValueList.set(numberOfValue, value);
        return true;
    }
}
