/*
 * Hands itself, with its inherited uuid and unique-id lists, to
 * database.getDocumentsAndAssociations, and counts any non-negative return as success and any
 * negative return as failure.
 */
package kr.galsavo.xds;

import java.sql.Connection;

public class XDSQueryGetDocumentsAndAssociations extends XDSQueryType2
{
    public XDSQueryGetDocumentsAndAssociations()
    {
        super("urn:uuid:bab9529a-4a10-40b3-a01f-f68a615d247a"); // GetDocumentsAndAssociations
    }

    public boolean queryObjectInfo(XDSDatabase database, Connection conn,
        DocumentSetType2 rspInfo)
    {
        return (database.getDocumentsAndAssociations(conn, this, rspInfo) >= 0);
    }
}
