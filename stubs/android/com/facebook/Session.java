// Stand-in for the Facebook Android SDK 3.x, which can't be had here. The device's Facebook
// account is the one whose id the system property "facebook.account" names in
// stubs/accounts.json. openForPublish starts the login screen (LoginActivity) for result and
// onActivityResult ends the login from that result; openActiveSession ends it at once, posted on
// the main looper. A login ends OPENED with the access token "fb-token-<id>", or, with no such
// account or a cancelled screen, CLOSED_LOGIN_FAILED. Never touches the network.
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
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;
    private JSONObject mAccount;
    private String mAccessToken;
    private StatusCallback mCallback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private Activity mActivity;
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
            mActivity = activity;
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
            final StatusCallback callback) {
        final Session session = new Session();
        setActiveSession(session);
        final JSONObject account = StandInAccounts.device();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                session.finishLogin(callback, account);
            }
        });
        return session;
    }

    public void openForPublish(OpenRequest openRequest) {
        mCallback = openRequest.mCallback;
        openRequest.mActivity.startActivityForResult(new Intent(openRequest.mActivity, LoginActivity.class),
                DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    private void finishLogin(StatusCallback callback, JSONObject account) {
        if (account != null) {
            mAccount = account;
            mAccessToken = "fb-token-" + account.optString("id");
            mState = SessionState.OPENED;
            callback.call(this, mState, null);
        } else {
            mState = SessionState.CLOSED_LOGIN_FAILED;
            callback.call(this, mState, new FacebookException("Login cancelled"));
        }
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
     * @description Ends the login from the login screen's result: RESULT_OK opens the session with
     *              the device's account, anything else closes it. Other requests are not the session's.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            return false;
        }
        finishLogin(mCallback, resultCode == Activity.RESULT_OK ? StandInAccounts.device() : null);
        return true;
    }

    JSONObject getAccount() {
        return mAccount;
    }
}
