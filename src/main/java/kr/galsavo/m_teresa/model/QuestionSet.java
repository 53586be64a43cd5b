/*
 * Holds one questionnaire: a title with per-language displays, an ordered list of questions, and a
 * map from generated IDs to answers. The questionnaire can be loaded from XML (a DOM document, a
 * file, a stream, or a header-only SAX pass) and saved back to XML. Several methods walk every
 * question and every answer to build flat keys of the form code@scheme:type[:n.m]. Those keys feed
 * export headers, value rows and daily numeric statistics. Questions added through the add and
 * insert methods are linked back to this set, and answers registered by ID are looked up later by
 * that same key.
 */
package kr.galsavo.m_teresa.model;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kr.galsavo.m_teresa.model.answer.CalAnswer;
import kr.galsavo.m_teresa.model.answer.CodeAnswer;
import kr.galsavo.m_teresa.model.answer.NumAnswer;
import kr.galsavo.m_teresa.model.statistics.StatisticsData;
import kr.galsavo.m_teresa.utils.DocsetUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class QuestionSet extends Common {

    private static final String TAG = QuestionSet.class.getCanonicalName();
    /**
     * Only read and written through its accessor; clear() leaves it untouched.
     */
    protected String mDocSetUid = "";
    protected String mTemplateId = "";
    protected String mUniqueId = "";
    protected String mTitle = "";
    /**
     * Defaults to "1" but importFromXML overwrites it with whatever the format attribute holds,
     * which is the empty string when the attribute is missing.
     */
    protected String mFormat = "1";
    /**
     * Keyed by language code; being a TreeMap, iteration and toString list languages in sorted
     * order.
     */
    protected Map<String, String> mDisplayMap = new TreeMap<String, String>();
    protected List<Question> mQuestionList = new ArrayList<Question>();
    protected String mCreatedDttm = "";
    /**
     * Stored and returned only; nothing in this class reads it otherwise.
     */
    private File mResultDir;
    /**
     * Links generated IDs to answers; getRandomID checks this map so new IDs do not collide with
     * registered ones.
     */
    protected HashMap<String, Answer> mIDAnswerMap = new HashMap<String, Answer>();
    /**
     * Unlike the other string fields it starts as null, so getStatus returns null until setStatus
     * is called.
     */
    protected String mStatus;

    @Override
    public String toString() {
        // Question list and ID map are left out, so the text stays short even for large sets.
        return " tid=" + mTemplateId + " / uid=" + mUniqueId + " / title=" + mTitle
                + " / format=" + mFormat + " / DisplayMap=" + mDisplayMap;
    }

    /**
     * Resets identity, title and questions only; display map, format, status, creation time and
     * the ID-answer map keep their values.
     */
    public void clear() {
        mTemplateId = "";
        mUniqueId = "";
        mTitle = "";
        mQuestionList.clear();
    }

    public void clearExtraObjects() {
        // Delegates to every question so each can drop its own extra objects.
        for (Question q : mQuestionList) {
            q.clearExtraObjects();
        }
    }

    public QuestionSet() {
        super();
    }

    public String getCreatedDttm() { return mCreatedDttm; }

    public void setCreatedDttm(String dttm) { mCreatedDttm = dttm; }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getTemplateId() {
        return mTemplateId;
    }

    public void setTemplateId(String templateId) {
        this.mTemplateId = templateId;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.mUniqueId = uniqueId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getFormat() {
        return mFormat;
    }

    public Map<String, String> getDisplayMap() {
        return mDisplayMap;
    }

    public String getDocSetUid(){ return mDocSetUid;}

    public void setDocSetUid(String docSetUid){this.mDocSetUid = docSetUid;}

    /**
     * Generates a random ID with the given prefix, retrying until it is not already in use.
     * @param embedQId prefix of the ID
     * @return an ID not yet present in the ID-answer map
     */
    public String getRandomID(String embedQId){
        // An ID only counts as taken if it is already a key in mIDAnswerMap; the generated ID is
        // not registered here, so the caller must call addIDAnswer to reserve it.
        String newId = DocsetUtil.getRandomID(embedQId);

        // Each collision recurses once more, so the call ends as soon as DocsetUtil returns an
        // unused ID.
        if(mIDAnswerMap.containsKey(newId)){
            newId = getRandomID(embedQId);
        }
       return newId;
    }

    public HashMap<String, Answer> getIDAnswerMap(){ return mIDAnswerMap;}

    /**
     * Builds a label per registered ID as "question display - answer type(ID)", e.g. ID "Q_1" on a
     * num answer of question "Weight" gives "Weight - num(Q_1)".
     */
    public HashMap<String, String> getIDAnswerDisplayMap(String lang){

        HashMap<String, String> retMap = new HashMap<String, String>();
        for(HashMap.Entry<String, Answer> entry : mIDAnswerMap.entrySet()){
            String qTitle = entry.getValue().getQuestion().getDisplay(lang);
            String aType= entry.getValue().getType();
            retMap.put(entry.getKey(), qTitle +  " - "+ aType+ "("+entry.getKey()+")");
        }
        return retMap;

    }

    public BigDecimal getIDNumAnswer(String key) {
        // Takes the part after the first underscore as a 1-based value position and converts it to
        // 0-based; for key "Q_3" the parsed 3 becomes index 2. A key without an underscore makes
        // the split yield one element, and indexing [1] throws.
        int vIndex = StringUtil.parseInt(key.split("_")[1], 1)-1;
        // Assumes the registered answer is a NumAnswer; any other answer type makes the cast throw
        // ClassCastException.
        return ((NumAnswer) mIDAnswerMap.get(key)).getNumValue(vIndex);
    }

    public CodeAnswer getIDCodeAnswer(String key) {
        return ((CodeAnswer) mIDAnswerMap.get(key));
    }

    public void addIDAnswer(String newID, Answer ans){
        mIDAnswerMap.put(newID, ans);
    }

    /**
     * Returns null when the key is not registered, whatever the answer type.
     */
    public Answer getCodeAnswer(String key){
        Answer answer = null;
        if(mIDAnswerMap.containsKey(key)) {
            answer = mIDAnswerMap.get(key);
        }
        return answer;
    }

    public boolean containsID(String key){
        return mIDAnswerMap.containsKey(key);
    }

    /**
     * Falls back to the title when lang is null or has no display entry, so the result is never a
     * missing translation.
     */
    public String getDisplay(String lang) {
        String result;
        if (lang != null) {
            result = mDisplayMap.get(lang);
            if (result != null) return result;
        }
        result = getTitle();
        return result;
    }

    /**
     * Null or empty language or text is rejected and reported as false; a valid pair replaces any
     * earlier display for that language.
     */
    public boolean setDisplay(String lang, String display) {
        boolean result = false;
        if (lang != null && !lang.isEmpty() && display != null && !display.isEmpty()) {
            mDisplayMap.put(lang, display);
            result = true;
        }
        return result;
    }

    /**
     * Collects the union of languages from the set's displays, each question's displays and each
     * code answer's displays, with no duplicates. The list is then sorted alphabetically, so the
     * order does not depend on which question introduced a language.
     */
    public List<String> getLanguageList() {
        List<String> languageList = new ArrayList<String>();
        for (Map.Entry<String, String> displayEntry : getDisplayMap().entrySet()) {
            if (!languageList.contains(displayEntry.getKey()))
                languageList.add(displayEntry.getKey());
        }

        for (Question q : getQuestionList()) {
            for (Map.Entry<String, String> displayEntry : q.getDisplayMap().entrySet()) {
                if (!languageList.contains(displayEntry.getKey()))
                    languageList.add(displayEntry.getKey());
            }
                // Only CodeAnswer instances carry their own display map here; other answer types
                // add no languages.
                for (Answer answer : q.getAnswerList()) {
                    if (answer instanceof CodeAnswer) {
                        for (Map.Entry<String, String> answerDisplayEntry : ((CodeAnswer) answer).getDisplayMap().entrySet()) {

                            if (!languageList.contains(answerDisplayEntry.getKey()))
                                languageList.add(answerDisplayEntry.getKey());
                        }
                    }

                }
            }
        Collections.sort(languageList);
        return languageList;
    }

    public List<Locale> getLocaleList() {
        List<Locale> list = new ArrayList<Locale>();
        for (String lang : getLanguageList()) {
            // Each collected language code becomes a Locale with only its language part set.
            Locale loc = new Locale(lang);
            list.add(loc);
        }
        return list;
    }

    public List<Question> getQuestionList() {
        return mQuestionList;
    }

    /**
     * Appends at the end and points the question back to this set, so later lookups from the
     * question reach this instance.
     */
    public void addQuestion(Question question) {
        mQuestionList.add(question);
        question.setQuestionSet(this);
    }

    /**
     * The index is applied after the question has been removed: moving A to index 2 in [A, B, C]
     * first gives [B, C], then [B, C, A]. Questions not in the list are ignored.
     */
    public void changeQuestionPosition(Question question, int index) {
        if (mQuestionList.contains(question)) {
            mQuestionList.remove(question);
            mQuestionList.add(index, question);
            question.setQuestionSet(this);
        }
    }

    public void insertNewQuestion(Question question, int index) {
        // The index may be 0 through the current size; size appends at the end.
        mQuestionList.add(index, question);
        question.setQuestionSet(this);
    }

    public int getQuestionCount() {
        return mQuestionList.size();
    }

    /**
     * Creates the question and links it through addQuestion, so it is both appended and pointed
     * back to this set.
     */
    public Question addNewQuestion(String id, String schema, String title) {
        Question question = new Question(id, schema, title);
        addQuestion(question);
        return question;
    }

    /**
     * Only unlinks from the list; the question's own reference to this set is not changed here.
     */
    public void removeQuestion(Question question) {
        mQuestionList.remove(question);
    }

    public void removeAudioImageValues(){
        for(Question question : mQuestionList) {
            for(Answer answer : question.getAnswerList()){
                // Audio, image and video answers get clear(), while removeAllValues uses
                // clearData() on every answer.
                if(answer.getType().equals("audio") || answer.getType().equals("image") || answer.getType().equals("video")) {
                    answer.clear();
                }
            }
        }
    }

    public void removeAllValues(){
        for(Question question : mQuestionList) {
            for(Answer answer : question.getAnswerList()){
                answer.clearData();
            }
        }
    }

    @Override
    public boolean isValid() {
        boolean result = true;
        for (Question question : mQuestionList) {
            if (!question.isValid()) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public int isCompleted() {
        int result = 1;
        for (Question question : mQuestionList) {
            if(question.isCompleted() == -1) {
                result = -1;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean hasValue() {
        // True as soon as one question has a value; an empty set has none.
        boolean result = false;
        for (Question question : mQuestionList) {
            if (question.hasValue()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Key values are concatenated in question order, only from questions flagged as key questions.
     */
    public List<String> getKeyValueList(String language) {
        List<String> keyValueList = new ArrayList<String>();
        for (Question question : getQuestionList()) {
            if (question.isKeyQuestion()) {
                keyValueList.addAll(question.getKeyValueList(language));
            }
        }
        return keyValueList;
    }

    /**
     * Fills the caller's ordered maps in question order: values maps each key to the raw value,
     * and header maps it to a readable column title. It always returns true. An answer whose value
     * list is empty adds no entries, and an identical key written later overwrites the earlier
     * one.
     */
    public boolean getAllValueList(String language, boolean bShowMediaUID, LinkedHashMap<String, String> header, LinkedHashMap<String, String> values) {
        for (Question question : getQuestionList()) {
            String uid = question.getCode() + "@" + question.getCodingScheme();
            String qName = question.getDisplay(language);

            List<Answer> answerList = question.getAnswerList();
            // Counts answers of each type within one question, so the second num answer gets
            // number 2 in its key.
            HashMap<String, Integer> dupHeaderCount = new HashMap<String, Integer>();
            for (int i = 0; i < answerList.size(); i++) {
                Answer answer = answerList.get(i);
                String type = answer.getType();
                String aName = "";

                String newHeader = ":" + type;
                if (dupHeaderCount.containsKey(type)) {
                    dupHeaderCount.put(type, dupHeaderCount.get(type) + 1);
                } else {
                    dupHeaderCount.put(type, 1);
                }

                if (answer.getType().equals("code")) {
                    // Code answers are told apart by their own code@scheme rather than by a
                    // counter, so their keys carry no number suffix.
                    newHeader += (":" + ((CodeAnswer) answer).getCode() + "@" + ((CodeAnswer) answer).getCodingScheme());
                    aName += (":" + ((CodeAnswer) answer).getDisplay(language));

                }

                List<String> valueList = answer.getAllValueList();
                for (int iValue = 0; iValue < valueList.size(); iValue++) {
                    // For non-code types the suffix is always added inside this loop: for the
                    // second num answer's first value of question Q1@S the key becomes
                    // "Q1@S:num:2.1". Code answers get no suffix.
                    String keyNumber = (type.equals("code") ? "" : (dupHeaderCount.get(type) > 0 && valueList.size() > 0 ? (":" + dupHeaderCount.get(type) + "." + (iValue + 1)) : ""));

                    String newValue = valueList.get(iValue);

                    // media UIDs are hidden unless requested
                    if (!bShowMediaUID && ((type.equals("image") || type.equals("audio") || type.equals("waveform")))) {
                        newValue = "";
                    }

                    // Only cal and num answers have a default unit meaning, which is appended to
                    // the header title, e.g. "Weight (kg)".
                    String unitMeaning = "";
                    if (type.equals("cal")) {
                        unitMeaning =((CalAnswer)answer).getDefaultUnitMeaning();
                    }else if(type.equals("num")) {
                        unitMeaning =((NumAnswer)answer).getDefaultUnitMeaning();
                    }

                    values.put(uid + newHeader + keyNumber, newValue);
                    header.put(uid + newHeader + keyNumber, qName + aName + (StringUtil.isEmpty(unitMeaning)?"":(" (" + unitMeaning +")")));
                }
            }

        }
        return true;
    }

    /**
     * Builds the same keys and titles as getAllValueList but without values. The TreeMaps keep the
     * keys sorted. Audio, image and waveform columns are left out of header, while date and
     * datetime columns are also copied into dateHeader so the caller can treat them as dates.
     */
    public boolean getAllValueHeaderList(String language, TreeMap<String, String> header, TreeMap<String, String> dateHeader) {
        for (Question question : getQuestionList()) {
            String uid = question.getCode() + "@" + question.getCodingScheme();
            String qName = question.getDisplay(language);

            List<Answer> answerList = question.getAnswerList();
            HashMap<String, Integer> dupHeaderCount = new HashMap<String, Integer>();
            for (int i = 0; i < answerList.size(); i++) {
                Answer answer = answerList.get(i);
                String type = answer.getType();
                String aName = "";

                String newHeader = ":" + type;
                if (dupHeaderCount.containsKey(type)) {
                    dupHeaderCount.put(type, dupHeaderCount.get(type) + 1);
                } else {
                    dupHeaderCount.put(type, 1);
                }

                if (answer.getType().equals("code")) {
                    newHeader += (":" + ((CodeAnswer) answer).getCode() + "@" + ((CodeAnswer) answer).getCodingScheme());
                    aName += (":" + ((CodeAnswer) answer).getDisplay(language));

                }

                List<String> valueList = answer.getAllValueList();
                for (int iValue = 0; iValue < valueList.size(); iValue++) {
                    String keyNumber = (type.equals("code") ? "" : (dupHeaderCount.get(type) > 0 && valueList.size() > 0 ? (":" + dupHeaderCount.get(type) + "." + (iValue + 1)) : ""));

                    String unitMeaning = "";
                    if (type.equals("cal")) {
                        unitMeaning =((CalAnswer)answer).getDefaultUnitMeaning();
                    }else if(type.equals("num")) {
                        unitMeaning =((NumAnswer)answer).getDefaultUnitMeaning();
                    }
                    String key = uid + newHeader + keyNumber;
                    String val =qName + aName + (StringUtil.isEmpty(unitMeaning)?"":(" (" + unitMeaning + ")"));

                    if (!answer.getType().equals("audio") && !answer.getType().equals("image") && !answer.getType().equals("waveform")) {
                        header.put(key , val);
                    }
                    if (answer.getType().equals("datetime") || answer.getType().equals("date")) {
                        dateHeader.put(key, val);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Fills two parallel lists with the key and question title of every num answer value, using
     * the same key scheme as the export methods. A key already in keyList is skipped, so calling
     * it for several sets of the same form adds each column once. aName stays empty here, so
     * titles carry the question name only.
     */
    public void getStatisticsHeader(ArrayList keyList, ArrayList valueList, String language){
        for (Question question : getQuestionList()) {
            String key =question.getCode() + "@" + question.getCodingScheme() ;
            String value = question.getDisplay(language);

            List<Answer> answerList = question.getAnswerList();
            HashMap<String, Integer> dupHeaderCount = new HashMap<String, Integer>();
            for (int i = 0; i < answerList.size(); i++) {
                Answer answer = answerList.get(i);
                String type = answer.getType();
                String aName = "";

                String newHeader = ":" + type;
                if (dupHeaderCount.containsKey(type)) {
                    dupHeaderCount.put(type, dupHeaderCount.get(type) + 1);
                } else {
                    dupHeaderCount.put(type, 1);
                }

                if (answer.getType().equals("num")) {
                    List<String> headerList = answer.getAllValueList();
                    for (int iValue = 0; iValue < headerList.size(); iValue++) {
                        String keyNumber = (type.equals("code") ? "" : (dupHeaderCount.get(type) > 0 && headerList.size() > 0 ? (":" + dupHeaderCount.get(type) + "." + (iValue + 1)) : ""));

                        if(keyList.contains(key + newHeader + keyNumber))continue;

                        keyList.add(key + newHeader + keyNumber);
                        valueList.add(value + aName);
                    }
                }
            }
        }
    }

    /**
     * Adds each num value of this set to the statistics for the given day, but only for keys
     * already in that day's sum data set; other keys are ignored. For a key with prior sum 10 and
     * count 2, a value "5" stores 5, sum 15 and count 3. A value that BigDecimal cannot parse
     * stores a null value and leaves sum and count as they were.
     */
    public void getStatisticsValue(StatisticsData statisticsData, String today){

        for(Question question : getQuestionList()) {

            String key =question.getCode() + "@" + question.getCodingScheme() ;

            List<Answer> answerList = question.getAnswerList();
            HashMap<String, Integer> dupHeaderCount = new HashMap<String, Integer>();
            for (int i = 0; i < answerList.size(); i++) {
                Answer answer = answerList.get(i);
                String type = answer.getType();
                String newHeader = ":" + type;
                if (dupHeaderCount.containsKey(type)) {
                    dupHeaderCount.put(type, dupHeaderCount.get(type) + 1);
                } else {
                    dupHeaderCount.put(type, 1);
                }
                if (answer.getType().equals("num")) {

                    List<String> valueList = answer.getAllValueList();

                    for(int iValue = 0; iValue < valueList.size(); iValue++) {
                        String keyNumber = (type.equals("code") ? "" : (dupHeaderCount.get(type) > 0 && valueList.size() > 0 ? (":" + dupHeaderCount.get(type) + "." + (iValue + 1)) : ""));
                        String statisticsKey = key+newHeader+keyNumber;
                        if(statisticsData.getSumDataSet(today).containsKey(statisticsKey)) {
                            // The sum data set is expected to hold BigDecimal values and the count
                            // data set Integer values for the same keys, as the casts require.
                            BigDecimal prevSumValue = (BigDecimal) statisticsData.getSumDataSet(today).get(statisticsKey);
                            int prevCountValue = (Integer) statisticsData.getCountDataSet(today).get(statisticsKey);

                            String valueString = valueList.get(iValue);
                            try {
                                BigDecimal bigValue = new BigDecimal(valueString.trim());
                                statisticsData.putValue(today, statisticsKey, bigValue);
                                statisticsData.putSumData(today, statisticsKey, prevSumValue.add(bigValue));
                                statisticsData.putCountData(today, statisticsKey, prevCountValue + 1);
                            }catch(Exception e) {
                                statisticsData.putValue(today, statisticsKey, (BigDecimal)null);
                            }
                        }
                    }
                }
            }

        }//end foreach

    }

    /**
     * Accepts only a document whose root is QuestionSet with non-empty uid and name attributes;
     * otherwise it returns false and changes no field. tid and format may be empty, because DOM
     * getAttribute returns an empty string for a missing attribute. Questions are appended to
     * whatever mQuestionList already holds.
     */
    public boolean importFromXML(Document document) {
        boolean result = false;
        if (document == null) {
            result = false;
        } else if (document.getDocumentElement() == null) {
            Log.d(TAG, "importFromXML doc.getDocumentElement: " + document.getDocumentURI());
            result = false;
        } else {
            String rootName = document.getDocumentElement().getNodeName();
            if (rootName == null || !rootName.equals("QuestionSet")) {
                result = false;
            } else {
                Element elementRoot = document.getDocumentElement();
                String template_id = elementRoot.getAttribute("tid");
                String unique_id = elementRoot.getAttribute("uid");
                String title = elementRoot.getAttribute("name");
                String format = elementRoot.getAttribute("format");

                if (unique_id.isEmpty() || title.isEmpty()) {
                    result = false;
                } else {
                    this.mTemplateId = template_id;
                    this.mUniqueId = unique_id;
                    this.mTitle = title;
                    this.mFormat = format;

                    importDisplays(elementRoot, this.mDisplayMap);

                    NodeList nl = elementRoot.getChildNodes();
                    for (int iNode = 0; iNode < nl.getLength(); iNode++) {
                        Node node = nl.item(iNode);
                        // Only direct element children are considered; text nodes and Question
                        // elements nested deeper are skipped.
                        if (node.getNodeType() != Element.ELEMENT_NODE) continue;
                        Element child = (Element) node;
                        if (child.getNodeName().equals("Question")) {
                            Question q = Question.importQuestion(child, this);
                            // A Question that importQuestion cannot build comes back as null and
                            // is left out without failing the whole import.
                            if (q != null) this.addQuestion(q);
                        }
                    }

                    result = true;
                }
            }
        }
        return result;
    }

    public boolean importFromFile(File file) {
        boolean result = false;
        // A missing or unreadable file returns false without trying to parse; parse errors are
        // printed and also yield false.
        if (file != null && file.exists() && file.canRead()) {
            try {
                Document doc;
                // The one shared DocumentBuilder is not thread-safe (the form manager parses on a
                // worker and the UI thread at once), so parses take turns on it.
                synchronized (DocsetUtil.DocBuilder) { doc = DocsetUtil.DocBuilder.parse(file); }
                result = importFromXML(doc);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean importFromStream(InputStream inputStream){
        boolean result = false;
        // A null stream returns false; parse errors are printed and also yield false.
        if(inputStream != null){
            try {
                Document doc;
                // The one shared DocumentBuilder is not thread-safe (the form manager parses on a
                // worker and the UI thread at once), so parses take turns on it.
                synchronized (DocsetUtil.DocBuilder) { doc = DocsetUtil.DocBuilder.parse(inputStream); }
                result = importFromXML(doc);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Expects a document that has no root element yet, since DOM allows only one document element
     * and appendChild would reject a second. The root is attached before the questions, and each
     * question appends its own element under rootElem. Always returns true.
     */
    public boolean exportToXML(Document document) {
        Element rootElem = document.createElement("QuestionSet");

        rootElem.setAttribute("tid", this.mTemplateId);
        rootElem.setAttribute("uid", this.mUniqueId);
        rootElem.setAttribute("name", this.mTitle);
        rootElem.setAttribute("format", this.mFormat);
        exportDisplays(rootElem, this.mDisplayMap);

        document.appendChild(rootElem);
        for (Question question : mQuestionList) {
            question.exportQuestion(rootElem);
        }

        return true;
    }

    public boolean exportToFile(File file) {
        boolean result = false;
        // A fresh empty document each time meets exportToXML's need for a document without a root.
        Document document = DocsetUtil.DocBuilder.newDocument();
        if (exportToXML(document)) {
            try {
                DOMSource domSource = new DOMSource(document);
                StreamResult streamResult = new StreamResult(file);
                DocsetUtil.Transformer.transform(domSource, streamResult);
                // Set only after the transform finishes, so any transformer exception leaves the
                // result false.
                result = true;
            } catch (TransformerConfigurationException tce) {
                tce.printStackTrace();
            } catch (TransformerException te) {
                te.printStackTrace();
            }
        }
        return result;
    }

    public File getResultDir() {
        return mResultDir;
    }

    public void setResultDir(File resultDir) {
        this.mResultDir = resultDir;
    }

    // Reads only the QuestionSet header (attributes and displays); parsing stops at the first Question
    public boolean importQuestionSetInfo(File file) {

        // Parsing ends early by throwing MySAXTerminatorException at the first Question. The
        // method returns true only in that case: a file with no Question element is read to the
        // end and returns false even though the header fields were filled. Display elements inside
        // questions are never reached.
        try (InputStream is = new FileInputStream(file)) {
            Reader in = new InputStreamReader(is, "UTF-8");
            InputSource inputSource = new InputSource(in);
            inputSource.setEncoding("UTF-8");
            DocsetUtil.SaxParser.parse(inputSource, new QuestionSetInfoHandler());
        }catch(MySAXTerminatorException e){
            return true;
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An inner (non-static) handler that writes straight into the enclosing set's fields as
     * elements arrive.
     */
    private class QuestionSetInfoHandler extends DefaultHandler {

        boolean isDisplay = false;
        String lang = "";
        StringBuilder displayText = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

            if ("QuestionSet".equals(qName)) {
                // SAX getValue returns null for a missing attribute, so these fields can become
                // null here, unlike in importFromXML.
                mTemplateId = attributes.getValue("tid");
                mUniqueId = attributes.getValue("uid");
                mTitle = attributes.getValue("name");
                mFormat = attributes.getValue("format");
            }

            if("Question".equals(qName)){
                throw new MySAXTerminatorException();
            }

            if ("Display".equals(qName)) {
                lang = attributes.getValue("lang");
                isDisplay = true;
                // Resets the buffer so text from an earlier Display does not leak into this one.
                displayText.setLength(0);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if ("Display".equals(qName)) {
                isDisplay = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (isDisplay) {
                // SAX may deliver one element's text in several chunks; the buffer accumulates
                // them and the map entry is rewritten each time, so it ends up holding the full
                // text.
                displayText.append(ch, start, length);
                mDisplayMap.put(lang, displayText.toString());
            }
        }
    }

    /**
     * A SAXException subtype so it can be thrown from handler callbacks and serve as a stop signal
     * rather than an error.
     */
    public class MySAXTerminatorException extends SAXException {}

}
