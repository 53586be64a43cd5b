/*
 * Extends the document set with object references and a flag for returning metadata.
 * buildObjectInfo opens a connection, lets the query fill this set, and closes the connection.
 */
package kr.galsavo.xds;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class DocumentSetType2 extends DocumentSetType1 {
	public List<String> objectRefList;
	public boolean includeMetadata;

	public DocumentSetType2() {
		super();
		this.objectRefList = new ArrayList<String>();
		this.includeMetadata = false;
	}

	/**
	 * Widens the inherited protected clear to public, and also empties the references and resets
	 * the flag.
	 */
	@Override
	public void clear() {
		super.clear();
		this.objectRefList.clear();
		this.includeMetadata = false;
	}
	
	public void addObjectRef( String id ) {
		this.objectRefList.add(id);
	}
	
	public boolean buildObjectInfo( XDSDatabase database, XDSQueryType1 query ) {
		// includeMetadata is only ever raised here, when returnType is LeafClass; otherwise it
		// keeps its previous value until clear(). The connection is closed on both the success and
		// failure paths.
		boolean result = true;
		
		// Create database connection
		Connection conn = database.open();
		
		// Include metadata in answer, if returnType is LeafClass
		if (query.returnType.equals("LeafClass") == true)
			this.includeMetadata = true;
		
		// Search the matching objects
		if ( query.queryObjectInfo( database, conn, this ) == true )
			database.close(conn);
		else {
			database.close(conn);
			result = false;
		}
		
		return result;
	}
}
