package ee.fm.delfi.socialkit;

public enum DelfiSocialNetInfo
{
    /**
     * Social Networks Presets
     */
    Facebook("Facebook", "com.facebook.katana", "https://www.facebook.com/sharer/sharer.php?u=", 0),
    /**
     * SHARE_URL ends with "?" because the tweet query string is appended directly.
     */
    Twitter("Twitter", "com.twitter.android", "https://twitter.com/intent/tweet?", 1),
    GooglePlus("Google+", "", "", 2),
    WhatsApp("WhatsApp", "com.whatsapp", "http://www.whatsapp.com/", 3),
    VKontakte("VKontakte", "", "", 4),
    /**
     * For SMS the fields are reused: PACKAGE_MASK is the SMS MIME type and SHARE_URL is the body
     * extra key.
     */
    SMS("Message", "vnd.android-dir/mms-sms", "sms_body", 5),
    EMail("eMail", "", "", 6);


    // Social Org or Service Name
    public final String NAME;
    // Social Application Package Mask for finding corresponding Native application in Devices
    public final String PACKAGE_MASK;
    // Social Network Site URL Mask for sharing within Application's Web Browser
    public final String SHARE_URL;
    // Social Network index in Interface
    public final int INDEX;

    // Define constructor
    private DelfiSocialNetInfo(String name, String packageMask, String shareURL, int position ){
        NAME = name;
        PACKAGE_MASK = packageMask;
        SHARE_URL = shareURL;
        // INDEX mirrors declaration order; reordering constants without updating it breaks that
        // match.
        INDEX = position;
    }

    public static DelfiSocialNetInfo getByName(String name)
    {
        // Matches the display name or the constant name, ignoring case, so "message" and "SMS"
        // both give SMS.
        for (DelfiSocialNetInfo info : DelfiSocialNetInfo.values())
            if (info.NAME.equalsIgnoreCase(name) || info.toString().equalsIgnoreCase(name))
                return info;
        // socialShare shares nothing for null.
        return null;
    }
}
