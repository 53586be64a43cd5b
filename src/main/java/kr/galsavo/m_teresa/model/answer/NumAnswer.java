/*
 * Holds a numeric answer as a list of BigDecimal slots, where a null slot means no value yet.
 * Alongside the slots it keeps a default unit, extra units, range bounds, a digit format, an ID
 * and typed parameters. importAnswer builds it from an XML "Answer" element of type "num" and
 * registers each value slot with the QuestionSet under the answer ID; exportAnswer writes the same
 * attributes and children back. isCompleted checks each non-null slot against the format and
 * range, collects a message line for each failure in mAnswerErrorMsg, and passes the count of
 * passing slots to checkCompleted.
 */
package kr.galsavo.m_teresa.model.answer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.galsavo.m_teresa.model.Answer;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NumAnswer extends Answer {	
	private String TAG = NumAnswer.class.getName();
	
	protected String mID = "";
	protected String mActivityClass="";
	/**
	 * Lower and upper bounds for each value; a bound of 0 disables that check, so a bound of
	 * exactly 0 is never enforced.
	 */
	protected Double mMinRange=0.0;
	protected Double mMaxRange=0.0;
	/**
	 * Packs two digit limits into one number: the integer part is the maximum count of integer
	 * digits and the fractional digits give the maximum count of decimal digits, split into
	 * mFormatInt and mFormatDecimal. A format of 0 disables the format check.
	 */
	protected Double mFormat=0.0;
	protected int mFormatInt = 0;
	protected int mFormatDecimal = 0;
	/**
	 * One slot per expected value; null slots are empty and are skipped by validation and by
	 * getValueList.
	 */
	protected List<BigDecimal> mNumValueList;
	protected String mDefaultUnitCode="";
	protected String mDefaultUnitCodingScheme="";
	protected String mDefaultUnitMeaning="";
	protected Map<String,Object> mParameterList;//Pairs of key,value
	
	/**
	 * Units in addition to the default unit held in the three mDefaultUnit fields.
	 */
	protected List<Unit> mUnitList;

	/**
	 * Pre-fills numOfValues null slots so setNumValue can address indices 0 to numOfValues-1; the
	 * capacity of 3 is only an initial size.
	 */
	public NumAnswer(int numOfValues) {
		super("num");
		mNumValueList=new ArrayList<BigDecimal>(3);
		mUnitList = new ArrayList<Unit>();
		mParameterList=new HashMap<String,Object>();
		for (int i=0; i<numOfValues; i++)
			mNumValueList.add(null);
	}
	
	/**
	 * Starts with no slots; values are appended later, as importAnswer does.
	 */
	public NumAnswer(String code,String codingScheme,String meaning) {
		super("num");
		mNumValueList=new ArrayList<BigDecimal>(3);
		mUnitList = new ArrayList<Unit>();
		mParameterList=new HashMap<String,Object>();
		mDefaultUnitCode=code;
		mDefaultUnitCodingScheme=codingScheme;
		mDefaultUnitMeaning=meaning;
	}

	/**
	 * Removes every slot, whereas clearData keeps the slot count and sets each slot to null.
	 */
	@Override
	public void clear(){
		mNumValueList.clear();
	}


	@Override
	public void clearData() {
		for (int i =0; i<mNumValueList.size(); i++){
			this.setNumValue(i, null);
		}
	}

	public int getValueCount(){
		return mNumValueList.size();
	}

	public boolean addNumValue(BigDecimal numVal){
		boolean ret=false;
		mNumValueList.add(numVal);
		ret=true;
		return ret;
	}
	
	/**
	 * Only a negative index returns false; an index at or past the slot count makes List.set throw
	 * IndexOutOfBoundsException.
	 */
	public boolean setNumValue(int index,BigDecimal numVal){
		boolean ret=false;
		if(index<0){
			return ret;
		}
		mNumValueList.set(index, numVal);
		ret=true;
		return ret;
	}
	
	public boolean setNumValue(BigDecimal numValue){
		return setNumValue(0,numValue);
	}


	// return null if index is out of bound 
	public BigDecimal getNumValue(int index){
		return (index>=0 && index < mNumValueList.size()) ? mNumValueList.get(index):null;
	}
	
	public BigDecimal getNumValue(){
		return getNumValue(0);
	}
	
	public String getDefaultUnitCode() {
		return mDefaultUnitCode;
	}

	public String getDefaultUnitCodingScheme() {
		return mDefaultUnitCodingScheme;
	}

	public String getDefaultUnitMeaning() {
		return mDefaultUnitMeaning;
	}
	public void setDefaultUnit(String code,String codingScheme,String meaning) {
		this.mDefaultUnitCode = code;
		this.mDefaultUnitMeaning = meaning;
		this.mDefaultUnitCodingScheme = codingScheme;
	}

	public void setUnitCode(String unitCode) {
		this.mDefaultUnitCode = unitCode;
	}

	public void setUnitCodingScheme(String defaultUnitCodingScheme) {
		this.mDefaultUnitCodingScheme = defaultUnitCodingScheme;
	}

	public void setUnitMeaning(String defaultUnitMeaning) {
		this.mDefaultUnitMeaning = defaultUnitMeaning;
	}
	/**
	 * Creates and appends a Unit, and returns it so the caller can adjust it.
	 */
	public Unit addNewNumUnit(String code,String codingScheme,String meaning) {
		Unit unit=new Unit(code,codingScheme,meaning);
		this.mUnitList.add(unit);
		return unit;
	}
	public void removeNumUnit(Unit unit) {
		this.mUnitList.remove(unit);
	}
	public List<Unit> getUnitList() {
		return mUnitList;
	}
	public Unit getUnit(int idx) {
		return (idx>=0 && idx<mUnitList.size())?this.mUnitList.get(idx):null;
	}
	public double getMinRange() {
		return mMinRange;
	}

	public double getMaxRange() {
		return mMaxRange;
	}

	public void setMinRange(double minRange) {
		this.mMinRange = minRange;
	}

	public void setMaxRange(double maxRange) {
		this.mMaxRange = maxRange;
	}

	public double getFormat() {
		return mFormat;
	}

	/**
	 * Format 3.2 gives the plain string "3.2", split into "3" and "2", so mFormatInt=3 and
	 * mFormatDecimal=2. Format 4.0 gives "4.0" and 0 decimal digits. Trailing zeros are lost in
	 * the double, so 3.10 yields 1 decimal digit.
	 */
	public void setFormat(double format) {
		this.mFormat = format;
		String[] numOfDigitArr = BigDecimal.valueOf(format).toPlainString().split("[.]");
		this.mFormatInt = Integer.parseInt(numOfDigitArr[0]);
		this.mFormatDecimal = (numOfDigitArr.length > 1) ? Integer.parseInt(numOfDigitArr[1]) : 0;
	}

	public String getId() {
		return this.mID;
	}

	public void setId(String id) {
		this.mID = id;
	}

	/**
	 * Compares the slot count, null slots included, against mMin and mMax; a limit of 0 or below
	 * is ignored.
	 */
	@Override
	public boolean isValid() {
		return ((mMin<=0) || (mNumValueList.size() >= mMin)) && ((mMax<=0) || (mNumValueList.size() <= mMax));
	}

	/**
	 * answerCompleted counts non-null slots that pass every check, and answerResult becomes -1
	 * once any slot fails.
	 */
	@Override
	public int isCompleted() {
		int answerCompleted = 0;
		int answerResult = 0;
		mAnswerErrorMsg="";
		if (!isValid()){
			mAnswerErrorMsg="Invalid Answer ("+this.getType()+")\n";
			return -1;
		}
			
		String inputNumString;
		BigDecimal numValue;
		String regEx;
		boolean isValid;
		for(int i=0;i<mNumValueList.size();i++){
			isValid = true;
			numValue=mNumValueList.get(i);
			// Null slots are neither counted nor reported.
			if(numValue!=null){
				inputNumString=String.valueOf(numValue);
				if(mFormat!=0)
				{ 
					// limit integer and decimal digits to the counts given by the format
					regEx="(\\+|-)?([0-9]"+((mFormatInt>0)?"{1,"+mFormatInt+"}":"+")+")(\\.[0-9]{"+((mFormatDecimal>0)?"1,"+mFormatDecimal:mFormatDecimal)+"}){0,1}";
					if(!inputNumString.matches(regEx))
					{
						mAnswerErrorMsg =  mAnswerErrorMsg +"\t" + (i+1) + " Format: " + mFormat + " Input: " + inputNumString +"\n";						
						isValid = false;
					}
				}	
				// The range checks run only if the slot passed the earlier checks, so each failing
				// slot adds one line, such as "\t2 Min Range: 10.0 Input: 5".
				if(isValid&&mMinRange!=0&&!(numValue.compareTo(BigDecimal.valueOf(mMinRange))>=0))
				{
					mAnswerErrorMsg =  mAnswerErrorMsg +"\t"+ (i+1) + " Min Range: " + mMinRange+ " Input: " + inputNumString+"\n";					
					isValid = false;
				}
				if(isValid&&mMaxRange!=0&&!(numValue.compareTo(BigDecimal.valueOf(mMaxRange))<=0))
				{
					mAnswerErrorMsg =  mAnswerErrorMsg +"\t"+ (i+1) + " Max Range: " + mMaxRange + " Input: " + inputNumString+"\n";						
					isValid = false;
				}	

				if(isValid){
					answerCompleted++;
				}else{
					answerResult=-1;
				}
				
			} 
		}
		// The header is prepended once, after all slots are checked, so the message lists every
		// failing slot under it.
		if(answerResult==-1){
			mAnswerErrorMsg="Invalid Answer ("+this.getType()+")\n"+ mAnswerErrorMsg +"\n";
			return -1;
		}
		// Reached only when no slot failed.
		return checkCompleted(answerCompleted);
	}

	/**
	 * Returns at the first non-null slot.
	 */
	@Override
	public boolean hasValue() {
		for (BigDecimal val:mNumValueList){
			if (val != null)
				return true;
		}
		return false;
	}

	@Override
	public List<String> getValueList(String lng) {
		List<String> retList=new ArrayList<String>();
		for(BigDecimal val:mNumValueList){
			if(val !=null)
				retList.add(val.toString());
		}
		return retList;
	}
	/**
	 * Keeps one entry per slot, with "" for null, so positions match slot indices, unlike
	 * getValueList.
	 */
	@Override
	public List<String> getAllValueList() {
		List<String> retList=new ArrayList<String>();
		for(BigDecimal val:mNumValueList){
			if(val !=null)
				retList.add(val.toString());
			else 
				retList.add("");
		}
		return retList;
	}
	public String getActivityClass() {
		return mActivityClass;
	}

	public void setActivityClass(String activityClass) {
		this.mActivityClass = activityClass;
	}

	public Map<String,Object> getParameterList() {
		return mParameterList;
	}

	
	public void setParameterList(Map<String,Object> parameterList) {
		this.mParameterList = parameterList;
	}

	public void addParameter(String key,Object parameter) {
		mParameterList.put(key, parameter);
	}
	
	public Object getParameterValue(String key) {
		return mParameterList.containsKey(key)?mParameterList.get(key):null;
	}
	
	public void removeAllParameters() {
		mParameterList.clear();
	}
	
	/**
	 * Lists the settings and parameters but not the values themselves.
	 */
	@Override
	public String toString(){
		String ret= "type=num";
		ret+=" / default unit code=" + this.getDefaultUnitCode();
		ret+=" / default unit codingScheme=" + this.getDefaultUnitCodingScheme();
		ret+=" / default unit meaning=" + this.getDefaultUnitMeaning();
		ret+=" / format=" + this.getFormat();
		ret+=" / min="+this.getMin();
		ret+=" / max="+this.getMax(); 
		ret+=" / number of values ="+this.getValueCount();
		ret+=" / activity class=" + this.getActivityClass();
		ret+=" / ID=" + this.getId();
		if (mParameterList.size()>0)
		{
			for(Map.Entry<String,Object> elem:mParameterList.entrySet()){
				Object value=elem.getValue();
				ret+=" [Parameter=("+elem.getKey()+","+String.valueOf(value)+",";
				if (value instanceof Boolean)
					ret+="Boolean)]";
				else if (value instanceof Integer)
					ret+="Integer)]";
				else
					ret+="String)]";
				
			}
		}

		return ret;
	}

	/////////////////////////////////////////////////////
	// Import
	/////////////////////////////////////////////////////
	public static Answer importAnswer(Element eltAns,QuestionSet questionSet){
		// Returns null unless the element is "Answer" with type "num". The code, codingScheme and
		// meaning attributes become the default unit, and an absent attribute reads as an empty
		// string.
		NumAnswer answer=null;
		if (!eltAns.getNodeName().equals("Answer"))
			return null;
		String type = eltAns.getAttribute("type"); 
		if (!type.equals("num"))
			return null;
		String code = eltAns.getAttribute("code");
		String codingScheme = eltAns.getAttribute("codingScheme");
		String meaning = eltAns.getAttribute("meaning");
		answer = new NumAnswer(code, codingScheme, meaning);
		String min_range = eltAns.getAttribute("min_range");
		if (!min_range.isEmpty())
			answer.mMinRange=Double.valueOf(min_range);;
			// Despite the indentation, the max_range and format reads run whether or not min_range
			// is present.
			String max_range = eltAns.getAttribute("max_range");
			if (!max_range.isEmpty())
				answer.mMaxRange=Double.valueOf(max_range);;
				String format = eltAns.getAttribute("format");
				// Splits the attribute text itself, which must contain a dot, so "3.10" gives 10
				// decimal digits here while setFormat(3.10) gives 1.
				if (!format.isEmpty()){
					answer.mFormat=Double.valueOf(format);
					String[] numOfDigitArr = format.split("[.]");
					answer.mFormatInt = Integer.parseInt(numOfDigitArr[0]);
					answer.mFormatDecimal = Integer.parseInt(numOfDigitArr[1]);
				}
					
			
		answer.importCommons(eltAns);
		// The ID must be set before the Value elements are read, since each slot is registered
		// under it; without an id attribute the question set supplies one from getRandomID("N").
		String id = eltAns.getAttribute("id"); 
		if (!StringUtil.isEmpty(id))
			answer.setId(id);
		else 
			answer.setId(questionSet.getRandomID("N"));
		String activity_class = eltAns.getAttribute("activity_class");
		if (!StringUtil.isEmpty(activity_class))
			answer.mActivityClass=activity_class;
		
		NodeList nodeList = eltAns.getElementsByTagName("Value");
		if (nodeList != null ){
			// Each Value element adds exactly one slot, so slot i matches the (i+1)th Value and
			// its key, for example "Q7_2" for the second Value of an answer with ID "Q7".
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element elt = (Element) nodeList.item(i);
				String val = getFirstLevelTextContent(elt).trim();
				if (val.length()>0  && val.matches("(\\+|-)?([0-9]*(\\.?[0-9]+))")){
					answer.mNumValueList.add(new BigDecimal(val));
					questionSet.addIDAnswer(answer.getId() + "_"+(i+1), answer);
				} else if (val.length() > 0) {
					// strip the text that follows the leading number
					String value = val.replaceAll("(^(\\+|-)?([0-9]*(\\.?[0-9]+)))", "").trim();
					val = val.replace(value, "").trim();
					answer.mNumValueList.add(val.isEmpty() ? null : new BigDecimal(val));
					questionSet.addIDAnswer(answer.getId() + "_"+(i+1), answer);
				} else {
					answer.mNumValueList.add(null);
					questionSet.addIDAnswer(answer.getId() + "_"+(i+1), answer);
				}
			}

		}
		
		//add units
		nodeList = eltAns.getElementsByTagName("Unit");
		if (nodeList!=null){
			for (int i = 0; i < nodeList.getLength(); i++) {
				// Units that Unit.importUnit returns as null are skipped.
				Unit unit=Unit.importUnit((Element)nodeList.item(i));
				if(unit!=null)
					answer.mUnitList.add(unit);
			}	
		}
		
		// parameters
		nodeList = eltAns.getElementsByTagName("Parameter");
		if (nodeList!=null){
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element elt = (Element) nodeList.item(i);
				String key=elt.getAttribute("key");
				String typeStr=elt.getAttribute("type");
				String valStr=getFirstLevelTextContent(elt);
				// Parses by the type label that exportAnswer writes; parseInt throws
				// NumberFormatException on bad text, and unknown types are dropped.
				if (typeStr.equals("Boolean"))
					answer.addParameter(key, Boolean.parseBoolean(valStr));
				else if (typeStr.equals("Integer"))
					answer.addParameter(key, Integer.parseInt(valStr));
				else if (typeStr.equals("String"))
					answer.addParameter(key, valStr);
			}	
		}
		return answer;
	}

	/////////////////////////////////////////////////////
	// Export
	/////////////////////////////////////////////////////
	@Override
	public Element exportAnswer(Element parent){
		Document doc = parent.getOwnerDocument();
		Element eltAns = doc.createElement("Answer");
		eltAns.setAttribute("type", getType());
		eltAns.setAttribute("code", mDefaultUnitCode);
		eltAns.setAttribute("codingScheme", mDefaultUnitCodingScheme);
		eltAns.setAttribute("meaning", mDefaultUnitMeaning);
		// Format and range are written even when 0, as "0.0", which importAnswer reads back as 0,
		// so those checks stay disabled.
		eltAns.setAttribute("format",String.valueOf(mFormat));
		eltAns.setAttribute("min_range",String.valueOf(mMinRange));
		eltAns.setAttribute("max_range",String.valueOf(mMaxRange));
		eltAns.setAttribute("id",String.valueOf(mID));
		exportCommons(eltAns);
		if (!StringUtil.isEmpty(mActivityClass))
			eltAns.setAttribute("activity_class", mActivityClass);
		parent.appendChild(eltAns);
		
		for(Map.Entry<String,Object> elem:mParameterList.entrySet()){
			String key=elem.getKey();
			Object val=elem.getValue();
			Element elt = doc.createElement("Parameter");
			if (val instanceof Boolean)
				elt.setAttribute("type", "Boolean");
			else if (val instanceof Integer)
				elt.setAttribute("type", "Integer");
			else
				elt.setAttribute("type", "String");
			elt.setAttribute("key",key);
			elt.setTextContent(String.valueOf(val));
			eltAns.appendChild(elt);
		}

		
		// A null slot is written as an empty Value element, which importAnswer reads back as a
		// null slot, so the slot count survives a round trip.
		for(Number val:mNumValueList){
			Element elt = doc.createElement("Value");
			if(val!=null){
				elt.setTextContent(val.toString());
			}
			eltAns.appendChild(elt);
		}
		// Units follow the values inside the same Answer element.
		for(Unit unit:mUnitList){
			unit.exportUnit(eltAns);
		}
		return eltAns;
	}

}
