/*
 * Passes itself, with the uuid and unique-id lists inherited from XDSQueryType2, to
 * database.getAssociations, and treats a negative result as failure.
 */
package kr.galsavo.xds;

import java.sql.Connection;

public class XDSQueryGetAssociations extends XDSQueryType2
{
    public XDSQueryGetAssociations()
    {
        super("urn:uuid:a7ae438b-4bc2-4642-93e9-be891f7bb155"); // GetAssociations
    }

    public boolean queryObjectInfo(XDSDatabase database, Connection conn,
        DocumentSetType2 rspInfo)
    {
        return (database.getAssociations(conn, this, rspInfo) >= 0);
    }
}
