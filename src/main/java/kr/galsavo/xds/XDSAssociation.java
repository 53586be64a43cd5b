/*
 * Links a source UUID to a target UUID with an association type, plus an optional slot name, slot
 * value and reason code. validateUUID rewrites both ends through the UUIDValidator it is given, so
 * a symbolic id maps to the same UUID as anywhere else that validator is used. The JSON methods
 * write and read only three fields, under the keys fromUUID, toUUID and type.
 */
package kr.galsavo.xds;

import org.json.JSONArray;
import org.json.JSONObject;

public class XDSAssociation extends XDSObjectCommon {

	public String sourceUUID;
	public String targetUUID;
	public String associationType;
	public String slotName;
	public String slotValue;

	public Code reasonCode;
	
	public XDSAssociation(String entryUUID) {
		super(entryUUID);
		this.clear();
	}
	public XDSAssociation(String sourceUUID, String targetUUID, String associationType) {
		this.clear();
		this.sourceUUID = sourceUUID;
		this.targetUUID = targetUUID;
		this.associationType = associationType;
	}
	
	public void clear() {
		this.sourceUUID = EmptyString;
		this.targetUUID = EmptyString;
		this.associationType = EmptyString;
		this.slotName = EmptyString;
		this.slotValue = EmptyString;

		this.reasonCode = null;
	}

	@Override public boolean validateUUID(UUIDValidator uuidValidator) {
		// The parent validates the association's own id first; if that fails, neither end is
		// changed.
		if (super.validateUUID(uuidValidator) == false) return false;
		// An empty end is skipped, so it does not receive a newly generated UUID.
		if (SafeString(this.sourceUUID).isEmpty() == false) {
			this.sourceUUID = uuidValidator.getValidatedUUID(this.sourceUUID); 
		}
		if (SafeString(this.targetUUID).isEmpty() == false) {
			this.targetUUID = uuidValidator.getValidatedUUID(this.targetUUID); 
		}
		return true;
	}

	public boolean exportTo(JSONObject documentDossier) {
		if (documentDossier == null) return false;
		JSONArray jsonAssociationArray = super.addJSONArray(documentDossier, "association");
		super.addJSONObject(jsonAssociationArray, this.exportJSON());
		return true;
	}
	/**
	 * slotName, slotValue and reasonCode are not written out, so an export followed by an import
	 * loses them.
	 */
	public JSONObject exportJSON() {
		JSONObject jsonAssociation = new JSONObject();
		super.addJSONString(jsonAssociation, "fromUUID", this.sourceUUID);
		super.addJSONString(jsonAssociation, "toUUID", this.targetUUID);
		super.addJSONString(jsonAssociation, "type", this.associationType);
		return jsonAssociation;
	}
	public boolean importFrom(JSONObject jsonAssociation) {
		if (jsonAssociation == null) return false;
		// Clearing first means the slot fields come back empty and reasonCode comes back null
		// after an import.
		this.clear();
		this.sourceUUID = super.getJSONString(jsonAssociation, "fromUUID");
		this.targetUUID = super.getJSONString(jsonAssociation, "toUUID");
		this.associationType = super.getJSONString(jsonAssociation, "type");
		return true;
	}
}
