package br.com.alratec.octopus.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Ranking, recommendations and achievements (RankingFragment, RecommendationsFragment, AchievementsFragment,
 * HomeFragment). The ranking orders users by points (Backend's rules), earlier users first on a tie.
 */
public class RankingApi {

    /** The best users GET rank gives without a limit (the home's section). */
    private static final int HOME_LIMIT = 5;

    /** A recommendation one user wrote for another; pending until its owner approves it. */
    public static class Recommendation {
        public final long id;
        public final User from;
        public final User to;
        public final String text;
        public final String createdAt = Backend.now();
        public boolean approved;

        Recommendation(long id, User from, User to, String text) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    public final List<Recommendation> recommendations = new ArrayList<>();

    private final Backend mBackend;
    private long mLastRecommendationId;

    public RankingApi(Backend backend) {
        mBackend = backend;
        backend.route("GET", "ranking_position", this::position);
        backend.route("GET", "rank", this::rank);
        backend.route("GET", "user/recommendations", this::ownRecommendations);
        backend.route("GET", "user/{id}/recommendations", this::userRecommendations);
        backend.route("POST", "recommend/{id}", this::recommend);
        backend.route("POST", "recommendation/{id}/approve", this::approve);
        backend.route("DELETE", "recommendation/{id}/remove", this::remove);
        backend.route("GET", "user/{id}/achievements", this::achievements);
    }

    /** The users, best first. */
    public List<User> ranked() {
        List<User> users = new ArrayList<>(mBackend.users);
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return a.points != b.points ? b.points - a.points : Long.compare(a.id, b.id);
            }
        });
        return users;
    }

    /** The user's own position as a bare integer. */
    private Reply position(Request request) {
        return Reply.text(String.valueOf(ranked().indexOf(request.user) + 1));
    }

    /** {"rank": [{"rank": {position, points, user: {id, thumb_url, full_name, expertise_city, in_loco}}}]}. */
    private Reply rank(Request request) throws Exception {
        int limit = request.param("limit") != null ? Integer.parseInt(request.param("limit")) : HOME_LIMIT;
        List<User> users = ranked();
        JSONArray rank = new JSONArray();
        for (int i = 0; i < users.size() && i < limit; i++) {
            User user = users.get(i);
            JSONArray cities = new JSONArray(user.expertiseCities);
            Object city = cities.length() > 0
                    ? cities.getJSONArray(0).getString(1) + " - " + cities.getJSONArray(0).getString(0)
                    : JSONObject.NULL;
            JSONObject json = Backend.json("id", user.id, "thumb_url", user.imageUrl, "full_name", user.fullName(),
                    "expertise_city", city,
                    "in_loco", user.checkin != null ? user.checkin.name : JSONObject.NULL);
            rank.put(Backend.json("rank", Backend.json("position", i + 1, "points", user.points, "user", json)));
        }
        return Reply.json(Backend.json("rank", rank));
    }

    private Reply ownRecommendations(Request request) {
        return recommendationsOf(request.user);
    }

    private Reply userRecommendations(Request request) {
        User user = mBackend.user(request.id("id"));
        return user == null ? Reply.empty(404) : recommendationsOf(user);
    }

    /** [{id, recommendation, created_at, approved, recommendator: {id, thumb_url, full_name}}], newest first. */
    private Reply recommendationsOf(User user) {
        JSONArray list = new JSONArray();
        for (int i = recommendations.size() - 1; i >= 0; i--) {
            Recommendation r = recommendations.get(i);
            if (r.to == user) {
                list.put(Backend.json("id", r.id, "recommendation", r.text, "created_at", r.createdAt,
                        "approved", r.approved, "recommendator", r.from.toShortJson()));
            }
        }
        return Reply.json(list);
    }

    /** Friends only: 404 unknown user, 403 not a friend, 422 empty text. */
    private Reply recommend(Request request) {
        User to = mBackend.user(request.id("id"));
        String text = request.param("recommendation");
        if (to == null) {
            return Reply.empty(404);
        }
        if (!request.user.friends.contains(to)) {
            return Reply.empty(403);
        }
        if (text == null || text.trim().isEmpty()) {
            return Reply.empty(422);
        }
        recommendations.add(new Recommendation(++mLastRecommendationId, request.user, to, text));
        mBackend.record(request.user, Backend.RECOMMENDATION, Backend.json("user_id", to.id),
                "recomendou " + to.fullName());
        mBackend.notify(to, Backend.RECOMMENDATION_RECEIVED, Backend.json("user_id", request.user.id),
                request.user.fullName() + " escreveu uma recomendação para você.");
        return Reply.empty(204);
    }

    /** A recommendation the user received, or null. */
    private Recommendation received(Request request) {
        for (Recommendation r : recommendations) {
            if (r.id == request.id("id") && r.to == request.user) {
                return r;
            }
        }
        return null;
    }

    private Reply approve(Request request) {
        Recommendation r = received(request);
        if (r == null) {
            return Reply.empty(404);
        }
        r.approved = true;
        return Reply.empty(204);
    }

    private Reply remove(Request request) {
        Recommendation r = received(request);
        if (r == null) {
            return Reply.empty(404);
        }
        recommendations.remove(r);
        return Reply.empty(204);
    }

    /** [{id, name, description, image_url}] of the achievements awarded to the user, in the order awarded. */
    private Reply achievements(Request request) {
        User user = mBackend.user(request.id("id"));
        if (user == null) {
            return Reply.empty(404);
        }
        JSONArray list = new JSONArray();
        for (long id : user.achievements.keySet()) {
            for (int i = 0; i < mBackend.achievements.length(); i++) {
                JSONObject rule = mBackend.achievements.optJSONObject(i);
                if (rule.optLong("id") == id) {
                    list.put(Backend.json("id", id, "name", rule.optString("name"),
                            "description", rule.optString("description"), "image_url", ""));
                }
            }
        }
        return Reply.json(list);
    }
}
