/*
 * Holds the parameters for the find-folders stored query: patient id, last-update bounds, folder
 * codes and statuses, all of which clear resets. queryObjectInfo passes the object to
 * XDSDatabase.findFolders and treats any non-negative result as success.
 */
package kr.galsavo.xds;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XDSQueryFindFolders extends XDSQueryType1 {

	public HL7V2CX patientId = new HL7V2CX();
	public Date lastUpdateTimeFrom = null;
	public Date lastUpdateTimeTo = null;
	public List<Code> codeList = new ArrayList<Code>();
	public List<String> statusList = new ArrayList<String>();

	public XDSQueryFindFolders() {
		super(UUID_StoredQuery_FindFolders);
	}

	public void clear() {
		patientId.clear();
		lastUpdateTimeFrom = null;
		lastUpdateTimeTo = null;
		codeList.clear();
		statusList.clear();
	}

	@Override
	public boolean queryObjectInfo(XDSDatabase database, Connection conn, DocumentSetType2 rspInfo) {
		return database.findFolders(conn, this, rspInfo) >= 0;
	}

}
