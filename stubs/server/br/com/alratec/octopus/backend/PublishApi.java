package br.com.alratec.octopus.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * States, cities, publishing and the profile settings (PublishFragment, PublishListFragment, SettingsFragment).
 * A city's professionals are the users whose expertise cities (the [state, city] pairs the settings save) name it;
 * its places are those of places.json in it.
 */
public class PublishApi {

    private final Backend mBackend;

    public PublishApi(Backend backend) {
        mBackend = backend;
        backend.route("GET", "states", this::states);
        backend.route("GET", "cities", this::cities);
        backend.route("GET", "cities/{id}/users", this::users);
        backend.route("GET", "cities/{id}/places", this::places);
        backend.route("PUT", "user", this::edit);
        backend.route("POST", "user/picture", this::picture);
    }

    /** The states of the app's states file, [{id, name}]. */
    private Reply states(Request request) {
        JSONArray states = new JSONArray();
        for (int i = 0; i < mBackend.states().length(); i++) {
            JSONObject state = mBackend.states().optJSONObject(i);
            states.put(Backend.json("id", state.optInt("id"), "name", state.optString("name")));
        }
        return Reply.json(states);
    }

    /** The cities of a state, [{id, name}]. */
    private Reply cities(Request request) {
        JSONObject state = mBackend.state(Integer.parseInt(request.param("state")));
        return state == null ? Reply.empty(404) : Reply.json(state.optJSONArray("cities"));
    }

    /** Other users with the city among their expertise cities; caption "status place_name" tells their check-in. */
    private Reply users(Request request) throws Exception {
        JSONObject[] city = city(request.id("id"));
        JSONArray users = new JSONArray();
        for (User user : mBackend.users) {
            JSONArray pairs = new JSONArray(user.expertiseCities);
            for (int i = 0; i < pairs.length(); i++) {
                if (user != request.user && city != null
                        && pairs.getJSONArray(i).getString(0).equals(city[0].optString("name"))
                        && pairs.getJSONArray(i).getString(1).equals(city[1].optString("name"))) {
                    users.put(Backend.json("id", user.id, "image_url", user.imageUrl, "first_name", user.firstName,
                            "last_name", user.lastName, "status", user.checkin != null ? "in loco em" : "",
                            "place_name", user.checkin != null ? user.checkin.name : ""));
                    break;
                }
            }
        }
        return Reply.json(users);
    }

    /** The places of the city, [{id, name, description}]. */
    private Reply places(Request request) {
        JSONObject[] city = city(request.id("id"));
        JSONArray places = new JSONArray();
        for (Place place : mBackend.places) {
            if (city != null && place.stateId == city[0].optInt("id") && place.city.equals(city[1].optString("name"))) {
                places.put(Backend.json("id", place.id, "name", place.name, "description", place.description));
            }
        }
        return Reply.json(places);
    }

    /** {state, city} of the states file for a city id, or null. */
    private JSONObject[] city(long id) {
        for (int i = 0; i < mBackend.states().length(); i++) {
            JSONObject state = mBackend.states().optJSONObject(i);
            JSONArray cities = state.optJSONArray("cities");
            for (int j = 0; j < cities.length(); j++) {
                if (cities.optJSONObject(j).optLong("id") == id) {
                    return new JSONObject[] {state, cities.optJSONObject(j)};
                }
            }
        }
        return null;
    }

    /** A new password, or the profile: names (required), oab, about and the expertise cities JSON. */
    private Reply edit(Request request) throws Exception {
        User user = request.user;
        String password = request.param("password");
        if (password != null) {
            if (password.isEmpty()) {
                return Reply.empty(422);
            }
            user.password = password;
            return Reply.empty(204);
        }
        String firstName = request.param("first_name");
        String lastName = request.param("last_name");
        if (firstName == null || firstName.trim().isEmpty() || lastName == null || lastName.trim().isEmpty()) {
            return Reply.empty(422);
        }
        user.firstName = firstName;
        user.lastName = lastName;
        user.oab = request.param("oab") != null ? request.param("oab") : "";
        user.about = request.param("about") != null ? request.param("about") : "";
        if (request.param("expertise_cities") != null) {
            user.expertiseCities = new JSONArray(request.param("expertise_cities")).toString();
        }
        return Reply.empty(204);
    }

    /** The multipart field "picture" becomes the user's picture; answers its URL as text. */
    private Reply picture(Request request) {
        Request.Part part = request.file("picture");
        if (part == null) {
            return Reply.empty(422);
        }
        request.user.imageUrl = mBackend.saveImage(part);
        return Reply.text(request.user.imageUrl);
    }
}
