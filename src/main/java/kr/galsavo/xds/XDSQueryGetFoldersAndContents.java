/*
 * Carries the single uuid, uniqueId and homeCommunityId from XDSQueryType3 plus two code lists,
 * and hands itself to database.getFoldersAndContents, which fails only on a negative return.
 */
package kr.galsavo.xds;

import java.sql.Connection;
import java.util.List;

public class XDSQueryGetFoldersAndContents extends XDSQueryType3
{
    /**
     * The constructor does not create these two lists, so both are null until a caller assigns
     * them.
     */
    public List<Code>   formatCodeList;
    public List<Code>   confidentialityCodeList;

    public XDSQueryGetFoldersAndContents()
    {
        super("urn:uuid:b909a503-523d-4517-8acf-8e5834dfc4c7"); // GetFolderAndContents
    }

    public boolean queryObjectInfo(XDSDatabase database, Connection conn,
        DocumentSetType2 rspInfo)
    {
        return (database.getFoldersAndContents(conn, this, rspInfo) >= 0);
    }
}
