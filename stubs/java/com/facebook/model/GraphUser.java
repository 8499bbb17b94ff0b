// Stand-in for Facebook SDK 3.x's GraphUser.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here; an interface in SDK 3.x.
 */
public class GraphUser extends GraphObject {
    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getInnerJSONObject().optString("id");
    }

    public String getName() {
        return getInnerJSONObject().optString("name");
    }
}
