/*
 * Builds and drives the game WebView. Init puts a full-screen FrameLayout holding the WebView
 * under the layout with id area, configures JavaScript, storage, the user agent and popups, and
 * wires up the chrome client, the download listener and the JavaScript bridge named Android. The
 * first page start raises the WebView above that layout. LoadUrl records a target URL; with
 * auto-reconnect on, errors on exactly that URL call ReloadUrl, which blanks the page and retries
 * after a delay that grows with the failure count.
 */
package com.pelmemex.corelib;

import android.app.Activity;
import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.TimerTask;

import static com.pelmemex.corelib.MyContext.GetIdResourceId;
import static com.pelmemex.corelib.MyUtils.base64Encode;

public class MyBasicView {
    private Activity _act;
    private WebView _wv;
    /**
     * False until the first page starts loading, then flips once and never goes back.
     */
    private boolean _isCloseSplash = false;
    private View _wvParent;
    private boolean _autoReconnect = false;
    /**
     * Counts failures since this object was created. GetDelay uses it to pick the retry delay.
     */
    private int _failNum = 0;
    private String _targetUrl;
    /**
     * True from the moment a reload is scheduled until its timer fires, so a burst of errors
     * schedules only one retry.
     */
    private boolean _isReloading = false;



    public MyBasicView(AppCompatActivity act)
    {
        this._act = act;
    }

    public void Init(MyFirebase firebase){
        FrameLayout frm = new FrameLayout(_act);
        FrameLayout.LayoutParams pm = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pm.setMargins(0, 0, 0, 0);  //(Left, Top, Right, Bottom)
        // addContentView places the frame over the layout set by setContentView. The
        // areaCL.bringToFront call at the end of Init then puts that layout back on top.
        _act.addContentView(frm, pm);
        _wvParent = frm;

        WebView wv = new WebView(_act);
        frm.addView(wv, pm);
        _wv = wv;

        WebSettings set = wv.getSettings();
        set.setTextZoom(100);  //-設定 webview 文字比例為100%，以免因系統字型大小有改變，就可能會跟著改變
        set.setJavaScriptEnabled(true);
        set.setDefaultTextEncodingName("UTF-8");
        set.setJavaScriptCanOpenWindowsAutomatically(true); // 支援使用JavaScript打開新窗口
        set.setDomStorageEnabled(true);          // 啟用本地儲存
        set.setUseWideViewPort(true);            // 調整到手機屏幕大小
        set.setLoadWithOverviewMode(true);       // 自適應屏幕

        Log.e("MY_APP_DATA", MyUserAgent.getUseragent(_act, MyUtils.GetVersionName(this._act), MyUtils.GetUUID(this._act)));
        set.setUserAgentString(MyUserAgent.getUseragent(_act, MyUtils.GetVersionName(this._act), MyUtils.GetUUID(this._act)));
        // Together with setJavaScriptCanOpenWindowsAutomatically, this lets window.open reach
        // MyChromeClients.onCreateWindow.
        set.setSupportMultipleWindows(true);


        wv.setWebChromeClient(new MyChromeClients(_act));


        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                super.onPageStarted(view, url, favicon);

                if(!_isCloseSplash){
                    _isCloseSplash = true;
                    _wvParent.bringToFront();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // On pages from that game host, removes two elements by id after load. Optional
                // chaining makes a missing element a no-op.
                if (url.contains("static-live.hacksawgaming.com")) {
                    _wv.evaluateJavascript(
                            "document.getElementById('LobbyAnchor')?.remove();" +
                                    "document.getElementById('GameInfoBtn')?.remove();",
                            null
                    );
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (failingUrl.equals(_targetUrl) || failingUrl.equals(_targetUrl+"/")) {
                    ReloadUrl();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Uses the same matching for HTTP error statuses, such as a 503 on the main page.
                if (request.getUrl().toString().equals(_targetUrl) || request.getUrl().toString().equals(_targetUrl+"/")) {
                    ReloadUrl();
                }
            }
        };

        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setWebViewClient(webViewClient);
        wv.setDownloadListener(new MyWebViewDownloadListener());
        wv.addJavascriptInterface(new MyJSA(_act, wv, firebase), "Android");


        ConstraintLayout areaCL = _act.findViewById(GetIdResourceId("area"));
        areaCL.bringToFront();


    }

    private class  MyWebViewDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            DownloadManager.Request request;
            try {
                request = new DownloadManager.Request(Uri.parse(url));
            } catch (IllegalArgumentException e) {
                // DownloadManager takes only http and https URLs, not blob: or data:
                Log.e("MY_APP_DATA", "download failure: ", e);
                return;
            }

            // 設置通知標題和描述
            request.setTitle("Downloading Image");
            // The title, description and file name are fixed, so every download, whatever its
            // type, is saved as downloaded_image.jpg in the public Pictures directory.
            request.setDescription("Image is downloading...");

            // 設置下載路徑
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "downloaded_image.jpg");

            // 下載中及完成後皆顯示通知
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // 註冊下載任務
            DownloadManager downloadManager = ContextCompat.getSystemService(_act, DownloadManager.class);
            downloadManager.enqueue(request);
        }
    }

    public void LoadUrl(String url, boolean autoReconnect){
        // The stored URL is what the error callbacks compare against and what ReloadUrl reloads.
        this._targetUrl = url;
        this._autoReconnect = autoReconnect;
        this._wv.loadUrl(url);
    }

    public void SetUrlSchemeCallback(String host, String path, String param){
        // Builds the callback key from the host and the path with slashes removed; for example,
        // host "pay" and path "/done/ok" give "pay_doneok".
        String path2 = path.replace("/", "");
        String key = host + "_" +path2;
        // 以字串索引取回呼，避免外部傳入的 host/path 被當成 JS 執行
        String safeKey = key.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are escaped before quotes so the added escapes are not doubled. The param
        // travels Base64-encoded, so any characters fit inside the quoted argument and the page
        // decodes it.
        String js = "javascript:window.urlSchemeCB['"+safeKey+"']('" + base64Encode(param) + "');";
        this._wv.evaluateJavascript(js, null);
    }


    /**
     * Maps failure count to delay: 1–3 gives 1 s, 4–10 gives 3 s, 11–30 gives 10 s, and above 30
     * gives 30 s. The count is raised before this is called, so the first failure waits 1 s and
     * the fourth waits 3 s.
     */
    private long GetDelay(){
        long delay = 1000;
        if (_failNum > 3 && _failNum <= 10) {
            delay = 3000;
        } else if (_failNum > 10 && _failNum <= 30) {
            delay = 10000;
        } else if (_failNum > 30) {
            delay = 30000;
        }

        return delay;
    }

    public void ReloadUrl(){
        // Does nothing unless LoadUrl turned auto-reconnect on, or while a retry is already
        // pending.
        if (!_autoReconnect) return;
        if(_isReloading) return;
        _isReloading = true;
        // Replaces the error page while waiting. about:blank never matches the target, so its load
        // cannot trigger another retry.
        _wv.loadUrl("about:blank");
        _failNum++;

        new MyTimer().scheduleTask(new TimerTask() {
            @Override
            public void run() {
                // The flag clears when the timer fires, before the reload, so errors from that
                // reload can schedule the next retry.
                _isReloading = false;
                // WebView calls must run on the UI thread, so the reload is posted there.
                _act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _wv.loadUrl(_targetUrl);
                    }
                });
            }
        }, GetDelay());


    }


    public void GoBack(){
        // With no history, nothing happens.
        if(_wv.canGoBack()){
            _wv.goBack();
        }
    }

}
