/*
 * Extends the fullscreen-video client with the activity's own hooks: load end stops the spinner,
 * file inputs go to the activity's choosers, and JavaScript alerts become dialogs that the
 * activity holds. While a video is fullscreen it also hides the pull-to-refresh container, but
 * only once that container has been given through setPullToRefreshParent.
 */
package ee.fm.delfi.webkit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import ee.fm.delfi.DelfiLiteMain;

/**
 * Hands the page's file chooser, load end and alerts to the activity, and hides the
 * pull-to-refresh container while a video is fullscreen.
 */
public class DelfiWebChromeClient extends VideoEnabledWebChromeClient {

    private DelfiLiteMain mDelfiActivity;
    private View mPullToRefreshParent;

    public DelfiWebChromeClient(DelfiLiteMain delfiActivity, WebView webView, RelativeLayout videoLayout) {
        super(webView, videoLayout);
        mDelfiActivity = delfiActivity;
    }

    public void setPullToRefreshParent(View pullToRefreshParent) {
        mPullToRefreshParent = pullToRefreshParent;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // The base class has already swapped the WebView for the video layout; the container
        // around the WebView is hidden after that.
        if (mPullToRefreshParent != null) {
            mPullToRefreshParent.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onHideCustomView() {
        // The reverse order of onShowCustomView: the container is shown again before the base
        // class restores the WebView.
        if (mPullToRefreshParent != null) {
            mPullToRefreshParent.setVisibility(View.VISIBLE);
        }
        super.onHideCustomView();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (newProgress == 100) {
            mDelfiActivity.stopSpinner();
        }
    }

    // Lollipop and later
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Returning true tells the WebView that the activity will answer filePathCallback itself.
        mDelfiActivity.fileChooserL(filePathCallback);
        return true;
    }

    // Older versions call this hidden method
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // This method is not in the public API, so it has no @Override; it is found by this exact
        // signature, which must stay as it is.
        mDelfiActivity.fileChooser(uploadMsg);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Not cancelable, so the dialog closes only through OK, which calls result.confirm and
        // lets the page's script go on.
        mDelfiActivity.setAlertDialog(new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .create()).show();
        return true;
    }
}
