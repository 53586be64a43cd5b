/*
 * Holds the parameters for the find-documents stored query: callers fill the patient id, code
 * lists, time bounds, authors and statuses. queryObjectInfo then hands the whole object to
 * XDSDatabase.findDocuments, together with a connection and the response container. The
 * constructor fixes the stored-query id, and clear resets every field declared here so one
 * instance can be reused for another search.
 */
package kr.galsavo.xds;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XDSQueryFindDocuments extends XDSQueryType1 {

	public HL7V2CX patientId = new HL7V2CX();
	public List<Code> classCodeList = new ArrayList<Code>();
	public List<Code> typeCodeList = new ArrayList<Code>();
	public List<Code> practiceSettingCodeList = new ArrayList<Code>();
	public Date creationTimeFrom = null;
	public Date creationTimeTo = null;
	public Date serviceStartTimeFrom = null;
	public Date serviceStartTimeTo = null;
	public Date serviceStopTimeFrom = null;
	public Date serviceStopTimeTo = null;
	public List<Code> healthcareFacilityTypeCodeList = new ArrayList<Code>();
	public List<Code> eventCodeList = new ArrayList<Code>();
	public List<Code> confidentialityCodeList = new ArrayList<Code>();
	public List<HL7V2XCN> authorPersonList = new ArrayList<HL7V2XCN>();
	public List<Code> formatCodeList = new ArrayList<Code>();
	public List<String> statusList = new ArrayList<String>();

	public XDSQueryFindDocuments() {
		super(UUID_StoredQuery_FindDocuments);
	}

	public void clear() {
		patientId.clear();
		classCodeList.clear();
		typeCodeList.clear();
		practiceSettingCodeList.clear();
		creationTimeFrom = null;
		creationTimeTo = null;
		serviceStartTimeFrom = null;
		serviceStartTimeTo = null;
		serviceStopTimeFrom = null;
		serviceStopTimeTo = null;
		healthcareFacilityTypeCodeList.clear();
		eventCodeList.clear();
		confidentialityCodeList.clear();
		authorPersonList.clear();
		formatCodeList.clear();
		statusList.clear();
	}

	/**
	 * Each add...Code helper builds a Code with an empty third argument, appends it to its list
	 * and returns it so the caller can still adjust it; duplicates are not filtered.
	 * authorPersonList and statusList have no helper and are filled directly.
	 */
	public Code addClassCode(String code, String codingScheme) {
		Code e = new Code(code, codingScheme, EmptyString);
		classCodeList.add(e);
		return e;
	}

	public Code addTypeCode(String code, String codingScheme) {
		Code e = new Code(code, codingScheme, EmptyString);
		typeCodeList.add(e);
		return e;
	}

	public Code addPracticeSettingCode(String code, String codingScheme) {
		Code e = new Code(code, codingScheme, EmptyString);
		practiceSettingCodeList.add(e);
		return e;
	}

	public Code addHealthcareFacilityTypeCode(String code, String codingScheme) {
		Code e = new Code(code, codingScheme, EmptyString);
		healthcareFacilityTypeCodeList.add(e);
		return e;
	}

	public Code addEventCode(String code, String codingScheme) {
		Code e = new Code(code, codingScheme, EmptyString);
		eventCodeList.add(e);
		return e;
	}

	public Code addConfidentialityCode(String code, String codingScheme) {
		Code e = new Code(code, codingScheme, EmptyString);
		confidentialityCodeList.add(e);
		return e;
	}

	public Code addFormatCode(String code, String codingScheme) {
		Code e = new Code(code, codingScheme, EmptyString);
		formatCodeList.add(e);
		return e;
	}

	@Override
	public boolean queryObjectInfo(XDSDatabase database, Connection conn, DocumentSetType2 rspInfo) {
		// Any non-negative result from findDocuments counts as success, including zero; only a
		// negative value yields false.
		return database.findDocuments(conn, this, rspInfo) >= 0;
	}

}
