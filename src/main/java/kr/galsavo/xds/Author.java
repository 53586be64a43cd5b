/*
 * Holds one document author: an HL7 XCN person plus lists of institutions, roles, specialties and
 * telecom addresses. It converts to and from a flat JSON object that carries at most one value of
 * each kind.
 */
package kr.galsavo.xds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Author extends XDSObjectCommon {
	public String classificationScheme;
	public HL7V2XCN person;										// Composed of HL7V2XCN.
	public List<HL7V2XON> institutionList;						// Structured as multiple array of HL7V2XON.
	public List<String> roleList;  								// Encoded as a multiple array of strings.
	public List<String> specialtyList;	 						// Encoded as a multiple array of strings.
	public List<HL7V2XTN> telecommunicationList;				// Structured as multiple array of HL7V2XTN.
	
	/**
	 * classificationScheme is set only here; clear() leaves it unchanged.
	 */
	public Author(String classificationScheme) {
		this.classificationScheme = classificationScheme;
		this.person = new HL7V2XCN();
		this.institutionList = new ArrayList<HL7V2XON>();
		this.roleList = new ArrayList<String>();
		this.specialtyList = new ArrayList<String>();
		this.telecommunicationList = new ArrayList<HL7V2XTN>(); 
	}
	
	public void clear() {
		this.person.clear();
		this.institutionList.clear();
		this.roleList.clear();
		this.specialtyList.clear();
		this.telecommunicationList.clear();
	}
	
	public HL7V2XON addInstitution() {
		HL7V2XON institution = new HL7V2XON();
		this.institutionList.add(institution);
		return institution;
	}
	
	public HL7V2XTN addTelecommunication() {
		HL7V2XTN telecommunication = new HL7V2XTN();
		this.telecommunicationList.add(telecommunication);
		return telecommunication;
	}
	
	/**
	 * Exports only the first element of each list, and the telecommunication list is not written.
	 * A JSONException makes the result null.
	 */
	public JSONObject exportJSON() {
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("authorPerson", this.person.toString());
			if (this.institutionList.size()>0)
				object.put("authorInstitution", this.institutionList.get(0).toString());
			if (this.roleList.size()>0)
				object.put("authorRole", this.roleList.get(0));
			if (this.specialtyList.size()>0)
				object.put("authorSpecialty", this.specialtyList.get(0));
		} catch (JSONException e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}
	
	public boolean importFrom(JSONObject jsonAuthor) {
		// Returns false only for a null argument; otherwise it clears the author and reads each
		// member independently.
		if (jsonAuthor == null)
			return false;
		
		// Make sure it is empty
		this.clear();
		
		// Import item-by-item
		this.person.fromString(getJSONString(jsonAuthor, "authorPerson"));
		// The institution is added only when HL7V2XON.fromString returns a non-null result.
		HL7V2XON institution = new HL7V2XON().fromString(getJSONString(jsonAuthor, "authorInstitution"));
		if (institution != null)
			this.institutionList.add(institution);
		String role = getJSONString(jsonAuthor, "authorRole");
		// Empty roles and specialties are not added, so an imported list holds zero or one value.
		if (SafeString(role).isEmpty() == false)
			this.roleList.add(role);
		String specialty = getJSONString(jsonAuthor, "authorSpecialty");
		if (SafeString(specialty).isEmpty() == false)
			this.specialtyList.add(specialty);
		
		return true;
	}
}
