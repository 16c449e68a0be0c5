// Stand-in for the Facebook Android SDK 3.x, which can't be had here: the states a stand-in
// Session goes through.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
