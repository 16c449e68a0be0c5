// Stand-in for Google Play services, which can't be had here. The device's Google account is
// the one whose email the system property "google.account" names in stubs/accounts.json.
// connect() posts on the main looper onConnected, or, with no such account, onConnectionFailed
// with a result without resolution. loadPeople posts that account as the Person "me".
// Never touches the network.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.StandInAccounts;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.Arrays;

import org.json.JSONObject;

public class PlusClient {
    private GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks;
    private GooglePlayServicesClient.OnConnectionFailedListener mConnectionFailedListener;
    private JSONObject mAccount;

    public interface OnPeopleLoadedListener {
        void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
    }

    public static class Builder {
        private GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks;
        private GooglePlayServicesClient.OnConnectionFailedListener mConnectionFailedListener;

        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
            mConnectionCallbacks = connectionCallbacks;
            mConnectionFailedListener = connectionFailedListener;
        }

        public Builder setScopes(String... scopes) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(mConnectionCallbacks, mConnectionFailedListener);
        }
    }

    private PlusClient(GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        mConnectionCallbacks = connectionCallbacks;
        mConnectionFailedListener = connectionFailedListener;
    }

    public void connect() {
        final JSONObject account = StandInAccounts.find(System.getProperty("google.account"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mAccount = account;
                if (account != null) {
                    mConnectionCallbacks.onConnected(null);
                } else {
                    mConnectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            }
        });
    }

    public void loadPeople(final OnPeopleLoadedListener listener, String... personIds) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Person me = new Person(mAccount.optString("id"), mAccount.optString("given_name"),
                        mAccount.optString("family_name"), mAccount.optString("image"));
                listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SUCCESS),
                        new PersonBuffer(Arrays.asList(me)), null);
            }
        });
    }

    /**
     * @description connect() reads the device's account again each time, so no default is kept.
     */
    public void clearDefaultAccount() {
    }

    public void disconnect() {
    }
}
