// Stand-in for the Facebook Android SDK 3.x, which can't be had here: reads the stand-in
// accounts file (stubs/accounts.json, relative to the working directory).
package com.facebook;

import java.io.File;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

class StandInAccounts {

    /**
     * @description The device's Facebook account, the one whose id the system property
     *              "facebook.account" names, or null.
     */
    static JSONObject device() {
        String id = System.getProperty("facebook.account");
        try {
            Scanner scanner = new Scanner(new File("stubs/accounts.json"), "UTF-8");
            JSONArray accounts = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("facebook");
            scanner.close();
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i).getString("id").equals(id)) {
                    return accounts.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
