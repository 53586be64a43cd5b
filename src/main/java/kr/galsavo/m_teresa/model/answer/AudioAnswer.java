/*
 * Holds an answer made of audio file references, each paired with a MIME type at the same index in
 * a parallel list, plus a map of typed parameters and an optional activity class name.
 * importAnswer builds an instance from an Answer element of type audio, and exportAnswer writes
 * the same shape back, so both must agree on element and attribute names. addAudioFile adds only
 * the file reference, so callers add the matching MIME type separately. That matters because
 * export and getAudioFilename read both lists by the same index. isValid and isCompleted check the
 * file count against the inherited min and max limits.
 */
package kr.galsavo.m_teresa.model.answer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.galsavo.m_teresa.model.Answer;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AudioAnswer extends Answer {
    /**
     * Audio file references; index i pairs with index i of mMimeTypeList, and the size of this
     * list is the value count used by every count check below.
     */
    protected List<String> mAudioFileList = new ArrayList<String>();
    protected List<String> mMimeTypeList = new ArrayList<String>();

    private String mActivityClass = "";
    /**
     * Keys map to Boolean, Integer or String values; exportAnswer tags any other value type as
     * String, so after a round trip it comes back as text, e.g. a Long 5 becomes the String "5".
     */
    protected Map<String, Object> mParameterList = new HashMap<String, Object>();

    public AudioAnswer() {
        super("audio");
    }

    @Override
    public void clear() {
        // Empties both parallel lists but leaves the activity class and the parameters in place.
        mAudioFileList.clear();
        mMimeTypeList.clear();
    }

    @Override
    public void clearData() {
        clear();
    }

    @Override
    public int getValueCount() {
        return mAudioFileList.size();
    }

    /**
     * Rejects indexes outside the file list with false; the MIME entry is removed only if one
     * exists at that index, so a shorter MIME list does not make this throw.
     */
    public boolean remove(int index) {
        boolean result = false;
        if (index < 0 || index >= mAudioFileList.size()) {
            result = false;
        } else {
            mAudioFileList.remove(index);
            if (index < mMimeTypeList.size()) {
                mMimeTypeList.remove(index);
            }
            result = true;
        }
        return result;
    }

    public String getActivityClass() {
        return mActivityClass;
    }

    public void setActivityClass(String activityClass) {
        mActivityClass = activityClass;
    }


    public Map<String, Object> getParameterList() {
        return mParameterList;
    }


    public void setParameterList(Map<String, Object> parameterList) {
        mParameterList = parameterList;
    }


    public void addParameter(String key, Object object) {
        mParameterList.put(key, object);
    }


    /**
     * Returns null for a missing key, the same as for a key stored with a null value.
     */
    public Object getParameterValue(String key) {
        return !mParameterList.containsKey(key) ? null : mParameterList.get(key);
    }


    public void removeAllParameters() {
        mParameterList.clear();
    }


    public boolean contains(String imageFile) {
        return mAudioFileList.contains(imageFile);
    }


    /**
     * Trims the reference and refuses null or blank input with false; no MIME type is added here,
     * so callers follow with addMimeType to keep the two lists aligned.
     */
    public boolean addAudioFile(String imageFile) {
        boolean result = false;

        if (imageFile != null) {
            imageFile = imageFile.trim();
            if (!imageFile.isEmpty()) {
                mAudioFileList.add(imageFile);
                result = true;
            }
        }

        return result;
    }


    /**
     * Replaces an existing entry only: position must be below the list size, since List.set throws
     * otherwise, and null or blank input returns false without any change.
     */
    public boolean setAudioFile(int position, String imageFile) {
        boolean result = false;

        if (position >= 0 && imageFile != null) {
            imageFile = imageFile.trim();
            if (!imageFile.isEmpty()) {
                mAudioFileList.set(position, imageFile);
                result = true;
            }
        }

        return result;
    }


    public boolean setAudioFile(String imageFile) {
        return setAudioFile(0, imageFile);
    }


    /**
     * Returns null instead of throwing when the position is out of range.
     */
    public String getAudioFile(int position) {
        return position >= 0 && position < mAudioFileList.size() ? mAudioFileList.get(position) : null;
    }


    public String getAudioFile() {
        return getAudioFile(0);
    }

    /**
     * Appends the extension that FileUtil derives from the MIME type at the same position to the
     * stored reference.
     */
    public String getAudioFilename(int position) {
        return getAudioFile(position) + FileUtil.getExtensionFromMime(this.getMimeType(position));
    }

    public String getAudioFilename() {
        return getAudioFilename(0);
    }


    /**
     * Finds the first matching index and removes the MIME type there before removing the file, so
     * later entries stay paired.
     */
    public boolean removeAudioFile(String imageFile) {
        boolean result = false;
        if (mAudioFileList.contains(imageFile)) {
            int idx = mAudioFileList.indexOf(imageFile);
            mMimeTypeList.remove(idx);
            result = mAudioFileList.remove(imageFile);
        } else {
            result = false;
        }
        return result;
    }


    /**
     * Checks the index only against the file list size, then removes the MIME type at the same
     * index first, which expects the MIME list to be at least as long.
     */
    public boolean removeAudioFile(int idx) {
        boolean result = false;
        if (mAudioFileList.size() > idx) {
            mMimeTypeList.remove(idx);
            mAudioFileList.remove(idx);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public List<String> getMimeTypeList() {
        return mMimeTypeList;
    }

    public void setMimeTypeList(List<String> mMimeTypeList) {
        this.mMimeTypeList = mMimeTypeList;
    }

    public void addMimeType(String mimetype) {
        mMimeTypeList.add(mimetype);
    }

    public void addMimeType(int position, String mimetype) {
        mMimeTypeList.add(position, mimetype);
    }

    public String getMimeType(int position) {
        return mMimeTypeList.size() > position ? mMimeTypeList.get(position) : null;
    }

    /**
     * Only the upper limit is checked here; a non-positive mMax means no limit, and the lower
     * limit is left to isCompleted.
     */
    @Override
    public boolean isValid() {
        boolean result = true;

        if ((mMax > 0) && mAudioFileList.size() > mMax) {
            result = false;
        }

        return result;
    }

    /**
     * Returns -1 with a message when the count is over mMax or under a positive mMin, 0 when there
     * are no files, and 1 otherwise; e.g. mMin 2 with one file gives -1 and "Answer(audio) min,2
     * completed,1".
     */
    @Override
    public int isCompleted() {
        int result = -1;

        // Reset first so that a message from an earlier failed check does not survive a passing
        // one.
        mAnswerErrorMsg = "";

        if (!isValid()) {
            mAnswerErrorMsg = "Answer(" + getType() + ") max," + mMax + " completed," + mAudioFileList.size() + "\n";
            result = -1;
        } else if (mMin > 0 && mAudioFileList.size() < mMin) {
            mAnswerErrorMsg = "Answer(" + getType() + ") min," + mMin + " completed," + mAudioFileList.size() + "\n";
            result = -1;
        } else {
            result = mAudioFileList.size() == 0 ? 0 : 1;
        }

        return result;
    }

    @Override
    public boolean hasValue() {
        return mAudioFileList.size() > 0;
    }

    /**
     * The language argument is not used; empty references are skipped.
     */
    @Override
    public List<String> getValueList(String lang) {
        List<String> valueList = new ArrayList<String>();

        for (String imageFile : mAudioFileList) {
            if (!imageFile.isEmpty()) {
                valueList.add(imageFile);
            }
        }

        return valueList;
    }

    /**
     * Returns one entry per stored file, in order, so positions stay aligned with the MIME list.
     */
    @Override
    public List<String> getAllValueList() {

        List<String> valueList = new ArrayList<String>();

        for(String audioFile : mAudioFileList) {
            if (audioFile.isEmpty()) {
                valueList.add("");
            } else {
                valueList.add(audioFile);
            }
        }

        return valueList;
    }

    @Override
    public String toString() {
        String result = "type=" + getType() + " / min=" + getMin() + " / max=" + getMax();

        return result;
    }

    /**
     * Returns null unless the element is an Answer with type audio. Value elements come from
     * getElementsByTagName, which matches descendants at any depth. A Value without a type
     * attribute gets "audio/3gp", and an empty Value is skipped together with its MIME type so the
     * lists stay aligned.
     */
    public static Answer importAnswer(Element element) {
        Answer answer = null;

        if (element.getNodeName().equals("Answer") && element.getAttribute("type").equals("audio")) {
            answer = new AudioAnswer();

            ((AudioAnswer) answer).importCommons(element);

            String activityClass = element.getAttribute("activity_class");
            if (!StringUtil.isEmpty(activityClass)) {
                ((AudioAnswer) answer).setActivityClass(activityClass);
            }

            NodeList valueList = element.getElementsByTagName("Value");

            if (valueList != null) {
                for (int i = 0; i < valueList.getLength(); i++) {
                    Element valueElement = (Element) valueList.item(i);

                    String audioFile = getFirstLevelTextContent(valueElement);
                    String mimeType = "audio/3gp";
                    if (valueElement.hasAttribute("type")) {
                        mimeType = valueElement.getAttribute("type");
                    }

                    if (!audioFile.isEmpty()) {
                        ((AudioAnswer) answer).mAudioFileList.add(audioFile);
                        ((AudioAnswer) answer).mMimeTypeList.add(mimeType);
                    }
                }
            }

            // Parameters are converted by their type attribute and any other type is dropped; a
            // non-numeric Integer value makes Integer.parseInt throw NumberFormatException out of
            // this method.
            NodeList parameterList = element.getElementsByTagName("Parameter");

            if (parameterList != null) {
                for(int i = 0; i < parameterList.getLength(); i++) {
                    Element parameterElement = (Element) parameterList.item(i);

                    String key = parameterElement.getAttribute("key");
                    String type = parameterElement.getAttribute("type");
                    String value = getFirstLevelTextContent(parameterElement);

                    if (type.equals("Boolean")) {
                        ((AudioAnswer) answer).addParameter(key, Boolean.parseBoolean(value));
                    } else if (type.equals("Integer")) {
                        ((AudioAnswer) answer).addParameter(key, Integer.parseInt(value));
                    } else if (type.equals("String")) {
                        ((AudioAnswer) answer).addParameter(key, value);
                    }
                }
            }
        }

        return answer;
    }

    @Override
    public Element exportAnswer(Element parent) {
        Document doc = parent.getOwnerDocument();

        Element answerElement = doc.createElement("Answer");
        answerElement.setAttribute("type", getType());

        exportCommons(answerElement);

        parent.appendChild(answerElement);

        if (!StringUtil.isEmpty(mActivityClass)) {
            answerElement.setAttribute("activity_class", mActivityClass);
        }

        // Reads the MIME list at each file index, so it must hold at least as many entries as the
        // file list.
        for (int i = 0; i < mAudioFileList.size(); i++) {
            String audioFile = mAudioFileList.get(i);

            Element valueElement = doc.createElement("Value");
            valueElement.setTextContent(audioFile);
            answerElement.appendChild(valueElement);
            valueElement.setAttribute("type", mMimeTypeList.get(i));
        }

        // Each parameter becomes a Parameter element whose type attribute uses the names
        // importAnswer parses, so Boolean and Integer values keep their type across a round trip.
        Set set = mParameterList.entrySet();
        Iterator it = set.iterator();

        while (it.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();

            String key = entry.getKey();
            Object value = entry.getValue();

            Element parameterElement = doc.createElement("Parameter");

            if (value instanceof Boolean) {
                parameterElement.setAttribute("type", "Boolean");
            } else if (value instanceof Integer) {
                parameterElement.setAttribute("type", "Integer");
            } else {
                parameterElement.setAttribute("type", "String");
            }

            parameterElement.setAttribute("key", key);
            parameterElement.setTextContent(String.valueOf(value));
            answerElement.appendChild(parameterElement);
        }

        return answerElement;
    }
}
