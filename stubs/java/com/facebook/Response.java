// Stand-in for Facebook SDK 3.x's Response.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject mGraphObject;

    Response(GraphObject graphObject) {
        mGraphObject = graphObject;
    }

    /**
     * SDK 3.x's Response also carries an error; none here.
     */
    public GraphObject getGraphObject() {
        return mGraphObject;
    }
}
