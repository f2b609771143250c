package ee.fm.delfi.webkit;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's fullscreen video in the video layout in place of the page, and takes it away
 * again when the video ends or Back is pressed.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    private View mActivityNonVideoView;
    private ViewGroup mActivityVideoView;
    private View mVideoView;
    private CustomViewCallback mVideoViewCallback;

    /**
     * @param activityNonVideoView the view shown while no video is fullscreen
     * @param activityVideoView    the layout that holds a fullscreen video
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView) {
        mActivityNonVideoView = activityNonVideoView;
        mActivityVideoView = activityVideoView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The callback is kept to tell the WebView when the video is closed.
        mVideoView = view;
        mVideoViewCallback = callback;
        // INVISIBLE rather than GONE keeps the page's size and layout while it is hidden.
        mActivityNonVideoView.setVisibility(View.INVISIBLE);
        mActivityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mActivityVideoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        // Hiding with no video shown, or hiding twice, does nothing.
        if (mVideoView == null) {
            return;
        }
        mActivityVideoView.setVisibility(View.GONE);
        mActivityVideoView.removeView(mVideoView);
        mActivityNonVideoView.setVisibility(View.VISIBLE);
        // Cleared before the callback runs, so a call back into onHideCustomView from it returns
        // at the guard.
        mVideoView = null;
        // Called at most once for each shown video.
        if (mVideoViewCallback != null) {
            mVideoViewCallback.onCustomViewHidden();
            mVideoViewCallback = null;
        }
    }

    /**
     * Closes a fullscreen video.
     *
     * @return whether one was closed
     */
    public boolean onBackPressed() {
        if (mVideoView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }
}
