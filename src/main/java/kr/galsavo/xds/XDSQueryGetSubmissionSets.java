/*
 * Passes itself, with its inherited uuid and unique-id lists, to database.getSubmissionSets, and
 * reports false only when that call returns a negative value.
 */
package kr.galsavo.xds;

import java.sql.Connection;

public class XDSQueryGetSubmissionSets extends XDSQueryType2
{
    public XDSQueryGetSubmissionSets()
    {
        super("urn:uuid:51224314-5390-4169-9b91-b1980040715a"); // GetSubmissionSets
    }

    public boolean queryObjectInfo(XDSDatabase database, Connection conn,
        DocumentSetType2 rspInfo)
    {
        return (database.getSubmissionSets(conn, this, rspInfo) >= 0);
    }
}
