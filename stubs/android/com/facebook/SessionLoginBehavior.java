// Stand-in for the Facebook Android SDK 3.x, which can't be had here: the login behaviour the
// app asks for (the stand-in has no login UI, so it changes nothing).
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
