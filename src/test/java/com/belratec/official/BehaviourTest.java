/*
 * Drives MainActivity under Robolectric by calling the WebView's clients, the activity's key and
 * intent handlers and the push service directly. Each test then checks what the shadows recorded:
 * loaded URLs, evaluated scripts, started intents, dialogs, download requests and notifications.
 * Most tests begin with AppHost's launchLoaded, which waits for the first page load. Steps whose
 * effect is posted or delayed spin the main looper with idleUntil, and that has a 30 second limit.
 */
package com.belratec.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adjust.sdk.Adjust;
import com.google.firebase.messaging.RemoteMessage;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.pelmemex.corelib.MyFirebaseMessagingService;
import com.pelmemex.corelib.MyJSA;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the app does around the page: the WebView's clients, the activity and push. */
public class BehaviourTest extends AppHost {

    /**
     * A fixed main-frame, non-redirect GET with a gesture and no headers, in which only the URL
     * varies between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Fails the load as the client would be told, then how long the game URL took to come back. */
    private long reloadTime(Runnable failure, String gameUrl) throws InterruptedException {
        // The app answers a failed game load by blanking the WebView at once, and the game URL
        // comes back later through the main looper.
        failure.run();
        assertEquals("about:blank", lastLoadedUrl());
        // Measured in wall-clock milliseconds, since idleUntil also sleeps real time between
        // looper runs.
        long start = System.currentTimeMillis();
        idleUntil(() -> gameUrl.equals(lastLoadedUrl()));
        // If idleUntil gives up after 30 seconds, this assertion fails instead of returning a
        // time.
        assertEquals(gameUrl, lastLoadedUrl());
        return System.currentTimeMillis() - start;
    }

    @Test
    public void failedGameLoadReconnectsWithBackOff() throws Exception {
        String gameUrl = launchLoaded();
        WebView webView = webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Errors reported for a URL other than the game page are ignored, so the WebView stays on
        // the game URL.
        client.onReceivedError(webView, -2, "down", "https://localhost:18443/");
        client.onReceivedHttpError(webView, request("https://localhost:18443/"), new WebResourceResponse("text/html", "UTF-8", null));
        assertEquals(gameUrl, lastLoadedUrl());

        // The first failure of the game page reloads it within 2.5 seconds.
        assertTrue(reloadTime(() -> client.onReceivedError(webView, -2, "down", gameUrl), gameUrl) < 2500);
        // An HTTP error counts as a failure too, and a trailing slash still counts as the same
        // page.
        reloadTime(() -> client.onReceivedHttpError(webView, request(gameUrl + "/"), new WebResourceResponse("text/html", "UTF-8", null)), gameUrl);
        reloadTime(() -> client.onReceivedError(webView, -2, "down", gameUrl + "/"), gameUrl);
        // After three failures in a row the fourth reload waits at least 2.5 seconds, so the delay
        // grows with consecutive failures.
        assertTrue(reloadTime(() -> client.onReceivedError(webView, -2, "down", gameUrl), gameUrl) >= 2500);
    }

    @Test
    public void lobbyButtonsAreRemovedOnTheNamedGameHostOnly() throws Exception {
        launchLoaded();
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // A finished load on a host other than the named game host evaluates no script.
        client.onPageFinished(webView(), "https://localhost:18443/");
        assertNull(shadowOf(webView()).getLastEvaluatedJavascript());
        // On the named game host, the client injects a script that removes the element with id
        // LobbyAnchor.
        client.onPageFinished(webView(), "https://static-live.hacksawgaming.com/game");
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("getElementById('LobbyAnchor')?.remove()"));
    }

    @Test
    public void deepLinkCallsTheUrlSchemeCallback() throws Exception {
        // A deep link with the app's own scheme and the BROWSABLE category, as a browser would
        // send it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("belratec://game/open?param=hello"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the manifest routes this link to MainActivity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(link, 0).get(0).activityInfo.name);

        ActivityController<MainActivity> controller = launch(link);
        idleUntil(() -> lastLoadedUrl() != null);
        // The launch intent's link reaches the page as a call into window.urlSchemeCB. The key
        // joins host and path with an underscore ("game/open" gives 'game_open'), and the argument
        // is derived from the param value.
        assertEquals("javascript:window.urlSchemeCB['game_open']('aGVsbG8=');", shadowOf(webView()).getLastEvaluatedJavascript());

        // A link arriving through onNewIntent while the activity is running is handled the same
        // way.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("belratec://pay/done?param=ok")));
        assertEquals("javascript:window.urlSchemeCB['pay_done']('b2s=');", shadowOf(webView()).getLastEvaluatedJavascript());
        // A link with no param query leaves the last evaluated script unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("belratec://pay/other")));
        assertEquals("javascript:window.urlSchemeCB['pay_done']('b2s=');", shadowOf(webView()).getLastEvaluatedJavascript());
    }

    @Test
    public void backKeyGoesBackWhenTheWebViewCan() throws Exception {
        launchLoaded();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no history, the back key does not call goBack.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, shadowOf(webView()).getGoBackInvocations());
        // Once the WebView reports it can go back, one back key calls goBack exactly once.
        shadowOf(webView()).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    }

    @Test
    public void fileChooserHandsThePickedImageOrNullBack() throws Exception {
        launchLoaded();
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();

        // picked::add serves as the ValueCallback, so each answer appends one entry, which may be
        // a null array.
        chrome.onShowFileChooser(webView(), picked::add, null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // An OK result with a data URI hands the callback a one-element array holding that URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/7")));
        assertEquals(Uri.parse("content://images/7"), picked.get(0)[0]);

        chrome.onShowFileChooser(webView(), picked::add, null);
        request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick still calls back, with null, so the page is not left waiting on the
        // chooser.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));
    }

    @Test
    public void alertNewWindowAndDownloadGoToTheSystem() throws Exception {
        launchLoaded();
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();

        // The JsResult has a no-op receiver; the alert must appear as a native dialog with the
        // page's message and an OK button.
        chrome.onJsAlert(webView(), "https://localhost:18443/", "Saved!", new JsResult(result -> { }));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved!", shadowOf(alert).getMessage());
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // Builds the transport message that the WebView sends for window.open. The app's
        // onCreateWindow puts its new WebView into this transport.
        WebView.WebViewTransport transport = webView().new WebViewTransport();
        chrome.onCreateWindow(webView(), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView window = transport.getWebView();
        // The new window does not load the URL itself; its client opens the URL in the system
        // browser as a BROWSABLE ACTION_VIEW intent.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request("https://example.com/promo"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/promo", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        // For an intent: URI, the selector written in the URI is not kept on the intent that gets
        // started.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window,
                request("intent://example.com/promo#Intent;scheme=https;SEL;category=android.intent.category.APP_BROWSER;end"));
        assertNull(shadowOf(activity).getNextStartedActivity().getSelector());

        // A normal URL is queued with DownloadManager.
        shadowOf(webView()).getDownloadListener().onDownloadStart("https://localhost:18443/a.jpg", "", "", "image/jpeg", 10);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // A blob: URL is not queued, so the request count stays at one.
        shadowOf(webView()).getDownloadListener().onDownloadStart("blob:https://localhost:18443/5c1d", "", "", "image/png", 10);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void pushIsLoggedInFrontAndNotifiedBehindWhenAllowed() throws Exception {
        launchLoaded();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle data = new Bundle();
        // The gcm.n.* keys make RemoteMessage carry a notification with this title and body.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Bonus");
        data.putString("gcm.n.body", "Spin now");
        RemoteMessage message = new RemoteMessage(data);
        // A process entry for the app package with foreground importance makes the app count as
        // being in front.
        ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo("com.belratec.official", 1, null);
        front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        shadowOf(activityManager).setProcesses(List.of(front));
        // In front, the message body is only logged and no notification is posted.
        service.onMessageReceived(message);
        assertTrue(appLog().contains("fcm foreground:Spin now"));
        assertEquals(0, shadowOf(notifications).size());

        // An empty process list counts as background. With POST_NOTIFICATIONS denied, nothing is
        // posted.
        shadowOf(activityManager).setProcesses(List.of());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message);
        assertEquals(0, shadowOf(notifications).size());

        // Once the permission is granted, one notification is posted with the message's title and
        // body.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bonus", shadowOf(shown).getContentTitle());
        assertEquals("Spin now", shadowOf(shown).getContentText());
        // The channel must be known to NotificationManager, so the service created it before
        // posting.
        assertEquals(notifications.getNotificationChannel(shown.getChannelId()).getId(), shown.getChannelId());

        // A refreshed token is logged.
        service.onNewToken("new-token");
        assertTrue(appLog().contains("Refreshed token: new-token"));
    }

    @Test
    public void adjustTokenStartsAdjustAndOaidReachesGameUrlAndBridge() throws Exception {
        // Setting adjust_token and re-running onCreate makes the app start Adjust, as a build with
        // a token would. This must happen before launch, because the game URL is built at launch.
        setMetaData("adjust_token", "abc123token4");
        RuntimeEnvironment.getApplication().onCreate();
        String oaid = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        String url = launchLoaded();
        // The game URL carries channel first, then appToken, an empty gpsAdid and the oaid, in the
        // order GetAdUrl and GetAdjustUrl append them.
        assertEquals("https://localhost:18444?channel=1&appToken=abc123token4&gpsAdid=&oaid=" + oaid, url);

        ((MyJSA) shadowOf(webView()).getJavascriptInterface("Android")).getAdjustInfo("onAdjust");
        idleUntil(() -> lastLoadedUrl().startsWith("javascript:"));
        assertEquals("javascript:window.onAdjust('{\"appToken\":\"abc123token4\",\"gpsAdid\":\"\",\"oaid\":\"" + oaid + "\"}')", lastLoadedUrl());
        // Adjust's default instance has an activityHandler only after it has been started.
        assertNotNull(ReflectionHelpers.getField(Adjust.getDefaultInstance(), "activityHandler"));
    }
}
