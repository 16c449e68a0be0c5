// Stand-in for the Facebook Android SDK 3.x, which can't be had here: what a graph Request
// answers.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private GraphObject mGraphObject;

    Response(GraphObject graphObject) {
        mGraphObject = graphObject;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }
}
