/*
 * Holds the parameters for the find-submission-sets stored query: patient id, source ids,
 * submission-time bounds, authors, content-type codes and statuses, all of which clear resets.
 * queryObjectInfo passes the object to XDSDatabase.findSubmissionSets and reports success for any
 * non-negative result.
 */
package kr.galsavo.xds;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XDSQueryFindSubmissionSets extends XDSQueryType1 {

	public HL7V2CX patientId = new HL7V2CX();
	public List<String> sourceIdList = new ArrayList<String>();
	public Date submissionTimeFrom = null;
	public Date submissionTimeTo = null;
	public List<HL7V2XCN> authorPersonList = new ArrayList<HL7V2XCN>();
	public List<Code> contentTypeCodeList = new ArrayList<Code>();
	public List<String> statusList = new ArrayList<String>();

	public XDSQueryFindSubmissionSets() {
		super(UUID_StoredQuery_FindSubmissionSets);
	}

	public void clear() {
		patientId.clear();
		sourceIdList.clear();
		submissionTimeFrom = null;
		submissionTimeTo = null;
		authorPersonList.clear();
		contentTypeCodeList.clear();
		statusList.clear();
	}

	/**
	 * Appends a Code with an empty third argument and returns it; the other lists in this class
	 * have no such helper and are filled directly.
	 */
	public Code addContentTypeCode(String code, String codingScheme) {
		Code e = new Code(code, codingScheme, EmptyString);
		contentTypeCodeList.add(e);
		return e;
	}

	@Override
	public boolean queryObjectInfo(XDSDatabase database, Connection conn, DocumentSetType2 rspInfo) {
		return database.findSubmissionSets(conn, this, rspInfo) >= 0;
	}

}
