/*
 * Handles chrome-side events for the game WebView created by MyBasicView. JavaScript alerts become
 * native dialogs, popup windows get a detached WebView that hands every navigation to an outside
 * app, and file-chooser requests launch an image picker. The picker's callback is parked on
 * MyContext.AppActivity, and CoreMainActivity.onActivityResult answers it under
 * FILE_CHOOSER_RESULT_CODE.
 */
package com.pelmemex.corelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import static com.pelmemex.corelib.MyConst.FILE_CHOOSER_RESULT_CODE;
import static com.pelmemex.corelib.MyContext.GetStringResourceId;

public class MyChromeClients extends WebChromeClient {
    private Context _ctx;


    public MyChromeClients(Context ctx){
        this._ctx = ctx;
    }


    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        /*
        * 以原生對話框顯示 window.alert() 的訊息
        */
        new AlertDialog.Builder(_ctx)
                .setMessage(message)
                .setPositiveButton(
                        GetStringResourceId("ok"),
                        (dialog, which) -> {
                            dialog.dismiss();
                        }
                )
                .show();
            // Cancelling right away lets the page's alert() return before the user taps, and
            // returning true suppresses the WebView's own dialog.
            result.cancel();
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The popup view is never added to a layout. It only receives the popup's navigation so
        // that navigation can be redirected.
        WebView newWebView = new WebView(_ctx);
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true keeps the popup from loading anything itself.
                openSystemBrowser(request.getUrl());
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A certificate error in the popup aborts the load instead of proceeding.
                handler.cancel();
            }
        });

        // Handing the view to the transport and sending the message completes window creation for
        // the opening page.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // An older pending request gets null first, so it ends as cancelled before it is replaced.
        if (MyContext.AppActivity.filePathCallback != null) {
            MyContext.AppActivity.filePathCallback.onReceiveValue(null);
        }
        MyContext.AppActivity.filePathCallback = filePathCallback;

        // Always asks for one openable image, whatever the page's chooser parameters.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        MyContext.AppActivity.startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
        return true;
    }

    // 用於打開系統瀏覽器
    private void openSystemBrowser(Uri uri) {
        try {
            // 創建打開系統瀏覽器的 Intent
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null); // 確保不使用特定的 Activity
            // Clearing the selector too keeps the parsed URI from naming the target through a
            // selector intent.
            intent.setSelector(null);

            // The context is the activity passed in by MyBasicView, so no new-task flag is needed.
            // A missing handler or bad URI syntax ends up in the catch.
            _ctx.startActivity(intent);
        } catch (Exception e) {
            Log.e("MY_APP_DATA", "openSystemBrowser failure: ", e);
        }
    }
}
