package ee.fm.delfi.webkit;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.R;

/**
 * The layout's pull-to-refresh container of a DelfiWebView, pulled from the top of the page.
 */
public class PullToRefreshWebView extends PullToRefreshBase<DelfiWebView> {

    /**
     * Static, so setRefreshableViewID changes every container built afterwards, not those already
     * built.
     */
    private static int mRefreshableViewId = R.id.webview;

    public PullToRefreshWebView(Context context) {
        super(context);
    }

    public PullToRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setRefreshableViewID(int id) {
        mRefreshableViewId = id;
    }

    /**
     * The library keeps its setState to its own package; a reset hands on to its own reset.
     */
    public void setState(State state, boolean doScroll) {
        // Every state other than RESET is ignored.
        if (state == State.RESET) {
            onRefreshComplete();
        }
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected DelfiWebView createRefreshableView(Context context, AttributeSet attrs) {
        DelfiWebView webView = new DelfiWebView(context, attrs);
        // The id lets findViewById(R.id.webview) reach the inner view by default.
        webView.setId(mRefreshableViewId);
        return webView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        // A pull can start only with the page scrolled to its very top.
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        // Never pulled from the bottom.
        return false;
    }
}
