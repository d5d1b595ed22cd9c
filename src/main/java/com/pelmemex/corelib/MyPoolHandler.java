/*
 * Runs the startup chain of HTTP checks that ends by passing a game URL to the finish callback.
 * CheckApi tries API domains, the last good one first and then the shuffled pool, and saves the
 * fetched pool on success; otherwise it moves to the fallback API domains. AfterCheckApi may then
 * post a one-time startup event. After that, the game check tries the last good game domain, then
 * the shuffled game pool, then a fallback choice. Each step loops by calling itself from the HTTP
 * callbacks: idx picks the domain and retry counts IOExceptions, while lasting state lives in
 * MyPool preferences.
 */
package com.pelmemex.corelib;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static com.pelmemex.corelib.MyConst.K_META_FALLBACK_URL;
import static com.pelmemex.corelib.MyConst.K_META_GAME_URL;

public class MyPoolHandler
{
    // 处理结束的回调
    public interface CheckPoolCallback { void OnFinish(String str); }
    /**
     * An _eventAppId of 0 or an empty key, as left by the one-argument constructor, turns off the
     * startup event step in AfterCheckApi.
     */
    private CheckPoolCallback _callback;
    private int _eventAppId = 0;
    private String _eventAppKey = "";

    public MyPoolHandler(CheckPoolCallback cb) { _callback = cb; }
    public MyPoolHandler(int appId, String appKey, CheckPoolCallback cb)
    {
        _callback = cb;
        _eventAppId = appId;
        _eventAppKey = appKey;
    }

    // 请求Api接口，检测Api域名，检测成功，将游戏地址、API接口域名保存到本地
    public void CheckApi()
    {
        Log.i("MY_APP_DATA","CheckApi Start!!");

        // The copy is shuffled here, not the list MyPool returned.
        List<MyPoolListItem> apiPool = new ArrayList<>(MyPool.GetApiDomain());
        Collections.shuffle(apiPool, new Random());

        // 把上一次成功的api放在第一顺序
        String lastApiUrl = MyPool.GetLastApiUrl();
        if(!lastApiUrl.isEmpty())
        {
            MyPoolListItem item = new MyPoolListItem();
            item.setApiDomain(lastApiUrl);

            // Inserted after the shuffle so it is always tried first; if the same domain is also
            // in the pool, it is tried again at its shuffled position.
            apiPool.add(0, item);
        }

        CheckOneApi(apiPool,  0 , 0);
    }

    public void CheckOneApi(List<MyPoolListItem> apiPool, int idx, int retry)
    {
        Log.i("MY_APP_DATA", String.format("CheckOneApi Start!!  apiPoolSize=%d, index=%d, retry=%d", apiPool.size(), idx, retry));

        // 检测api，如果计算器达到了apiList的长度，说明全部失败了，进入检测备用API
        int pSize = apiPool.size();
        // An index past the end means every API domain failed with an HTTP error or IOException.
        // For example, a pool of 2 plus the last API gives indices 0..2, and idx 3 moves to the
        // fallback pool; an empty pool goes there at once.
        if(pSize <= idx)
        {
            CheckFallbackApi();
            return;
        }

        MyPoolListItem item = apiPool.get(idx);
        String apiDomain = item.getDomain();
        // rand carries the current millis, so every request URL differs.
        String url = "https://" + apiDomain + "/v1/site/domains?rand=" + System.currentTimeMillis();

        MyHttpUtils http = new MyHttpUtils();
        http.sendGetRequest(url, new MyHttpUtils.HttpCallback() {
            @Override public void OnSuccess(String responseText) {
                Log.i("MY_APP_DATA", String.format("CheckOneApi OnSuccess!!  apiPoolSize=%d, index=%d, retry=%d, url=%s, responseText=%s", pSize, idx, retry, url, responseText));

                MyPoolResponse rs = MyPoolResponse.parseFromJson(responseText);
                // A reply that parses but has a code other than 200 skips the remaining domains
                // and goes to the fallback pool, whereas an HTTP error tries the next index.
                if(!rs.isSuc())
                {
                    // 失败转去检测备用API
                    CheckFallbackApi();
                }
                else
                {
                    // 保存配置
                    MyPool.SaveCachePool(responseText);
                    // Only this primary path records the last API domain; the fallback path saves
                    // the pool but not the domain.
                    MyPool.SaveLastApiUrl(apiDomain);
                    AfterCheckApi();
                }
            }
            @Override public void OnError(int statusCode, String errMsg){
                Log.i("MY_APP_DATA", String.format("CheckOneApi OnError!!  apiPoolSize=%d, index=%d, retry=%d, url=%s, statusCode=%d, errMsg=%s", pSize, idx, retry, url, statusCode, errMsg));
                // 失败尝试下一个
                CheckOneApi(apiPool, idx+1, 0);
            }
            // An IOException retries the same domain. retry runs 0, 1, 2, so each domain gets
            // three attempts before idx advances and retry resets to 0.
            @Override public void OnFailure(IOException e) {
                Log.i("MY_APP_DATA", String.format("CheckOneApi OnFailure!!  apiPoolSize=%d, index=%d, retry=%d, url=%s, errMsg=%s", pSize, idx, retry, url, e.getMessage()));
                // 失败重试
                if(retry >= 2)
                {
                    CheckOneApi(apiPool, idx+1, 0);
                }
                else
                {
                    CheckOneApi(apiPool, idx, retry + 1);
                }
            }
        });
    }

    /**
     * Picks between the one-time startup event and the game URL check. The event runs only when an
     * id and key were supplied and no earlier run stored the success flag, so after one successful
     * post later launches go straight to CheckGameUrl.
     */
    private void AfterCheckApi()
    {
        // 调用运行检测
        if (_eventAppId > 0 && _eventAppKey != null && !_eventAppKey.isEmpty() && !MyPool.CheckTrackEventFlag())
        {
            Log.i("MY_APP_DATA", "AfterCheckApi  go to CheckTrackEvent!!!");

            CheckTrackEvent();
        }
        else
        {
            Log.i("MY_APP_DATA", "AfterCheckApi  go to CheckGameUrl!!!");

            CheckGameUrl();
        }
    }

    // 访问获取API域名失败时的备用检测方法
    // 使用配置中的备用API域名池进行检测
    public void CheckFallbackApi()
    {
        Log.i("MY_APP_DATA", "CheckFallbackApi  start!!!");

        // The list comes from MyPool without a copy, so the shuffle below reorders that shared
        // list.
        List<MyPoolListItem> apiPool = MyPool.GetFallbackApiDomain();
        Collections.shuffle(apiPool, new Random());

        CheckOneFallbackApi(apiPool, 0, 0);
    }

    public void CheckOneFallbackApi(List<MyPoolListItem> fallbackApiPool, int idx, int retry)
    {
        Log.i("MY_APP_DATA", String.format("CheckOneFallbackApi Start!!  fallbackApiPool=%d, index=%d, retry=%d", fallbackApiPool.size(), idx, retry));

        // 逐个检测备用API，如果计算器达到了列表的长度，说明全部失败了，进入AfterCheckApi
        int pSize = fallbackApiPool.size();
        // Unlike the primary pool, running out of fallback domains still goes on to AfterCheckApi,
        // which then works from whatever cache or config pool already exists; an empty fallback
        // pool goes there at once.
        if(pSize <= idx)
        {
            AfterCheckApi();
            return;
        }

        MyPoolListItem item = fallbackApiPool.get(idx);
        String apiDomain = item.getDomain();
        String url = "https://" + apiDomain + "/v1/site/domains?rand=" + System.currentTimeMillis();

        MyHttpUtils http = new MyHttpUtils();
        http.sendGetRequest(url, new MyHttpUtils.HttpCallback() {
            @Override public void OnSuccess(String responseText) {
                Log.i("MY_APP_DATA", String.format("CheckOneFallbackApi OnSuccess!!  fallbackApiPool=%d, index=%d, retry=%d, url=%s, responseText=%s", pSize, idx, retry, url, responseText));

                MyPoolResponse rs = MyPoolResponse.parseFromJson(responseText);
                // Both outcomes continue the chain. A non-200 reply just leaves the earlier cache
                // as it was, and the remaining fallback domains are not tried.
                if(!rs.isSuc())
                {
                    // 失败直接进入后续流程
                    AfterCheckApi();
                }
                else
                {
                    // 保存配置
                    MyPool.SaveCachePool(responseText);
                    AfterCheckApi();
                }
            }
            @Override public void OnError(int statusCode, String errMsg){
                Log.i("MY_APP_DATA", String.format("CheckOneFallbackApi OnError!!  apiPoolSize=%d, index=%d, retry=%d, url=%s, statusCode=%d, errMsg=%s", pSize, idx, retry, url, statusCode, errMsg));
                // 失败尝试下一个
                CheckOneFallbackApi(fallbackApiPool, idx+1, 0);
            }
            @Override public void OnFailure(IOException e) {
                Log.i("MY_APP_DATA", String.format("CheckOneFallbackApi OnFailure!!  apiPoolSize=%d, index=%d, retry=%d, url=%s, errMsg=%s", pSize, idx, retry, url, e.getMessage()));
                // 失败重试
                if(retry >= 2)
                {
                    CheckOneFallbackApi(fallbackApiPool, idx+1, 0);
                }
                else
                {
                    CheckOneFallbackApi(fallbackApiPool, idx, retry + 1);
                }
            }
        });
    }

    // 检测游戏URL
    public void CheckGameUrl()
    {
        Log.i("MY_APP_DATA", "CheckGameUrl  start!!!");
        // The chain goes on through CheckCacheGameUrl and OnCheckGameUrlAllFailed.
        CheckLastGameUrl(0);
    }

    // 拼接游戏地址的检测URL（/check）
    private String FormatCheckGameUrl(String gameDomain)
    {
        // Callers treat only the exact body "1" from this endpoint as a usable domain.
        return  "https://" + gameDomain + "/check?rand=" + System.currentTimeMillis();
    }

    // 检测上次请求成功的GameUrl，请求失败最多重试2次
    public void CheckLastGameUrl(int retry)
    {
        final String gameUrl = MyPool.GetLastGameUrl();

        Log.i("MY_APP_DATA", "CheckLastGameUrl  start!!!  lastGameUrl="+gameUrl);

        // With no saved game domain, e.g. on first launch, this skips straight to the pool.
        if(gameUrl.isEmpty())
        {
            CheckCacheGameUrl();
            return;
        }

        String url = FormatCheckGameUrl(gameUrl);

        MyHttpUtils http = new MyHttpUtils();
        http.sendGetRequest(url, new MyHttpUtils.HttpCallback() {
            @Override public void OnSuccess(String responseText) {
                // A reachable domain that answers anything but "1" is not retried and drops to the
                // pool scan.
                if(responseText.equals("1"))
                {
                    Log.i("MY_APP_DATA", String.format("CheckLastGameUrl OnSuccess!!   retry=%d, url=%s, responseText=%s", retry, url, responseText));
                    OnCheckGameUrlFinished(gameUrl, true);
                }
                else
                {
                    Log.i("MY_APP_DATA", String.format("CheckLastGameUrl Check Value not Equal!!   retry=%d, url=%s, responseText=%s", retry, url, responseText));
                    CheckCacheGameUrl();
                }
            }
            // HTTP errors go to the pool without a retry; only an IOException gets the
            // three-attempt retry below.
            @Override public void OnError(int statusCode, String errMsg){
                Log.i("MY_APP_DATA", String.format("CheckLastGameUrl OnError!!   retry=%d, url=%s, statusCode=%d, errMsg=%s", retry, url, statusCode, errMsg));
                // 失败转去检测游戏域名池
                CheckCacheGameUrl();
            }
            @Override public void OnFailure(IOException e) {
                Log.i("MY_APP_DATA", String.format("CheckLastGameUrl OnFailure!!   retry=%d, url=%s,  errMsg=%s", retry, url, e.getMessage()));
                if(retry >= 2)
                    CheckCacheGameUrl();
                else
                    CheckLastGameUrl(retry+1);
            }
        });
    }

    // 检测本地保存的GameUrl，是遍历的，其中一个检测成功，就不需要在检测下去了
    public void CheckCacheGameUrl()
    {
        // The pool comes from the cached response or the config list and may still hold the last
        // game domain already tried above.
        List<MyPoolListItem> gamePool = MyPool.GetGameDomain();
        Collections.shuffle(gamePool, new Random());

        Log.i("MY_APP_DATA", "CheckCacheGameUrl  start!!!");

        CheckOneCacheGameUrl(gamePool, 0, 0);
    }

    // 游戏检测递归函数
    public void CheckOneCacheGameUrl(List<MyPoolListItem> gamePool, int idx, int retry)
    {
        final int pSize = gamePool.size();

        // Reached when every domain failed or the pool was empty.
        if(pSize <= idx)
        {
            OnCheckGameUrlAllFailed(gamePool);
            return;
        }

        MyPoolListItem item = gamePool.get(idx);
        final String gameUrl = item.getDomain();

        String url = FormatCheckGameUrl(gameUrl);

        MyHttpUtils http = new MyHttpUtils();
        http.sendGetRequest(url, new MyHttpUtils.HttpCallback() {
            @Override public void OnSuccess(String responseText) {
                if(responseText.equals("1"))
                {
                    Log.i("MY_APP_DATA", String.format("CheckOneCacheGameUrl OnSuccess!! size=%d, index=%d, retry=%d, url=%s,  responseText=%s", pSize, idx, retry, url, responseText));
                    // The first domain that answers "1" ends the scan and is stored as the last
                    // game domain by OnCheckGameUrlFinished.
                    OnCheckGameUrlFinished(gameUrl, true);
                }
                else
                {
                    Log.i("MY_APP_DATA", String.format("CheckOneCacheGameUrl Check Value not Equal!!   retry=%d, url=%s, responseText=%s", retry, url, responseText));
                    CheckOneCacheGameUrl(gamePool, idx + 1, 0);
                }
            }
            @Override public void OnError(int statusCode, String errMsg){
                Log.i("MY_APP_DATA", String.format("CheckOneCacheGameUrl OnError!! size=%d, index=%d, retry=%d, url=%s,  statusCode=%d, msg=%s", pSize, idx, retry, url, statusCode, errMsg));
                CheckOneCacheGameUrl(gamePool, idx + 1, 0);
            }
            @Override public void OnFailure(IOException e) {
                Log.i("MY_APP_DATA", String.format("CheckOneCacheGameUrl OnFailure!! size=%d, index=%d, retry=%d, url=%s, errMsg=%s", pSize, idx, retry, url, e.getMessage()));
                if(retry >= 2)
                    CheckOneCacheGameUrl(gamePool, idx + 1, 0);
                else
                    CheckOneCacheGameUrl(gamePool, idx, retry+1);
            }
        });

    }

    // 所有的游戏域名试完都不能用，判断要不要使用最后的备用方案
    // 配置了fallback_url则使用它，否则使用本地之前成功的GameUrl,或是游戏域名池中的第一个域名
    public void OnCheckGameUrlAllFailed(List<MyPoolListItem> gamePool)
    {
        Log.i("MY_APP_DATA", "OnCheckGameUrlAllFailed  start!!!");

        // A metadata fallback URL is passed on but not saved, so the next launch still starts from
        // the stored last game domain.
        String str = MyContext.GetMetaData(K_META_FALLBACK_URL);
        if(str.isEmpty())
        {
            // Without that URL, the stored last domain is reused, or else the first entry of the
            // shuffled pool. If both are empty, the callback gets an empty string.
            String lastGameUrl = MyPool.GetLastGameUrl();
            if(lastGameUrl.isEmpty() && !gamePool.isEmpty())
            {
                lastGameUrl = gamePool.get(0).getDomain();
            }
            OnCheckGameUrlFinished(lastGameUrl, true);
        }
        else
        {
            OnCheckGameUrlFinished(str, false);
        }
    }

    // 游戏路径检测完成，无论成功或者失败都走这个方法，该保存的数据进行保存
    public void OnCheckGameUrlFinished(String gameUrl, boolean save)
    {
        // Empty URLs are never saved, so a run that found nothing cannot erase the stored last
        // game domain.
        if(!gameUrl.isEmpty() && save)
        {
            MyPool.SaveLastGameUrl(gameUrl);
        }
        Log.i("MY_APP_DATA", "OnCheckGameUrlFinished  start!!!  final game url = " + gameUrl);

        // With no callback, the result is only logged.
        if(_callback != null)
        {
            _callback.OnFinish(gameUrl);
        }
    }

    /**
     * Posts the startup event to the API domains in shuffled order. The body holds the app id, a
     * timestamp, and the app version, language and time zone encrypted with the app key.
     */
    public void CheckTrackEvent()
    {
        Log.i("MY_APP_DATA", "CheckTrackEvent Start!!");

        List<MyPoolListItem> apiPool = MyPool.GetApiDomain();
        Collections.shuffle(apiPool, new Random());

        JSONObject info = new JSONObject();
        info.put("ver", MyUtils.GetVersionName(MyContext.AppContext));
        info.put("lang", MyUtils.GetCurLanguage(MyContext.AppContext));
        info.put("timezone", MyUtils.GetTimeZone());

        final String encData = EncryptUtil.encrypt(info.toJSONString(), _eventAppKey);

        final JSONObject requestJson = new JSONObject();
        requestJson.put("eventName", "startup");
        requestJson.put("appId", _eventAppId);
        // Millis divided by 100 gives tenths of a second, e.g. 123456 ms becomes 1234, sent as a
        // string.
        requestJson.put("timestamp", String.format("%s", System.currentTimeMillis() / 100));
        requestJson.put("eventValue", encData);

        // The body is serialized once and reused unchanged for every domain and retry.
        CheckOneTrackEvent(apiPool, requestJson.toJSONString(), 0 , 0);
    }


    private String FormatEventUrl(String apiDomain)
    {
        return String.format("https://%s/v1/auth/client/event?rand=%s", apiDomain, System.currentTimeMillis());
    }

    private void CheckOneTrackEvent(final List<MyPoolListItem> apiPool, String jsonBody, int idx, int retry)
    {
        final int pSize = apiPool.size();
        // Every domain failed with an HTTP error or IOException, so the chain ends with the
        // default game URL.
        if(pSize <= idx)
        {
            OnEventTrackFinish(false);
            return;
        }

        String domain = apiPool.get(idx).getDomain();
        final String url = FormatEventUrl(domain);

        MyHttpUtils http = new MyHttpUtils();
        http.sendPostRequest(url, jsonBody, new MyHttpUtils.HttpCallback() {
            @Override public void OnSuccess(String responseText) {
                Log.i("MY_APP_DATA", String.format("CheckOneTrackEvent OnSuccess!! size=%d, index=%d, retry=%d, url=%s, jsonBody=%s,  responseText=%s", pSize, idx, retry, url, jsonBody, responseText));

                // Any HTTP success ends the loop; the next domain is tried only after errors or
                // failures, not after a reply without detail.
                JSONObject jsonObject = JSONObject.parseObject(responseText);

                String detailJson = "";
                // Success needs code 200, a non-null data object and a non-empty detail string;
                // the decrypted detail is only logged.
                if(jsonObject.containsKey("code") && jsonObject.getIntValue("code") == 200
                    && jsonObject.containsKey("data") && jsonObject.getJSONObject("data") != null) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if(data.containsKey("detail"))
                    {
                        detailJson = data.getString("detail");
                    }
                }

                if(!detailJson.isEmpty())
                {
                    Log.i("MY_APP_DATA", String.format("CheckOneTrackEvent OnSuccess  detailJson = %s", EncryptUtil.decrypt(detailJson, _eventAppKey)));
                    OnEventTrackFinish(true);
                }
                else
                {
                    OnEventTrackFinish(false);
                }
            }
            @Override public void OnError(int statusCode, String errMsg){
                Log.i("MY_APP_DATA", String.format("CheckOneTrackEvent OnError!! size=%d, index=%d, retry=%d, url=%s,  statusCode=%d, msg=%s", pSize, idx, retry, url, statusCode, errMsg));
                CheckOneTrackEvent(apiPool, jsonBody, idx + 1, 0);
            }
            @Override public void OnFailure(IOException e) {
                Log.i("MY_APP_DATA", String.format("CheckOneTrackEvent OnFailure!! size=%d, index=%d, retry=%d, url=%s, errMsg=%s", pSize, idx, retry, url, e.getMessage()));
                if(retry >= 2)
                    CheckOneTrackEvent(apiPool, jsonBody, idx + 1, 0);
                else
                    CheckOneTrackEvent(apiPool, jsonBody, idx, retry+1);
            }
        });
    }

    /**
     * On success, the flag is stored so later runs skip the event, and the chain goes on to the
     * game check. On failure, the game checks are skipped and the metadata game URL goes to the
     * callback unsaved. The flag stays unset, so the event is tried again on the next run.
     */
    private void OnEventTrackFinish(boolean suc)
    {
        if(suc)
        {
            MyPool.SaveTrackEventFlag();
            // 接着去检测游戏Url地址
            CheckGameUrl();
        }
        else
        {
            // 直接使用默认地址
            OnCheckGameUrlFinished(MyContext.GetMetaData(K_META_GAME_URL), false);
        }
    }
}
