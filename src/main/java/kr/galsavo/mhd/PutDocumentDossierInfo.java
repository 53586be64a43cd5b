/*
 * Converts a document set holding at most one document entry to and from one JSON object. It
 * builds on the inherited lists of document entries, submission sets, folders and associations.
 * Import clears the set, then fills those lists from the JSON members "documentEntry",
 * "submissionSet", "folder" and "association". Last, it moves the flat association list into the
 * objects they connect. Export writes every held object into one shared JSON object through each
 * object's exportTo.
 */
package kr.galsavo.mhd;

import java.util.Iterator;

import kr.galsavo.xds.DocumentSetType1;
import kr.galsavo.xds.XDSAssociation;
import kr.galsavo.xds.XDSDocumentEntry;
import kr.galsavo.xds.XDSFolder;
import kr.galsavo.xds.XDSSubmissionSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class PutDocumentDossierInfo extends DocumentSetType1 {
	
	public PutDocumentDossierInfo() {
		super();
	}
	
	// Create a document object.
	// Only a single documentEntry is allowed in a document set.
	@Override
	public XDSDocumentEntry addDocumentEntry( String documentUUID ) {
		// Returns null once an entry exists, so a second call adds nothing and callers must check
		// the result.
		XDSDocumentEntry documentEntry = null;
		if (this.documentEntryList.isEmpty()==true) {
			documentEntry = new XDSDocumentEntry(documentUUID);
			this.documentEntryList.add(documentEntry);
		}
		return documentEntry;
	}
	
	public JSONObject exportJSON() {
		JSONObject documentDossier = null;
		
		// A set holding more than one entry can come from direct edits of documentEntryList; such
		// a set exports as null rather than as a partial dossier.
		if (this.documentEntryList.size() > 1)
			return documentDossier;
		
		// Create a documentDossier
		documentDossier = new JSONObject();
		
		// Fill documentEntry
		for (XDSDocumentEntry documentEntry : this.documentEntryList)
			documentEntry.exportTo(documentDossier);
		
		// Fill submissionSet
		for (XDSSubmissionSet submissionSet : this.submissionSetList)
			submissionSet.exportTo(documentDossier);
		
		// Fill folder
		for (XDSFolder folder : this.folderList)
			folder.exportTo(documentDossier);
		
		// Fill association
		for (XDSAssociation association : this.associationList)
			association.exportTo(documentDossier);
		
		return documentDossier;
	}
	
	/**
	 * Returns false only for a null argument; missing or malformed members are skipped and the
	 * call still returns true.
	 */
	public boolean importJSON(JSONObject documentDossier) {
		if (documentDossier == null)
			return false;
		
		// Make sure it is empty
		this.clear();
		
		// Create DocumentEntry
		JSONObject jsonDocumentEntry = (JSONObject)getJSONObject(documentDossier, "documentEntry");
		if (jsonDocumentEntry != null) {
			// The list was cleared just before, so this first addDocumentEntry call always creates
			// an entry and documentEntry is not null here.
			XDSDocumentEntry documentEntry = this.addDocumentEntry(getJSONString(jsonDocumentEntry, "entryUUID"));
			documentEntry.importFrom(jsonDocumentEntry);
		}
		
		// Create submissionSet
		JSONArray jsonSubmissionSetArray = getJSONArray(documentDossier, "submissionSet");
		if (jsonSubmissionSetArray != null)
		for (int i=0; i<jsonSubmissionSetArray.length(); i++) {
			Object object = getJSONObject(jsonSubmissionSetArray, i);
			// The exact-class comparison skips array elements that are not plain JSONObject
			// instances, including any subclass of it.
			if ( object != null && object.getClass()==JSONObject.class ) {
				JSONObject jsonSubmissionSet = (JSONObject)object;
				XDSSubmissionSet submissionSet = this.addSubmissionSet(getJSONString(jsonSubmissionSet, "entryUUID"));
				submissionSet.importFrom(jsonSubmissionSet);
			}
		}
	
		// Create folder
		JSONArray jsonFolderArray = getJSONArray(documentDossier, "folder");
		if (jsonFolderArray != null)
		for (int i=0; i<jsonFolderArray.length(); i++) {
			Object object = getJSONObject(jsonFolderArray, i);
			if ( object != null && object.getClass()==JSONObject.class ) {
				JSONObject jsonFolder = (JSONObject)object;
				XDSFolder folder = this.addFolder(getJSONString(jsonFolder, "entryUUID"));
				folder.importFrom(jsonFolder);
			}
		}
		
		// Create association
		JSONArray jsonAssociationArray = getJSONArray(documentDossier, "association");
		if (jsonAssociationArray != null)
		for (int i=0; i<jsonAssociationArray.length(); i++) {
			Object object = getJSONObject(jsonAssociationArray, i);
			if ( object != null && object.getClass()==JSONObject.class ) {
				JSONObject jsonAssociation = (JSONObject)object;
				// Associations are created with an empty UUID, and their fields are then read from
				// the JSON element.
				XDSAssociation association = this.addAssociation("");
				association.importFrom(jsonAssociation);
				// These slot values are set after importFrom, so they replace whatever the JSON
				// supplied.
				association.slotName = "SubmissionSetStatus";
				association.slotValue = "Original";
			}
		}
		
		// Relocate associations into each entry
		this.relocateAssociations();
		
		// Association relocation runs only after all entries, sets and folders exist, because it
		// matches associations against those objects.
		return true;
	}
}
