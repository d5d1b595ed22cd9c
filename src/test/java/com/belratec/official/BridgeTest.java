/*
 * Calls the MyJSA object registered as window.Android directly, as page script would, after
 * @Before has launched MainActivity and waited for its first load. Answers to the page arrive as
 * javascript: URLs loaded into the main WebView on the main looper, so answer() spins the looper
 * until the named callback appears. Firebase Analytics is replaced by a recording shadow. Started
 * intents, the pop-up WebView, orientation and written files are read back through Robolectric's
 * shadows.
 */
package com.belratec.official;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelmemex.corelib.MyJSA;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** window.Android as the page calls it, on the WebView that MainActivity set up. */
@Config(shadows = BridgeTest.AnalyticsRecorder.class, instrumentedPackages = "com.google.firebase.analytics")
public class BridgeTest extends AppHost {
    /**
     * Base64 image data used wherever the bridge needs a valid image, for sharing and for saving.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private MyJSA bridge;

    /** Records what reaches Firebase Analytics. */
    @Implements(FirebaseAnalytics.class)
    public static class AnalyticsRecorder {
        /**
         * Static, so it is shared by all tests in the class. loadPage clears it after launch, so
         * nothing logged during start-up is counted.
         */
        static final List<Object> calls = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // Each logEvent adds two entries, the name and then the Bundle; the index checks in
            // trackingReachesFirebaseAnalytics rely on this pairing.
            calls.add(name);
            calls.add(params);
        }

        @Implementation
        protected void setUserProperty(String name, String value) {
            calls.add(name + "=" + value);
        }

        @Implementation
        protected void setUserId(String id) {
            calls.add("userId=" + id);
        }
    }

    @Before
    public void loadPage() throws Exception {
        launchLoaded();
        // Taken from the WebView itself, so the test uses the very object the page would see as
        // window.Android.
        bridge = (MyJSA) shadowOf(webView()).getJavascriptInterface("Android");
        AnalyticsRecorder.calls.clear();
    }

    /** The script that answers the page, once the main looper has run it. */
    private String answer(String callback) throws InterruptedException {
        // Matching only the prefix lets any argument through. On timeout it returns whatever was
        // loaded last, and the caller's equality check then fails.
        idleUntil(() -> lastLoadedUrl().startsWith("javascript:window." + callback));
        return lastLoadedUrl();
    }

    private Intent chosen() {
        // The app starts its intents wrapped in a chooser; the real intent is the chooser's
        // EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void openAndroidOpensTheSystemBrowser() {
        bridge.openAndroid("https://example.com/page");
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
    }

    @Test
    public void popWebViewOpensWithOrientationAndClosesBackToMainView() throws Exception {
        // Opening with options applies enterOrientation and pauses the main WebView.
        bridge.openWebViewWithOption("https://localhost:18443/pop", "{\"enterOrientation\":\"LANDSCAPE\",\"exitOrientation\":\"PORTRAIT\"}");
        WebView pop = activity.findViewById(R.id.popWV);
        View popLayout = (View) pop.getParent();
        assertEquals("https://localhost:18443/pop", shadowOf(pop).getLastLoadedUrl());
        assertTrue(shadowOf(webView()).wasOnPauseCalled());
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Closing hides the overlay layout, resumes the main WebView and applies exitOrientation,
        // as MyPopView.Dismiss does.
        bridge.closeWebView();
        assertEquals(View.GONE, popLayout.getVisibility());
        assertTrue(shadowOf(webView()).wasOnResumeCalled());
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // A second open reuses the same inflated layout, so the pop and popLayout references from
        // the first open are still the live views.
        bridge.openWebView("https://localhost:18443/again");
        assertEquals(View.VISIBLE, popLayout.getVisibility());
        assertEquals("https://localhost:18443/again", shadowOf(pop).getLastLoadedUrl());
        // The layout's exit button closes the overlay as well.
        activity.findViewById(R.id.imageButtonExit).performClick();
        assertEquals(View.GONE, popLayout.getVisibility());
    }

    @Test
    public void trackingReachesFirebaseAnalytics() {
        // The event name and value are logged joined by five underscores.
        bridge.eventTracker("level", "3");
        assertTrue(appLog().contains("eventTracker: level_____3"));

        // The JSON params become a Bundle typed value by value, and the nested object becomes a
        // nested Bundle.
        bridge.logFirebaseEvent("win", "{\"s\":\"a\",\"i\":3,\"b\":true,\"d\":1.5,\"o\":{\"k\":\"v\"}}");
        // An empty params string reaches Analytics as a null Bundle, which is checked at index 3
        // below.
        bridge.logFirebaseEvent("open", "");
        bridge.setFirebaseUserProperty("tier", "gold");
        bridge.setFirebaseUserId("u1");
        assertEquals("win", AnalyticsRecorder.calls.get(0));
        Bundle params = (Bundle) AnalyticsRecorder.calls.get(1);
        assertEquals("a", params.getString("s"));
        assertEquals(3, params.getInt("i"));
        assertTrue(params.getBoolean("b"));
        assertEquals(1.5, params.getDouble("d"), 0);
        assertEquals("v", params.getBundle("o").getString("k"));
        assertEquals("open", AnalyticsRecorder.calls.get(2));
        assertNull(AnalyticsRecorder.calls.get(3));
        // The user property and the user id follow the two event pairs, at indexes 4 and 5.
        assertEquals(List.of("tier=gold", "userId=u1"), AnalyticsRecorder.calls.subList(4, 6));
    }

    @Test
    public void googleLoginAnswersTheTokenOrEmptyWhenCancelled() throws Exception {
        // The sign-in screen is started for a result; an OK result carrying an id token answers
        // the page with that token.
        bridge.googleLogin("onLogin");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(IdpResponse.EXTRA_ID_TOKEN, "id-token"));
        assertEquals("javascript:window.onLogin('id-token')", answer("onLogin"));

        // A cancelled sign-in answers the page with an empty string instead of leaving it waiting.
        bridge.googleLogin("onCancel");
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:window.onCancel('')", answer("onCancel"));
    }

    @Test
    public void getFcmTokenAnswersEmptyWhenOffline() throws Exception {
        // With no reachable Firebase service under Robolectric, the token request fails and the
        // page gets an empty string.
        bridge.getFcmToken("onToken");
        assertEquals("javascript:window.onToken('')", answer("onToken"));
    }

    @Test
    public void shareSendsTextOrTheImageFile() throws Exception {
        // The page calls the bridge on a thread of its own; the answer waits for the UI thread.
        Thread pageThread = new Thread(() -> bridge.share("Title", "Come and play", "", "", "onShare"));
        // The answer is posted to the UI thread, so after join the page has not been answered yet;
        // only the looper run in answer() delivers it.
        pageThread.start();
        pageThread.join();
        assertFalse(lastLoadedUrl().startsWith("javascript:window.onShare"));
        Intent text = chosen();
        assertEquals("text/plain", text.getType());
        assertEquals("Come and play", text.getStringExtra(Intent.EXTRA_TEXT));
        // The callback's single quoted argument is a MyResponse in JSON. Splitting on the quote
        // takes that JSON, and code 0 means success.
        assertEquals(0, JSON.parseObject(answer("onShare").split("'")[1]).getIntValue("code"));

        // For an image share, the decoded bytes are written to the cache directory under the given
        // file name and shared as a FileProvider content URI under the shared path.
        bridge.share("Title", "Look", PNG, "shot.png", "onShareImage");
        Intent image = chosen();
        assertEquals("content://com.belratec.official.fileprovider/shared/shot.png",
                image.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT),
                Files.readAllBytes(new File(activity.getCacheDir(), "shot.png").toPath()));
        assertEquals(0, JSON.parseObject(answer("onShareImage").split("'")[1]).getIntValue("code"));
    }

    @Test
    public void setOrientationAndCanUrlScheme() throws Exception {
        // LANDSCAPE and PORTRAIT map to the matching activity orientations, and AUTO maps to
        // unspecified.
        bridge.setOrientation("LANDSCAPE");
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        bridge.setOrientation("PORTRAIT");
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        bridge.setOrientation("AUTO");
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        bridge.canUrlScheme("onScheme");
        assertEquals("javascript:window.onScheme('true')", answer("onScheme"));
    }

    /**
     * NATIVE graphics mode lets BitmapFactory really decode the bytes, which MySaveImg's
     * decodability check depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveBase64PngSavesToPicturesOrAnswersWhyNot() throws Exception {
        // The fake media provider serves MediaStore, so the insert returns a Uri and the saved
        // bytes can be read back through it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        bridge.saveBase64PNG("image/png", PNG, "onSaved");
        JSONObject saved = JSON.parseObject(answer("onSaved").split("'")[1]);
        assertEquals(0, saved.getIntValue("code"));
        // The data field is the new item's Uri, and reading it back must give exactly the decoded
        // input bytes.
        assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT),
                activity.getContentResolver().openInputStream(Uri.parse(saved.getString("data"))).readAllBytes());

        // Empty data and a string that is not a decodable image both answer with the same error
        // code, which MySaveImg sends as MyErrorCode.Unknown.
        bridge.saveBase64PNG("image/png", "", "onEmpty");
        assertEquals(-800, JSON.parseObject(answer("onEmpty").split("'")[1]).getIntValue("code"));
        bridge.saveBase64PNG("image/png", "bm90IGFuIGltYWdl", "onBad");
        assertEquals(-800, JSON.parseObject(answer("onBad").split("'")[1]).getIntValue("code"));
    }
}
