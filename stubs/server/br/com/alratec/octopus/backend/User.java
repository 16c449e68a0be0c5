package br.com.alratec.octopus.backend;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A user of the backend; strings are never null ("" when unset). */
public class User {

    public final long id;
    public String firstName;
    public String lastName;
    public String email;
    public String password;
    public boolean confirmed = true;
    public boolean blocked;
    /** The sign-up PIN mailed for confirmation. */
    public String pin = "";
    public String oab = "";
    public String about = "";
    public String imageUrl = "";
    /** JSON text [["state","city"], ...] as the app's settings write it. */
    public String expertiseCities = "[]";
    public boolean hideTutorial;
    /** device_identifier -> device_name of the devices it logged in from. */
    public final Map<String, String> devices = new LinkedHashMap<>();
    /** device_identifier -> GCM token of the devices registered for push (POST devices). */
    public final Map<String, String> gcmTokens = new LinkedHashMap<>();
    public int points;
    /** Achievement id -> date it was awarded. */
    public final Map<Long, String> achievements = new LinkedHashMap<>();
    /** The place of the last check-in (null before any) and when it was made. */
    public Place checkin;
    public String checkinAt = "";
    public final Set<User> friends = new LinkedHashSet<>();
    /** Users who asked this one for friendship and wait for an answer. */
    public final Set<User> friendRequests = new LinkedHashSet<>();
    public final Set<Place> followed = new LinkedHashSet<>();
    public final Set<Place> liked = new LinkedHashSet<>();

    public User(long id, String firstName, String lastName, String email, String password) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
    }

    public String fullName() {
        return firstName + " " + lastName;
    }

    /** The user as many screens read it: id, names, picture and score. */
    public JSONObject toShortJson() {
        return Backend.json("id", id, "first_name", firstName, "last_name", lastName, "full_name", fullName(),
                "image_url", imageUrl, "thumb_url", imageUrl, "score", points);
    }
}
