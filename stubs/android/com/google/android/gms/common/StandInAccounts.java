// Stand-in for Google Play services, which can't be had here: reads the Google accounts of the
// stand-in accounts file (stubs/accounts.json, relative to the working directory).
package com.google.android.gms.common;

import java.io.File;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInAccounts {

    /**
     * @description The Google account whose "account" field is the given email, or null.
     */
    public static JSONObject find(String email) {
        try {
            Scanner scanner = new Scanner(new File("stubs/accounts.json"), "UTF-8");
            JSONArray accounts = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("google");
            scanner.close();
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i).getString("account").equals(email)) {
                    return accounts.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
