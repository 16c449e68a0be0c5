// Stand-in for the Facebook Android SDK 3.x, which can't be had here. The device's Facebook
// account is the one whose id the system property "facebook.account" names in
// stubs/accounts.json. Opening a session ends, posted on the main looper as after the login UI,
// OPENED with the access token "fb-token-<id>", or, with no such account, CLOSED_LOGIN_FAILED
// as a cancelled login. Never touches the network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.List;

import org.json.JSONObject;

public class Session {
    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;
    private JSONObject mAccount;
    private String mAccessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI,
            StatusCallback callback) {
        Session session = new Session();
        setActiveSession(session);
        session.open(callback);
        return session;
    }

    public void openForPublish(OpenRequest openRequest) {
        open(openRequest.mCallback);
    }

    private void open(final StatusCallback callback) {
        final JSONObject account = StandInAccounts.find(System.getProperty("facebook.account"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    mAccount = account;
                    mAccessToken = "fb-token-" + account.optString("id");
                    mState = SessionState.OPENED;
                    callback.call(Session.this, mState, null);
                } else {
                    mState = SessionState.CLOSED_LOGIN_FAILED;
                    callback.call(Session.this, mState, new FacebookException("Login cancelled"));
                }
            }
        });
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
        mAccessToken = null;
    }

    /**
     * @description The stand-in login shows no activity, so there is no result to take.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    JSONObject getAccount() {
        return mAccount;
    }
}
