package br.com.alratec.octopus.backend;

import org.json.JSONObject;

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
    }

    /** The place as PlaceFragment's header reads it, with the user's relation to it. */
    private Reply place(Request request) {
        Place place = mBackend.place(request.id("id"));
        if (place == null) {
            return Reply.empty(404);
        }
        JSONObject json = Backend.json("id", place.id, "name", place.name, "description", place.description,
                "phone", place.phone, "address", place.address, "latitude", place.latitude,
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
}
