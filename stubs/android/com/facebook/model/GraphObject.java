// Stand-in for the Facebook Android SDK 3.x, which can't be had here: the properties of a graph
// response.
package com.facebook.model;

import java.util.Map;

public class GraphObject {
    private Map<String, Object> mProperties;

    public GraphObject(Map<String, Object> properties) {
        mProperties = properties;
    }

    public Object getProperty(String propertyName) {
        return mProperties.get(propertyName);
    }

    public Map<String, Object> asMap() {
        return mProperties;
    }
}
