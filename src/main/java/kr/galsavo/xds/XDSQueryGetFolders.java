/*
 * Passes itself, with its inherited uuid and unique-id lists, to database.getFolders, and reports
 * false only when that call returns a negative value.
 */
package kr.galsavo.xds;

import java.sql.Connection;

public class XDSQueryGetFolders extends XDSQueryType2
{
    public XDSQueryGetFolders()
    {
        super("urn:uuid:5737b14c-8a1a-4539-b659-e03a34a5e1e4"); // GetFolders
    }

    public boolean queryObjectInfo(XDSDatabase database, Connection conn,
        DocumentSetType2 rspInfo)
    {
        return (database.getFolders(conn, this, rspInfo) >= 0);
    }
}
