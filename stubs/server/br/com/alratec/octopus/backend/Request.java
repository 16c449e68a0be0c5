package br.com.alratec.octopus.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to /api/: method, path params, query and form params (repeated keys kept in order, as loopj sends
 * lists; keys like {@code recipient[][recipient_id]} as they are), headers, multipart parts and the user of the
 * session token.
 */
public class Request {

    /** An uploaded file of a multipart body. */
    public static class Part {
        public final String contentType;
        public final byte[] bytes;

        Part(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method;
    /** The raw path after /api/, without the query and a trailing slash. */
    public final String path;
    /** The user of the session token (routes that need one). */
    public User user;

    final Map<String, String> mPathParams = new HashMap<>();
    private final Map<String, List<String>> mParams = new LinkedHashMap<>();
    private final Map<String, Part> mFiles = new HashMap<>();
    private final Headers mHeaders;

    Request(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().substring("/api/".length());
        this.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        mHeaders = exchange.getRequestHeaders();
        addParams(exchange.getRequestURI().getRawQuery());
        byte[] body = Backend.readAll(exchange.getRequestBody());
        String type = header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addParams(new String(body, StandardCharsets.UTF_8));
        } else if (type != null && type.startsWith("multipart/form-data")) {
            addParts(body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        }
    }

    /** A path param of the route pattern, e.g. "id" of {@code user/{id}/profile}. */
    public String pathParam(String name) {
        return mPathParams.get(name);
    }

    /** A path param as a number. */
    public long id(String name) {
        return Long.parseLong(mPathParams.get(name));
    }

    /** The first value of a query, form or multipart text param, or null. */
    public String param(String name) {
        List<String> values = mParams.get(name);
        return values == null ? null : values.get(0);
    }

    /** All values of a param, in the order sent. */
    public List<String> params(String name) {
        List<String> values = mParams.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    public String header(String name) {
        return mHeaders.getFirst(name);
    }

    /** An uploaded file by its field name, or null. */
    public Part file(String name) {
        return mFiles.get(name);
    }

    /** The session token of {@code Authorization: Token <token>}, or null. */
    public String token() {
        String authorization = header("Authorization");
        return authorization != null && authorization.startsWith("Token ")
                ? authorization.substring("Token ".length()).trim() : null;
    }

    /** {user, password} of {@code Authorization: Basic ...}, or null. */
    public String[] basicAuth() {
        String authorization = header("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()),
                StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private void addParam(String name, String value) {
        List<String> values = mParams.get(name);
        if (values == null) {
            values = new ArrayList<>();
            mParams.put(name, values);
        }
        values.add(value);
    }

    private void addParams(String encoded) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            addParam(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
    }

    private void addParts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            int next = indexOf(body, delimiter, from);
            if (next < 0) {
                break;
            }
            // a part: CRLF, headers, CRLF CRLF, content, CRLF
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headerValue(headers, "name");
            String filename = headerValue(headers, "filename");
            if (filename == null) {
                addParam(name, new String(content, StandardCharsets.UTF_8));
            } else {
                String type = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        type = line.substring("content-type:".length()).trim();
                    }
                }
                mFiles.put(name, new Part(type, content));
            }
            start = next;
        }
    }

    private static String headerValue(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
