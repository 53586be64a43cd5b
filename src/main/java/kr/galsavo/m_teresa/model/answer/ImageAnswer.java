/*
 * Holds an image-type answer as two parallel lists, image file names and their MIME types, plus an
 * activity class name and a typed key/value parameter map, and converts it to and from an XML
 * "Answer" element. importAnswer fills both lists together for each Value element, and
 * exportAnswer writes each file name with the MIME type at the same index. Callers that add files
 * one at a time must therefore keep the two lists the same length by pairing addImageFile with
 * addMimeType. isValid and isCompleted check only the number of files against the inherited mMin
 * and mMax.
 */
package kr.galsavo.m_teresa.model.answer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.galsavo.m_teresa.model.Answer;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageAnswer extends Answer {
	protected String mActivityClass="";
	
	/**
	 * File names, indexed in step with mMimeTypeList; both removal methods drop the same index
	 * from each list.
	 */
	protected List<String> mImageFileList;
	protected List<String> mMimeTypeList;
	
	/**
	 * Values are Boolean, Integer or anything else, which is treated as String; toString and
	 * exportAnswer label values by that test, and importAnswer parses them back by the label.
	 */
	protected Map<String,Object> mParameterList;//Pairs of key,value
	public ImageAnswer() {
		super("image");
		mImageFileList=new ArrayList<String>();
		mMimeTypeList = new ArrayList<String>();
		mParameterList=new HashMap<String,Object>();
	}
	
	@Override
	public void clear(){
		mImageFileList.clear();
		mMimeTypeList.clear();
	}

	@Override
	public void clearData() {
		this.clear();
	}

	public int getValueCount(){
		return mImageFileList.size();
	}
	
	public boolean contains(String imageFileName){
		return mImageFileList.contains(imageFileName);
	}

	/**
	 * Stores the trimmed name only and adds no MIME type; a null or blank name is rejected with
	 * false.
	 */
	public boolean addImageFile(String imageFileName){
		boolean ret=false;
		if(imageFileName!=null){
			String trim=imageFileName.trim();
			if(!trim.isEmpty()){
				mImageFileList.add(trim);
				ret=true;
			}
		}
		return ret;
	}
	
	/**
	 * Only the lower bound is checked, so an index at or past the list size makes List.set throw
	 * IndexOutOfBoundsException rather than return false.
	 */
	public boolean setImageFile(int index,String imageFileName){
		boolean ret=false;
		if(index>=0&&imageFileName!=null){
			String trim=imageFileName.trim();
			if(!trim.isEmpty()){
				mImageFileList.set(index,trim);
				ret=true;
			}
		}
		return ret;
	}

	public boolean setImageFile(String imageFileName){
		return setImageFile(0,imageFileName);
	}

	public String getImageFile(int index){
		return (index>=0&&index<mImageFileList.size())?mImageFileList.get(index):null;
	}

	public String getImageFile(){
		return getImageFile(0);
	}

	/**
	 * Joins the stored name with an extension that FileUtil derives from the MIME type at the same
	 * index.
	 */
	public String getImageFilename(int index){
		return getImageFile(index)+FileUtil.getExtensionFromMime(getMimeType(index));
	}

	public String getImageFilename(){
		return getImageFilename(0);
	}

	/**
	 * indexOf and List.remove(Object) both act on the first equal entry, so with duplicate names
	 * the MIME type removed is the one paired with the name removed.
	 */
	public boolean removeImageFile(String imageFileName){
		boolean ret=false;
		if(mImageFileList.contains(imageFileName)){
			int index = mImageFileList.indexOf(imageFileName);
			mMimeTypeList.remove(index);
			ret= mImageFileList.remove(imageFileName);
		}
		return ret;
	}
	public boolean removeImageFile(int index){
		boolean ret=false;
		if (mImageFileList.size()>index){
			mImageFileList.remove(index);
			mMimeTypeList.remove(index);
			ret=true;
		}
		return ret;
	}

	public List<String> getMimeTypeList() {
		return mMimeTypeList;
	}

	public void setMimeTypeList(List<String> mMimeTypeList) {
		this.mMimeTypeList = mMimeTypeList;
	}
	public void addMimeType(String mimeType) {
		this.mMimeTypeList.add(mimeType);
	}
	public void addMimeType(int location, String mimeType) {
		this.mMimeTypeList.add(location, mimeType);
	}
	public String getMimeType(int location) {
		return this.mMimeTypeList.size()>location ? this.mMimeTypeList.get(location):null;
	}
	
	/**
	 * A max of zero or less means no upper limit; the minimum is checked only in isCompleted.
	 */
	@Override
	public boolean isValid() {
		return (mMax<=0) || (mImageFileList.size() <= mMax);
	}

	/**
	 * Returns -1 with mAnswerErrorMsg set when the count is over mMax or under a positive mMin,
	 * otherwise 1 if any file is present and 0 if none. For example, mMin=2 with one file gives -1
	 * and "Answer(image) min,2 completed,1".
	 */
	@Override
	public int isCompleted() {
		if(!isValid()){
			mAnswerErrorMsg="Answer("+getType()+") max,"+mMax+" completed,"+mImageFileList.size()+"\n";
			return -1;
		}
		if((mMin>0) && (mImageFileList.size() < mMin)) {
			mAnswerErrorMsg="Answer("+getType()+") min,"+mMin+" completed,"+mImageFileList.size()+"\n";
			return -1;
		}
		return mImageFileList.size()!=0?1:0;
	}

	@Override
	public boolean hasValue() {
		return mImageFileList.size()>0;
	}

	/**
	 * Returns the non-empty file names in list order.
	 */
	@Override
	public List<String> getValueList(String language) {
		List<String> retList=new ArrayList<String>();
		for(String val:mImageFileList){
			if(!val.isEmpty())
				retList.add(val);
		}
		return retList;
	}
	@Override
	public List<String> getAllValueList() {
		List<String> retList=new ArrayList<String>();
		for(String val:mImageFileList){
			if(val.isEmpty())
				retList.add("");
			else 
				retList.add(val);
		}
		return retList;
	}
	@Override
	public String toString(){
		String ret= " type=image";
		ret+=" / min="+this.getMin();
		ret+=" / max="+this.getMax(); 
		ret+=" / number of values ="+this.getValueCount();
		ret+=" / activity_class="+this.getActivityClass();
		if (mParameterList.size()>0)
		{
			// Labels each parameter with the same type names that exportAnswer writes and
			// importAnswer reads.
			for(Map.Entry<String,Object> elem:this.getParameterList().entrySet()){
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
		ret+="\n";
		for(int i=0; i < mImageFileList.size(); i++){
			ret+=String.format("[%d]=%s",i, mImageFileList.get(i));
		}
		return ret;
	}


	public String getActivityClass() {
		return mActivityClass;
	}

	public void setActivityClass(String mActivityClass) {
		this.mActivityClass = mActivityClass;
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
	

	/////////////////////////////////////////////////////
	// Import
	/////////////////////////////////////////////////////
	public static Answer importAnswer(Element eltAns){
		// Returns null unless the element is named "Answer" and its type attribute is "image";
		// otherwise it builds a new ImageAnswer from that element.
		ImageAnswer answer=null;
		if (eltAns.getNodeName().equals("Answer")){
			String type = eltAns.getAttribute("type");
			if (type.equals("image")){
				answer = new ImageAnswer();
			}else{
				return null;
			}
		}else {
			return null;
		}
		answer.importCommons(eltAns);
		String activity_class = eltAns.getAttribute("activity_class");
		if (!StringUtil.isEmpty(activity_class))
			answer.mActivityClass=activity_class;
		
		// getElementsByTagName matches Value elements at any depth below the Answer, not only its
		// direct children.
		NodeList nodeList = eltAns.getElementsByTagName("Value");
		if (nodeList != null){
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element elt = (Element) nodeList.item(i);
				String val = getFirstLevelTextContent(elt);
				// A Value without a type attribute is taken as "image/jpg".
				String mimeType = "image/jpg";
				if (elt.hasAttribute("type")){
					mimeType = elt.getAttribute("type");
				}
				// An empty value is dropped together with its MIME type, so both lists grow
				// together and stay aligned.
				if (!val.isEmpty()){
					answer.mImageFileList.add(val);
					answer.mMimeTypeList.add(mimeType);
				}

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
				// Integer.parseInt throws NumberFormatException on non-numeric text; any type
				// other than the three labels is ignored.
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
		if (!StringUtil.isEmpty(mActivityClass))
			eltAns.setAttribute("activity_class", this.getActivityClass());
		exportCommons(eltAns);
		// The Answer is attached to the parent first, then Parameter children are added, then one
		// Value for each file.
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

		
		for(int i=0; i < mImageFileList.size(); i++){
			String val =mImageFileList.get(i);
			Element elt = doc.createElement("Value");
			elt.setTextContent(val);
			eltAns.appendChild(elt);
			// Reads the MIME type at the file's index, so mMimeTypeList must hold at least as many
			// entries as mImageFileList or get throws.
			elt.setAttribute("type",mMimeTypeList.get(i));

		}


		return eltAns;
	}
}
