package com.belratec.official;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README: mvn -q test -Dtest=AppStart): the app under Robolectric, which stands in for
 * Android, with the pool backend stand-in up. Robolectric creates MyApplication from the manifest;
 * this creates MainActivity, runs the main looper until the page is loaded, and prints the app's
 * log and the URL that the WebView loaded.
 */
public class AppStart extends AppHost {
    @Test
    public void start() throws Exception {
        // Prints the app's Log output to stdout while the run goes on.
        ShadowLog.stream = System.out;
        // The backend must be up before launch, because the pool check starts when the activity is
        // created.
        startBackend();
        System.out.println("WebView loaded: " + launchLoaded());
    }
}
