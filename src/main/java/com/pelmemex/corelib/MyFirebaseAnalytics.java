/*
 * Forwards analytics events, user properties and the user id to Firebase Analytics through one
 * static instance. InitFirebaseAnalytics must run first; until it does, every public method
 * returns without doing anything. Event parameters arrive as fastjson objects and are converted to
 * Bundles, and value types the converter does not handle are dropped.
 */
package com.pelmemex.corelib;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;

public class MyFirebaseAnalytics
{
    private static FirebaseAnalytics mFirebaseAnalytics;

    private static boolean IsReady() { return mFirebaseAnalytics != null; }

    public static void InitFirebaseAnalytics(Context context) {
        // 初始化Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void FirebaseLogEvent(String eventName, @Nullable JSONObject params)
    {
        if(!IsReady())
            return;

        // If a JSONException escapes while the parameters are read, it is swallowed and the event
        // is not logged.
        try{
            if(params != null){
                Bundle bd = _ConvertToBundle(params);
                mFirebaseAnalytics.logEvent(eventName, bd);
            }else{
                mFirebaseAnalytics.logEvent(eventName, null);
            }
        }catch (JSONException ignored){}
    }

    public static void SetFirebaseUserProperty(String name, String value)
    {
        if(!IsReady())
            return;

        // An empty value is still sent; only a null value or a null or empty name is skipped.
        if(name != null && !name.isEmpty() && value != null){
            mFirebaseAnalytics.setUserProperty(name, value);
        }
    }

    public static void SetFirebaseUserId(String userId)
    {
        if(!IsReady() || userId == null || userId.isEmpty())
            return;

        mFirebaseAnalytics.setUserId(userId);
    }

    /**
     * Recursive, so nested objects become nested Bundles. Arrays, nulls and other unhandled types
     * are skipped: {"a":1,"b":[2]} yields a Bundle holding only a=1 as an int.
     */
    private static Bundle _ConvertToBundle(JSONObject json)
    {
        Bundle bundle = new Bundle();
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Double || value instanceof BigDecimal) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof JSONObject) {
                bundle.putBundle(key, _ConvertToBundle((JSONObject) value));
            }
            // 可以继续添加对其他数据类型的支持
        }
        return bundle;
    }
}
