package br.com.alratec.octopus.backend;

import java.util.ArrayList;
import java.util.List;

/** The main screen and side menu: current place, devices for push, feedback (MainActivity, MenuFragment, FeedbackFragment). */
public class MainApi {

    private final Backend mBackend;
    /** The feedback texts received, as sent. */
    public final List<String> feedback = new ArrayList<>();

    public MainApi(Backend backend) {
        mBackend = backend;
        backend.route("GET", "user/checkin", this::checkin);
        backend.route("POST", "devices", this::device);
        backend.route("POST", "feedback", this::feedback);
    }

    /** The place of the user's last check-in, {"place": {id, name}}; {} before any. */
    private Reply checkin(Request request) {
        Place place = request.user.checkin;
        return Reply.json(Backend.json("place", place == null ? null : Backend.json("id", place.id, "name", place.name)));
    }

    /** Registers (or updates) the GCM token of one of the user's devices; pushes go to these tokens. */
    private Reply device(Request request) {
        request.user.gcmTokens.put(request.param("device_identifier"), request.param("gcm_token"));
        return Reply.empty(204);
    }

    private Reply feedback(Request request) {
        feedback.add(request.param("message"));
        Backend.log("feedback from " + request.user.email + ": " + request.param("message"));
        return Reply.empty(204);
    }
}
