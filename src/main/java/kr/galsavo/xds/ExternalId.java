/*
 * Holds an identifier value with a fixed scheme and name that are set at construction. Its string
 * form is the bare id.
 */
package kr.galsavo.xds;

public class ExternalId extends XDSObjectCommon {
	public String id;									// value
	private String identificationScheme;				// scheme of id
	private String name;								// name for id
	
	// Constructor
	public ExternalId( String identificationScheme, String idName ) {
		// clear() is called through virtual dispatch, so a subclass's clear runs here before the
		// subclass constructor body.
		this.identificationScheme = identificationScheme;
		this.name = idName;
		this.clear();
	}
	
	public void clear() {
		this.id = EmptyString;
	}
	
	@Override
	public String toString() {
		return id;
	}
	
	/**
	 * A null input returns null and leaves the current id in place.
	 */
	public ExternalId fromString(String id) {
		if (id == null)
			return null;
		
		this.clear();
		
		this.id = id;
		
		return this;
	}
}
