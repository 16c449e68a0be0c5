package br.com.alratec.octopus.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** What a handler answers: a status, maybe a body (JSON, bare text, bytes) and headers. */
public class Reply {

    int mStatus;
    private final String mType;
    private final byte[] mBody;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();

    private Reply(int status, String type, byte[] body) {
        mStatus = status;
        mType = type;
        mBody = body;
    }

    public static Reply json(JSONObject object) {
        return text("application/json; charset=utf-8", object.toString());
    }

    public static Reply json(JSONArray array) {
        return text("application/json; charset=utf-8", array.toString());
    }

    /** A bare text body (token, counts, URLs), status 200. */
    public static Reply text(String text) {
        return text("text/plain; charset=utf-8", text);
    }

    /** No body: 204, or an error status the app tells apart (401, 403, 412, 422...). */
    public static Reply empty(int status) {
        return new Reply(status, null, null);
    }

    public static Reply bytes(String type, byte[] body) {
        return new Reply(200, type, body);
    }

    private static Reply text(String type, String text) {
        return new Reply(200, type, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Another status for this body. */
    public Reply code(int status) {
        mStatus = status;
        return this;
    }

    public Reply header(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    void send(HttpExchange exchange) throws IOException {
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (mBody == null || mBody.length == 0) {
            exchange.sendResponseHeaders(mStatus, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", mType);
            exchange.sendResponseHeaders(mStatus, mBody.length);
            exchange.getResponseBody().write(mBody);
        }
        exchange.close();
    }
}
