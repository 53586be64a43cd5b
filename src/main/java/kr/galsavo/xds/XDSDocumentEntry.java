/*
 * Holds the metadata of one registry document entry, the file behind it and the associations it
 * originates, and converts that state to and from JSON. The constructor and clear fill the fields
 * with empty strings, null dates, size -1 and fresh or emptied child objects. loadFile sets the
 * file, hash, size and possibly mimeType. The association helpers and relocateAssociations fill
 * associationList. exportTo writes the entry and then each owned association into one shared
 * dossier object. importFrom reads back the shape exportJSON produces, with the patient details
 * packed into sourcePatientInfo as pipe-separated PID strings.
 */
package kr.galsavo.xds;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XDSDocumentEntry extends XDSObjectCommon {
	public Author author;
	public Code classCode;						
	public String comments; 
	public Code confidentialityCode;
	public Date creationTime;
	public Code formatCode;
	public Code healthcareFacilityTypeCode;
	public String homeCommunityId;
	public String languageCodeString;
	public HL7V2XCN legalAuthenticator;
	public String mimeType;
	public HL7V2CX patientId;
	public Code practiceSettingCode;		
	public Date serviceStartTime;
	public Date serviceStopTime;
	public HL7V2CX sourcePatientId;
	public String patientName;
	public String patientSex;
	public Date patientBirthDate;
	public String patientAddress;
	public String title;									
	public Code typeCode;		
	public ExternalId uniqueId;
	public String sourceId;
	protected File dataFile;						// 실제 데이터가 저장되어 있는 화일, 없는 경우도 있다.
	public String hash;									// hash of the document
	public long size;										// length of the document, bytes
	/**
	 * Associations whose source is this entry; the association helpers and relocateAssociations
	 * fill it, and exportTo writes it out after the entry itself.
	 */
	public List<XDSAssociation> associationList;

	/**
	 * Each coded or identifier child is built with its own fixed scheme UUID, which keeps the
	 * kinds apart. Strings start empty, optional dates start null and size starts at -1, much the
	 * same state that clear restores.
	 */
	public XDSDocumentEntry(String entryUUID) {
		super(entryUUID);
	
		author = new Author("urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d");
		classCode = new Code("urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a");
		comments = EmptyString;
		confidentialityCode = new Code("urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f");
		creationTime = null;
		formatCode = new Code("urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d");
		healthcareFacilityTypeCode = new Code("urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1");
		homeCommunityId = EmptyString;
		languageCodeString = EmptyString;
		legalAuthenticator = new HL7V2XCN();
		mimeType = EmptyString;
		patientId = new HL7V2CX("urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427", "XDSDocumentEntry.patientId");
		practiceSettingCode = new Code("urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead");
		serviceStartTime = null;
		serviceStopTime = null;
		sourcePatientId = new HL7V2CX();
		patientName = EmptyString;
		patientSex = EmptyString;
		patientBirthDate = null;
		patientAddress = EmptyString;
		title = EmptyString;
		typeCode = new Code("urn:uuid:f0306f51-975f-434e-a61c-c59651d33983");
		uniqueId = new ExternalId("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab", "XDSDocumentEntry.uniqueId");
		sourceId = EmptyString;
		dataFile = null;
		hash = null;
		// -1 marks the size as unknown until loadFile or importFrom supplies one.
		size = -1;
		associationList = new ArrayList<XDSAssociation>();
	}
	
	/**
	 * Resets every field in place but keeps objectId. Child objects are cleared rather than
	 * replaced, so a caller holding a reference to, say, author sees the emptied state.
	 * associationList is emptied rather than reallocated.
	 */
	public void clear() {
		author.clear();
		classCode.clear();
		comments = EmptyString;
		confidentialityCode.clear();
		creationTime = null;
		formatCode.clear();
		healthcareFacilityTypeCode.clear();
		homeCommunityId = EmptyString;
		languageCodeString = EmptyString;
		legalAuthenticator.clear();
		mimeType = EmptyString;
		patientId.clear();
		practiceSettingCode.clear();
		serviceStartTime = null;
		serviceStopTime = null;
		sourcePatientId.clear();
		patientName = EmptyString;
		patientSex = EmptyString;
		patientBirthDate = null;
		patientAddress = EmptyString;
		title = EmptyString;
		typeCode.clear();
		uniqueId.clear();
		sourceId = EmptyString;
		dataFile = null;
		hash = null;
		size = -1;
		associationList.clear();
	}

	/**
	 * Builds an association with objectId as source and existingDocumentUUID as target, attaches
	 * the reason code, adds it to associationList and returns it so the caller can set more on it.
	 * Calling it twice adds two associations, because the list does not check for duplicates.
	 */
	public XDSAssociation appendTo(String existingDocumentUUID, Code reasonCode) {
		XDSAssociation association = new XDSAssociation(objectId, existingDocumentUUID, "urn:ihe:iti:2007:AssociationType:APND");
		association.reasonCode = reasonCode;
		associationList.add(association);

		return association;
	}

	/**
	 * Same pattern as appendTo, but with the replace association type.
	 */
	public XDSAssociation replace(String existingDocumentUUID, Code reasonCode) {
		XDSAssociation association = new XDSAssociation(objectId, existingDocumentUUID, "urn:ihe:iti:2007:AssociationType:RPLC");
		association.reasonCode = reasonCode;
		associationList.add(association);

		return association;
	}

	/**
	 * Same pattern as appendTo, with the transform association type.
	 */
	public XDSAssociation transform(String existingDocumentUUID, Code reasonCode) {
		XDSAssociation association = new XDSAssociation(objectId, existingDocumentUUID, "urn:ihe:iti:2007:AssociationType:XFRM");
		association.reasonCode = reasonCode;
		associationList.add(association);

		return association;
	}

	/**
	 * Same pattern as appendTo, with the combined transform-and-replace type.
	 */
	public XDSAssociation transformWithReplace(String existingDocumentUUID, Code reasonCode) {
		XDSAssociation association = new XDSAssociation(objectId, existingDocumentUUID, "urn:ihe:iti:2007:AssociationType:XFRM_RPLC");
		association.reasonCode = reasonCode;
		associationList.add(association);

		return association;
	}

	/**
	 * Same pattern as appendTo, with the signs association type.
	 */
	public XDSAssociation sign(String existingDocumentUUID, Code reasonCode) {
		XDSAssociation association = new XDSAssociation(objectId, existingDocumentUUID, "urn:ihe:iti:2007:AssociationType:signs");
		association.reasonCode = reasonCode;
		associationList.add(association);

		return association;
	}

	/**
	 * Children are checked only when the base object's UUID passes. The return value comes from
	 * the base check alone, and the children's return values are not used.
	 */
	@Override
	public boolean validateUUID(UUIDValidator uuidValidator) {
		boolean result = true;

		if(super.validateUUID(uuidValidator) == false) result =  false;
		else {
			author.validateUUID(uuidValidator);
			classCode.validateUUID(uuidValidator);
			confidentialityCode.validateUUID(uuidValidator);
			formatCode.validateUUID(uuidValidator);
			healthcareFacilityTypeCode.validateUUID(uuidValidator);
			legalAuthenticator.validateUUID(uuidValidator);
			patientId.validateUUID(uuidValidator);
			practiceSettingCode.validateUUID(uuidValidator);
			sourcePatientId.validateUUID(uuidValidator);
			typeCode.validateUUID(uuidValidator);
			uniqueId.validateUUID(uuidValidator);
		}

		return result;
	}

	/**
	 * Null until loadFile accepts a file, and null again after clear.
	 */
	public File getFile() { return dataFile; }

	/**
	 * DocumentInfo supplies the file's hash, size and detected MIME type. The file is taken only
	 * when the hash is non-empty and the size is zero or more; otherwise no field changes and
	 * false is returned.
	 */
	public boolean loadFile(File file) {
		boolean result = false;

		DocumentInfo documentInfo = new DocumentInfo(file);
		// This local shadows the field, which is why the assignments below use this.
		String hash = documentInfo.getHash();
    long size = documentInfo.getSize();
    
    if(!hash.isEmpty() && size >= 0) {
			dataFile = file;
			this.hash = hash;
			this.size = size;
			
			if(SafeString(this.mimeType).isEmpty())
				this.mimeType = SafeString(documentInfo.getMimeType()); // mimeType을 따로 지정하지 않으면, 화일의 mimeType을 지정해 준다.
			
			result = true;
		}

		return result;
	}

	public boolean saveFile(File file) {
		boolean result = false;

		return result;
	}

	/**
	 * Moves into this entry's list every HasMember association sourced at this entry, except those
	 * with slot FilterJobStatus. For example, given three associations sourced here (a
	 * FilterJobStatus HasMember, a plain HasMember and one of another type), only the plain
	 * HasMember moves and two stay behind. Each element needs a non-null sourceUUID. Returns false
	 * only for a null list.
	 */
	public boolean relocateAssociations(List<XDSAssociation> associationList) {
		boolean result = false;

		if(associationList == null) result = false;
		else {
			// Removal goes through the iterator, which shrinks the caller's list, so that list
			// must support remove. Removing from the list directly inside this loop would throw
			// ConcurrentModificationException.
			for(Iterator<XDSAssociation> ai = associationList.iterator(); ai.hasNext();) {
				XDSAssociation association = ai.next();

				// HasMember 연관 중 slotName이 FilterJobStatus인 것은 여기에서 제외시킨다.
				if(	association.sourceUUID.equals(objectId) && 
						association.associationType.equals("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember") &&
						association.slotName.equals("FilterJobStatus") == false) {
					this.associationList.add(association);
					ai.remove();
				}
			}

			result = true;
		}

		return result;
	}

	/**
	 * Puts this entry's JSON under the dossier's documentEntry key, then lets each owned
	 * association add itself to the same dossier, so associations relocated here are exported
	 * along with the entry. Returns false only for a null dossier.
	 */
	public boolean exportTo(JSONObject documentDossier) {
		boolean result = false;

		if(documentDossier == null) result = false;
		else {
			addJSONObject(documentDossier, "documentEntry", exportJSON());

			for(Iterator<XDSAssociation> ai = associationList.iterator(); ai.hasNext();) {
				XDSAssociation association = ai.next();
				association.exportTo(documentDossier);
			}
			
			result = true;
		}

		return result;
	}

	/**
	 * comments, homeCommunityId, legalAuthenticator, the two service times and title are left out
	 * when empty or null. languageCode and mimeType are always written, even when empty.
	 */
	public JSONObject exportJSON() {
		JSONObject jsonDocumentEntry = new JSONObject();

		addJSONString(jsonDocumentEntry, "entryUUID", objectId);
		addJSONObject(jsonDocumentEntry, "author", author.exportJSON());
		addJSONObject(jsonDocumentEntry, "classCode", classCode.exportJSON());
		if(!comments.isEmpty())
			addJSONString(jsonDocumentEntry, "comments", comments);
		addJSONObject(jsonDocumentEntry, "confidentialityCode", confidentialityCode.exportJSON());
		
		// This assigns the field, so the first export fixes the timestamp and every later export
		// reuses it.
		if(creationTime == null)
			creationTime = Calendar.getInstance().getTime();	// 별도 지정하지 않은 경우 현재 시간.
		addJSONString(jsonDocumentEntry, "creationTime", DateToString(creationTime));
		
		addJSONObject(jsonDocumentEntry, "formatCode", formatCode.exportJSON());
		addJSONObject(jsonDocumentEntry, "healthcareFacilityTypeCode", healthcareFacilityTypeCode.exportJSON());
		
		if(!homeCommunityId.isEmpty())
			addJSONString(jsonDocumentEntry, "homeCommunityId", homeCommunityId.toString());
		
		addJSONString(jsonDocumentEntry, "languageCode", languageCodeString);
		
		if(!legalAuthenticator.isEmpty())
			addJSONString(jsonDocumentEntry, "legalAuthenticator", legalAuthenticator.toString());
		
		addJSONString(jsonDocumentEntry, "mimeType", mimeType);
		addJSONString(jsonDocumentEntry, "patientId", patientId.toString());
		addJSONObject(jsonDocumentEntry, "practiceSettingCode", practiceSettingCode.exportJSON());
		
		if(serviceStartTime != null) 
			addJSONString(jsonDocumentEntry, "serviceStartTime", DateToString(serviceStartTime));
		if(serviceStopTime != null)
			addJSONString(jsonDocumentEntry, "serviceStopTime", DateToString(serviceStopTime));
		addJSONString(jsonDocumentEntry, "sourcePatientId", sourcePatientId.toString());

		// Each item is a string of the form PID-n|value; with patientName A^B the second item
		// becomes PID-5|A^B, and importFrom splits these back apart.
		JSONArray jsonArray = addJSONArray(jsonDocumentEntry, "sourcePatientInfo");
		addJSONObject(jsonArray, "PID-3|" + sourcePatientId.toString());
		addJSONObject(jsonArray, "PID-5|" + patientName);
		addJSONObject(jsonArray, "PID-7|" + DateToString(patientBirthDate));
		addJSONObject(jsonArray, "PID-8|" + patientSex);
		addJSONObject(jsonArray, "PID-11|" + patientAddress);
		
		if(!title.isEmpty())
			addJSONString(jsonDocumentEntry, "title", title);
		
		addJSONObject(jsonDocumentEntry, "typeCode", typeCode.exportJSON());	
		addJSONString(jsonDocumentEntry, "uniqueId", uniqueId.id);

		return jsonDocumentEntry;
	}

	/**
	 * Overwrites fields from a JSON object shaped like exportJSON output. Unlike
	 * XDSFolder.importFrom it does not clear first, so associationList keeps its contents.
	 * patientName, patientBirthDate, patientSex and patientAddress also keep their values when
	 * sourcePatientInfo lacks a matching item. Returns false only for null input.
	 */
	public boolean importFrom(JSONObject jsonDocumentEntry) {
		boolean result = false;

		if(jsonDocumentEntry == null) result = false;
		else {
			objectId = getJSONString(jsonDocumentEntry, "entryUUID");
			author.importFrom((JSONObject) getJSONObject(jsonDocumentEntry, "author"));
			classCode.importFrom((JSONObject) getJSONObject(jsonDocumentEntry, "classCode"));
			comments = getJSONString(jsonDocumentEntry, "comments");
			confidentialityCode.importFrom((JSONObject) getJSONObject(jsonDocumentEntry, "confidentialityCode"));
			creationTime = StringToDate(getJSONString(jsonDocumentEntry, "creationTime"));
			formatCode.importFrom((JSONObject) getJSONObject(jsonDocumentEntry, "formatCode"));
			hash = getJSONString(jsonDocumentEntry, "hash");
			healthcareFacilityTypeCode.importFrom((JSONObject) getJSONObject(jsonDocumentEntry, "healthcareFacilityTypeCode"));
			homeCommunityId = getJSONString(jsonDocumentEntry, "homeCommunityId");
			languageCodeString = getJSONString(jsonDocumentEntry, "languageCode");
			legalAuthenticator.fromString(getJSONString(jsonDocumentEntry, "legalAuthenticator"));
			mimeType = getJSONString(jsonDocumentEntry, "mimeType");
			patientId.fromString(getJSONString(jsonDocumentEntry, "patientId"));
			practiceSettingCode.importFrom((JSONObject) getJSONObject(jsonDocumentEntry, "practiceSettingCode"));
			serviceStartTime = StringToDate(getJSONString(jsonDocumentEntry, "serviceStartTime"));
			serviceStopTime = StringToDate(getJSONString(jsonDocumentEntry, "serviceStopTime"));
			
			// A missing size becomes -1. A non-numeric one makes Long.parseLong throw
			// NumberFormatException out of this method.
			String sizeString = getJSONString(jsonDocumentEntry, "size");
			if(!sizeString.isEmpty()) size = Long.parseLong(sizeString);
			else size = -1;

			sourcePatientId.fromString(getJSONString(jsonDocumentEntry, "sourcePatientId"));
			
			// Only String items are parsed. PID-3 is ignored here because sourcePatientId is read
			// from its own key above.
			JSONArray jsonArray = getJSONArray(jsonDocumentEntry, "sourcePatientInfo");
			if(jsonArray != null)
				for(int i=0; i<jsonArray.length(); i++) {
					Object object = getJSONObject(jsonArray, i);
					if(object.getClass() == String.class) {
						// split drops trailing empty strings, so PID-5| yields one part and leaves
						// patientName unchanged, and PID-11|a|b yields three parts of which only a
						// is kept.
						String comp[] = ((String) object).split("\\|");
						if(comp.length >= 2) {
							if(comp[0].equals("PID-5")) patientName = comp[1];
							else if(comp[0].equals("PID-7")) patientBirthDate = StringToDate(comp[1]);
							else if(comp[0].equals("PID-8")) patientSex = comp[1];
							else if(comp[0].equals("PID-11")) patientAddress = comp[1];
						}
					}
				}

			title = getJSONString(jsonDocumentEntry, "title");
			typeCode.importFrom((JSONObject) getJSONObject(jsonDocumentEntry, "typeCode"));
			uniqueId.fromString(getJSONString(jsonDocumentEntry, "uniqueId"));
			
			result = true;
		}

		return result;
	}
}
