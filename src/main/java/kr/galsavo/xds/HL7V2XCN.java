/*
 * Extends the CX identifier with five name parts and handles the HL7 V2 XCN form for a person.
 * That form is id, last, first, middle, suffix and prefix, two empty components, and the assigning
 * authority as the ninth. toNameString gives the name parts alone in XPN order.
 */
package kr.galsavo.xds;

public class HL7V2XCN extends HL7V2CX {
	public String lastName;								// second component
	public String firstName;							// third component
	public String middleName;							// fourth component
	public String suffix;								// fifth component
	public String prefix;								// sixth component
	
	// Constructor
	public HL7V2XCN() {
		// By this point the superclass constructors have already run this class's clear through
		// virtual dispatch, so the calls here repeat that reset.
		super.clear();
		this.clear();
	}
	
	@Override
	public void clear() {
		super.clear();
		this.lastName = EmptyString;
		this.firstName = EmptyString;
		this.middleName = EmptyString;
		this.suffix = EmptyString;
		this.prefix = EmptyString;
	}
	
	@Override
	public boolean isEmpty() {
		// All eight fields must be empty; the inherited isEmpty ignores the name parts.
		return this.id.isEmpty() && 
			   this.lastName.isEmpty() && 
			   this.firstName.isEmpty() && 
			   this.middleName.isEmpty() && 
			   this.suffix.isEmpty() && 
			   this.prefix.isEmpty() && 
			   this.assignerId.isEmpty() &&
			   this.assignerIdType.isEmpty();
	}
	
	/**
	 * Missing trailing name parts become empty. setName("Doe", "Jane") sets only last and first
	 * names.
	 */
	public void setName( String lastName, String... firstName ) {
		this.lastName = lastName;
		this.firstName = (firstName.length>0 ? firstName[0] : EmptyString);
		this.middleName = (firstName.length>1 ? firstName[1] : EmptyString);
		this.suffix = (firstName.length>2 ? firstName[2] : EmptyString);
		this.prefix = (firstName.length>3 ? firstName[3] : EmptyString);
	}
	
	// HL7 V2 XCN format for a person
	@Override
	public String toString() {
		// Example: id "7", last "Doe", first "Jane" and all else empty give "7^Doe^Jane^^^^^^&&".
		// Stripping trailing ampersands, then carets, yields "7^Doe^Jane".
		return (this.id+"^"+this.lastName+"^"+this.firstName+"^"+this.middleName+"^"+this.suffix+"^"+this.prefix+"^^^&"+this.assignerId+"&"+this.assignerIdType).replaceAll("&*$", "").replaceAll("\\^*$", "");
	}
	
	@Override
	public HL7V2XCN fromString(String fromName) {
		if (fromName == null)
			return null;
		
		this.clear();
		
		// Create XCN structure
		String[] comp = fromName.split("\\^");
		if (comp.length>0)	this.id = comp[0];
		if (comp.length>1)	this.lastName = comp[1];
		if (comp.length>2)	this.firstName = comp[2];
		if (comp.length>3)	this.middleName = comp[3];
		if (comp.length>4)	this.suffix = comp[4];
		if (comp.length>5)	this.prefix = comp[5];
		// The authority is the ninth component, index 8, matching the three carets that toString
		// places after prefix. Components 6 and 7 are ignored.
		if (comp.length>8) {
			String[] subcomp = comp[8].split("&");
			if (subcomp.length>1) this.assignerId = subcomp[1];
			if (subcomp.length>2) this.assignerIdType = subcomp[2];
		}
		return this;
	}
	
	// HL7 V2 XPN format for a person's name
	public String toNameString() {
		// No trailing separators are stripped here, so last "Doe" and first "Jane" give
		// "Doe^Jane^^^".
		return (lastName+"^"+firstName+"^"+middleName+"^"+suffix+"^"+prefix);
	}
}
