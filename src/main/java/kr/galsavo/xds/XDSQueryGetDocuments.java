/*
 * Passes itself, with its inherited uuid and unique-id lists, to database.getDocuments, and
 * reports false only when that call returns a negative value.
 */
package kr.galsavo.xds;

import java.sql.Connection;

public class XDSQueryGetDocuments extends XDSQueryType2
{
    public XDSQueryGetDocuments()
    {
        super("urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4"); // GetDocuments
    }

    public boolean queryObjectInfo(XDSDatabase database, Connection conn,
        DocumentSetType2 rspInfo)
    {
        return (database.getDocuments(conn, this, rspInfo) >= 0);
    }
}
