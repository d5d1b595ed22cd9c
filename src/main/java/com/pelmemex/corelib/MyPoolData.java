/*
 * Holds the item list parsed from the pool response and splits it by domain type on demand.
 */
package com.pelmemex.corelib;

import java.util.List;
import java.util.stream.Collectors;

public class MyPoolData
{
    public List<MyPoolListItem> lists;

    public List<MyPoolListItem> getLists(){ return lists; }

    public boolean hasList() { return lists != null && !lists.isEmpty(); }

    public List<MyPoolListItem> GetGameDomainList()
    {
        // Builds a new filtered list on each call and needs lists to be non-null, which MyPool
        // ensures by calling this only after hasData().
        return this.lists.stream().filter(MyPoolListItem::isGameDomain).collect(Collectors.toList());
    }

    public List<MyPoolListItem> GetApiDomainList()
    {
        return this.lists.stream().filter(MyPoolListItem::isApiDomain).collect(Collectors.toList());
    }
}
