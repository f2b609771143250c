package ee.fm.delfi.socialkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import ee.fm.delfi.DelfiLiteUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Static Class for accessing and interacting with Social Networks and services.
 * WARNING:Should be initialized first.
 */

public class DelfiSocialHelper
{
    /*
    *   Fields
    * */

    // Context Reference
    private static WeakReference<Context> mContextRef;
    // states for easier handling browse requests
    private static WeakReference<WebView> mWebViewRef;
    /**
     * When true and a WebView is registered, web shares load inside it instead of starting an
     * external browser.
     */
    private static boolean USE_WEBVIEW_INSTEAD_BROWSER = true;

    // collection of e-mail and SMS recipients
    private static List<String> mRecipients = new ArrayList<>();


    /**
     * Constructor
     * Initializes Social Helper Class
     * @param context Activity or Application Context Context
     */
    public DelfiSocialHelper(Context context)
    {
        // Every instance writes the same static reference, so the last constructed helper's
        // context is the one used everywhere.
        setContext(context);
    }

    // Make sure to set the context
    public static void setContext(Context ctx){
        // Held weakly so the helper never keeps an Activity alive; once it is collected,
        // getContext() returns null and callers must set it again.
        mContextRef = new WeakReference<>(ctx);
    }
    public static Context getContext(){
        return mContextRef == null ? null : mContextRef.get();
    }
    public static Activity getActivity(){
        // Application contexts yield null here; only an Activity context is returned.
        return ((getContext() == null) || !(getContext() instanceof Activity)) ? null : (Activity)getContext();
    }

    // Loads the URL in the registered WebView if allowed, otherwise opens it in a browser
    private static boolean handleBrowseRequest(String requestURL){
        boolean isWebRequest = false;
        // The WebView is weakly held too, so a collected view silently falls back to the browser
        // intent.
        if(USE_WEBVIEW_INSTEAD_BROWSER && (getWebView()!= null)) {
            getWebView().loadUrl(requestURL);
            isWebRequest = true;
        }
        else {
            Intent browserIntent = initBrowserIntent(requestURL);
            // Throws if the context has been collected; callers reach here only after checking
            // getContext(), but the reference can clear in between.
            getContext().startActivity(browserIntent);
        }
        return isWebRequest;
    }

    /**
     *   Share Social Content using given Provider
     * @param providerInfo preset from SocialProvider Info class
     * @param shareData Sharing Content metadata ( like link, title, text etc )
     */
    public static void socialShare(DelfiSocialNetInfo providerInfo, DelfiSocialShareData shareData)
    {
        // Without a context, or with no provider (getByName's answer to an unknown name), nothing
        // is shared and no error is reported.
        if((getContext() != null) && providerInfo != null)
        {
            Intent sendIntent = null;
            switch (providerInfo)
            {
                // Facebook
                case Facebook:
                    // Check for native application
                    sendIntent = getNativeShareIntent(providerInfo);
                    // When the URL is empty the caption is sent instead, so only one of the two
                    // ever reaches Facebook.
                    if(sendIntent!=null) {
                        // Fill-UP Content
                        sendIntent.putExtra("android.intent.extra.TEXT", shareData.getURL().isEmpty() ? shareData.getCaption() : shareData.getURL());
                    }
                    // if no Native Application in device use Web share
                    else
                        handleBrowseRequest(String.format("%s%s", providerInfo.SHARE_URL, shareData.getURL()));
                    break;
                // Twitter
                case Twitter:
                    // Fields are inserted without URL encoding, so an ampersand or space in the
                    // caption changes the query.
                    String TweetText = String.format("text=%s&url=%s&original_referer=%s", shareData.getCaption(), shareData.getURL(), shareData.getReference());
                    sendIntent = getNativeShareIntent(providerInfo);
                    if(sendIntent!=null) {
                        sendIntent = initBrowserIntent(String.format("%s%s", "twitter://post?", TweetText));
                    }else
                        handleBrowseRequest(String.format("%s%s", providerInfo.SHARE_URL, TweetText));
                    break;
                // WhatsApp
                case WhatsApp:
                    // The web fallback only opens the WhatsApp site and carries none of the share
                    // content.
                    sendIntent = getNativeShareIntent(providerInfo);
                    if(sendIntent!=null) {
                        // Fill-UP Content
                        sendIntent.putExtra("android.intent.extra.TEXT", shareData.getURL().isEmpty() ? shareData.getCaption() : shareData.getURL());
                    }
                    else
                        handleBrowseRequest(providerInfo.SHARE_URL);
                    break;
                // SMS
                case SMS:
                    // send data via SMS
                        // make data Message
                    String sms = shareData.getCaption();
                    // Builds caption, URL and description joined by newlines, skipping empty parts
                    // without leaving blank lines.
                    if (!shareData.getURL().isEmpty())
                        sms = sms.isEmpty() ? shareData.getURL() : String.format("%s\n%s", sms, shareData.getURL());
                    if (!shareData.getDescription().isEmpty())
                        sms = sms.isEmpty() ? shareData.getDescription() : String.format("%s\n%s", sms, shareData.getDescription());

                    // The message is sent even when all three parts are empty.
                    sendIntent = initSMSIntent(sms);
                    break;
                case EMail:
                    sendIntent = initEMailIntent(shareData);
                    break;
                default: break;
            }

            // Providers with no case, and web fallbacks that already started a browser, leave this
            // null.
            if (sendIntent != null)
            {
                try {
                    getContext().startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    // A missing handler is only logged, so the caller sees no failure.
                    e.printStackTrace();
                }
            }
        }
    }

    public static void sharePayload(Context context, String destination, String sharePayload)
    {
        // An explicit context is used only if none is set yet; it never replaces an existing one.
        if(getContext() == null && context != null)
            setContext(context);

        DelfiSocialNetInfo destSocialNet = DelfiSocialNetInfo.getByName(destination);
        // The payload is parsed as JSON; anything not starting with "{" gives empty share data.
        DelfiSocialShareData postData = new DelfiSocialShareData(sharePayload);

        socialShare(destSocialNet, postData);
    }

    public static void sharePayload(String destination, String sharePayload){
        sharePayload(null, destination, sharePayload);
    }

    /**
     * Methods for initialize initial intents for Native Applications
     * @return Properly GENERIC Intent for the Social Network
     */
    private static Intent initNativeShareIntent(){
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    /**
     * Init generic (browser) application intent
     * @param URL targeted Link
     */
    private static Intent initBrowserIntent(String URL){
        // Uri.parse accepts any string, so a malformed URL fails only when an activity is started.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
    }

    // Initialize SMS intent !
    private static Intent initSMSIntent(String Message){
        // PACKAGE_MASK and SHARE_URL of SMS hold the MIME type and the extra key, not a package
        // and a URL.
        Intent ret = new Intent(Intent.ACTION_VIEW).setType(DelfiSocialNetInfo.SMS.PACKAGE_MASK).putExtra(DelfiSocialNetInfo.SMS.SHARE_URL, Message);
        // add recipients, if any
        if(!mRecipients.isEmpty())
            ret.putExtra("address", mRecipients.toString().replace("[","").replace("]",""));
        return ret;
    }

    private static Intent initEMailIntent(final DelfiSocialShareData shareInfo){
        // EXTRA_EMAIL is given the recipients as a string array, an empty one when there are none.
        Intent ret = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null))
                .putExtra(Intent.EXTRA_EMAIL, mRecipients.toArray(new String[0]))
                .putExtra(Intent.EXTRA_SUBJECT, shareInfo.getCaption())
                .putExtra(Intent.EXTRA_TEXT, shareInfo.getDescription().isEmpty() ? shareInfo.getURL() : shareInfo.getURL().isEmpty() ? shareInfo.getDescription() : String.format("%s\n%s", shareInfo.getURL(), shareInfo.getDescription()));
        // Wrapped in a chooser so the user picks the mail client.
        return Intent.createChooser(ret, "Send Email");
    }

    /**
     * Finds in all available Social Provides list and find possible way to share Social Content in Native way ( using Social Applications )
     * @param providerInfo provider preset
     * @return Basic Intent prepared for message, or null if no matching application is found
     */
    private static Intent getNativeShareIntent(DelfiSocialNetInfo providerInfo)
    {
        // Only activities that handle plain text ACTION_SEND are searched.
        Intent shareIntent = initNativeShareIntent();
        // Now search by provider
        List<ResolveInfo> resInfo = getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
        // enumerating intents for matching package
        for(ResolveInfo info : resInfo)
            if(info.activityInfo.packageName.toLowerCase().startsWith(providerInfo.PACKAGE_MASK)){
                shareIntent.setPackage(info.activityInfo.packageName);
                return shareIntent;
            }
        return null;
    }

    /**
     * Estimates current state of the Social Network application existence in the device
     * @param providerData preset from Social Networks list in the SocialProviderInfo class
     * @return Is social application installed in device
     */
    private static boolean isSocialInstalled(DelfiSocialNetInfo providerData){
        boolean appInstalled = false;
        try{
            // Needs an exact package name, unlike the prefix match in getNativeShareIntent.
            getContext().getPackageManager().getPackageInfo(providerData.PACKAGE_MASK, 0);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) { /* the exception just means the app is missing */ }
        return appInstalled;
    }

    /**
     *   Recipients controlling methods!
     */
    public static void addRecipients(List<String> recipients){
        // Duplicates are kept and would appear twice in the address string.
        mRecipients.addAll(recipients);
    }
    public static void removeRecipients(List<String> recipients){
        // removeAll drops every occurrence of each listed recipient.
        mRecipients.removeAll(recipients);
    }
    public static void clearRecipients(){
        mRecipients.clear();
    }

    /**
     *   Presents THE SHARE MENU
     * @param shareData (caption) title, link (url) and description to share
     */
    public static void socialShareFor(DelfiSocialShareData shareData){
        // Getting data from
        String MessageData = shareData.getCaption();
        // Same caption, URL, description joining as the SMS case.
        if (!shareData.getURL().isEmpty())
            MessageData = MessageData.isEmpty() ? shareData.getURL() : String.format("%s\n%s", MessageData, shareData.getURL());
        if (!shareData.getDescription().isEmpty())
            MessageData = MessageData.isEmpty() ? shareData.getDescription() : String.format("%s\n%s", MessageData, shareData.getDescription());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, MessageData);
        // Throws if no context is set; the chooser title is the app_name string resource.
        getContext().startActivity(Intent.createChooser(intent, DelfiLiteUtil.getStringValue(getContext(), "app_name")));

    }

    /**
     * WebView Reference controlling methods
     * @param webView
     */
    public static void setWebView(WebView webView){
        // Held weakly so the helper never keeps the WebView or its Activity alive.
        mWebViewRef = new WeakReference<>(webView);
    }

    public static WebView getWebView(){
        return mWebViewRef == null ? null : mWebViewRef.get();
    }
}
