/*
 * Carries the single uuid, uniqueId and homeCommunityId from XDSQueryType3 to
 * database.getFoldersForDocument, and treats any negative return from that call as failure.
 */
package kr.galsavo.xds;

import java.sql.Connection;

public class XDSQueryGetFoldersForDocument extends XDSQueryType3
{
    public XDSQueryGetFoldersForDocument()
    {
        super("urn:uuid:10cae35a-c7f9-4cf5-b61e-fc3278ffb578"); // GetFoldersForDocument
    }

    public boolean queryObjectInfo(XDSDatabase database, Connection conn,
        DocumentSetType2 rspInfo)
    {
        return (database.getFoldersForDocument(conn, this, rspInfo) >= 0);
    }
}
