// Stand-in for the Facebook Android SDK 3.x, which can't be had here: the user that "/me"
// gives, read from the stand-in account (id, first_name, last_name, email).
package com.facebook.model;

import java.util.Map;

public class GraphUser extends GraphObject {

    public GraphUser(Map<String, Object> properties) {
        super(properties);
    }

    public String getId() {
        return (String) getProperty("id");
    }

    public String getFirstName() {
        return (String) getProperty("first_name");
    }

    public String getLastName() {
        return (String) getProperty("last_name");
    }
}
