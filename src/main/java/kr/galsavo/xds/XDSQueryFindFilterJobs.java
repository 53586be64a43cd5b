/*
 * Holds the single filterUID parameter for the find-filter-jobs stored query; queryObjectInfo
 * passes the object to XDSDatabase.findFilterJobs and reports success for any non-negative result.
 */
package kr.galsavo.xds;

import java.sql.Connection;

public class XDSQueryFindFilterJobs extends XDSQueryType1 {

	public String filterUID = EmptyString;

	public XDSQueryFindFilterJobs() {
		super(UUID_StoredQuery_FindFilterJobs);
	}

	public void clear() {
		filterUID = EmptyString;
	}

	@Override
	public boolean queryObjectInfo(XDSDatabase database, Connection conn, DocumentSetType2 rspInfo) {
		return database.findFilterJobs(conn, this, rspInfo) >= 0;
	}

}
