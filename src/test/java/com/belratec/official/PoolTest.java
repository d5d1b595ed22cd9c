/*
 * Launches MainActivity against a local HTTPS pool backend and checks which API and game domains
 * its start tries, how often, and which URL it finally loads. Each test seeds MyPool's saved
 * values or the backend's settings before launching, because those choose the path. The evidence
 * is the loaded URL, MyPool's values afterwards, the backend's request and event lists, and regex
 * counts over the app log. Saved values carry over between launches within a test.
 */
package com.belratec.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelmemex.corelib.MyContext;
import com.pelmemex.corelib.MyPool;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The pool check of MainActivity's start against the pool backend stand-in. */
public class PoolTest extends AppHost {
    @Before
    public void useAppPrefs() {
        // This runs before each test, so MyContext already holds the application when a test calls
        // MyPool's save or get methods before any launch.
        MyContext.SetContext(RuntimeEnvironment.getApplication());
    }

    private static int count(String regex, String text) {
        // Without DOTALL, . stops at a line break, so each match stays on one line. With one log
        // line per attempt the count equals the attempts, but the greedy .* would count two hits
        // on one line as one.
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    private long requests(String request) {
        return backend.requests.stream().filter(r -> r.equals(request)).count();
    }

    @Test
    public void liveStartLoadsCheckedGameDomainSavesApiAndSendsEventOnce() throws Exception {
        startBackend();
        assertEquals("https://localhost:18443?channel=1", launchLoaded());
        assertEquals("localhost:18441", MyPool.GetLastApiUrl());
        assertEquals("localhost:18443", MyPool.GetLastGameUrl());
        assertEquals("localhost:18443", MyPool.GetCachePool().getData().GetGameDomainList().get(0).getDomain());
        assertEquals(1, backend.events.size());
        JSONObject event = JSON.parseObject(backend.events.get(0));
        assertEquals("1.0", event.getString("ver"));
        assertEquals("en-US", event.getString("lang"));
        assertEquals(java.util.TimeZone.getDefault().getID(), event.getString("timezone"));

        // The next start sends no event and checks the saved game domain first.
        backend.requests.clear();
        assertEquals("https://localhost:18443?channel=1", launchLoaded());
        assertEquals(1, backend.events.size());
        assertEquals("GET 18443 /check", backend.requests.get(1));
    }

    @Test
    public void unreachableApisAreTriedThreeTimesEachThenTheFallbacks() throws Exception {
        // This sets the flag that the refused-event test shows stays false when the event is
        // refused, so no event is expected from this launch.
        MyPool.SaveTrackEventFlag();
        startBackend("18441");
        assertEquals("https://localhost:18443?channel=1", launchLoaded());
        String log = appLog();
        // Nothing answers on 18441 or 18449, so each gets three attempts before the fallback on
        // 18442 succeeds on its first try.
        assertEquals(3, count("CheckOneApi OnFailure.*localhost:18441", log));
        assertEquals(3, count("CheckOneApi OnFailure.*localhost:18449", log));
        assertEquals(1, count("CheckOneFallbackApi OnSuccess.*localhost:18442", log));
        // Unlike the first test, where 18441 answered and was saved, a run in which only a
        // fallback answered leaves this empty.
        assertEquals("", MyPool.GetLastApiUrl());
    }

    @Test
    public void apiAnsweringAnotherCodeGoesStraightToFallbacks() throws Exception {
        // The backend is built by hand so that a setting can change before start. Its domains
        // reply then carries code 500 while the HTTP status stays 200.
        backend = new poolbackend.PoolBackend();
        backend.settings.setProperty("domains_code", "500");
        backend.start();
        MyPool.SaveLastApiUrl("localhost:18441");
        launchLoaded();
        String log = appLog();
        // Because the saved API is checked just once, a non-200 code skips the retries; the double
        // space matches the log text exactly.
        assertEquals(1, count("CheckOneApi Start", log));
        assertTrue(log.contains("CheckFallbackApi  start"));
        assertEquals(1, requests("GET 18442 /v1/site/domains"));
        // A reply with code 500 leaves nothing cached.
        assertTrue(MyPool.GetCachePool() == null);
    }

    @Test
    public void refusedEventEndsOnGameUrlWithoutGameChecks() throws Exception {
        backend = new poolbackend.PoolBackend();
        // Events are checked against app_id, so the app's appId is now refused with code 400.
        backend.settings.setProperty("app_id", "1002");
        backend.start();
        assertEquals("https://localhost:18444?channel=1", launchLoaded());
        assertTrue(backend.events.isEmpty());
        assertFalse(backend.requests.stream().anyMatch(r -> r.endsWith("/check")));
        assertFalse(MyPool.CheckTrackEventFlag());
    }

    @Test
    public void failedGameChecksEndOnFallbackUrlElseLastGameElsePoolFirst() throws Exception {
        MyPool.SaveTrackEventFlag();
        startBackend("18443");
        // Port 18443 is not served, so its game check fails and the launch loads the fallback_url.
        assertEquals("https://localhost:18445?channel=1", launchLoaded());
        assertEquals("", MyPool.GetLastGameUrl());

        setMetaData("fallback_url", "");
        // With no fallback URL, the launch falls back to the pool's first game domain, even though
        // its check failed.
        assertEquals("https://localhost:18443?channel=1", launchLoaded());

        MyPool.SaveLastGameUrl("localhost:18449");
        // A saved last game URL takes precedence over the pool's first entry.
        assertEquals("https://localhost:18449?channel=1", launchLoaded());
    }

    @Test
    public void cachedPoolIsUsedBeforePoolData() throws Exception {
        MyPool.SaveCachePool("{\"code\":200,\"data\":{\"lists\":[{\"domain\":\"localhost:18442\",\"domainType\":2},"
                + "{\"domain\":\"localhost:18444\",\"domainType\":1}]}}");
        MyPool.SaveTrackEventFlag();
        startBackend();
        launchLoaded();
        // Of the two cached entries, apiPoolSize=1 with url 18442 shows that only the domainType 2
        // entry counts as an API.
        assertTrue(appLog().contains("CheckOneApi OnSuccess!!  apiPoolSize=1, index=0, retry=0, url=https://localhost:18442/"));
        assertEquals("GET 18442 /v1/site/domains", backend.requests.get(0));
    }
}
