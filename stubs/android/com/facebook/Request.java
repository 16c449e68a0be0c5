// Stand-in for the Facebook Android SDK 3.x, which can't be had here. A graph request answers,
// posted on the main looper, from the session's stand-in account: "me" gives the GraphUser
// (id, first_name, last_name, email); "/fql" (the profile_pic query) gives the property "data"
// holding [{"url": <picture>}], or [] for an account without one. Never touches the network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private Session mSession;
    private String mGraphPath;
    private Callback mCallback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                callback.onCompleted((GraphUser) response.getGraphObject(), response);
            }
        });
    }

    public static void executeBatchAsync(Request... requests) {
        for (Request request : requests) {
            request.executeAsync();
        }
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(new Response(answer()));
            }
        });
    }

    private GraphObject answer() {
        JSONObject account = mSession.getAccount();
        Map<String, Object> properties = new HashMap<String, Object>();
        try {
            if (mGraphPath.equals("/fql")) {
                properties.put("data", account.has("picture")
                        ? new JSONArray().put(new JSONObject().put("url", account.getString("picture"))) : new JSONArray());
                return new GraphObject(properties);
            }
            properties.put("id", account.getString("id"));
            properties.put("first_name", account.getString("first_name"));
            properties.put("last_name", account.getString("last_name"));
            properties.put("email", account.getString("email"));
            return new GraphUser(properties);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
