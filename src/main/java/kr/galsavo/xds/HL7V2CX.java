/*
 * Stores an identifier with an assigning authority in HL7 V2 CX form,
 * "id^^^&assignerId&assignerIdType". It converts to and from that form.
 */
package kr.galsavo.xds;

// Identifier encoded in HL7 V2 CX format: id^^^&assignerId&assignerIdType
public class HL7V2CX extends ExternalId {
	public String assignerId;									// assigning authority id
	public String assignerIdType;								// assigning authority id type
	
	// Constructor
	public HL7V2CX() {
		super(EmptyString, EmptyString);
		this.clear();
	}
	
	public HL7V2CX( String identificationScheme, String idName ) {
		super(identificationScheme, idName);
		this.clear();
	}
	
	@Override
	public void clear() {
		super.clear();
		this.assignerId = EmptyString;
		this.assignerIdType = EmptyString;
	}
	
	public boolean isEmpty() {
		return this.id.isEmpty() && this.assignerId.isEmpty() && this.assignerIdType.isEmpty();
	}
	
	/**
	 * This method overloads Object.equals rather than overriding it, so only calls with a static
	 * HL7V2CX argument reach it. A null argument throws NullPointerException.
	 */
	public boolean equals(HL7V2CX anotherId) {
		return this.id.equals(anotherId.id) && this.assignerId.equals(anotherId.assignerId) && this.assignerIdType.equals(anotherId.assignerIdType);
	}
	
	public void setId( String id, String assignerId, String assignerIdType ) {
		this.id = id;
		this.assignerId = assignerId;
		this.assignerIdType = assignerIdType;
	}
	
	// HL7 V2 CX format
	@Override
	public String toString() {
		// Trailing ampersands are removed first, then trailing carets. Example: id "123" with
		// empty authority gives "123^^^&&", then "123^^^", then "123". An id with authority 1.2.3
		// of type ISO stays "123^^^&1.2.3&ISO".
		return (this.id+"^^^&"+this.assignerId+"&"+this.assignerIdType).replaceAll("&*$", "").replaceAll("\\^*$", "");
	}
	
	@Override
	public HL7V2CX fromString(String id) {
		if (id == null)
			return null;
		
		this.clear();
		
		// Create CX structure
		String[] comp = id.split("\\^");
		if (comp.length>0)	this.id = comp[0];
		// "123^^^&1.2.3&ISO" splits into four components. The fourth, "&1.2.3&ISO", splits into
		// "", "1.2.3" and "ISO"; the first subcomponent is ignored.
		if (comp.length>3) {
			String[] subcomp = comp[3].split("&");
			if (subcomp.length>1) this.assignerId = subcomp[1];
			if (subcomp.length>2) this.assignerIdType = subcomp[2];
		}
		return this;
	}
}
