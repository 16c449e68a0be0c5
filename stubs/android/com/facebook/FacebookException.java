// Stand-in for the Facebook Android SDK 3.x, which can't be had here: the error a login or a
// dialog reports.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
