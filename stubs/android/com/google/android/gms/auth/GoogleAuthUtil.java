// Stand-in for Google Play services, which can't be had here. The OAuth token of an account of
// stubs/accounts.json is "gp-token-<id>"; an account not in the file gets a GoogleAuthException.
// Never touches the network.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.StandInAccounts;

import java.io.IOException;

import org.json.JSONObject;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        JSONObject account = StandInAccounts.find(accountName);
        if (account == null) {
            throw new GoogleAuthException("Unknown account " + accountName);
        }
        return "gp-token-" + account.optString("id");
    }

    /**
     * @description The stand-in keeps no token cache, so there is nothing to drop.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
