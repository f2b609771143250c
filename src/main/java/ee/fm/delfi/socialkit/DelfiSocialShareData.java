/*
 * Holds one item to share: link, caption, description, image URL, a referer and a place ID. Fields
 * are filled either from a JSON object string or from four strings, and any value equal to
 * "undefined" in any case is stored as "". DelfiSocialHelper reads them through the getters when
 * building share intents and message text.
 */
package ee.fm.delfi.socialkit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class for keeping content that will be shared
 */

public class DelfiSocialShareData
{
    /**
     *   Fields
     */
    private String mURL;
    private String mCaption;
    private String mDescription;
    private String mImageURL;
    /**
     * Referer and place ID start empty and change only through their setters; the Twitter share
     * puts the referer into the original_referer parameter.
     */
    private String mReference = "";
    private String mFacebookPlaceID = "";

    /**
     * Constructor
     * @param jsonString json string which will built
     */
    public DelfiSocialShareData(String jsonString)
    {
        // Preset so every getter returns "" when the input is null, empty, doesn't start with "{",
        // or fails to parse.
        mURL = ""; mCaption = ""; mDescription = ""; mImageURL = "";
        if((jsonString!=null) && !jsonString.isEmpty())
            if(jsonString.startsWith("{")) {
                // Parse JSON
                JSONTokener jSONTokener = new JSONTokener(jsonString);
                try {
                    JSONObject shareJSON = new JSONObject(jSONTokener);
                    // "URL" wins over "url" and missing keys become "", so
                    // {"url":"a","title":"undefined"} yields URL "a", caption "" and the rest "".
                    init(shareJSON.has("URL") ? shareJSON.getString("URL") : shareJSON.has("url") ? shareJSON.getString("url") : "",
                            shareJSON.has("title") ? shareJSON.getString("title") : "",
                            shareJSON.has("text") ? shareJSON.getString("text") : "",
                            shareJSON.has("img") ? shareJSON.getString("img") : ""
                    );
                } catch (JSONException e) { e.printStackTrace(); }
            }
    }

    /**
     * Constructor
     * @param URL Content URL
     * @param Caption Short caption
     * @param Description Large description
     * @param ImageURL Share Image URL
     */
    public DelfiSocialShareData(String URL, String Caption, String Description, String ImageURL)
    {
        init(URL, Caption, Description, ImageURL);
    }

    /**
     * Each argument must be non-null, since equalsIgnoreCase is called on it.
     */
    private void init(String URL, String Caption, String Description, String ImageURL){
        // Init with params
        mURL = URL.equalsIgnoreCase("undefined") ? "" : URL;
        mCaption = Caption.equalsIgnoreCase("undefined") ? "" : Caption;
        mDescription = Description.equalsIgnoreCase("undefined") ? "" : Description;
        mImageURL = ImageURL.equalsIgnoreCase("undefined") ? "" : ImageURL;
    }

    // Set Referenced Sharing URL Base
    public void setReference(String refer){
        mReference = refer;
    }

    // Setup Facebook place Target
    public void setFacebookPlace(String placeID){
        mFacebookPlaceID = placeID;
    }

    // Getters
    public String getURL(){ return mURL; }
    public String getCaption(){ return mCaption; }
    public String getDescription(){ return mDescription; }
    public String getImageURL(){ return mImageURL; }
    public String getReference(){ return mReference; }
    public String getPlaceID(){ return mFacebookPlaceID; }
}
