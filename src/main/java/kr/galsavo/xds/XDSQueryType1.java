/*
 * Base of the stored-query classes: it passes the query id to XDSObjectCommon and defaults
 * returnType to LeafClass. It also supplies static helpers that turn values into quoted literals
 * with doubled apostrophes, and turn such literals back into values. Subclasses implement
 * queryObjectInfo to hand themselves to the matching XDSDatabase method.
 */
package kr.galsavo.xds;

import java.sql.Connection;

public abstract class XDSQueryType1 extends XDSObjectCommon
{
    public String returnType;

    protected XDSQueryType1(String objectId)
    {
        super(objectId);
        returnType = "LeafClass";
    }

    /**
     * Passes the value through SafeString, wraps it in single quotes and doubles any quote inside
     * it, so O'Neil becomes 'O''Neil'.
     */
    protected static String encodeSingleValue(String string)
    {
        String encoded = "'" + SafeString(string).replace("'", "''") + "'";
        return (encoded);
    }

    /**
     * Reverses encodeSingleValue: it strips one leading quote with any spaces before it and one
     * trailing quote with any spaces after it, then halves doubled quotes, so 'O''Neil' becomes
     * O'Neil again.
     */
    protected static String decodeSingleValue(String string)
    {
        String decoded = string.replaceAll("^\\s*'", "").replaceAll
            ("'\\s*$", "").replaceAll("''", "'");
        return (decoded);
    }

    /**
     * Joins encoded values with commas inside parentheses, so a and b give ('a','b') and an empty
     * array gives (); every encoded value is at least two quote characters long, so the isEmpty
     * test puts a comma before every value except the first, even when values are empty.
     */
    protected static String encodeMultipleValues(String[] values)
    {
        String string = XDSQueryType1.EmptyString;

        for (int i = 0; i < values.length; i++)
        {
            if (!string.isEmpty()) string = string + ",";
            string = string + encodeSingleValue(values[i]);
        }

        return ("(" + string + ")");
    }

    /**
     * Strips the outer parentheses and splits on quote-comma-quote, which consumes the quotes
     * beside each comma; decodeSingleValue then removes the single quote left on the outer pieces,
     * so ('a', 'b') splits into 'a and b' and decodes to a and b.
     */
    protected static String[] decodeMultipleValues(String string)
    {
        String[] parts = string.replaceAll("^\\s*\\(\\s*", "").replaceAll
            ("\\s*\\)\\s*$", "").split("'\\s*,\\s*'");

        for (int i = 0; i < parts.length; i++)
            parts[i] = decodeSingleValue(parts[i]);

        return (parts);
    }

    public abstract boolean queryObjectInfo(
        XDSDatabase database, Connection conn, DocumentSetType2 rspInfo);
}
