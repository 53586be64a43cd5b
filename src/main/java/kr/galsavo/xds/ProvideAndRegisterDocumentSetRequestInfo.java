/*
 * Extends the shared document-set type with two helpers that link a new document entry or a new
 * submission set to a filter job. It also adds a save that turns the parent's boolean result into
 * a registry status on the response object.
 */
package kr.galsavo.xds;

public class ProvideAndRegisterDocumentSetRequestInfo extends DocumentSetType1 {
	
	public ProvideAndRegisterDocumentSetRequestInfo() { }
	
	/** document entry를 filter job에 연결하는 APND association 추가 */
	public XDSAssociation addAssociationFromDocumentEntryToFilterJob(String new_documentUUID, String subjobUUID) {
		// The fields are set on the association that addAssociation returns for an empty id. The
		// slot value DocumentEntry is what tells this link apart from the submission set link.
		XDSAssociation association = this.addAssociation("");
		association.sourceUUID = new_documentUUID;
		association.targetUUID = subjobUUID;
		association.associationType = "urn:ihe:iti:2007:AssociationType:APND";
		association.slotName = "FilterJobStatus";
		association.slotValue = "DocumentEntry";
		return association;
	}

	/** submission set을 filter job에 연결하는 APND association 추가 */
	public XDSAssociation addAssociationFromSubmissionSetToFilterJob(String new_docsetUUID, String subjobUUID) {
		// Same type and slot name as the document entry link; only the slot value, SubmissionSet,
		// differs.
		XDSAssociation association = this.addAssociation("");
		association.sourceUUID = new_docsetUUID;
		association.targetUUID = subjobUUID;
		association.associationType = "urn:ihe:iti:2007:AssociationType:APND";
		association.slotName = "FilterJobStatus";
		association.slotValue = "SubmissionSet";
		return association;
	}

	public boolean saveDocumentSet(XDSDatabase database, ProvideAndRegisterDocumentSetResponseInfo rspInfo) {
		// Only status is written on rspInfo; its error list is left as it was.
		if (super.saveDocumentSet(database) == true) {
			rspInfo.status = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
			return true;
		} else {
			rspInfo.status = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";
			return false;
		}
	}
}
