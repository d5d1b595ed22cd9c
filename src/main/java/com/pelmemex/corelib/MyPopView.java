/*
 * Shows a full-screen WebView overlay on top of the activity's content. LoadPopView inflates the
 * layout on its first call and only makes it visible on later calls. Dismiss hides the overlay,
 * blanks its page, resumes mainWV and applies the exit orientation held by the app activity.
 * mainWV must be set before Dismiss runs, because Dismiss calls onResume on it.
 */
package com.pelmemex.corelib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import static com.pelmemex.corelib.MyContext.GetIdResourceId;
import static com.pelmemex.corelib.MyContext.GetLayoutResourceId;

// 盖在主画面上的弹出 WebView（activity_pop）
public class MyPopView {
    private final Activity _act;
    /**
     * Stays null until the first LoadPopView, so Dismiss returns early when the overlay has never
     * been shown.
     */
    private View _popView;
    private WebView _popWV;
    /**
     * Public and assigned from outside; Dismiss dereferences it with no null check.
     */
    public WebView mainWV;

    public MyPopView(Activity act) {
        this._act = act;
    }

    public void LoadPopView(String url) {
        if (_popView == null) {
            // Inflated with no parent; addContentView below supplies the match-parent layout
            // params.
            _popView = LayoutInflater.from(_act).inflate(GetLayoutResourceId("activity_pop"), null);
            _act.addContentView(_popView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            _popWV = _popView.findViewById(GetIdResourceId("popWV"));
            _popWV.getSettings().setJavaScriptEnabled(true);
            _popWV.setWebViewClient(new WebViewClient());
            _popView.findViewById(GetIdResourceId("imageButtonExit")).setOnClickListener(v -> Dismiss());
        }
        _popView.setVisibility(View.VISIBLE);
        // Keeps the overlay above any views added to the content after it was first inflated.
        _popView.bringToFront();
        _popWV.loadUrl(url);
    }

    public void Dismiss() {
        if (_popView == null) return;
        _popView.setVisibility(View.GONE);
        // Replacing the page with about:blank means the hidden overlay's page is no longer running
        // while it waits to be reused.
        _popWV.loadUrl("about:blank");
        mainWV.onResume();

        String orientation = MyContext.AppActivity.exitOrientation;
        // An empty string means there is no exit orientation to restore.
        if (!orientation.isEmpty()) {
            MyContext.AppActivity.setOrientation(orientation);
        }
    }
}
