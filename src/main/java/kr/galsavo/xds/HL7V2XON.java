/*
 * Holds four organization fields and converts them to and from a caret-delimited string. toString
 * puts organizationName in component 1, the assigning authority id and type in subcomponents 2 and
 * 3 of component 6, and organizationId in component 10. fromString reads the same positions back.
 * clear sets every field to EmptyString, so isEmpty is true after a clear, or when each parsed
 * position was absent or blank.
 */
package kr.galsavo.xds;

public class HL7V2XON extends XDSObjectCommon {

	public String organizationName;
	public String assigningAuthorityUniversalId;
	public String assigningAuthorityUniversalIdType;
	public String organizationId;
	
	public HL7V2XON() {
		this.clear();
	}
	public HL7V2XON(String organizationName) {
		this.clear();
		this.organizationName = organizationName;
	}
	
	public void clear() {
		this.organizationName = EmptyString;
		this.assigningAuthorityUniversalId = EmptyString;
		this.assigningAuthorityUniversalIdType = EmptyString;
		this.organizationId = EmptyString;
	}
	public boolean isEmpty() {
		return this.organizationName.isEmpty() && this.assigningAuthorityUniversalId.isEmpty() && this.assigningAuthorityUniversalIdType.isEmpty() && this.organizationId.isEmpty();
	}
	
	// organizationName^^^^^&assigningAuthorityUniversalId&assigningAuthorityUniversalIdType^^^^organizationId
	@Override
	public String toString() {
		String string = this.organizationName + "^^^^^&" + this.assigningAuthorityUniversalId + "&" + this.assigningAuthorityUniversalIdType + "^^^^" + this.organizationId;
		// Trailing carets are removed, then trailing ampersands, then carets again. With only
		// organizationName "X" set, the text "X^^^^^&&^^^^" becomes "X^^^^^&&", then "X^^^^^",
		// then "X". Empty fields that sit between set fields are kept.
		return string.replaceAll("\\^*$", "").replaceAll("&*$", "").replaceAll("\\^*$", ""); // trim right
	}
	public HL7V2XON fromString(String string) {
		// A null input returns null without clearing, so the object keeps its earlier values.
		if (string == null) {
			return null;
		}
		this.clear();
		// String.split drops trailing empty strings, so a short value gives a shorter array, and
		// the length checks leave the missing fields at EmptyString.
		String[] component = string.split("\\^");
		if (component.length > 0) {
			this.organizationName = component[0];
		}
		if (component.length > 5) {
			// Component 6 as written by toString is "&id&type", which splits into ["", id, type].
			// That is why indexes 1 and 2 are read.
			String[] subcomponent = component[5].split("&");
			if (subcomponent.length > 1) {
				this.assigningAuthorityUniversalId = subcomponent[1];
			}
			if (subcomponent.length > 2) {
				this.assigningAuthorityUniversalIdType = subcomponent[2];
			}
		}
		if (component.length > 9) {
			this.organizationId = component[9];
		}
		return this;
	}
}
