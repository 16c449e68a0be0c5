package br.com.alratec.octopus.backend;

import org.json.JSONObject;

/** A notification for one user (see Backend.notify); the app wants each only once. */
public class UserNotification {

    public final long id;
    public final User to;
    /** The whole text shown: "Ana Souza comentou seu post". */
    public final String description;
    public final String createdAt = Backend.now();
    /** The event string. */
    public final String data;
    public boolean delivered;

    UserNotification(long id, User to, String description, String data) {
        this.id = id;
        this.to = to;
        this.description = description;
        this.data = data;
    }

    /** As the notifications list reads it: id, description, created_at, data. */
    public JSONObject toJson() {
        return Backend.json("id", id, "description", description, "created_at", createdAt, "data", data);
    }
}
