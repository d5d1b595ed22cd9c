/*
 * Holds the domain pools and the small stored values that the pool handler reads and writes. These
 * are three in-memory lists split from the XML config, plus the last good API domain, the last
 * good game domain, a tracking-done flag and the last raw pool JSON, all kept in MyUtils
 * preferences under fixed keys. InitConfigFromXML should run before the getters, since until then
 * the config lists are empty. The API and game pool getters prefer the cached server response and
 * drop back to the config lists when the cache is missing, not a success, or has no entries of
 * that type.
 */
package com.pelmemex.corelib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

// 保存池服务

public class MyPool
{
    /**
     * Preference keys; renaming any of them leaves values stored under the old key unread.
     */
    private static final String K_CACHE_POOL = "__K_CACHE_POOL";
    private static final String K_LAST_GAME = "__K_LAST_GAME";
    private static final String K_LAST_API = "__K_LAST_API";
    private static final String K_TRACK_EVENT_FLAG = "__K_TRACK_EVENT_FLAG";

    /**
     * These start as empty lists, so the getters return an empty pool rather than null if the XML
     * was not loaded or returned null.
     */
    private static List<MyPoolListItem> _configApiList = new ArrayList<>();
    private static List<MyPoolListItem> _configGameList = new ArrayList<>();
    private static List<MyPoolListItem> _configFallbackApiList = new ArrayList<>();

    // 读取XML配置池的数据到内存中
    public static void InitConfigFromXML()
    {
        List<MyPoolListItem> list = MyXmlPoolHelper.getXmlList();
        if(list != null)
        {
            // One XML list is split three ways: flagged API items go only to the fallback pool,
            // and game items flagged as fallback land in no list at all.
            _configApiList = list.stream().filter(item -> item.isApiDomain() && !item.isFallback()).collect(Collectors.toList());
            _configFallbackApiList = list.stream().filter(item -> item.isApiDomain() && item.isFallback()).collect(Collectors.toList());
            _configGameList = list.stream().filter(item -> item.isGameDomain() && !item.isFallback()).collect(Collectors.toList());
        }
        Log.d("MY_APP_DATA", String.format("InitConfigFromXML, apiPool=%d, gamePool=%d, apiFallbackPool=%d",  _configApiList.size(), _configGameList.size(), _configFallbackApiList.size()) );
    }

    // 配置文件中写死的API域名池，本地没有缓存的API域名时使用
    private static List<MyPoolListItem> GetConfigApiList() { return _configApiList; }
    private static List<MyPoolListItem> GetConfigFallbackApiList() { return _configFallbackApiList; }

    // 读取配置中的游戏域名池（本地没有缓存的游戏域名时使用）
    private static List<MyPoolListItem> GetConfigGameList() { return _configGameList; }

    // 保存上一个成功请求的GameUrl
    public static String GetLastGameUrl()
    {
        // An absent value becomes an empty string, so callers can test isEmpty() without a null
        // check.
        String s = MyUtils.GetPrefs(MyContext.AppContext, K_LAST_GAME);
        return s == null ? "" : s;
    }
    public static void SaveLastGameUrl(String url)
    {
        MyUtils.SavePrefs(MyContext.AppContext, K_LAST_GAME, url);
    }
    // 保存上一个成功请求的ApiUrl
    public static String GetLastApiUrl()
    {
        String s = MyUtils.GetPrefs(MyContext.AppContext, K_LAST_API);
        return s == null ? "" : s;
    }
    public static void SaveLastApiUrl(String url)
    {
        MyUtils.SavePrefs(MyContext.AppContext, K_LAST_API, url);
    }

    // 保存一个事件上报成功的标志
    public static void SaveTrackEventFlag(){ MyUtils.SavePrefs(MyContext.AppContext, K_TRACK_EVENT_FLAG, "1"); }
    public static boolean CheckTrackEventFlag()
    {
        String s = MyUtils.GetPrefs(MyContext.AppContext, K_TRACK_EVENT_FLAG);
        // Only the exact value written by SaveTrackEventFlag counts; a missing value gives false.
        return "1".equals(s);
    }

    // 获取本地缓存的保存池数据
    public static MyPoolResponse GetCachePool()
    {
        String str = MyUtils.GetPrefs(MyContext.AppContext, K_CACHE_POOL);
        if(str != null && !str.isEmpty())
        {
            MyPoolResponse rs = MyPoolResponse.parseFromJson(str);
            // A stored response with a non-200 code or no list counts as no cache, so callers fall
            // back to the config pools.
            if(rs.isSuc() && rs.hasData())
                return rs;
        }
        return null;
    }

    // 保存API返回的JSON数据到本地
    public static void SaveCachePool(String str)
    {
        MyUtils.SavePrefs(MyContext.AppContext, K_CACHE_POOL, str);
    }

    // 获取本地缓存的API域名池
    public static List<MyPoolListItem> GetApiDomain()
    {
        MyPoolResponse rs = MyPool.GetCachePool();
        // rs is non-null only after hasData passed, so getData() and its list are non-null here.
        // The filter can still come back empty, e.g. for a cache holding only game domains, and
        // that case uses the config pool below.
        List<MyPoolListItem> list = rs != null ? rs.getData().GetApiDomainList() : null;
        if(list == null || list.isEmpty())
        {
            list = MyPool.GetConfigApiList();
        }
        return list;
    }
    // 获取本地缓存的备用API域名池
    public static  List<MyPoolListItem> GetFallbackApiDomain()
    {
        // Unlike the other getters, this never reads the cached response; fallback API domains
        // come only from the XML config.
        return MyPool.GetConfigFallbackApiList();
    }

    // 获取本地缓存的游戏URL池
    public static List<MyPoolListItem> GetGameDomain()
    {
        MyPoolResponse rs = MyPool.GetCachePool();
        List<MyPoolListItem> list = rs != null ? rs.getData().GetGameDomainList() : null;
        if(list == null || list.isEmpty())
        {
            list = MyPool.GetConfigGameList();
        }
        return list;
    }
}
