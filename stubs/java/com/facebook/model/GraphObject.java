// Stand-in for Facebook SDK 3.x's GraphObject: wraps a JSONObject.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here; SDK 3.x's GraphObject is an interface.
 */
public class GraphObject {
    private final JSONObject mJson;

    public GraphObject(JSONObject json) {
        mJson = json;
    }

    public JSONObject getInnerJSONObject() {
        return mJson;
    }
}
