/*
 * Carries the single uuid, uniqueId and homeCommunityId from XDSQueryType3 plus two code lists to
 * database.getSubmissionSetAndContents, and reports false only when that call returns a negative
 * value.
 */
package kr.galsavo.xds;

import java.sql.Connection;
import java.util.List;

public class XDSQueryGetSubmissionSetAndContents extends XDSQueryType3
{
    /**
     * Neither list is created by the constructor, so both are null until assigned.
     */
    public List<Code>   formatCodeList;
    public List<Code>   confidentialityCodeList;

    public XDSQueryGetSubmissionSetAndContents()
    {
        super("urn:uuid:e8e3cb2c-e39c-46b9-99e4-c12f57260b83"); // GetSubmissionSetAndContents
   }

    public boolean queryObjectInfo(XDSDatabase database, Connection conn,
        DocumentSetType2 rspInfo)
    {
        return (database.getSubmissionSetAndContents(conn, this, rspInfo) >= 0);
    }
}
