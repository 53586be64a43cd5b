/*
 * Holds the parameters of the GetAll stored query: a patient id, three status filters and two code
 * filters. The constructor creates all of them empty, so callers can add to them straight away.
 * Callers fill the fields or use the two code adders, then call queryObjectInfo, which hands this
 * object to the database layer. clear empties every filter for reuse but leaves returnType as it
 * was.
 */
package kr.galsavo.xds;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class XDSQueryGetAll extends XDSQueryType1
{
    public HL7V2CX           patientId;
    public List<String>      documentEntryStatusList;
    public List<String>      submissionSetStatusList;
    public List<String>      folderStatusList;
    public List<Code>        formatCodeList;
    public List<Code>        confidentialityCodeList;

    public XDSQueryGetAll()
    {
        super("urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3"); // GetAll
        patientId = new HL7V2CX();
        documentEntryStatusList = new ArrayList<String>();
        submissionSetStatusList = new ArrayList<String>();
        folderStatusList = new ArrayList<String>();
        formatCodeList = new ArrayList<Code>();
        confidentialityCodeList = new ArrayList<Code>();
    }

    public void clear()
    {
        patientId.clear();
        documentEntryStatusList.clear();
        submissionSetStatusList.clear();
        folderStatusList.clear();
        formatCodeList.clear();
        confidentialityCodeList.clear();
    }

    /**
     * Builds a Code from the value and scheme with an empty third part and appends it; the
     * returned Code is already in the list, so the caller can still adjust it.
     */
    public Code addFormatCode(String codeValue, String codingScheme)
    {
        Code code = new Code(codeValue, codingScheme, EmptyString);
        formatCodeList.add(code);
        return (code);
    }

    public Code addConfidentialityCode(String codeValue, String codingScheme)
    {
        Code code = new Code(codeValue, codingScheme, EmptyString);
        confidentialityCodeList.add(code);
        return (code);
    }

    /**
     * Any zero or positive result from database.getAll counts as success, and any negative result
     * is reported as false.
     */
    public boolean queryObjectInfo(XDSDatabase database, Connection conn,
        DocumentSetType2 rspInfo)
    {
        return (database.getAll(conn, this, rspInfo) >= 0);
    }
}
