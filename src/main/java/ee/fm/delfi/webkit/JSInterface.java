/*
 * Exposes native actions to JavaScript running in a WebView, with each public method a bridge
 * entry point that pages call by name. Bridge calls arrive off the UI thread, so methods that
 * touch views post their work through DelfiLiteUtil.postRunnable. openLayer builds a popup holding
 * a second DelfiWebView with its own instance of this bridge, and closeLayer dismisses it. All
 * instances share the static popup field, so one layer is tracked at a time.
 */
package ee.fm.delfi.webkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.DelfiLiteUtil;
import ee.fm.delfi.DelfiStorage;
import ee.fm.delfi.socialkit.DelfiSocialHelper;

public class JSInterface {

    private WebView mWebView;
    /**
     * Static, so every instance shares it, including the bridge inside a layer. closeLayer called
     * from the main page or from the layer's own page dismisses the same popup.
     */
    private static PopupWindow mPopupLayer;
    Context mContext;

    public JSInterface(WebView webView) {
        this.mWebView = webView;
        this.mContext = webView.getContext();
    }

    @JavascriptInterface
    public String getIMEI() {
        // Returns whatever DelfiLiteUtil.getRandomUUID yields for this context; no device
        // identifier is read here.
        return DelfiLiteUtil.getRandomUUID(mContext);
    }

    @JavascriptInterface
    public void sharePayload(String target, String payload) {

        // A target of "undefined", in any letter case, is rejected like null; only the target is
        // checked for that text, not the payload.
        if (target == null
            || payload == null
            || target.equalsIgnoreCase("undefined")) {

            Log.e("JavaScriptInterface",
                  String.format("sharePayload( '%s' , '%s' ): Argument is NULL!",
                                target == null ? "NULL" : target,
                                payload == null ? "NULL" : payload));
            return;
        }

        // The helper gets this bridge's web view only while it has a context, but the share goes
        // ahead either way, using the context captured at construction.
        if (mWebView != null && mWebView.getContext() != null) {
            DelfiSocialHelper.setWebView(mWebView);
        }

        Log.d("JavaScriptInterface", String.format("sharePayload(): target=%s, payload=%s",
              target, payload));

        DelfiSocialHelper.sharePayload(mContext, target, payload);
    }

    @JavascriptInterface
    public void openLayer(String url) {
        // Only the portal's own web pages get a layer, with its script, file access and bridge
        if (!DelfiLiteMain.isWebUrl(url) || !DelfiWebView.isHostUrl(url))
            return;
        // Dismisses any layer already showing before mPopupLayer is overwritten, so the old popup
        // and its web view are not left open.
        closeLayer();

        final FrameLayout popupHolder = new FrameLayout(mContext);
        // Looked up by name at run time; the activity view with this id becomes the chrome
        // client's container for full-screen video.
        final int videoViewId = DelfiLiteUtil.getResId(mContext, "videoFullScreen", "id");

        // View work is posted because bridge methods run on a WebView background thread, not the
        // UI thread.
        DelfiLiteUtil.postRunnable(mContext, new Runnable() {
            @SuppressLint("RtlHardcoded")
            @Override
            public void run() {
                DelfiLiteUtil.setBackgroundForView("background_light_black_strocked", popupHolder);
                popupHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                final DelfiWebView webView = new DelfiWebView(mContext);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setAllowFileAccess(true);
                webSettings.setDomStorageEnabled(true);

                // The layer gets its own bridge under the same name, so its page can share, close
                // itself, or open another layer that replaces this one.
                webView.addJavascriptInterface(new JSInterface(webView), "delfi_defaultJSInterface");
                webView.addJavaScript(Const.JS_MOBILE_API);
                webView.addJavaScript(Const.JS_MOBILE_API_ADF);

                // Both branches cast mContext to Activity to find the video container, so the
                // bridge must be built on a web view whose context is an activity. The chrome
                // client receives the outer mWebView, not the layer's view.
                if (mContext instanceof DelfiLiteMain) {
                    DelfiWebViewClient delfiClient = new DelfiWebViewClient((DelfiLiteMain) mContext);
                    webView.setWebViewClient(delfiClient);
                    webView.setWebChromeClient(new DelfiWebChromeClient((DelfiLiteMain) mContext, mWebView, (RelativeLayout) ((Activity)mContext).findViewById(videoViewId)));
                } else {
                    webView.setWebViewClient(new WebViewClient());
                    webView.setWebChromeClient(new VideoEnabledWebChromeClient(mWebView, (RelativeLayout) ((Activity)mContext).findViewById(videoViewId)));
                }

                webView.loadUrl(url);

                popupHolder.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                popupHolder.setVisibility(View.VISIBLE);

                Button closeButton = new Button(mContext);
                closeButton.setText("X");
                closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                closeButton.setTypeface(null, Typeface.BOLD);
                DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
                // Converts 40 dp to pixels for a square button; at density 2.0 that is 80 by 80
                // px.
                int closeButtonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.f, displayMetrics);
                closeButton.setLayoutParams(new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize));
                ((FrameLayout.LayoutParams) closeButton.getLayoutParams()).gravity = Gravity.TOP | Gravity.RIGHT;
                closeButton.setGravity(Gravity.CENTER);
                closeButton.setVisibility(View.VISIBLE);
                popupHolder.addView(closeButton);

                mPopupLayer = new PopupWindow(popupHolder, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Focusable so the layer's web view can take key input; outside touches may then
                // dismiss it, which also fires the listener below.
                mPopupLayer.setFocusable(true);
                mPopupLayer.setOutsideTouchable(true);
                mPopupLayer.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Runs on every dismissal, whether it comes from the close button, an
                        // outside touch or a new openLayer, and frees the layer's web view.
                        webView.destroy();
                    }
                });

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeLayer();
                    }
                });

                mPopupLayer.showAtLocation((View) ((Activity)mContext).findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
                mPopupLayer.update();
            }
        });
    }

    @JavascriptInterface
    public void closeLayer() {
        DelfiLiteUtil.postRunnable(mContext, new Runnable() {
            @Override
            public void run() {
                // Null until the first layer is shown, and after a dismissal it still points at
                // the last popup.
                if (mPopupLayer != null) {
                    mPopupLayer.dismiss();
                }
            }
        });
    }

    @JavascriptInterface
    public void activateAdFree(String adfToken) {
        // The token is stored only when the host view is a DelfiWebView; otherwise the call does
        // nothing.
        if (mWebView instanceof DelfiWebView) {
            DelfiStorage.setADFToken((DelfiWebView) mWebView, adfToken);
        }
    }

    @JavascriptInterface
    public void changedURL(String url, float pageYOffset) {
        // Page script reports its scroll offset in CSS pixels, and multiplying by display density
        // gives device pixels. For example, 120.4 at density 2.0 becomes round(240.8) = 241, which
        // is stored together with the url.
        if (mWebView instanceof DelfiWebView) {
            ((DelfiWebView) mWebView).setAdditionalYOffset(url, Math.round(pageYOffset * mContext.getResources().getDisplayMetrics().density));
        }
    }
}
