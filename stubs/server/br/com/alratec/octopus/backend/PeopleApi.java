/*
 * Serves the people endpoints of an in-process fake backend: each handler registered in the
 * constructor looks users up through the shared Backend, reads or changes their friend sets and
 * pending requests, and answers JSON or an empty status code. A friendship needs a request first:
 * friendRequest adds the asker to the target's pending set, then approve removes it, links both
 * users, records an activity for each and notifies the asker. quit drops both links and any
 * pending request from that user. status compares the last check-in city with the second entry of
 * each expertise-city pair, and Facebook friends come from a local accounts file.
 */
package br.com.alratec.octopus.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** People: profiles, activities, friendships, Facebook friends (ProfileFragment, FriendsFragment, FacebookFriendsFragment, InvitesFragment). */
public class PeopleApi {

    private final Backend mBackend;

    public PeopleApi(Backend backend) {
        mBackend = backend;
        backend.route("GET", "user/{id}/profile", this::profile);
        backend.route("GET", "user/{id}/activities", this::activities);
        backend.route("GET", "user/friend_request/{id}", this::friendRequest);
        backend.route("POST", "user/approve_friendship/{id}", this::approve);
        backend.route("DELETE", "user/quit_friendship/{id}", this::quit);
        backend.route("GET", "user/{id}/friends", this::friends);
        backend.route("GET", "user/friends_requests", this::requests);
        backend.route("GET", "user/fb_friends", this::facebookFriends);
    }

    /** "inloco" when the user's last check-in is in one of its expertise cities, else "visitor"; "" before any. */
    public static String status(User user) throws JSONException {
        if (user.checkin == null) {
            return "";
        }
        JSONArray cities = new JSONArray(user.expertiseCities);
        for (int i = 0; i < cities.length(); i++) {
            if (user.checkin.city.equals(cities.getJSONArray(i).getString(1))) {
                return "inloco";
            }
        }
        return "visitor";
    }

    private Reply profile(Request request) throws JSONException {
        User user = mBackend.user(request.id("id"));
        if (user == null) {
            return Reply.empty(404);
        }
        int recommendations = 0;
        for (RankingApi.Recommendation recommendation : mBackend.ranking.recommendations) {
            if (recommendation.to == user) {
                recommendations++;
            }
        }
        return Reply.json(Backend.json("id", user.id, "full_name", user.fullName(), "score", user.points,
                "image_url", user.imageUrl, "total_friends", user.friends.size(),
                "total_recommendations", recommendations, "total_badges", user.achievements.size(),
                "is_my_friend", request.user.friends.contains(user), "is_blocked", user.blocked,
                "last_place_id", user.checkin == null ? 0 : user.checkin.id,
                "last_place_name", user.checkin == null ? "" : user.checkin.name, "status", status(user),
                "oab", user.oab, "expertise_cities", user.expertiseCities, "about", user.about));
    }

    /** The user's activities, newest first. */
    private Reply activities(Request request) {
        JSONArray list = new JSONArray();
        for (int i = mBackend.activities.size() - 1; i >= 0; i--) {
            if (mBackend.activities.get(i).user.id == request.id("id")) {
                list.put(mBackend.activities.get(i).toJson());
            }
        }
        return Reply.json(list);
    }

    /** Asks the user for friendship; 422 when already asked or already friends. */
    private Reply friendRequest(Request request) {
        User user = mBackend.user(request.id("id"));
        if (user == null) {
            return Reply.empty(404);
        }
        if (user.friends.contains(request.user) || !user.friendRequests.add(request.user)) {
            return Reply.empty(422);
        }
        mBackend.notify(user, Backend.FRIEND_REQUEST, Backend.json("user_id", request.user.id),
                request.user.fullName() + " quer ser seu amigo.");
        return Reply.empty(204);
    }

    /** Accepts the request of user {id}: both become friends. */
    private Reply approve(Request request) {
        User user = mBackend.user(request.id("id"));
        if (user == null || !request.user.friendRequests.remove(user)) {
            return Reply.empty(422);
        }
        request.user.friends.add(user);
        user.friends.add(request.user);
        mBackend.record(request.user, Backend.FRIEND, Backend.json("friend_id", user.id),
                "agora é amigo de " + user.fullName());
        mBackend.record(user, Backend.FRIEND, Backend.json("friend_id", request.user.id),
                "agora é amigo de " + request.user.fullName());
        mBackend.notify(user, Backend.FRIEND, Backend.json("friend_id", request.user.id),
                request.user.fullName() + " aceitou seu pedido de amizade.");
        return Reply.empty(204);
    }

    /** Ends a friendship with user {id}, or refuses its request. */
    private Reply quit(Request request) {
        User user = mBackend.user(request.id("id"));
        if (user == null) {
            return Reply.empty(404);
        }
        request.user.friends.remove(user);
        user.friends.remove(request.user);
        request.user.friendRequests.remove(user);
        return Reply.empty(204);
    }

    private Reply friends(Request request) {
        User user = mBackend.user(request.id("id"));
        if (user == null) {
            return Reply.empty(404);
        }
        JSONArray list = new JSONArray();
        for (User friend : user.friends) {
            list.put(friendJson(friend));
        }
        return Reply.json(list);
    }

    /** A friends list row: the short user, its current place (JSON null before any check-in) and status. */
    private static JSONObject friendJson(User friend) {
        try {
            return friend.toShortJson()
                    .put("place_name", friend.checkin == null ? JSONObject.NULL : friend.checkin.name)
                    .put("status", status(friend));
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The requests the user received: [{user: {...}}]. */
    private Reply requests(Request request) {
        JSONArray list = new JSONArray();
        for (User user : request.user.friendRequests) {
            list.put(Backend.json("user", user.toShortJson()));
        }
        return Reply.json(list);
    }

    /** The app users (by e-mail) among the friends of the stand-in Facebook account whose token is auth_token. */
    private Reply facebookFriends(Request request) throws Exception {
        JSONArray accounts = new JSONObject(Backend.file("stubs/accounts.json")).getJSONArray("facebook");
        JSONArray friendIds = null;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (("fb-token-" + account.getString("id")).equals(request.param("auth_token"))) {
                friendIds = account.getJSONArray("friends");
            }
        }
        if (friendIds == null) {
            return Reply.empty(422);
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            User user = mBackend.userByEmail(account.getString("email"));
            if (user != null && friendIds.toString().contains("\"" + account.getString("id") + "\"")) {
                list.put(user.toShortJson());
            }
        }
        return Reply.json(list);
    }
}
