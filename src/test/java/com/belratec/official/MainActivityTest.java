/*
 * Checks one launch of the main activity with the pool backend running: the splash image, the area
 * view, a MyJSA bridge on the web view named Android, the loaded game URL and the notification
 * channel.
 */
package com.belratec.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.widget.ImageView;

import com.pelmemex.corelib.MyJSA;

import org.junit.Test;

public class MainActivityTest extends AppHost {
    @Test
    public void startShowsSplashRegistersBridgeAndLoadsGameUrl() throws Exception {
        startBackend();
        String url = launchLoaded();

        ImageView splash = activity.findViewById(R.id.imageView4);
        // Drawables can't be compared directly, so the test compares the resource id that
        // Robolectric's shadow says the drawable came from.
        assertEquals(R.mipmap.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertNotNull(activity.findViewById(R.id.area));
        assertTrue(shadowOf(webView()).getJavascriptInterface("Android") instanceof MyJSA);
        assertEquals("https://localhost:18443?channel=1", url);
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("channel_id"));
    }
}
