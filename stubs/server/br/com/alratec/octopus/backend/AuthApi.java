package br.com.alratec.octopus.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-up, confirmation PIN, password reset, login (form, Facebook, Google), logout and the logged-in user
 * (LoginActivity, MenuFragment).
 */
public class AuthApi {

    private static final String FACEBOOK = "facebook@signin.example";
    private static final String GOOGLE = "googleplus@signin.example";

    private final Backend mBackend;

    public AuthApi(Backend backend) {
        mBackend = backend;
        backend.open("GET", "authentication", this::authentication);
        backend.open("POST", "users", this::signup);
        backend.open("GET", "user/{email}/confirm/{pin}", this::confirm);
        backend.open("POST", "user/{email}/reset_password", this::resetPassword);
        backend.route("GET", "user", this::user);
        backend.route("POST", "logout", this::logout);
    }

    /**
     * Basic auth (email, password), or with header From a social login (social id, that service's token):
     * a new token as text; 401 (challenge) without or with wrong credentials, 403 blocked, 412 not confirmed,
     * 204 for a social account with no user yet.
     */
    private Reply authentication(Request request) throws Exception {
        String[] credentials = request.basicAuth();
        if (credentials == null) {
            return challenge();
        }
        String from = request.header("From");
        User user;
        if (from == null) {
            user = mBackend.userByEmail(credentials[0]);
            if (user == null || !user.password.equals(credentials[1])) {
                return challenge();
            }
        } else {
            String email = socialEmail(from, credentials[0], credentials[1]);
            if (email == null) {
                return challenge();
            }
            user = mBackend.userByEmail(email);
            if (user == null) {
                return Reply.empty(204);
            }
        }
        if (user.blocked) {
            return Reply.empty(403);
        }
        if (!user.confirmed) {
            return Reply.empty(412);
        }
        user.devices.put(request.param("device_identifier"), request.param("device_name"));
        return Reply.text(mBackend.newToken(user));
    }

    private static Reply challenge() {
        return Reply.empty(401).header("WWW-Authenticate", "Basic realm=\"api\"");
    }

    /** The email of the stand-in account whose token this is, or null. */
    private static String socialEmail(String from, String id, String token) throws Exception {
        JSONObject accounts = new JSONObject(Backend.file("stubs/accounts.json"));
        boolean facebook = from.equals(FACEBOOK);
        if (!facebook && !from.equals(GOOGLE)) {
            return null;
        }
        JSONArray list = accounts.getJSONArray(facebook ? "facebook" : "google");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            if (account.getString("id").equals(id)
                    && token.equals((facebook ? "fb-token-" : "gp-token-") + id)) {
                return account.getString(facebook ? "email" : "account");
            }
        }
        return null;
    }

    /** POST users: a form sign-up (send_pin=1) waits for its mailed PIN; a social one is confirmed at once. */
    private Reply signup(Request request) {
        String firstName = request.param("first_name");
        String lastName = request.param("last_name");
        String email = request.param("email");
        String password = request.param("password");
        if (empty(firstName) || empty(lastName) || empty(email) || empty(password)
                || mBackend.userByEmail(email) != null) {
            return Reply.empty(422);
        }
        User user = mBackend.addUser(firstName, lastName, email, password);
        if (request.param("photo_url") != null) {
            user.imageUrl = request.param("photo_url");
        }
        if ("1".equals(request.param("send_pin"))) {
            user.confirmed = false;
            user.pin = String.format("%04d", mBackend.random.nextInt(10000));
            mBackend.mail(email, "Confirme sua conta",
                    "Olá, " + firstName + "!\nSeu PIN de confirmação é " + user.pin + ".");
        }
        return Reply.json(user.toShortJson()).code(201);
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private Reply confirm(Request request) {
        User user = mBackend.userByEmail(request.pathParam("email"));
        if (user == null) {
            return Reply.empty(404);
        }
        if (!user.pin.equals(request.pathParam("pin"))) {
            return Reply.empty(422);
        }
        user.confirmed = true;
        return Reply.empty(200);
    }

    private Reply resetPassword(Request request) {
        User user = mBackend.userByEmail(request.pathParam("email"));
        if (user == null) {
            return Reply.empty(422);
        }
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(mBackend.random.nextInt(31)));
        }
        user.password = password.toString();
        mBackend.mail(user.email, "Sua nova senha",
                "Olá, " + user.firstName + "!\nSua nova senha é " + user.password + ".");
        return Reply.empty(200);
    }

    private Reply user(Request request) {
        User user = request.user;
        return Reply.json(Backend.json("id", user.id, "first_name", user.firstName, "last_name", user.lastName,
                "oab", user.oab, "expertise_cities", user.expertiseCities, "about", user.about,
                "email", user.email, "image_url", user.imageUrl, "hide_tutorial", user.hideTutorial));
    }

    private Reply logout(Request request) {
        mBackend.tokens.remove(request.token());
        request.user.devices.remove(request.param("device_identifier"));
        request.user.gcmTokens.remove(request.param("device_identifier"));
        return Reply.empty(200);
    }
}
