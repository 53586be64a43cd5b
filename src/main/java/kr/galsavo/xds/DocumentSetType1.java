/*
 * Holds the four kinds of registry objects in one set: document entries, submission sets, folders
 * and associations. Callers add objects, then call relocateAssociations to copy the flat
 * association list into each entry, set and folder. The two validators then read those per-object
 * lists. Saving runs in one database transaction and writes the objects and their associations in
 * a fixed order. The transaction is committed only when every insert reports a positive result.
 * Otherwise it is rolled back and the created file set is deleted.
 */
package kr.galsavo.xds;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentSetType1 extends XDSObjectCommon {
	public List<XDSDocumentEntry> documentEntryList = new ArrayList<XDSDocumentEntry>();
	public List<XDSSubmissionSet> submissionSetList = new ArrayList<XDSSubmissionSet>();
	public List<XDSFolder> folderList = new ArrayList<XDSFolder>();
	/**
	 * CopyOnWriteArrayList iterators work on a snapshot, so the association list can be modified
	 * while it is being iterated without a ConcurrentModificationException.
	 */
	public List<XDSAssociation> associationList = new CopyOnWriteArrayList<XDSAssociation>();
	
	protected DocumentSetType1() {
	}
	
	protected void clear() {
		this.documentEntryList.clear();
		this.submissionSetList.clear();
		this.folderList.clear();
		this.associationList.clear();
	}
	
	public XDSDocumentEntry addDocumentEntry( String documentUUID ) {
		XDSDocumentEntry documentEntry = new XDSDocumentEntry(documentUUID);
		this.documentEntryList.add(documentEntry);
		return documentEntry;
	}
	
	public XDSSubmissionSet addSubmissionSet( String submissionSetUUID ) {
		XDSSubmissionSet submissionSet = new XDSSubmissionSet(submissionSetUUID);
		this.submissionSetList.add(submissionSet);
		return submissionSet;
	}
	
	public XDSFolder addFolder( String folderUUID ) {
		XDSFolder folder = new XDSFolder(folderUUID);
		this.folderList.add(folder);
		return folder;
	}
	
	public XDSAssociation addAssociation( String associationUUID ) {
		XDSAssociation association = new XDSAssociation(associationUUID);
		this.associationList.add(association);
		return association;
	}
	
	public void removeDocumentEntry( XDSDocumentEntry documentEntry ) {
		this.documentEntryList.remove(documentEntry);
	}
	
	public void removeSubmissionSet( XDSSubmissionSet submissionSet ) {
		this.submissionSetList.remove(submissionSet);
	}
	
	public void removeFolder( XDSFolder folder ) {
		this.folderList.remove(folder);
	}
	
	public void removeAssociation( XDSAssociation association ) {
		this.associationList.remove(association);
	}
	
	/**
	 * Every object receives the same validator instance, and this method returns true whatever
	 * those calls do.
	 */
	public boolean validateUUID() {
		UUIDValidator uuidValidator = new UUIDValidator();

		// For each documentEntry in set, validate all uuids in the object
		for (XDSDocumentEntry documentEntry : this.documentEntryList)
			documentEntry.validateUUID( uuidValidator );
		
		// For each submissionSet in set, validate all uuids in the object
		for (XDSSubmissionSet submissionSet : this.submissionSetList)
			submissionSet.validateUUID( uuidValidator );
		
		// For each folder in set, validate all uuids in the object
		for (XDSFolder folder : this.folderList)
			folder.validateUUID( uuidValidator );
		
		// For all associations, validate all uuids in the object
		for (XDSAssociation association : this.associationList)
			association.validateUUID( uuidValidator );
		
		return true;
	}
	
	public boolean validatePatientId() {
		return validatePatientId(null);
	}
	
	/**
	 * With a null argument, each submission set and folder serves as the reference for its own
	 * linked documents. With a non-null argument, that id must also equal every set's and folder's
	 * own patientId. Every mismatch is recorded and checking continues, so one call reports the
	 * set as a whole.
	 */
	public boolean validatePatientId( HL7V2CX patientId ) {
		boolean isConsistent = true;
		
		// For each submissionSet in set, check if documentEntry.patientId == submissionSet.patientId
		for (XDSSubmissionSet submissionSet : this.submissionSetList) {
			HL7V2CX submissionSetPatientId = (patientId == null ? submissionSet.patientId : patientId);
			// Example: argument P1 with a submission set whose patientId is P2 makes the result
			// false, even if the set's documents all carry P1.
			if (patientId != null && submissionSetPatientId.equals(submissionSet.patientId)==false)
				isConsistent = false;
			
			// Check documentEntry.patientId
			for (XDSAssociation association : submissionSet.associationList_OriginalDocument) {
				String targetDocumentUUID = association.targetUUID;
				// Documents are found by matching objectId to the association's targetUUID;
				// targets not present in this set are not checked.
				for (XDSDocumentEntry documentEntry : this.documentEntryList)
					if (documentEntry.objectId.equals(targetDocumentUUID)) {
						assert( targetDocumentUUID.equals(documentEntry.objectId) );
						if (submissionSetPatientId.equals(documentEntry.patientId)==false)
							isConsistent = false;
					}
			}
		}
		
		// For each folder in set, check if documentEntry.patientId == folder.patientId
		for (XDSFolder folder : this.folderList) {
			HL7V2CX folderPatientId = (patientId == null ? folder.patientId : patientId);
			if (patientId != null && folderPatientId.equals(folder.patientId)==false)
				isConsistent = false;
			
			// Check documentEntry.patientId
			for (XDSAssociation association : folder.associationList) {
				String targetDocumentUUID = association.targetUUID;
				for (XDSDocumentEntry documentEntry : this.documentEntryList)
					if (documentEntry.objectId.equals(targetDocumentUUID)) {
						assert( targetDocumentUUID.equals(documentEntry.objectId) );
						if (folderPatientId.equals(documentEntry.patientId)==false)
							isConsistent = false;
					}
			}
		}
		
		return isConsistent;
	}
	
	// Relocate associations into each entry
	public void relocateAssociations() {
		// For each documentEntry in set
		for (XDSDocumentEntry documentEntry : this.documentEntryList)
			documentEntry.relocateAssociations(this.associationList);
		
		// For each submissionSet in set
		for (XDSSubmissionSet submissionSet : this.submissionSetList)
			submissionSet.relocateAssociations(this.associationList);
		
		// For each folder in set
		for (XDSFolder folder : this.folderList)
			folder.relocateAssociations(this.associationList);
	}
	
	// Save this document set into database.
	protected boolean saveDocumentSet(XDSDatabase database, Connection conn, XDSDatabase.FileSet fileSet) {
		// Synchronize creationTime between submissionSet and documentEntry
		for (XDSSubmissionSet submissionSet : this.submissionSetList)
			for (XDSAssociation association : submissionSet.associationList_OriginalDocument) {
				// Each document linked as an original document takes the set's source id. The
				// set's creationTime moves to the earliest linked document time, or to the
				// document's time when the set has none. Example: set 10:00 and document 09:00
				// leave the set at 09:00.
				String documentUUID = association.targetUUID;
				for (XDSDocumentEntry documentEntry : this.documentEntryList)
					if (documentEntry.objectId.equals(documentUUID)) {
						documentEntry.sourceId = submissionSet.sourceId.id;
						if (submissionSet.creationTime==null || 
							(documentEntry.creationTime!=null && 
							 documentEntry.creationTime.before(submissionSet.creationTime)==true))
							submissionSet.creationTime = documentEntry.creationTime;
					}
			}
		
		// Check and CREATE filterJobStatus, when filterJobStatus uses associations
		for (XDSAssociation association : this.associationList)
			if (association.slotName.equals("FilterJobStatus")) {
				// Only FilterJobStatus associations with slot value SubmissionSet or DocumentEntry
				// are written here, as JS or JD; other slot values are skipped.
				if (association.slotValue.equals("SubmissionSet")) {
					if (database.createXDSAssociation(conn, association, "JS") <= 0)
						return false;
				}
				else if (association.slotValue.equals("DocumentEntry")) {
					if (database.createXDSAssociation(conn, association, "JD") <= 0)
						return false;
				}
			}
		
		// CREATE entries
		for (XDSDocumentEntry documentEntry : this.documentEntryList) {
			// Any insert returning zero or less stops at once with false, leaving earlier inserts
			// on the connection for the caller to roll back.
			if (database.createXDSDocument(conn, documentEntry) <= 0)
				return false;
			
			// CREATE documentEntry associations
			for (XDSAssociation association : documentEntry.associationList)
				if (database.createXDSAssociation(conn, association, "DD") <= 0)
					return false;
		}
		
		// Submission sets are written after documents, each followed by its original-document,
		// existing-document and folder associations, as SD, SE and SF.
		for (XDSSubmissionSet submissionSet : this.submissionSetList) {
			if (database.createXDSDocSet(conn, submissionSet) <= 0)
				return false;
			
			// CREATE submissionSet associations
			for (XDSAssociation association : submissionSet.associationList_OriginalDocument)
				if (database.createXDSAssociation(conn, association, "SD") <= 0)
					return false;
			for (XDSAssociation association : submissionSet.associationList_ExistingDocument)
				if (database.createXDSAssociation(conn, association, "SE") <= 0)
					return false;
			for (XDSAssociation association : submissionSet.associationList_Folder)
				if (database.createXDSAssociation(conn, association, "SF") <= 0)
					return false;
		}
		
		// Folders are written last, each followed by its document associations tagged FD.
		for (XDSFolder folder : this.folderList) {
			if (database.createXDSFolder(conn, folder) <= 0)
				return false;
			
			// CREATE folder associations
			for (XDSAssociation association : folder.associationList)
				if (database.createXDSAssociation(conn, association, "FD") <= 0)
					return false;
		}
		
		return true;
	}
	
	public boolean saveDocumentSet( XDSDatabase database ) {
		// Create database connection
		Connection conn = database.open();
		
		// The file set is created before saving so it can be deleted whenever the transaction is
		// rolled back.
		XDSDatabase.FileSet fileSet = database.createFileSet();
		boolean saved;
		// On a RuntimeException the transaction is rolled back, the connection closed and the file
		// set deleted before the exception is rethrown.
		try {
			saved = saveDocumentSet(database, conn, fileSet);
		} catch (RuntimeException e) {
			database.rollback(conn);
			database.close(conn);
			fileSet.delete();
			throw e;
		}
		// A false result takes the same cleanup path without an exception, so the caller sees
		// false and nothing is committed.
		if ( saved ) {
			database.commit(conn);
			database.close(conn);
			return true;
		}
		else {
			database.rollback(conn);
			database.close(conn);
			fileSet.delete();
			return false;
		}
	}
}
