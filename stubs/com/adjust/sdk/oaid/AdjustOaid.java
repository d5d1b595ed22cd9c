/*
 * Plain stand-in for Adjust's OAID plugin (com.adjust.sdk:adjust-android-oaid, not served here):
 * the plugin would have Adjust read the device's OAID; here it does nothing.
 */
package com.adjust.sdk.oaid;

import android.content.Context;

public class AdjustOaid {
    public static void readOaid(Context context) {
    }
}
