/*
 * Static helpers that build the URLs the app loads, read app and device facts, and keep string
 * values in a private SharedPreferences file named corelib. GetUUID uses that file to return the
 * same generated id on every launch.
 */
package com.pelmemex.corelib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.UUID;

public class MyUtils {
    private static final String PREFS_NAME = "corelib";
    private static final String K_UUID = "__K_UUID";

    // 游戏地址（池中为不带协议的域名，如 host:port）转为 https 地址并带上渠道
    public static String GetAdUrl(Activity act, String gameUrl, String defaultChannel) {
        String url = gameUrl.contains("://") ? gameUrl : "https://" + gameUrl;
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("channel", defaultChannel)
                .build().toString();
    }

    // 有 Adjust 时带上 Adjust 的参数，名称与 getAdjustInfo 一致
    public static String GetAdjustUrl(String url, String adjustToken, String gadid, String oaid) {
        // An empty token returns the URL unchanged. Otherwise all three parameters are appended
        // even when empty, which gives "gpsAdid=" when there is no ad id.
        if (adjustToken.isEmpty()) {
            return url;
        }
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("appToken", adjustToken)
                .appendQueryParameter("gpsAdid", gadid)
                .appendQueryParameter("oaid", oaid)
                .build().toString();
    }

    public static String base64Encode(String str) {
        // NO_WRAP keeps the result on one line, with no trailing newline.
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String GetVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty version name signals that the package lookup failed.
            return "";
        }
    }

    // 首次生成后保存，之后一直使用同一个
    public static String GetUUID(Context ctx) {
        String uuid = GetPrefs(ctx, K_UUID);
        // A null value means the key was never saved. Because SharedPreferences updates its
        // in-memory copy at once, a GetPrefs right after this apply already sees the new id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SavePrefs(ctx, K_UUID, uuid);
        }
        return uuid;
    }

    private static SharedPreferences GetSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String GetPrefs(Context ctx, String key) {
        return GetSharedPreferences(ctx).getString(key, null);
    }

    public static void SavePrefs(Context ctx, String key, String value) {
        GetSharedPreferences(ctx).edit().putString(key, value).apply();
    }

    public static String GetCurLanguage(Context ctx) {
        // Uses the first locale of the resource configuration, as a BCP 47 tag such as "en-US".
        return ctx.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    public static String GetTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
