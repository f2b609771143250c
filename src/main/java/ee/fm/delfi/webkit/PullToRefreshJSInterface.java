/*
 * Lets page JavaScript switch the pull-to-refresh gesture of the hosting PullToRefreshWebView on
 * or off.
 */
package ee.fm.delfi.webkit;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull to refresh javscript interface
 *
 */
public class PullToRefreshJSInterface {

    PullToRefreshWebView mPullRefreshWebView;

    public PullToRefreshJSInterface(PullToRefreshWebView pullToRefreshWebView) {
        mPullRefreshWebView = pullToRefreshWebView;
    }

    @JavascriptInterface
    public void enablePullToRefresh(boolean enable) {
        // The mode change is posted through runOnUiThread because bridge calls arrive off the UI
        // thread, and this requires the view's context to be an Activity. true allows pulling from
        // the start edge; false turns the gesture off.
        if (enable) {
            ((Activity)mPullRefreshWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPullRefreshWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            });
        } else {
            ((Activity)mPullRefreshWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPullRefreshWebView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            });
        }
    }

}
