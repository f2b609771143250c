/*
 * Routes page events and links for the app's main activity. Page starts start its spinner and
 * timer task, and load errors replace the page with a bundled error page. Links the WebView should
 * not show are handed to other apps. The activity is kept in a static field, so the one set last
 * is seen by every instance and by DelfiWebView through getActivity().
 */
package ee.fm.delfi.webkit;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.DelfiLiteUtil;

public class DelfiWebViewClient extends WebViewClient {

    /**
     * Static, and overwritten by each constructor or setActivity call.
     */
    private static DelfiLiteMain mDelfiActivity;
    int pageStartedCounter = 0;

    public DelfiWebViewClient(DelfiLiteMain delfiActivity) {
        setActivity(delfiActivity);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mDelfiActivity.startSpinner();
        mDelfiActivity.doTimerTask();
    }

    /**
     * Loads the error page from the app's assets and stops the spinner. Below API 21 the history
     * is cleared first. Any exception is only logged.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            Log.d("Delfi_onReceivedError", "Code: " + errorCode + " Description: " + description + " url: " + failingUrl);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                view.clearHistory();
            }
            view.loadUrl("file:///android_asset/error_page.html");
            mDelfiActivity.stopSpinner();
        } catch (Exception e) {
            Log.e("Delfi_onReceivedError", "" + e);
        }
    }

    /**
     * Returning true stops the WebView from loading. Null URLs are consumed. mailto and market
     * links open in another app, as do http or https links for which
     * URL_PARTS_TO_PASS.containsPartOf is false. tel links open the dialer, or an alert if no
     * dialer exists. Other URLs get the default behaviour.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result;
        if (url == null) {
            result = true;
        } else if (url.startsWith("mailto") || url.startsWith("market") ||
          ( url.startsWith("http") &&
            !Const.URL_PARTS_TO_PASS.containsPartOf(url) )) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    mDelfiActivity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.e("Delfi_shouldOverride", "" + e);
                }
                result = true;
        } else if (url.startsWith("tel:")) {
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                mDelfiActivity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // Shows the alert through DelfiLiteUtil.postRunnable, using the view's context.
                DelfiLiteUtil.postRunnable(view.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(view.getContext()).setIcon(android.R.drawable.presence_busy).setTitle("GSM not found!").setMessage("Dialing not supported by your device or SIM-card are not active!").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });
            }
            result = true;
        } else {
            result = super.shouldOverrideUrlLoading(view, url);
        }
        return result;
    }

    public void setActivity(DelfiLiteMain delfiActivity) {
        mDelfiActivity = delfiActivity;
    }

    public static DelfiLiteMain getActivity() {
        return mDelfiActivity;
    }
}
