/*
 * Holds one gallery entry read from a JSON object, with a required name and url; if either is
 * missing the constructor throws JSONException.
 */
package cr.didi.didi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryItem {
    private String mName;
    private String mUrl;

    public GalleryItem(JSONObject jsonObject) throws JSONException {
        this.mName = jsonObject.getString("name");
        this.mUrl = jsonObject.getString("url");
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }
}
