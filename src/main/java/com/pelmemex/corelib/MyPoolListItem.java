/*
 * Represents one pool entry as filled from JSON or XML: a domain, its type code and a fallback
 * marker.
 */
package com.pelmemex.corelib;

import static com.pelmemex.corelib.MyConst.POOL_TYPE_API;
import static com.pelmemex.corelib.MyConst.POOL_TYPE_GAME;

public class MyPoolListItem
{
    public String domain;
    public int domainType;  // 1-游戏域名 2-API域名
    /**
     * Only 1 counts as fallback; any other value, including the default 0, is a normal entry.
     */
    public int isFallback;

    public String getDomain() { return domain; }

    public int getDomainType()
    {
        return domainType;
    }

    /**
     * Sets the domain and type together and leaves isFallback unchanged; CheckApi uses this for
     * the last-API entry it puts first.
     */
    public void setApiDomain(String apiDomain)
    {
        this.domain = apiDomain;
        this.domainType = POOL_TYPE_API;
    }

    public void setGameDomain(String gameDomain)
    {
        this.domain = gameDomain;
        this.domainType = POOL_TYPE_GAME;
    }

    /**
     * A type equal to neither constant matches neither predicate, so such items are left out of
     * every pool.
     */
    public boolean isGameDomain() { return this.domainType == POOL_TYPE_GAME; }

    public boolean isApiDomain() { return this.domainType == POOL_TYPE_API; }

    public boolean isFallback() { return isFallback == 1; }
}
