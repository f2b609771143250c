/*
 * Extends WebView so that pages from the configured host get extra request headers, and so that
 * JavaScript bridges and injected scripts are set up again on every page load. It can also save a
 * page's scroll position and restore it later. Any WebViewClient given to it is wrapped in an
 * inner client that runs this setup on page start and finish, keeps http links in this view, and
 * passes other events to the given client. An injected script watches the page's first video and
 * asks the chrome client to hide its custom view when playback ends.
 */
package ee.fm.delfi.webkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.DelfiStorage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DelfiWebView extends WebView {

  /**
   * Bundle key under which saveState stores the PageState and restorePageState(Bundle) reads and
   * then removes it.
   */
  public static final String SAVED_PAGE_STATE_KEY = "delfiSavedPageState";
  private static final String VIDEO_JS_INTERFACE_NAME = "_VideoEnabledWebView";
  /**
   * Script run as a javascript: URL. It takes the page's first video element, if there is one, and
   * adds an 'ended' listener that removes itself and calls notifyVideoEnd on the bridge registered
   * under VIDEO_JS_INTERFACE_NAME.
   */
  private static final String JS_VIDEO_CLOSE = "javascript:\n"
          .concat("_ytrp_html5_video = document.getElementsByTagName('video')[0];\n")
          .concat("if (_ytrp_html5_video !== undefined) {\n\t")
          .concat("function _ytrp_html5_video_ended() {\n\t\t")
          .concat("_ytrp_html5_video.removeEventListener('ended', _ytrp_html5_video_ended);\n\t\t")
          .concat(String.format("%s.notifyVideoEnd(); }\n\t", VIDEO_JS_INTERFACE_NAME))
          .concat("_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);\n")
          .concat(" }");
  /**
   * Static, so the headers are shared by every instance. init and the header overload of loadUrl
   * put the X-ADF token here, and the map is merged only into requests for the configured host.
   */
  private static Map<String, String> mExtraHeaderSet = new HashMap<>();

  /**
   * Scripts injected on every page start and finish while JavaScript is enabled; the list starts
   * with the video-end script.
   */
  private List<String> mJavaScriptSet = new ArrayList<String>() {{
    add(JS_VIDEO_CLOSE);
  }};
  /**
   * Bridges keyed by their JavaScript name and registered with the WebView by
   * applyJavaScriptInterfaces. The video bridge is stored first, so a later addJavascriptInterface
   * call cannot take its name.
   */
  private HashMap<String, Object> mJSInterfaces = new HashMap<String, Object>() {
    {
      put(VIDEO_JS_INTERFACE_NAME, new Object() {

        // Called by the page script on a JavaScript bridge thread, so hiding the custom view is
        // handed to the main thread. Below API 18 this needs the context to be an Activity. It
        // does nothing if no DelfiWebChromeClient was set.
        @JavascriptInterface
        public void notifyVideoEnd()
        {
          Runnable closeVideoRunnable = new Runnable() {
            @Override
            public void run() {
              if (mChromeClient != null) {
                mChromeClient.onHideCustomView();
              }
            }
          };

          // Checks whether the runnable should be executed on the UI thread or not
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ((Activity) getContext()).runOnUiThread(closeVideoRunnable);
          } else {
            new Handler(Looper.getMainLooper()).post(closeVideoRunnable);
          }
        }

      });
    }
  };

  /**
   * Taken from DelfiWebViewClient.getActivity() when a market link is opened, so a
   * DelfiWebViewClient must have been created before that.
   */
  private DelfiLiteMain mDelfiActivity;
  private DelfiWebChromeClient mChromeClient;
  /**
   * Pixels taken off the vertical scroll position when the state is saved; set together with
   * mSavedPageUrl by setAdditionalYOffset.
   */
  private int mAdditionalYOffset = 0;
  /**
   * Pending scroll to apply. restorePageState sets it, and mSavedScrollRunnable clears it once it
   * has scrolled.
   */
  private PageState mSavedPageState;
  private String mSavedPageUrl;
  /**
   * Two-step handoff used on API 18 and below. onDraw sets mShouldBeInvalidated, onPageFinished
   * turns it into mShouldBeScrolled, and the next invalidate() posts the scroll.
   */
  private boolean mShouldBeScrolled = false;
  private boolean mShouldBeInvalidated = false;
  /**
   * Scrolls by the saved offsets relative to the current position and then clears the state.
   * onDraw may post it several times, but only the first run scrolls.
   */
  private Runnable mSavedScrollRunnable = new Runnable() {
    @Override
    public void run() {
      if (mSavedPageState != null) {
        Log.d("SCROLL TASK", String.format("Scrolling by %d", mSavedPageState.yOffset()));
        scrollBy(mSavedPageState.xOffset(), mSavedPageState.yOffset());
        mSavedPageState = null;
      }
    }
  };

  public DelfiWebView(Context context) {
    super(context);
    init();
  }

  public DelfiWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public DelfiWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Shared by all three constructors. JavaScript and the bridges are set up here, before any page
   * loads, and again on each page start.
   */
  private void init() {
    setWillNotDraw(false);

    if (DelfiStorage.isAdFree(getContext())) {
      mExtraHeaderSet.put("X-ADF", DelfiStorage.getADFreeToken());
    }

    getSettings().setJavaScriptEnabled(true);
    applyJavaScriptInterfaces();
  }

  /**
   * Keeps a reference only to a DelfiWebChromeClient, which notifyVideoEnd needs. A client of any
   * other type is still installed.
   */
  @Override
  public void setWebChromeClient(WebChromeClient client) {
    if (client instanceof DelfiWebChromeClient) {
      mChromeClient = (DelfiWebChromeClient) client;
    }

    super.setWebChromeClient(client);
  }

  @Override
  public void loadData(String data, String mimeType, String encoding) {
    super.loadData(data, mimeType, encoding);
  }

  @Override
  public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
  }

  /**
   * True when the URL's host equals the host of Const.HOST_URL or is a subdomain of it, ignoring
   * case. The suffix test includes a leading dot, so a host that only ends with the same letters,
   * with no dot before them, does not match. If HOST_URL has no parsable host, the whole string is
   * used as the host.
   */
  static boolean isHostUrl(String url) {
    if (url == null || Const.HOST_URL == null) {
      return false;
    }
    String host = Uri.parse(url).getHost();
    String baseHost = Uri.parse(Const.HOST_URL).getHost();
    if (baseHost == null) {
      baseHost = Const.HOST_URL;
    }
    if (host == null || baseHost.isEmpty()) {
      return false;
    }
    host = host.toLowerCase(Locale.ROOT);
    baseHost = baseHost.toLowerCase(Locale.ROOT);
    return host.equals(baseHost) || host.endsWith("." + baseHost);
  }

  /**
   * For ad-free users and host URLs, the call goes through the header overload and passes the
   * shared header map itself as the headers. All other loads go straight to WebView.
   */
  @Override
  public void loadUrl(final String url) {
    if (Const.USE_FEATURE_ADFREE && DelfiStorage.isAdFree(getContext()) && isHostUrl(url)) {
      loadUrl(url, mExtraHeaderSet);
    } else {
      super.loadUrl(url);
    }
  }

  /**
   * Refreshes the X-ADF token first. For host URLs it then copies the shared headers into the
   * caller's map, so that map is changed.
   */
  @Override
  public void loadUrl(final String url, Map<String, String> additionalHttpHeaders) {
    if (Const.USE_FEATURE_ADFREE && DelfiStorage.isAdFree(getContext())) {
      addExtraHeader("X-ADF", DelfiStorage.getADFreeToken());
    }
    if (mExtraHeaderSet.size() > 0 && isHostUrl(url)) {
      additionalHttpHeaders.putAll(mExtraHeaderSet);
    }

    super.loadUrl(url, additionalHttpHeaders);
  }

  /**
   * Only records the bridge. The first object stored under a name wins, and later objects with
   * that name are dropped. It reaches the page on the next applyJavaScriptInterfaces call, which
   * at the latest is the next page start.
   */
  @Override
  public void addJavascriptInterface(Object object, String name) {
    if (!mJSInterfaces.containsKey(name)) {
      mJSInterfaces.put(name, object);
    }
  }

  /**
   * Registers every stored bridge through WebView's own method, because the override here only
   * records them.
   */
  public void applyJavaScriptInterfaces() {
    for (Map.Entry<String, Object> jsInterface : getJavaScriptInterfaces().entrySet()) {
      super.addJavascriptInterface(jsInterface.getValue(), jsInterface.getKey());
    }
  }

  public Map<String, Object> getJavaScriptInterfaces() {
    return mJSInterfaces;
  }

  public void setJavaScriptSet(List<String> jss) {
    mJavaScriptSet = jss;
  }

  /**
   * Returns false when the script list is null or the add is refused.
   */
  public boolean addJavaScript(String js) {
    return mJavaScriptSet != null && mJavaScriptSet.add(js);
  }

  /**
   * Each script is passed to WebView's own loadUrl, so the override's host header logic is
   * skipped.
   */
  public void applyJavaScriptSet() {
    if (!mJavaScriptSet.isEmpty()) {
      for (String js : mJavaScriptSet) {
        super.loadUrl(js);
      }
    }
  }

  /**
   * Wraps the given client. Every callback below is forwarded to it, so it must not be null.
   */
  @Override
  public void setWebViewClient(final WebViewClient client) {
    final WebViewClient webClient = new WebViewClient() {
      @Override
      public void onLoadResource(WebView view, String url) {
        client.onLoadResource(view, url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {

        // Scripts run before the client's own finish handling.
        if (view.getSettings().getJavaScriptEnabled()) {
          applyJavaScriptSet();
        }

        client.onPageFinished(view, url);

        // Second step of the older-API handoff: the next invalidate() will post the saved scroll.
        if (mShouldBeInvalidated) {
          mShouldBeInvalidated = false;
          mShouldBeScrolled = true;
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {  //WA for android versions equal to or less than 4.3 (18 API LVL)
          view.scrollTo(0 , 1);
          view.scrollTo(0 , 0);
        }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Bridges are registered again before the scripts run, because the new page needs them.
        if (view.getSettings().getJavaScriptEnabled()) {
          applyJavaScriptInterfaces();
          applyJavaScriptSet();
        }
        client.onPageStarted(view, url, favicon);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result;
        // Loaded here, with the extra headers of the host's pages, in place of the WebView's own
        // load; "catalogs" pages also get zoom and overview mode turned on.
        if (url.startsWith("http")) {
          if (url.contains("catalogs")) {
            getSettings().setUseWideViewPort(true);
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setBuiltInZoomControls(true);
            getSettings().setSupportZoom(true);
            view.invokeZoomPicker();
          }

          // Goes through this view's loadUrl override, so host pages get the extra headers. http
          // and https links never reach the wrapped client's shouldOverrideUrlLoading.
          view.loadUrl(url);
          Log.d("URL_LOG", "URL " + url);
          result = true;
        } else if (url.startsWith("market")) {
          // Opened through the activity stored by DelfiWebViewClient. If no app can handle it, the
          // error is only logged and the link is still consumed.
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          mDelfiActivity = DelfiWebViewClient.getActivity();
          try {
            mDelfiActivity.startActivity(i);
          } catch (ActivityNotFoundException e) {
            Log.e("URL_LOG", "" + e);
          }
          result = true;
        } else {
          result = client.shouldOverrideUrlLoading(view, url);
        }

        return result;
      }

      @Override
      public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return client.shouldOverrideKeyEvent(view, event);
      }

      @Override
      public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        client.doUpdateVisitedHistory(view, url, isReload);
      }

      @Override
      public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        client.onFormResubmission(view, dontResend, resend);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        client.onReceivedError(view, errorCode, description, failingUrl);
      }

      // Only hosts containing the configured user name get credentials. Other requests are passed
      // to the client.
      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (Const.USE_BASIC_AUTH) {
          if (host.contains(Const.ZAVE_BASIC_AUTH_USERNAME)) {
            handler.proceed(Const.ZAVE_BASIC_AUTH_USERNAME, Const.ZAVE_BASIC_AUTH_PWD);
            return;
          }
        }
        client.onReceivedHttpAuthRequest(view, handler, host, realm);
      }

      @Override
      public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        client.onReceivedLoginRequest(view, realm, account, args);
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        client.onReceivedSslError(view, handler, error);
      }

      @Override
      public void onScaleChanged(WebView view, float oldScale, float newScale) {
        client.onScaleChanged(view, oldScale, newScale);
      }

      @Override
      public void onUnhandledInputEvent(WebView view, InputEvent event) {
        // WebViewClient offers this callback only from API 21, so it is forwarded by reflection,
        // and any lookup or call failure is swallowed. On lower API levels the client never
        // receives it.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
          Class clazz = client.getClass();
          try {
            Method method = clazz.getMethod("onUnhandledInputEvent", new Class<?>[]{WebView.class, InputEvent.class});
            if (method != null) {
              method.invoke(client, view, event);
            }
          } catch (Exception e) {
            //silent
          }
        }
      }

      @Override
      public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        client.onUnhandledKeyEvent(view, event);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return client.shouldInterceptRequest(view, url);
      }
    };

    super.setWebViewClient(webClient);
  }

  /**
   * An equal value under the same name is left as it is, and a different value replaces the old
   * one. Changes are seen by every instance because the map is static.
   */
  public void addExtraHeader(String name, String value) {

    if (mExtraHeaderSet.containsKey(name)) {
      if (mExtraHeaderSet.get(name).equals(value))
        return;

      mExtraHeaderSet.remove(name);
    }

    mExtraHeaderSet.put(name, value);
  }

  /**
   * Returns the removed value, or null if the name was not set.
   */
  public String removeExtraHeader(String name) {
    return mExtraHeaderSet.remove(name);
  }

  /**
   * After WebView's own resume, calls onResume of VideoEnabledWebView on this view by reflection.
   * Any failure, including a missing class, is ignored.
   */
  @Override
  public void onResume() {
    super.onResume();

    try
    {
      Class.forName("ee.fm.delfi.webkit.VideoEnabledWebView").getMethod("onResume").invoke(this);
    }
    catch (Exception ignored) {
      // Ignore
    }
  }

  /**
   * Reverse order to onResume: the reflective onPause runs before WebView's own pause.
   */
  @Override
  public void onPause() {
    try
    {
      Class.forName("ee.fm.delfi.webkit.VideoEnabledWebView").getMethod("onPause").invoke(this);
    }
    catch (Exception ignored) {
      // Ignore
    }

    super.onPause();
  }

  /**
   * Null is ignored. If the page is already showing, nothing is reloaded and the scroll is applied
   * on the next draw. Otherwise the saved URL is loaded through the loadUrl override.
   */
  public void restorePageState(PageState pageState) {
    if (pageState != null) {
      mSavedPageState = pageState;

      if (getUrl() != null && getUrl().equalsIgnoreCase(mSavedPageState.pageURL()))
        refreshDrawableState();
      else
        loadUrl(mSavedPageState.pageURL());
    }
  }

  /**
   * The key is removed after use, so a second restore from the same bundle finds nothing. The
   * bundle must be non-null when saving is enabled.
   */
  public void restorePageState(Bundle savedInstanceState) {

    if (Const.SAVED_PAGE_STATE_ENABLED) {
      PageState savedPageState = savedInstanceState.getParcelable(SAVED_PAGE_STATE_KEY);
      restorePageState(savedPageState);
      savedInstanceState.remove(SAVED_PAGE_STATE_KEY);
    }
  }

  /**
   * When saveState runs, the URL given here is saved in place of the current one, and yOffset is
   * taken off the scroll position.
   */
  public void setAdditionalYOffset(String url, int yOffset) {
    Log.d("SCROLL TASK", "yOffset " + yOffset + "; url " + url);
    mAdditionalYOffset = yOffset;
    mSavedPageUrl = url;
  }

  @Override
  public WebBackForwardList saveState(Bundle outState) {

    if (Const.SAVED_PAGE_STATE_ENABLED) {
      PageState savedPageState = new PageState(
              mSavedPageUrl != null && !(Const.HOST_URL.concat("/").contains(mSavedPageUrl.replace("http://", ""))) ? mSavedPageUrl : getOriginalUrl(),
              getScrollX(),
              getScrollY() - mAdditionalYOffset > 0 ? getScrollY() - mAdditionalYOffset : 0,
              System.currentTimeMillis() + Const.SAVED_PAGE_STATE_TTL);

      Log.d("SCROLL TASK", String.format("Save %s at %d", savedPageState.pageURL(), savedPageState.yOffset()));

      outState.putParcelable(SAVED_PAGE_STATE_KEY, savedPageState);

      DelfiStorage.savePageState(getContext(), savedPageState);
    }

    return super.saveState(outState);
  }

  /**
   * On API levels above 18, every draw calls invalidate(), so drawing keeps going. Once the shown
   * URL matches the saved one, the scroll is posted after 100 ms on those levels; on older levels
   * it waits for the page to finish.
   */
  @Override
  public void onDraw(Canvas canvas) {

    if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
      invalidate();

    super.onDraw(canvas);

    if (mSavedPageState != null && getUrl() != null && getUrl().equalsIgnoreCase(mSavedPageState.pageURL())) {
      if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
        postDelayed(mSavedScrollRunnable, 100);
      else
        mShouldBeInvalidated = true; // scroll is deferred until the page has finished loading
    }
  }

  /**
   * Last step of the older-API path: posts the saved scroll after 200 ms, once each time the flag
   * is set.
   */
  @Override
  public void invalidate() {
    super.invalidate();

    if (mShouldBeScrolled) {
      mShouldBeScrolled = false;
      postDelayed(mSavedScrollRunnable, 200);
    }
  }

  /**
   * Saved page URL, scroll offsets and expiry time in milliseconds. It is passed through a Bundle
   * as a Parcelable and stored by DelfiStorage.
   */
  public static class PageState implements Parcelable {

    public static final Creator<PageState> CREATOR = new Creator<PageState>() {
      @Override
      public PageState createFromParcel(Parcel in) {
        return new PageState(in);
      }

      @Override
      public PageState[] newArray(int size) {
        return new PageState[size];
      }
    };


    private final String pageURL;
    private final int xOffset;
    private final int yOffset;
    private final long ttlStamp;
    private DelfiLiteMain mDelfiActivity;

    public PageState(String url, int xOffset, int yOffset, long ttlStamp) {
      pageURL = url;
      this.xOffset = xOffset;
      this.yOffset = yOffset;
      this.ttlStamp = ttlStamp;
    }

    public String pageURL() {
      return pageURL;
    }

    public int xOffset() {
      return xOffset;
    }

    public int yOffset() {
      return yOffset;
    }

    public long validUntil() {
      return ttlStamp;
    }

    /**
     * Object's toString with the class name stripped, which leaves the hash part, followed by the
     * fields.
     */
    @Override
    public String toString() {
      return String.format("%s: pageURL=%s, xOffset=%d, yOffset=%d",
              super.toString().replace(this.getClass().getName(), ""),
              pageURL(), xOffset(), yOffset());
    }

    @Override
    public int describeContents() {
      return 0;
    }

    /**
     * Field order here must match the Parcel constructor: string, int, int, long.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(pageURL);
      dest.writeInt(xOffset);
      dest.writeInt(yOffset);
      dest.writeLong(ttlStamp);
    }

    private PageState(Parcel in) {
      pageURL = in.readString();
      xOffset = in.readInt();
      yOffset = in.readInt();
      ttlStamp = in.readLong();
    }

    public boolean isExpired() {
      return System.currentTimeMillis() > ttlStamp;
    }

    /**
     * Valid only with a non-empty URL and before validUntil().
     */
    public boolean isValid() {
      return pageURL != null && !pageURL.isEmpty() && !isExpired();
    }

  }


  /**
   * Callback type whose single method is marked for calls from page JavaScript.
   */
  public interface ToggledFullscreenCallback {

    @JavascriptInterface
    void toggledFullscreen(boolean fullscreen);

  }

}
