/*
 * Holds a telecommunication type and address, stored as components 3 and 4 of a caret-delimited
 * string whose first two components stay empty.
 */
package kr.galsavo.xds;

public class HL7V2XTN extends XDSObjectCommon {

	public String telecommunicationAddressType;
	public String telecommunicationAddress;
	
	public HL7V2XTN() {
		this.clear();
	}
	
	public void clear() {
		this.telecommunicationAddressType = EmptyString;
		this.telecommunicationAddress = EmptyString;
	}
	public boolean isEmpty() {
		return this.telecommunicationAddressType.isEmpty() && this.telecommunicationAddress.isEmpty();
	}
	
	@Override
	public String toString() {
		// Nothing is trimmed here, so an empty object prints as "^^^".
		String string = "^^" + this.telecommunicationAddressType + "^" + this.telecommunicationAddress;
		return string;
	}
	public HL7V2XTN fromString(String string) {
		if (string == null) {
			return null;
		}
		this.clear();
		// "^^T^A" splits into ["", "", "T", "A"], so the fields are read from indexes 2 and 3.
		// Split drops trailing empty parts, which is why each index is checked against the length.
		String[] component = string.split("\\^");
		if (component.length > 2) {
			this.telecommunicationAddressType = component[2];
		}
		if (component.length > 3) {
			this.telecommunicationAddress = component[3];
		}
		return this;
	}
}
