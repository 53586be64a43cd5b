/*
 * Adds a registry status to the query result set and sets it from the outcome of building that
 * result.
 */
package kr.galsavo.xds;

public class RegistryStoredQueryResponseInfo extends DocumentSetType2 {

	public String status = EmptyString;
	
	public RegistryStoredQueryResponseInfo() {
	}

	@Override
	public void clear() { 
		super.clear();
		this.status = EmptyString;
	}
	
	@Override
	public boolean buildObjectInfo(XDSDatabase database, XDSQueryType1 query) {
		// The status becomes Success when the parent build returns true and Failure otherwise;
		// that same boolean is returned.
		boolean rc = false;
		if (super.buildObjectInfo(database, query) == true) {
			this.status = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
			rc = true;
		} else {
			this.status = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";
			rc = false;
		}
		return rc;
	}
}
