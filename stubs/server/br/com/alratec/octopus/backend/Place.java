package br.com.alratec.octopus.backend;

import org.json.JSONObject;

/** A courthouse of places.json; its city is named as in the app's states file (state id + city name). */
public class Place {

    public final long id;
    public final String name;
    /** Null for a place without one (place 10), sent as JSON null. */
    public final String description;
    public final String phone;
    public final int stateId;
    public final String city;
    public final double latitude;
    public final double longitude;

    Place(JSONObject place) {
        id = place.optLong("id");
        name = place.optString("name");
        description = place.isNull("description") ? null : place.optString("description");
        phone = place.optString("phone");
        stateId = place.optInt("state_id");
        city = place.optString("city");
        latitude = place.optDouble("latitude");
        longitude = place.optDouble("longitude");
    }
}
