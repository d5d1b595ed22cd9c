/*
 * Exposes methods to page scripts in a WebView for opening links, showing and closing a popup web
 * view, signing in and fetching the messaging token. Others log analytics, share, save images and
 * change orientation. The interface methods run on the WebView's background bridge thread, so all
 * work on the web view is posted with runOnUiThread. Most results return later by loading a
 * javascript: URL that calls a global function whose name the script passes in, with the result
 * inside single quotes. The popup is created on first use and then reused, and
 * MyContext.AppActivity must be set before the orientation and sharing calls.
 */
package com.pelmemex.corelib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MyJSA
{
    private final Activity activity;
    private WebView _wv;
    private MyFirebase _firebase;
    /**
     * Created on the first open call and reused afterwards; closeWebView does nothing until it
     * exists.
     */
    private MyPopView _popView;

    public MyJSA(Activity act, WebView wv, MyFirebase firebase) {
        activity = act;
        _wv = wv;
        _firebase = firebase;
    }

    // 在Java文件中使用@JavascriptInterface注解标记的方法
    // 通过系统浏览器打开URL
    @JavascriptInterface
    public void openAndroid(String url) {
        Log.d("MY_APP_DATA", "call: window.Android.openAndroid");
        openSystemBrowser(url);
    }

    @JavascriptInterface
    public void openWebView(String url) {
        Log.d("MY_APP_DATA", "call: window.Android.openWebView");
        if (_popView == null) {
            _popView = new MyPopView(activity);
            _popView.mainWV = _wv;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pauses the main page before the popup loads url; nothing here resumes it.
                _wv.onPause();
                _popView.LoadPopView(url);
            }
        });
    }

    @JavascriptInterface
    public void openWebViewWithOption(String url, String opt)
    {
        Log.d("MY_APP_DATA", "call: window.Android.openWebViewWithOption=" + url + "---opt=" + opt);
        if (_popView == null) {
            _popView = new MyPopView(activity);
            _popView.mainWV = _wv;
        }

        // opt is a JSON object string with optional enterOrientation and exitOrientation keys. A
        // missing key becomes an empty string, and an empty opt parses to null, which leaves both
        // empty. Both values are stored on the main activity before the UI task reads
        // enterOrientation back from it.
        JSONObject jsonObject = JSON.parseObject(opt);
        String enterOrientation = jsonObject != null && jsonObject.containsKey("enterOrientation")
                ? jsonObject.getString("enterOrientation") : "";
        String exitOrientation = jsonObject != null && jsonObject.containsKey("exitOrientation")
                ? jsonObject.getString("exitOrientation") : "";
        MyContext.AppActivity.SetEnterOrientation(enterOrientation);
        MyContext.AppActivity.SetExitOrientation(exitOrientation);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _wv.onPause();
                // Goes through this class's setOrientation, which passes the value on to the
                // activity.
                setOrientation(MyContext.AppActivity.enterOrientation);
                _popView.LoadPopView(url);
            }
        });
    }

    @JavascriptInterface
    public void closeWebView() {
        Log.d("MY_APP_DATA", "call: window.Android.closeWebView");
        if(_popView == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _popView.Dismiss();
            }
        });
    }


    @JavascriptInterface
    public void eventTracker(String key, String value) {
        Log.d("MY_APP_DATA", "call: window.Android.eventTracker: " + key + "_____" + value);
    }

    @JavascriptInterface
    public void googleLogin(String callbackFunc) {
        Log.d("MY_APP_DATA", "call: window.Android.googleLogin");
        _firebase.ShowLogin(new MyFirebase.AuthCallBack() {
            @Override
            public void OnResult(String token) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The token is placed inside single quotes, so a failed sign-in calls
                        // window.<callbackFunc>('').
                        _wv.loadUrl(String.format("javascript:window.%s('%s')", callbackFunc, token));
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void getFcmToken(String callbackFunc) {
        Log.d("MY_APP_DATA", "call: window.Android.getFcmToken");
        // The token may come back at once from the cache or later from a Firebase listener, and
        // both paths post the loadUrl to the UI thread.
        _firebase.GetToken(new MyFirebase.FCMCallBack() {
            @Override
            public void OnGetFCMToken(String token) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _wv.loadUrl(String.format("javascript:window.%s('%s')", callbackFunc, token));
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void logFirebaseEvent(String eventName, String params)
    {
        Log.d("MY_APP_DATA", "call: window.Android.logFirebaseEvent" + eventName);
        // An empty params string logs the event with no parameters. Otherwise params must be a
        // JSON object string, whose values are converted as MyFirebaseAnalytics allows.
        if(params.isEmpty()){
            MyFirebaseAnalytics.FirebaseLogEvent(eventName, null);
        }else{
            JSONObject jsonObject = JSON.parseObject(params);
            MyFirebaseAnalytics.FirebaseLogEvent(eventName, jsonObject);
        }
    }

    @JavascriptInterface
    public void setFirebaseUserProperty(String name, String value)
    {
        Log.d("MY_APP_DATA", "call: window.Android.setFirebaseUserProperty" + name);
        MyFirebaseAnalytics.SetFirebaseUserProperty(name, value);
    }

    @JavascriptInterface
    public void setFirebaseUserId(String userId)
    {
        Log.d("MY_APP_DATA", "call: window.Android.setFirebaseUserId" + userId);
        MyFirebaseAnalytics.SetFirebaseUserId(userId);
    }

    @JavascriptInterface
    public void share(final String title, final String text, final String imgB64,
                      final String imgFileName, final String callbackFunc)
    {
        // String img: base64 string
        Log.d("MY_APP_DATA", "call: window.Android.share");
        MyResponse response;
        // A file share needs both the image data and a file name, and if either is empty only the
        // title and text are shared. The resulting MyResponse is turned into JSON and passed to
        // the callback.
        if(!imgB64.isEmpty() && !imgFileName.isEmpty()){
            response = MyContext.AppActivity.ShareFile(title, text, imgFileName, imgB64);
        }else{
            response = MyContext.AppActivity.ShareText(title, text);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _wv.loadUrl(String.format("javascript:window.%s('%s')", callbackFunc, JSON.toJSONString(response)));
            }
        });
    }

    @JavascriptInterface
    public void setOrientation(String orientation) {
        Log.d("MY_APP_DATA", "call: window.Android.setOrientation = " + orientation);
        MyContext.AppActivity.setOrientation(orientation);
    }

    @JavascriptInterface
    public void canUrlScheme(String callbackFunc) {
        Log.d("MY_APP_DATA", "call: window.Android.canUrlScheme");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Always answers with the string 'true', since String.format renders the boolean
                // as true.
                _wv.loadUrl(String.format("javascript:window.%s('%s')", callbackFunc, true));
            }
        });
    }

    @JavascriptInterface
    public void saveBase64PNG(String mimeType, String base64Data, String callbackFunc) {
        // The image is saved on the bridge thread, and only the JSON-serialized result is posted
        // to the UI thread.
        MyResponse res = MySaveImg.saveBase64PNG(mimeType, base64Data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _wv.loadUrl(String.format("javascript:window.%s('%s')", callbackFunc, JSON.toJSONString(res)));
            }
        });
    }

    @JavascriptInterface
    public void getAdjustInfo(String callbackFunc) {
        Log.d("MY_APP_DATA", "call: window.Android.getAdjustInfo");
        // The callback receives a JSON object string with keys appToken, gpsAdid and oaid, taken
        // from MyAdjust's getters.
        JSONObject jo = new JSONObject();
        jo.put("appToken", MyAdjust.GetAdjustToken());
        jo.put("gpsAdid", MyAdjust.GetGoogleAdId());
        jo.put("oaid", MyAdjust.GetOaid());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _wv.loadUrl(String.format("javascript:window.%s('%s')", callbackFunc, jo.toJSONString()));
            }
        });
    }

    // Android 调用系统默认浏览器的Activity打开指定URL（可自主修改显示）
    private void openSystemBrowser(String url) {
        // Wrapping the view intent in a chooser makes the user pick the app each time. Any
        // exception from parsing or starting it is only logged, and nothing is reported to the
        // page.
        try {
            // 创建意图，指定要启动的动作为ACTION_VIEW，数据为要打开的 URL
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // 将意图转换为Chooser，让用户选择合适的浏览器
            intent = Intent.createChooser(intent, "Choose browser");
            // 启动Chooser意图
            activity.startActivity(intent);
            Log.i("MY_APP_DATA", "打开网页：" + url);
        } catch (Exception e) {
            // 捕获任何异常并输出错误信息
            Log.e("MY_APP_DATA", "openSystemBrowser failure: ", e);
        }
    }

}
