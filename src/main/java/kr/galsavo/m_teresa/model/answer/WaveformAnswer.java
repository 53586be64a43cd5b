package kr.galsavo.m_teresa.model.answer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.galsavo.m_teresa.model.Answer;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answer holding waveform file references with their MIME types,
 * an optional activity class and typed parameters.
 */
public class WaveformAnswer extends Answer {
    /**
     * Parallel to mMimeTypeList: entry i of that list is the MIME type of file i. exportAnswer
     * reads a MIME entry for every file, so that list must be at least as long as this one.
     */
    protected List<String> mWaveformFileList = new ArrayList<String>();
    protected List<String> mMimeTypeList = new ArrayList<String>();
    /**
     * Used when a Value element has no type attribute and by getMimeType for positions past the
     * end of the MIME list.
     */
    private String mDefaultMimeType = "application/fdaxml";
    private String mActivityClass = "";
    /**
     * Values are expected to be Boolean, Integer or String. exportAnswer writes any other type as
     * String, so e.g. a Long re-imports as a String.
     */
    private Map<String,Object> mParameterList = new HashMap<String,Object>();

    // getter and setter
    public String getActivityClass() {
        return mActivityClass;
    }

    public void setActivityClass(String activity_class) {
        this.mActivityClass = activity_class;
    }

    /**
     * Returns the live map, so changes by the caller affect this answer.
     */
    public Map<String,Object> getParameterList() {
        return mParameterList;
    }

    public void setParameterList(Map<String,Object> parameter_list) {
        this.mParameterList = parameter_list;
    }

    public void addParameter(String key, Object val) {
        mParameterList.put(key, val);
    }

    /**
     * Returns null both for an absent key and for a key mapped to null.
     */
    public Object getParameterValue(String key) {
        if(mParameterList.containsKey(key) == false) {
            return null;
        } else {
            return mParameterList.get(key);
        }
    }

    public void removeAllParameters() {
        mParameterList.clear();
    }
    
    public WaveformAnswer() {
        super("waveform");
    }

    @Override
    public void clear() {
        // Empties the file list and its MIME types; parameters are kept.
        mWaveformFileList.clear();
        mMimeTypeList.clear();
    }

	@Override
	public void clearData() {
		clear();
	}
	
    @Override
    public int getValueCount() {
        return mWaveformFileList.size();
    }

    /**
     * Remove waveform file corresponding to Input value.
     * @param index index of the file to remove
     * @return false if the index is out of range
     */
    public boolean remove(int index){
        if(index < 0 || index >= mWaveformFileList.size()){ 
            return false;
        }
        mWaveformFileList.remove(index);
        if (index < mMimeTypeList.size()) {
            mMimeTypeList.remove(index);
        }
        return true;
    }
    /**
     * Check to see if the data is already in the waveform file list.
     * @param data phrase we use to compare
     * @return boolean result (true = the data is already in the list)
     * (false the data is not in the list)
     */
    public boolean contains(String data){
        return mWaveformFileList.contains(data);
    }

    /**
     * Add a waveform file with a logical file name.
     * The name is trimmed; empty names are not added.
     * @param waveformFile logical file name of a waveform file. 
     * @return Addition is complete or not. (true : Complete. false : Not completed.)
     */
    public boolean addWaveformFile(String waveformFile) {
        // Null and whitespace-only names are rejected. No MIME type is added, so getMimeType falls
        // back to the default for positions past the MIME list.
        if( waveformFile != null )
        {
            waveformFile = waveformFile.trim();
            if( waveformFile.isEmpty() == false )
            {
                mWaveformFileList.add(waveformFile);
                return true;
            }
        }
        return false;
    }
    /**
     * Set the waveform file name for the specific value number.
     * The name is trimmed; empty names are not set.
     * @param valueNumber a number that specifies the value
     * @param waveformFile logical file name of a waveform file.
     * @return result of setting (true = complete)
     * (false = not complete)
     */
    public boolean setWaveformFile(int valueNumber, String waveformFile) {
        // Only negative indices are rejected. An index at or past the size throws from List.set,
        // so setWaveformFile(String) needs at least one file already present.
        if (valueNumber < 0
                || waveformFile == null) {
            return false;
        }

        waveformFile = waveformFile.trim();
        if( waveformFile.isEmpty() == false )
        {
            mWaveformFileList.set(valueNumber, waveformFile);
            return true;
        }
        return false;
    }

	public boolean setWaveformFile(String waveformFile) {
		return this.setWaveformFile(0, waveformFile);
	}

    /**
     * Return the waveform in the specific value number.
     * @param valueNumber index of the waveform file
     * @return waveform file name, or null if the index is out of range
     */
    public String getWaveformFile(int valueNumber) {
        if(valueNumber < 0 || valueNumber >= mWaveformFileList.size())
            return null;
        else
            return mWaveformFileList.get(valueNumber);
    }

	public String getWaveformFile() {
		return this.getWaveformFile(0);
	}

    /**
     * Return the total file name of the specific waveform file.
     * @param valueNumber specifies the value
     * @return logical file name of waveform file + extension of the default MIME type
     */
	public String getWaveformFilename(int valueNumber){
		// Uses the default MIME type for the extension, whereas the no-argument form uses the MIME
		// type stored at position 0.
		return this.getWaveformFile(valueNumber) 
				 + FileUtil.getExtensionFromMime(this.getDefaultMimeType());			
	}

    /**
     * Return the total file name of the first waveform.
     * @return file name
     */
	public String getWaveformFilename() {
		return this.getWaveformFile(0) + FileUtil.getExtensionFromMime(this.getMimeType(0));
	}

    /**
     * Remove the waveform file with the given logical filename and its MIME type.
     * @param logical_waveform_file logical file name to remove
     * @return whether the file was removed
     */
    public boolean removeWaveformFile(String logical_waveform_file) {
  
        if(mWaveformFileList.contains(logical_waveform_file)) {
            // indexOf and remove(Object) both act on the first match, so the same position is
            // dropped from both lists.
            int ind = mWaveformFileList.indexOf(logical_waveform_file);
            mMimeTypeList.remove(ind);
            return mWaveformFileList.remove(logical_waveform_file);
        } 
        return false;
    }
    /**
     * Remove the waveform file and its MIME type at the given index.
     * @param valueNumber index of the file to remove
     * @return whether the file was removed
     */
    public boolean removeWaveformFile(int valueNumber) {
        if(mWaveformFileList.size() > valueNumber) {
            // The MIME entry is removed first, so a MIME list shorter than the file list throws
            // before the file list changes. A negative index is not rejected and throws too.
            mMimeTypeList.remove(valueNumber);
            mWaveformFileList.remove(valueNumber);
            return true;
        } 
        return false;
    }
    /**
     * Return the whole MIME type list.
     * @return List(String) of mime type.
     */
    public List<String> getMimeTypeList() {
        return mMimeTypeList;
    }
    public void setMimeTypeList(List<String> logical_type_list) {
        this.mMimeTypeList = logical_type_list;
    }
    /**
     * Add MIME type on the back of the list.
     * @param mimeType MIME type to add
     */
    public void addMimeType(String mimeType) {
        mMimeTypeList.add(mimeType);
    }
    /**
     * Add MIME type with the specific order
     * @param location position in the list
     * @param mimeType MIME type to add
     */
    public void addMimeType(int location, String mimeType) {
        mMimeTypeList.add(location, mimeType);
    }
    /**
     * Return the MIME type of the specific list number
     * @param location order of the list that I want to take out MIME type.
     * @return Mime type(String), or the default MIME type if there is none at that position
     */
    public String getMimeType(int location) {
        // Past the end gives the default, e.g. with two stored types getMimeType(2) returns
        // "application/fdaxml".
        return mMimeTypeList.size()>location?mMimeTypeList.get(location):mDefaultMimeType;
    }
    /**
     * Return the default type of the MIME.
     * @return MIME type
     */
    public String getDefaultMimeType() {
        return mDefaultMimeType;
    }
    @Override
    public boolean isValid() {
        // Only the maximum is enforced here; the minimum is checked in isCompleted, so an answer
        // below min is still valid.
        return  ( (mMax<=0) || (mWaveformFileList.size() <= mMax) );
    }

    @Override
    public int isCompleted() {
        // Return codes: -1 when max or min is violated, 0 when there are no files and none are
        // required, 1 otherwise. E.g. min=0 with no files gives 0, and min=1 with no files gives
        // -1.
        int ret=1;

        mAnswerErrorMsg="";

        if(isValid() == false) {
            mAnswerErrorMsg = "Answer(" + getType() + ") max," + mMax + 
                    " completed," + mWaveformFileList.size() + "\n";
            return -1;
        }

        if( (mMin>0)                            // fewer files than the required minimum
         && (mWaveformFileList.size() < mMin)
         ) {
            mAnswerErrorMsg = "Answer(" + getType() + ") min," + mMin + 
                 " completed," + mWaveformFileList.size() + "\n";    
            return -1;
        }

        if(mWaveformFileList.size() == 0) {
            ret = 0;
        }
        return ret;
    }

    @Override
    public boolean hasValue() {
        return mWaveformFileList.size() > 0;
    }

    @Override
    public List<String> getValueList(String lang) {
        List<String> valueList = new ArrayList<String>();
        for (String waveformFile : mWaveformFileList) {
            if( waveformFile.isEmpty() == false) {
                valueList.add(waveformFile);
            }
        }
        return valueList;
    }

    @Override
    public List<String> getAllValueList() {
        List<String> valueList = new ArrayList<String>();
        for (String waveformFile : mWaveformFileList) {
            if (waveformFile.isEmpty()) {
                valueList.add("");
            } else {
                valueList.add(waveformFile);
            }
        }
        return valueList;
    }

    @Override
    public String toString(){
        String str = "type="+getType()+" / min="+getMin()+" / max="+getMax();
        if(mParameterList.size() > 0) {
            for(Map.Entry<String, Object> param : mParameterList.entrySet()) {
                Object paramEntry = param.getValue();
                str += " [Parameter=(" + param.getKey() +"," + paramEntry.toString() + ",";
                if(paramEntry instanceof Boolean) {
                    str += "Boolean)]";
                } else if(paramEntry instanceof Integer) {
                    str += "Integer)]";
                } else {
                    str += "String)]";
                }
            }
        }

        return str; 
    }

    /**
     * This function will import Waveform Answer information from the XML element.
     * @param   element              XML element of Answer node, which contains Waveform Answer
     * @return  WaveformAnswer, or null if the element is not a waveform Answer
     */
    public static Answer importAnswer(Element element) {
        WaveformAnswer waveformAnswer = null;

        if( element.getNodeName().equals("Answer") 
            && element.getAttribute("type").equals("waveform")) 
        {
            waveformAnswer = new WaveformAnswer();
            waveformAnswer.importCommons(element);

            String activityClass = element.getAttribute("activity_class");
            // An empty activity class is left at its default, matching exportAnswer, which omits
            // the attribute when empty.
            if(StringUtil.isEmpty(activityClass) == false) {
                waveformAnswer.mActivityClass = activityClass;
            }    
            NodeList nodeList = element.getElementsByTagName("Value");
            if (nodeList != null) {
                for(int j=0; j < nodeList.getLength(); j++) {
                    Element valueElement = (Element)nodeList.item(j);
                    String waveformFile = Answer.getFirstLevelTextContent(valueElement);
                    // default MIME type when the value has no type attribute
                    String mimeType = waveformAnswer.getDefaultMimeType();
                    if (valueElement.hasAttribute("type")) {
                        mimeType = valueElement.getAttribute("type");
                    }

                    // if waveform is not empty, then add file list
                    if( waveformFile.isEmpty() == false ) {
                        waveformAnswer.mWaveformFileList.add(waveformFile);
                        waveformAnswer.mMimeTypeList.add(mimeType);
                    }
                 }  
            }

            // getElementsByTagName matches Parameter elements at any depth.
            NodeList parameterList = element.getElementsByTagName("Parameter");
            if (parameterList != null) {
                for(int j=0; j < parameterList.getLength(); j++) {
                    Element parameterElement = (Element)parameterList.item(j);
                    String key  = parameterElement.getAttribute("key");
                    String type  = parameterElement.getAttribute("type");

                    String val  = Answer.getFirstLevelTextContent(parameterElement);

                    // An unknown type is ignored. parseBoolean yields false for any text other
                    // than "true" (any case), and parseInt throws NumberFormatException on
                    // non-numeric text.
                    if(type.equals("Boolean")) {
                        waveformAnswer.addParameter(key, Boolean.parseBoolean(val));
                    } else if(type.equals("Integer")) {
                        waveformAnswer.addParameter(key, Integer.parseInt(val));
                    } else if(type.equals("String")) {
                        waveformAnswer.addParameter(key, val);
                    }   
                }         
            }
        }
        return waveformAnswer;
    }

    /**
     * This function will export Waveform Answer information
     * @param   parent          Element which is parent node of Answer node
     * @return  answerElement   Answer Element
     */
    @Override
    public Element exportAnswer(Element parent) {
        Document doc = parent.getOwnerDocument();
        Element answerElement = doc.createElement("Answer");
        answerElement.setAttribute("type", getType());

        exportCommons(answerElement);

        if(StringUtil.isEmpty(mActivityClass) == false) {
            answerElement.setAttribute("activity_class", mActivityClass);
        }
        // The element is attached before its children are added; DOM allows children to be
        // appended afterwards.
        parent.appendChild(answerElement);

        Iterator<Map.Entry<String,Object>> pit = mParameterList.entrySet().iterator();
        while(pit.hasNext()) {
            Map.Entry<String, Object> elem = pit.next();
            String key = elem.getKey();
            Object val = elem.getValue();
            Element parameterElement = doc.createElement("Parameter");
            // The type attribute mirrors what importAnswer parses, so Boolean and Integer values
            // round-trip with their types.
            if(val instanceof Boolean) {
                parameterElement.setAttribute("type", "Boolean");
            } else if (val instanceof Integer) {
                parameterElement.setAttribute("type", "Integer");
            } else {
                parameterElement.setAttribute("type", "String");
            }        
            parameterElement.setAttribute("key", key);
            parameterElement.setTextContent(String.valueOf(val));
            answerElement.appendChild(parameterElement);
        }

        for(int i=0; i < mWaveformFileList.size(); i++) {
            String waveformFile = mWaveformFileList.get(i);
            Element valueElement = doc.createElement("Value");
            valueElement.setTextContent(waveformFile);
            answerElement.appendChild(valueElement);
                  
            // Requires a MIME entry for every file index; List.get throws when the MIME list is
            // shorter.
            valueElement.setAttribute("type", mMimeTypeList.get(i));              
        }
        return answerElement;
    }
}
