package br.com.alratec.octopus.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Places: nearby, search, check-in, follow, like, place details, posts, comments, online users and place ranking
 * (CheckinFragment, FindPlaceFragment, FollowsFragment, FavoritesFragment, PlaceFragment, PostFragment).
 */
public class PlacesApi {

    private final Backend mBackend;

    public PlacesApi(Backend backend) {
        mBackend = backend;
        backend.route("GET", "place/{id}", this::place);
        backend.route("POST", "checkin", this::checkin);
        backend.route("POST", "place/{id}/follow", this::follow);
        backend.route("DELETE", "place/{id}/follow", this::unfollow);
        backend.route("POST", "place/{id}/like", this::like);
        backend.route("DELETE", "place/{id}/like", this::unlike);
        backend.route("GET", "places/find_nearby", this::findNearby);
        backend.route("GET", "places/find_nearby/complementary_info", this::complementaryInfo);
        backend.route("GET", "places/find", this::find);
        backend.route("GET", "user/places/followed", this::followed);
        backend.route("GET", "user/places/liked", this::liked);
    }

    /** Places within this many meters of the device are near it. */
    static final double NEARBY = 50000;

    /** The place as PlaceFragment's header reads it, with the user's relation to it. */
    private Reply place(Request request) {
        Place place = mBackend.place(request.id("id"));
        if (place == null) {
            return Reply.empty(404);
        }
        JSONObject json = Backend.json("id", place.id, "name", place.name, "description",
                place.description == null ? JSONObject.NULL : place.description,
                "phone", place.phone, "latitude", place.latitude,
                "longitude", place.longitude, "city", place.city,
                "state", mBackend.state(place.stateId).optString("abbr"),
                "liked", request.user.liked.contains(place), "followed", request.user.followed.contains(place),
                "checkin", request.user.checkin == place);
        return Reply.json(json);
    }

    private Reply checkin(Request request) {
        Place place = mBackend.place(Long.parseLong(request.param("place_id")));
        if (place == null) {
            return Reply.empty(422);
        }
        request.user.checkin = place;
        request.user.checkinAt = Backend.now();
        mBackend.record(request.user, Backend.CHECKIN, Backend.json("place_id", place.id),
                "fez check-in em " + place.name);
        return Reply.empty(204);
    }

    private Reply follow(Request request) {
        request.user.followed.add(mBackend.place(request.id("id")));
        return Reply.empty(204);
    }

    private Reply unfollow(Request request) {
        request.user.followed.remove(mBackend.place(request.id("id")));
        return Reply.empty(204);
    }

    private Reply like(Request request) {
        request.user.liked.add(mBackend.place(request.id("id")));
        return Reply.empty(204);
    }

    private Reply unlike(Request request) {
        request.user.liked.remove(mBackend.place(request.id("id")));
        return Reply.empty(204);
    }

    /** The places near lat/lon, nearest first (CheckinFragment). */
    private Reply findNearby(Request request) {
        JSONArray places = new JSONArray();
        for (Place place : nearby(request)) {
            places.put(toJson(place));
        }
        return Reply.json(Backend.json("places", places));
    }

    /**
     * FindPlaceFragment's tabs: the places the user follows (with their activities), the places near lat/lon
     * with check-ins (most checked-in first) and with ranking points (most points first).
     */
    private Reply complementaryInfo(Request request) throws Exception {
        JSONArray follow = new JSONArray();
        for (Place place : request.user.followed) {
            follow.put(Backend.json("follow", toJson(place).put("activities_count", activities(place, 0))));
        }
        List<Place> nearby = nearby(request);
        JSONArray mostVisited = new JSONArray();
        for (Place place : sorted(nearby, p -> activities(p, Backend.CHECKIN))) {
            mostVisited.put(Backend.json("most_visited", Backend.json("place", toJson(place))));
        }
        JSONArray rank = new JSONArray();
        for (Place place : sorted(nearby, this::points)) {
            rank.put(Backend.json("rank", Backend.json("place", toJson(place))));
        }
        return Reply.json(Backend.json("most_visited", mostVisited, "rank", rank, "follow", follow));
    }

    /** The places whose name contains the search text, any case. */
    private Reply find(Request request) {
        String search = request.param("search").toLowerCase();
        JSONArray places = new JSONArray();
        for (Place place : mBackend.places) {
            if (place.name.toLowerCase().contains(search)) {
                places.put(toJson(place));
            }
        }
        return Reply.json(Backend.json("places", places));
    }

    /** The followed places with their activities (FollowsFragment, HomeFragment). */
    private Reply followed(Request request) throws Exception {
        JSONArray places = new JSONArray();
        for (Place place : request.user.followed) {
            places.put(toJson(place).put("activities_count", activities(place, 0)));
        }
        return Reply.json(places);
    }

    private Reply liked(Request request) {
        JSONArray places = new JSONArray();
        for (Place place : request.user.liked) {
            places.put(toJson(place));
        }
        return Reply.json(places);
    }

    private JSONObject toJson(Place place) {
        return Backend.json("id", place.id, "name", place.name, "city", place.city,
                "state", mBackend.state(place.stateId).optString("abbr"));
    }

    private List<Place> nearby(Request request) {
        double lat = Double.parseDouble(request.param("lat"));
        double lon = Double.parseDouble(request.param("lon"));
        List<Place> places = new ArrayList<>();
        for (Place place : mBackend.places) {
            if (distance(lat, lon, place.latitude, place.longitude) <= NEARBY) {
                places.add(place);
            }
        }
        places.sort((a, b) -> Double.compare(distance(lat, lon, a.latitude, a.longitude),
                distance(lat, lon, b.latitude, b.longitude)));
        return places;
    }

    /** The places whose score is above 0, highest first. */
    private List<Place> sorted(List<Place> places, ToIntFunction<Place> score) {
        List<Place> result = new ArrayList<>();
        for (Place place : places) {
            if (score.applyAsInt(place) > 0) {
                result.add(place);
            }
        }
        result.sort((a, b) -> score.applyAsInt(b) - score.applyAsInt(a));
        return result;
    }

    /** How many activities of that type (0: any) name the place. */
    private int activities(Place place, int type) {
        int count = 0;
        for (UserActivity activity : mBackend.activities) {
            if (activity.data.optLong("place_id") == place.id && (type == 0 || activity.type == type)) {
                count++;
            }
        }
        return count;
    }

    /** The place's ranking: the points of the activities that name it. */
    private int points(Place place) {
        int points = 0;
        for (UserActivity activity : mBackend.activities) {
            if (activity.data.optLong("place_id") == place.id) {
                points += activity.points;
            }
        }
        return points;
    }

    /** Meters between two coordinates (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
