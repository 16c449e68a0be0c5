package br.com.alratec.octopus.backend;

import org.json.JSONObject;

/** An entry of the activity log (see Backend.record). */
public class UserActivity {

    public final long id;
    public final User user;
    public final int type;
    public final JSONObject data;
    /** Follows the user's name: "fez check-in em ...". */
    public final String description;
    public final String createdAt = Backend.now();
    public final int points;

    UserActivity(long id, User user, int type, JSONObject data, String description, int points) {
        this.id = id;
        this.user = user;
        this.type = type;
        this.data = data;
        this.description = description;
        this.points = points;
    }

    /** The event string of this activity. */
    public String event() {
        return Backend.event(type, data);
    }

    /** As the activity lists read it: user_id, thumb_url, first_name, last_name, description, created_at, data. */
    public JSONObject toJson() {
        return Backend.json("id", id, "user_id", user.id, "thumb_url", user.imageUrl, "first_name", user.firstName,
                "last_name", user.lastName, "description", description, "created_at", createdAt, "data", event());
    }
}
