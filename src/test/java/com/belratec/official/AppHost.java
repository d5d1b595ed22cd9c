package com.belratec.official;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import poolbackend.PoolBackend;

/**
 * The host's part that Android does and Robolectric leaves out (the manifest's content providers),
 * with what the start and the tests share: the pool backend stand-in, the launch of MainActivity
 * and a look at its WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected PoolBackend backend;
    protected MainActivity activity;

    /** Android grants the manifest's install-time permissions; Robolectric leaves that to the host. */
    @Before
    public void grantInstallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void stopBackend() {
        // backend is set only by startBackend, so tests without a backend skip this.
        if (backend != null) backend.stop();
    }

    protected PoolBackend startBackend(String... skipPorts) throws Exception {
        backend = new PoolBackend().start(skipPorts);
        return backend;
    }

    /** Installs the manifest's content providers, then creates MainActivity as a launch does. */
    protected ActivityController<MainActivity> launch(Intent intent) {
        // Must come before buildActivity. Robolectric does not install manifest providers, and
        // Firebase calls need the default app that this provider sets up.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.belratec.official.firebaseinitprovider");
        // setup() drives the activity through create, start and resume, as a launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return controller;
    }

    /** Launches MainActivity and runs its main looper until its WebView has loaded the game page. */
    protected String launchLoaded() throws InterruptedException {
        launch(null);
        idleUntil(() -> lastLoadedUrl() != null);
        return lastLoadedUrl();
    }

    /** Runs the main looper until the condition holds or 30 seconds are up. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // idleUntil never fails on timeout. The caller's assertion reports it.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 100 ms so delayed posts run. The sleep gives the
            // backend and background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The WebView that MyBasicView added to the activity. */
    protected WebView webView() {
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        // Depth-first search. The first WebView found is returned.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    protected String lastLoadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** What the app logged under its tag, a line each. */
    protected static String appLog() {
        return ShadowLog.getLogsForTag("MY_APP_DATA").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    /** Sets a meta-data value of the manifest, as another build of the app would have it. */
    protected static void setMetaData(String key, String value) {
        // Changes the installed package info in place. Only code that reads the meta-data
        // afterwards sees the new value.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.belratec.official").applicationInfo.metaData.putString(key, value);
    }
}
