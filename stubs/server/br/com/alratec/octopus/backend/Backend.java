package br.com.alratec.octopus.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A replacement for the app's backend, which can't be had: a plain Java HTTP server on 127.0.0.1 (a free port)
 * with an in-memory store, answering what the app's screens send to {@code /api/} and answering what they parse.
 * {@link #start()} runs it in-process and points the app's OctopusApiClient at it (system property
 * {@code octopus.api}). Each area of the API is a class that registers its routes in its constructor
 * ({@link AuthApi} is the pattern); the constructor below creates them all.
 *
 * <p>Data files: {@code places.json} and {@code achievements.json} beside this class (class path), the stand-in
 * Facebook and Google accounts {@code stubs/accounts.json} and the app's own {@code src/main/assets/states.json}
 * (both read by path from the working directory, the project root).
 *
 * <p>Rules. Every action an area handles is recorded with {@link #record}: an activity in the log, shown to
 * others (friends' and last activities, profile). Its actor gets {@link #POINTS}[type] points (the score and the
 * ranking are these points; a place's ranking sums the points of activities whose data names that place).
 * After each record the actor's count of activities of that type is checked against achievements.json
 * (event name = {@link #EVENTS}[type], count): reaching a count awards that achievement once, which is itself an
 * achievement activity (with its points) and a notification to its owner. The area also calls {@link #notify}
 * for the person an action concerns (the author of a commented or liked post, the one asked or accepted as a
 * friend, the one recommended); each notification goes to the push outbox too. Mail the backend would send goes
 * to the {@link #outbox} and the log.
 *
 * <p>Event types (the app's Event: {@code data} of an activity or notification is the string
 * {@code {"type":<type>,"data":{...}}}):
 * 1 post {post_id, place_id}; 2 comment {post_id, comment_id}; 3 like {post_id}; 4 check-in {place_id};
 * 5 friend request {user_id} (opens invites); 6 friend {friend_id}; 7 recommendation received {user_id}
 * (opens one's own recommendations); 8 recommendation {user_id} (the recommended); 9 achievement
 * {achievement_id, user_id}; 10 notice {title, message}.
 */
public class Backend {

    public static final int POST = 1, COMMENT = 2, LIKE = 3, CHECKIN = 4, FRIEND_REQUEST = 5, FRIEND = 6,
            RECOMMENDATION_RECEIVED = 7, RECOMMENDATION = 8, ACHIEVEMENT = 9, NOTICE = 10;

    /** Event names by type, as achievements.json names them. */
    public static final String[] EVENTS = {"", "post", "comment", "like", "checkin", "friend_request", "friend",
            "recommendation_received", "recommendation", "achievement", "notice"};

    /** Points the actor of an activity gets, by type. */
    public static final int[] POINTS = {0, 5, 2, 1, 10, 0, 5, 0, 10, 20, 0};

    /** Answers one request; see {@link Request} and {@link Reply}. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public final List<User> users = new ArrayList<>();
    /** Session token -> user. */
    public final Map<String, User> tokens = new HashMap<>();
    public final List<Place> places = new ArrayList<>();
    /** The achievement rules: {id, name, description, event, count}. */
    public final JSONArray achievements;
    public final List<UserActivity> activities = new ArrayList<>();
    public final List<UserNotification> notifications = new ArrayList<>();
    public final List<Mail> outbox = new ArrayList<>();
    public final List<Push> pushes = new ArrayList<>();
    public final Random random = new Random();
    /** A slow network for tests: a request for this path (after /api/) waits until {@link #hold} opens. */
    public volatile String holdPath;
    public volatile CountDownLatch hold = new CountDownLatch(0);
    /** Requests waiting on {@link #hold} now. */
    public final AtomicInteger held = new AtomicInteger();

    public final AuthApi auth;
    public final MainApi main;
    public final HomeApi home;
    public final PlacesApi placesApi;
    public final PeopleApi people;
    public final RankingApi ranking;
    public final MessagesApi messages;
    public final PublishApi publish;
    public final PostsApi posts;

    private final HttpServer mServer;
    private final List<Route> mRoutes = new ArrayList<>();
    private final Map<String, Reply> mImages = new HashMap<>();
    private JSONArray mStates;

    private Backend() throws IOException, JSONException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/api/", this::handle);
        mServer.createContext("/images/", this::image);
        JSONArray places = new JSONArray(resource("places.json"));
        for (int i = 0; i < places.length(); i++) {
            this.places.add(new Place(places.getJSONObject(i)));
        }
        achievements = new JSONArray(resource("achievements.json"));

        auth = new AuthApi(this);
        main = new MainApi(this);
        home = new HomeApi(this);
        placesApi = new PlacesApi(this);
        people = new PeopleApi(this);
        ranking = new RankingApi(this);
        messages = new MessagesApi(this);
        publish = new PublishApi(this);
        posts = new PostsApi(this);
    }

    /** Starts a new backend and sets {@code octopus.api} to it. */
    public static Backend start() {
        try {
            Backend backend = new Backend();
            backend.mServer.start();
            System.setProperty("octopus.api", backend.url(""));
            log("listening at " + backend.url(""));
            return backend;
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        hold.countDown();
        mServer.stop(0);
    }

    /** The absolute URL of a path after /api/. */
    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/" + path;
    }

    /** Adds a route that needs {@code Authorization: Token <token>}; pattern like {@code user/{id}/profile}. */
    public void route(String method, String pattern, Handler handler) {
        mRoutes.add(new Route(method, pattern, handler, false));
    }

    /** Adds a route open to anyone. */
    public void open(String method, String pattern, Handler handler) {
        mRoutes.add(new Route(method, pattern, handler, true));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Request request = null;
        if (exchange.getRequestURI().getPath().equals("/api/" + holdPath)) {
            held.incrementAndGet();
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            held.decrementAndGet();
        }
        try {
            request = new Request(exchange);
            reply = dispatch(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(e.toString()).code(500);
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.mStatus
                + (request != null && request.user != null ? " (" + request.user.email + ")" : ""));
        reply.send(exchange);
    }

    private Reply dispatch(Request request) throws Exception {
        for (Route route : mRoutes) {
            if (route.matches(request)) {
                if (!route.mOpen) {
                    request.user = tokens.get(request.token());
                    if (request.user == null) {
                        return Reply.empty(401);
                    }
                }
                return route.mHandler.handle(request);
            }
        }
        return Reply.empty(404);
    }

    private static class Route {
        final String mMethod;
        final String[] mSegments;
        final Handler mHandler;
        final boolean mOpen;

        Route(String method, String pattern, Handler handler, boolean open) {
            mMethod = method;
            mSegments = pattern.split("/");
            mHandler = handler;
            mOpen = open;
        }

        /** Fills the request's path params when the method and path match. */
        boolean matches(Request request) throws IOException {
            String[] segments = request.path.split("/");
            if (!mMethod.equals(request.method) || segments.length != mSegments.length) {
                return false;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < segments.length; i++) {
                String segment = java.net.URLDecoder.decode(segments[i], "UTF-8");
                if (mSegments[i].startsWith("{")) {
                    params.put(mSegments[i].substring(1, mSegments[i].length() - 1), segment);
                } else if (!mSegments[i].equals(segment)) {
                    return false;
                }
            }
            request.mPathParams.putAll(params);
            return true;
        }
    }

    // ---- users and sessions ----

    /** Test hook and sign-up: a new confirmed user. */
    public User addUser(String firstName, String lastName, String email, String password) {
        User user = new User(users.size() + 1, firstName, lastName, email, password);
        users.add(user);
        return user;
    }

    public void block(User user) {
        user.blocked = true;
    }

    public User user(long id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    public User userByEmail(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /** A new session token for the user (the login answer; tests may put it in the app's prefs). */
    public String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    // ---- places, states and cities ----

    public Place place(long id) {
        for (Place place : places) {
            if (place.id == id) {
                return place;
            }
        }
        return null;
    }

    /** The app's states file: [{id, name, abbr, cities: [{id, name}]}]. */
    public JSONArray states() {
        if (mStates == null) {
            try {
                mStates = new JSONArray(file("src/main/assets/states.json"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return mStates;
    }

    public JSONObject state(int id) {
        JSONArray states = states();
        for (int i = 0; i < states.length(); i++) {
            if (states.optJSONObject(i).optInt("id") == id) {
                return states.optJSONObject(i);
            }
        }
        return null;
    }

    // ---- activities, points, achievements, notifications ----

    /** Logs an activity of the actor, gives its points and awards the achievements it reaches. */
    public UserActivity record(User actor, int type, JSONObject data, String description) {
        UserActivity activity = new UserActivity(activities.size() + 1, actor, type, data, description,
                POINTS[type]);
        activities.add(activity);
        actor.points += activity.points;
        log("activity: " + actor.fullName() + " " + description + " " + activity.event() + " +"
                + activity.points);
        int count = 0;
        for (UserActivity a : activities) {
            if (a.user == actor && a.type == type) {
                count++;
            }
        }
        for (int i = 0; i < achievements.length(); i++) {
            JSONObject rule = achievements.optJSONObject(i);
            long id = rule.optLong("id");
            if (EVENTS[type].equals(rule.optString("event")) && count >= rule.optInt("count")
                    && !actor.achievements.containsKey(id)) {
                actor.achievements.put(id, now());
                JSONObject award = json("achievement_id", id, "user_id", actor.id);
                record(actor, ACHIEVEMENT, award, "conquistou a medalha " + rule.optString("name"));
                notify(actor, ACHIEVEMENT, award, "Você conquistou a medalha " + rule.optString("name") + ".");
            }
        }
        return activity;
    }

    /** A notification for {@code to} (GET user/notifications), also sent to the push outbox. */
    public UserNotification notify(User to, int type, JSONObject data, String description) {
        UserNotification notification = new UserNotification(notifications.size() + 1, to, description,
                event(type, data));
        notifications.add(notification);
        push(to, json("title", "Octopus", "message", description, "data", notification.data));
        return notification;
    }

    /** What a push would carry, once per device the user registered for push (GCM data: string values). */
    public void push(User to, JSONObject payload) {
        for (String gcmToken : to.gcmTokens.values()) {
            pushes.add(new Push(to, gcmToken, payload));
            log("push to " + to.email + " (" + gcmToken + "): " + payload);
        }
    }

    /** The event string the app's Event.parse reads: {"type":..,"data":{..}}. */
    public static String event(int type, JSONObject data) {
        return json("type", type, "data", data).toString();
    }

    // ---- mail ----

    public static class Mail {
        public final String to;
        public final String subject;
        public final String body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    public static class Push {
        public final User to;
        public final String gcmToken;
        public final JSONObject payload;

        Push(User to, String gcmToken, JSONObject payload) {
            this.to = to;
            this.gcmToken = gcmToken;
            this.payload = payload;
        }
    }

    public void mail(String to, String subject, String body) {
        outbox.add(new Mail(to, subject, body));
        log("mail to " + to + ": " + subject + "\n" + body);
    }

    /** Test hook: the last mail sent to an address, or null. */
    public Mail lastMail(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to.equalsIgnoreCase(to)) {
                return outbox.get(i);
            }
        }
        return null;
    }

    // ---- uploaded images ----

    /** Keeps an uploaded image and gives the absolute URL it is served at. */
    public String saveImage(Request.Part part) {
        String name = (mImages.size() + 1) + (part.contentType.contains("png") ? ".png" : ".jpg");
        mImages.put(name, Reply.bytes(part.contentType, part.bytes));
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/images/" + name;
    }

    private void image(HttpExchange exchange) throws IOException {
        Reply image = mImages.get(exchange.getRequestURI().getPath().substring("/images/".length()));
        (image != null ? image : Reply.empty(404)).send(exchange);
    }

    // ---- small helpers ----

    /** A JSON object from key, value pairs (a null value leaves the key out). */
    public static JSONObject json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The date format the app parses (created_at). */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    public static void log(String message) {
        System.out.println("[backend] " + message);
    }

    /** A file by path from the working directory (the project root). */
    static String file(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static String resource(String name) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
