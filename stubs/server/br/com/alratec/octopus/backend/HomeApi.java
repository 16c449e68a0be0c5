package br.com.alratec.octopus.backend;

import org.json.JSONArray;

import java.util.HashSet;

/** The home feed: online users, friends' and last activities (HomeFragment). */
public class HomeApi {

    /** How many activities a feed gives, newest first. */
    private static final int FEED_SIZE = 20;

    private final Backend mBackend;

    public HomeApi(Backend backend) {
        mBackend = backend;
        backend.route("GET", "online_users", this::onlineUsers);
        backend.route("GET", "user/last_all_activities", this::lastActivities);
        backend.route("GET", "user/friends_activities", this::friendsActivities);
    }

    /** The users logged in now (holding a session token), as a bare integer. */
    private Reply onlineUsers(Request request) {
        return Reply.text(String.valueOf(new HashSet<>(mBackend.tokens.values()).size()));
    }

    /** Everyone's latest activities. */
    private Reply lastActivities(Request request) {
        return Reply.json(feed(null));
    }

    /** The latest activities of the user's friends. */
    private Reply friendsActivities(Request request) {
        return Reply.json(feed(request.user));
    }

    /** The newest activities, of the user's friends only when a user is given. */
    private JSONArray feed(User friendsOf) {
        JSONArray feed = new JSONArray();
        for (int i = mBackend.activities.size() - 1; i >= 0 && feed.length() < FEED_SIZE; i--) {
            UserActivity activity = mBackend.activities.get(i);
            if (friendsOf == null || friendsOf.friends.contains(activity.user)) {
                feed.put(activity.toJson());
            }
        }
        return feed;
    }
}
