/*
 * Holds a coded value with a coding scheme and a display name. It converts to and from the HL7
 * form "codeValue^^codingScheme" and a JSON object with the keys "code", "codingScheme" and
 * "codeName".
 */
package kr.galsavo.xds;

import org.json.JSONException;
import org.json.JSONObject;

public class Code extends XDSObjectCommon {
	/**
	 * The field initializer supplies the scheme for the no-argument and three-argument
	 * constructors, and clear() does not reset it.
	 */
	public String classificationScheme = EmptyString;
	public String codeValue;
	public String codingScheme;
	public String displayName;
	
	public Code() {
		this.clear();
	}
	
	public Code(String classificationScheme) {
		this.classificationScheme = classificationScheme;
		this.clear();
	}
	
	/**
	 * Unlike the other constructors, this one skips clear(), so null arguments stay null.
	 */
	public Code(String code, String codingScheme, String originalText) {
		this.codeValue = code;
		this.codingScheme = codingScheme;
		this.displayName = originalText;
	}
	
	public void clear() {
		this.codeValue = EmptyString;
		this.codingScheme = EmptyString;
		this.displayName = EmptyString;
	}
	
	public void set(String code, String codingScheme, String originalText) {
		this.codeValue = code;
		this.codingScheme = codingScheme;
		this.displayName = originalText;
	}
	
	// HL7 format for code: codeValue^^codingScheme
	@Override
	public String toString() {
		// Trailing carets are stripped, so codeValue "X" with an empty scheme gives "X" rather
		// than "X^^".
		return (this.codeValue+"^^"+this.codingScheme).replaceAll("\\^*$", "");
	}
	
	/**
	 * Parses "X^^S" as codeValue "X" and codingScheme "S"; the second component is ignored and
	 * displayName stays empty. A null input returns null and leaves the object unchanged.
	 */
	public Code fromString(String code) {
		if (code == null)
			return null;
		
		this.clear();
		
		// Split into components
		String[] comp = code.split("\\^");
		if (comp.length>0)	this.codeValue = comp[0];
		// String.split drops trailing empty parts, so "X^^" yields one component and codingScheme
		// stays empty.
		if (comp.length>2)	this.codingScheme = comp[2];
		
		return this;
	}
	
	// Export this object as JSON object
	public JSONObject exportJSON() {
		// Any JSONException makes the result null instead of a partially filled object.
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("code", this.codeValue);
			object.put("codingScheme", this.codingScheme);
			object.put("codeName", this.displayName);
		} catch (JSONException e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}
	
	public boolean importFrom(JSONObject jsonCode) {
		// Returns false only for null; absent keys are handled by getJSONString.
		if (jsonCode == null)
			return false;
		
		// Make sure it is empty
		this.clear();
		
		// Import item-by-item
		this.codeValue = getJSONString(jsonCode, "code");
		this.codingScheme = getJSONString(jsonCode, "codingScheme");
		this.displayName = getJSONString(jsonCode, "codeName");
		
		return true;		
	}
}
