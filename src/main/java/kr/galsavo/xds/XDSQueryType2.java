/*
 * Adds the parameters shared by queries that take lists of entry UUIDs or unique ids plus a home
 * community id. Both lists start empty and homeCommunityId starts as the empty string, and clear
 * restores exactly that state.
 */
package kr.galsavo.xds;

import java.util.ArrayList;
import java.util.List;

public abstract class XDSQueryType2 extends XDSQueryType1
{
    public List<String> uuidList;
    public List<String> uniqueIdList;
    public String       homeCommunityId;

    protected XDSQueryType2(String objectId)
    {
        super(objectId);
        uuidList = new ArrayList<String>();
        uniqueIdList = new ArrayList<String>();
        homeCommunityId = XDSQueryType2.EmptyString;
    }

    protected void clear()
    {
        uuidList.clear();
        uniqueIdList.clear();
        homeCommunityId = EmptyString;
    }
}
