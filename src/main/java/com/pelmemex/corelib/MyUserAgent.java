package com.pelmemex.corelib;

import android.content.Context;
import android.webkit.WebSettings;

public class MyUserAgent {
    // WebView 默认的 UserAgent 加上 App 版本与设备 UUID
    public static String getUseragent(Context ctx, String versionName, String uuid) {
        // Example: versionName 1.2.0 gives "<default UA> AppVersion/1.2.0 UUID/<uuid>".
        return String.format("%s AppVersion/%s UUID/%s", WebSettings.getDefaultUserAgent(ctx), versionName, uuid);
    }
}
