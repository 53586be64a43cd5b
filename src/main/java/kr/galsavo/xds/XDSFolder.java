/*
 * Holds one folder's metadata, its list of codes and the associations it owns, and converts them
 * to and from JSON for a shared dossier object. Codes enter through addCode, and documents are
 * linked through addDocument or taken over by relocateAssociations. exportTo writes the folder
 * into the dossier's folder array and then each of its associations. importFrom clears the folder
 * and rebuilds it from the shape exportJSON produces.
 */
package kr.galsavo.xds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XDSFolder extends XDSObjectCommon {
	public String classificationNodeId;
	public List<Code> codeList;
	public String comments;
	public String homeCommunityId;
	public HL7V2CX patientId;
	public String title;
	public ExternalId uniqueId;
	public List<XDSAssociation> associationList;

	/**
	 * classificationNodeId is set once here from getNewObjectId and is not reset by clear.
	 * patientId and uniqueId each get their own fixed scheme UUID.
	 */
	public XDSFolder(String entryUUID) {
		super(entryUUID);

		classificationNodeId = getNewObjectId();
		codeList = new ArrayList<Code>();
		comments = EmptyString;
		homeCommunityId = EmptyString;
		patientId = new HL7V2CX("urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a", "XDSFolder.patientId");
		title = EmptyString;
		uniqueId = new ExternalId("urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a", "XDSFolder.uniqueId");
		associationList = new ArrayList<XDSAssociation>();
	}
	
	public void clear() {
		codeList.clear();
		comments = EmptyString;
		homeCommunityId = EmptyString;
		patientId.clear();
		title = EmptyString;
		uniqueId.clear();
		associationList.clear();
	}

	/**
	 * Every code gets the same fixed folder code-list scheme UUID, whatever values are passed.
	 * Repeated values are appended as separate entries, not merged.
	 */
	public Code addCode(String codeValue, String codingScheme, String displayName) {
		Code code = new Code("urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5");
		code.codeValue = codeValue;
		code.codingScheme = codingScheme;
		code.displayName = displayName;
		codeList.add(code);

		return code;
	}

	/**
	 * Makes the folder the source and the document the target of a HasMember association, which is
	 * kept here and exported with the folder.
	 */
	public XDSAssociation addDocument(String documentUUID) {
		XDSAssociation association = new XDSAssociation(objectId, documentUUID, "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
		associationList.add(association);

		return association;
	}

	/**
	 * Unlike the document entry's version, this replaces classificationNodeId with the UUID the
	 * validator returns, and also checks each code and association. The result still reflects only
	 * the base check.
	 */
	@Override
	public boolean validateUUID(UUIDValidator uuidValidator) {
		boolean result = true;

		if(super.validateUUID(uuidValidator) == false) result =  false;
		else {
			classificationNodeId = uuidValidator.getValidatedUUID(classificationNodeId);

			for(Iterator<Code> i = codeList.iterator() ; i.hasNext() ; ) {
				Code code = i.next();
				code.validateUUID(uuidValidator);
			}

			patientId.validateUUID(uuidValidator);
			
			uniqueId.validateUUID(uuidValidator);

			for(Iterator<XDSAssociation> ndi = associationList.iterator() ; ndi.hasNext() ; ) {
				XDSAssociation association = ndi.next();
				association.validateUUID(uuidValidator);
			}
		}

		return result;
	}	
	
	/**
	 * Takes every association sourced at this folder, of any type, out of the caller's list
	 * through the iterator and into this one. The caller's list must therefore support removal.
	 * Returns false only for a null list.
	 */
	public boolean relocateAssociations(List<XDSAssociation> associationList) {
		boolean result = false;

		if(associationList == null) result = false;
		else {
			for(Iterator<XDSAssociation> ai = associationList.iterator(); ai.hasNext();) {
				XDSAssociation association = ai.next();
	
				if(association.sourceUUID.equals(objectId)) {
					this.associationList.add(association);
					ai.remove();
				}
			}

			result = true;
		}

		return result;
	}
	
	/**
	 * Adds this folder's JSON to the array that addJSONArray gives for the folder key, then lets
	 * each association add itself to the same dossier.
	 */
	public boolean exportTo(JSONObject documentDossier) {
		boolean result = false;

		if(documentDossier == null) result = false;
		else {
			JSONArray jsonFolderArray = addJSONArray(documentDossier, "folder");
			addJSONObject(jsonFolderArray, exportJSON());
			
			for(Iterator<XDSAssociation> fi = associationList.iterator(); fi.hasNext();) {
				XDSAssociation association = fi.next();
				association.exportTo(documentDossier);
			}

			result = true;
		}

		return result;
	}

	/**
	 * codeList is written even when it is empty, while comments, homeCommunityId and title are
	 * left out when empty.
	 */
	public JSONObject exportJSON() {
		JSONObject jsonFolder = new JSONObject();

		addJSONString(jsonFolder, "entryUUID", objectId);

		JSONArray jsonCodeListArray = addJSONArray(jsonFolder, "codeList");
		for(Iterator<Code> i = codeList.iterator(); i.hasNext();) {
			Code code = i.next();
			addJSONObject(jsonCodeListArray, code.exportJSON());
		}
		
		if(!comments.isEmpty())
			addJSONString(jsonFolder, "comments", comments);
		
		if(!homeCommunityId.isEmpty())
			addJSONString(jsonFolder, "homeCommunityId", homeCommunityId.toString());
		
		addJSONString(jsonFolder, "patientId", patientId.toString());

		if(!title.isEmpty())
			addJSONString(jsonFolder, "title", title);
		
		addJSONString(jsonFolder, "uniqueId", uniqueId.id);

		return jsonFolder;
	}

	public boolean importFrom(JSONObject jsonFolder) {
		boolean result = false;

		if(jsonFolder == null) result = false;
		else {
			// Clearing first stops codes and associations from an earlier state from mixing with
			// the imported ones, since addCode only appends.
			clear();
			
			objectId = getJSONString(jsonFolder, "entryUUID");

			JSONArray jsonCodeListArray = getJSONArray(jsonFolder, "codeList");
			if(jsonCodeListArray != null)
				for(int i = 0; i < jsonCodeListArray.length(); i++) {
					Object object = getJSONObject(jsonCodeListArray, i);
					if(object != null && object.getClass() == JSONObject.class) {
						JSONObject jsonCode = (JSONObject) object;
						// The display name is read from the codeName key. Rebuilding each code
						// through addCode gives it the folder code-list scheme, whatever the input
						// says.
						addCode(getJSONString(jsonCode, "code"), getJSONString(jsonCode, "codingScheme"), getJSONString(jsonCode, "codeName"));
					}
				}
			
			comments = getJSONString(jsonFolder, "comments");
			homeCommunityId = getJSONString(jsonFolder, "homeCommunityId");
			patientId.fromString(getJSONString(jsonFolder, "patientId"));
			title = getJSONString(jsonFolder, "title");
			uniqueId.fromString(getJSONString(jsonFolder, "uniqueId"));

			result = true;
		}

		return result;
	}
}
