// Part of the stand-in for the app's backend server (not the real one): a small local server
// that answers the mobile-money SDK's REST calls from in-memory state, for development and tests.
package ie.valdenia.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Request wrapper, reply and error types, and small JSON helpers. */
final class Http {
    private Http() {}

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Builds an ordered JSON object from key/value pairs; null values are left out by Gson. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Money is always written with two decimals, e.g. 100000.00. */
    static BigDecimal money(BigDecimal v) {
        return v == null ? null : v.setScale(2, RoundingMode.HALF_UP);
    }

    /** A reply with a status other than 200, or with extra headers or a non-JSON body. */
    static final class Reply {
        final int status;
        final Object body;
        String contentType = "application/json;charset=UTF-8";
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, Object body) { this.status = status; this.body = body; }

        static Reply text(int status, String text) {
            Reply r = new Reply(status, text);
            r.contentType = "text/plain;charset=UTF-8";
            return r;
        }
    }

    /**
     * An error answered in one of the two body shapes the SDK's error mapper reads: the OAuth shape
     * {"error","error_description"} or the field-error shape {"errors":[{errorType,attributeName,message}]}.
     */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, Object> body;

        private ApiError(int status, Map<String, Object> body, String message) {
            super(message);
            this.status = status;
            this.body = body;
        }

        static ApiError oauth(int status, String error, String description) {
            return new ApiError(status, obj("error", error, "error_description", description), error + ": " + description);
        }

        static ApiError of(int status, String errorType, String attribute, String message) {
            List<Object> errors = new ArrayList<>();
            errors.add(obj("errorType", errorType, "attributeName", attribute, "message", message));
            return new ApiError(status, obj("errors", errors, "reason", message), errorType + ": " + message);
        }

        /** Adds the additionalInfo block (balance, fee, debit amount, recipient name...). */
        ApiError info(Map<String, Object> additionalInfo) {
            body.put("additionalInfo", additionalInfo);
            return this;
        }
    }

    static ApiError notFound(String attr, String msg) { return ApiError.of(404, "ENTITY_NOT_FOUND", attr, msg); }
    static ApiError empty(String attr) { return ApiError.of(400, "CANNOT_BE_EMPTY", attr, attr + " must not be empty"); }
    static ApiError badFormat(String attr, String msg) { return ApiError.of(400, "INVALID_FORMAT", attr, msg); }
    static ApiError notMatch(String attr, String msg) { return ApiError.of(400, "NOT_MATCH", attr, msg); }
    static ApiError duplicate(String attr, String msg) { return ApiError.of(409, "DUPLICATE", attr, msg); }
    static ApiError noUpdate(String attr, String msg) { return ApiError.of(400, "NO_UPDATE_POSSIBLE", attr, msg); }
    static ApiError expired(String attr, String msg) { return ApiError.of(400, "ENTITY_EXPIRED", attr, msg); }
    static ApiError illegal(String attr, String msg) { return ApiError.of(400, "ILLEGAL_OPERATION", attr, msg); }

    /** One incoming request, with lazily parsed form and JSON bodies. */
    static final class Req {
        final String method;
        final String path;
        final Headers headers;
        final byte[] body;
        final Map<String, String> query;
        final Map<String, String> vars = new HashMap<>();
        Model.Token token;
        Model.User user;
        private Map<String, String> form;
        private JsonObject json;

        Req(String method, String path, String rawQuery, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.query = parseUrlEncoded(rawQuery);
        }

        String header(String name) { return headers.getFirst(name); }
        String q(String name) { return query.get(name); }
        String var(String name) { return vars.get(name); }

        /** Form fields from a multipart/form-data or urlencoded body, plus the query string. */
        Map<String, String> form() {
            if (form == null) {
                form = new HashMap<>(query);
                String ct = header("Content-Type");
                if (ct != null && ct.toLowerCase().startsWith("multipart/")) form.putAll(parseMultipart(ct, body));
                else if (ct != null && ct.toLowerCase().startsWith("application/x-www-form-urlencoded"))
                    form.putAll(parseUrlEncoded(new String(body, StandardCharsets.UTF_8)));
            }
            return form;
        }

        /** The JSON body as an object; an empty body or a bare JSON string gives an empty object. */
        JsonObject json() {
            if (json == null) {
                json = new JsonObject();
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) {
                    try {
                        JsonElement e = JsonParser.parseString(text);
                        if (e.isJsonObject()) json = e.getAsJsonObject();
                    } catch (RuntimeException ex) {
                        throw ApiError.of(400, "INVALID_FORMAT", "body", "Malformed JSON body");
                    }
                }
            }
            return json;
        }

        String str(String key) {
            JsonElement e = json().get(key);
            if (e == null || e.isJsonNull()) return null;
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        String req(String key) {
            String v = str(key);
            if (v == null || v.trim().isEmpty()) throw empty(key);
            return v.trim();
        }

        BigDecimal dec(String key) {
            String v = str(key);
            if (v == null || v.trim().isEmpty()) return null;
            try {
                return new BigDecimal(v.trim());
            } catch (NumberFormatException ex) {
                throw badFormat(key, key + " is not a number");
            }
        }

        /** A positive amount, required. */
        BigDecimal amount(String key) {
            BigDecimal v = dec(key);
            if (v == null) throw empty(key);
            if (v.signum() <= 0) throw badFormat(key, key + " must be positive");
            return money(v);
        }

        boolean bool(String key) {
            JsonElement e = json().get(key);
            return e != null && e.isJsonPrimitive() && e.getAsBoolean();
        }

        /** A customFields object such as {"1":"abc","2":"x"}, sorted by index. */
        Map<String, String> fields(String key) {
            Map<String, String> out = new TreeMap<>();
            JsonElement e = json().get(key);
            if (e != null && e.isJsonObject())
                for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet())
                    if (!f.getValue().isJsonNull()) out.put(f.getKey(), f.getValue().getAsString());
            return out;
        }
    }

    static Map<String, String> parseUrlEncoded(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Parses multipart/form-data; each part's Content-Disposition name becomes the key. */
    static Map<String, String> parseMultipart(String contentType, byte[] body) {
        Map<String, String> out = new LinkedHashMap<>();
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return out;
        // ISO-8859-1 maps bytes 1:1 to chars, so splitting cannot corrupt UTF-8 values.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        for (String part : all.split(java.util.regex.Pattern.quote(delim))) {
            if (part.startsWith("--") || part.trim().isEmpty()) continue;
            int sep = part.indexOf("\r\n\r\n");
            int skip = 4;
            if (sep < 0) { sep = part.indexOf("\n\n"); skip = 2; }
            if (sep < 0) continue;
            String head = part.substring(0, sep);
            String value = part.substring(sep + skip);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            else if (value.endsWith("\n")) value = value.substring(0, value.length() - 1);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (m.find())
                out.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
