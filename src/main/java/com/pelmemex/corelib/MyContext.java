/*
 * Keeps the application, the main activity and a context in static fields that other classes read,
 * and looks up resources by name in the context's package. SetApp and SetContext must run before
 * the lookups that use them. The resource helpers call AppContext and the metadata readers call
 * App, so either call throws NullPointerException while its field is still unset. A resource that
 * is not found yields 0, an empty string or an empty array instead of an exception.
 */
package com.pelmemex.corelib;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

public class MyContext
{
    public static Application App;
    public static CoreMainActivity AppActivity;
    // 替换为应用程序的上下文
    public static Context AppContext;

    public static void SetApp(Application app) {
        App = app;
    }
    public static void SetActivity(CoreMainActivity act) {
        AppActivity = act;
    }
    public static void SetContext(Context ctx) {
        AppContext = ctx;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app's package,
     * and the helpers below treat 0 as not found.
     */
    public static int GetResourceId(String name, String type) {
        Resources res = AppContext.getResources();
        return res.getIdentifier(name, type, AppContext.getPackageName());
    }

    public static int GetLayoutResourceId(String name) {
        return GetResourceId(name, "layout");
    }
    public static int GetIdResourceId(String name) {
        return GetResourceId(name, "id");
    }

    public static int GetMipmapResourceId(String name) {
        return GetResourceId(name, "mipmap");
    }

    public static int GetStringResourceId(String name) {
        return GetResourceId(name, "string");
    }
    public static int GetStringArrayResourceId(String name) {
        return GetResourceId(name, "array");
    }

    public static String GetResString(String name)
    {
        int id = GetStringResourceId(name);
        return id != 0 ? AppContext.getResources().getString(id) : "";
    }

    public static String[] GetResStringArray(String name)
    {
        int id = GetStringArrayResourceId(name);
        return id != 0 ? AppContext.getResources().getStringArray(id)
                        : new String[0];
    }

    /**
     * Reads a string from the manifest's meta-data entries. It returns an empty string when the
     * app has no metadata bundle or its package info is missing, and null when the bundle lacks
     * the key.
     */
    public static String GetMetaData(String key)
    {
        try {
            ApplicationInfo appInfo = App.getPackageManager().getApplicationInfo(App.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            return metaData != null ? metaData.getString(key) : "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Integer GetMetaDataInt(String key)
    {
        try {
            ApplicationInfo appInfo = App.getPackageManager().getApplicationInfo(App.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // A missing key or a value that is not an int both read as 0 through getInt's default.
            return metaData != null ? metaData.getInt(key, 0) : 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }


}
