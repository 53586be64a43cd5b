/*
 * Holds a single uuid, uniqueId and homeCommunityId for queries aimed at one object; the
 * constructor calls clear, so all three start as empty strings instead of null.
 */
package kr.galsavo.xds;

public abstract class XDSQueryType3 extends XDSQueryType1
{
    public String       uuid;
    public String       uniqueId;
    public String       homeCommunityId;

    protected XDSQueryType3(String objectId)
    {
        super(objectId);
        clear();
    }

    protected void clear()
    {
        uuid = EmptyString;
        uniqueId = EmptyString;
        homeCommunityId = EmptyString;
    }
}
