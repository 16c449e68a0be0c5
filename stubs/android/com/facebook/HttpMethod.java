// Stand-in for the Facebook Android SDK 3.x, which can't be had here: the HTTP method of a
// graph Request.
package com.facebook;

public enum HttpMethod {
    GET
}
