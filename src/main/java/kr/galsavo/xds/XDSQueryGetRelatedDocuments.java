/*
 * Carries the single uuid, uniqueId and homeCommunityId from XDSQueryType3 plus a list of
 * association types to database.getRelatedDocuments, and fails only on a negative return.
 */
package kr.galsavo.xds;

import java.sql.Connection;
import java.util.List;

public class XDSQueryGetRelatedDocuments extends XDSQueryType3
{
    /**
     * Not created by the constructor, so it stays null until a caller assigns a list.
     */
    public List<String> associationTypeList;

    public XDSQueryGetRelatedDocuments()
    {
        super("urn:uuid:d90e5407-b356-4d91-a89f-873917b4b0e6"); // GetRelatedDocuments
    }

    public boolean queryObjectInfo(XDSDatabase database, Connection conn,
        DocumentSetType2 rspInfo)
    {
        return (database.getRelatedDocuments(conn, this, rspInfo) >= 0);
    }
}
