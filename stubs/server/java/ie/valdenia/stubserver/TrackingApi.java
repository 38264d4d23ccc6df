// Part of the stand-in for the app's backend server (not the real one): the two collectors the app
// reports to besides its own backend - the location tracking server of com.taltero.sdk (under
// /radar, the manifest's com.taltero.sdk.BASE_URL) and the analytics collector Segment sends to
// (under /segment, the app's segment_api_url).
package ie.valdenia.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ie.valdenia.stubserver.Http.ApiError;
import ie.valdenia.stubserver.Http.Req;
import ie.valdenia.stubserver.Model.Agent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import static ie.valdenia.stubserver.Http.obj;
import static ie.valdenia.stubserver.MoneyServer.Auth.NONE;

public final class TrackingApi {

    /** A tracked location within this many metres of a cash agent is inside that agent's geofence. */
    static final double AGENT_GEOFENCE_METRES = 200;

    /** The Google Analytics property the analytics settings hand to the app's integration. */
    static final String GA_TRACKING_ID = "UA-00000000-1";

    private final Store st;

    /** Each tracked device's user, by device id: its last location and the agent geofence it is in. */
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();

    /** Every event a device's locations caused, by device id, oldest first. */
    private final Map<String, List<Map<String, Object>>> events = new LinkedHashMap<>();

    /** Every analytics message received, by write key, in the order received. */
    private final Map<String, List<JsonObject>> messages = new LinkedHashMap<>();

    TrackingApi(Store st) { this.st = st; }

    void register(MoneyServer s) {
        s.route("POST", "/radar/v1/track", NONE, this::track);
        s.route("GET", "/segment/v1/projects/{writeKey}/settings", NONE, this::settings);
        s.route("POST", "/segment/v1/import", NONE, this::importBatch);
    }

    // ---------------------------------------------------------------- test API

    /** The device's tracked user (deviceId, latitude, longitude, geofence...), or null. */
    public Map<String, Object> trackedUser(String deviceId) {
        synchronized (st) { return users.containsKey(deviceId) ? new LinkedHashMap<>(users.get(deviceId)) : null; }
    }

    /** The event types a device's locations caused, oldest first. */
    public List<String> trackEvents(String deviceId) {
        synchronized (st) {
            List<String> types = new ArrayList<>();
            for (Map<String, Object> e : events.getOrDefault(deviceId, List.of())) types.add((String) e.get("type"));
            return types;
        }
    }

    /** The analytics messages received for a write key (Segment's JSON: type, event, name, properties...). */
    public List<JsonObject> analytics(String writeKey) {
        synchronized (st) { return new ArrayList<>(messages.getOrDefault(writeKey, List.of())); }
    }

    // ---------------------------------------------------------------- location tracking

    /**
     * Keeps the device's last location and answers with its user and the events this location
     * caused: entering the geofence of the nearest cash agent within reach, or leaving the one the
     * device was in.
     */
    private Object track(Req r) {
        String deviceId = r.req("deviceId");
        double lat = number(r, "latitude", -90, 90);
        double lon = number(r, "longitude", -180, 180);
        Map<String, Object> user = users.get(deviceId);
        if (user == null) {
            user = obj("_id", UUID.randomUUID().toString(), "deviceId", deviceId);
            users.put(deviceId, user);
        }
        Agent near = null;
        double nearest = AGENT_GEOFENCE_METRES;
        for (Agent g : st.cfg.cashAgents) {
            double d = metres(lat, lon, g.latitude, g.longitude);
            if (d <= nearest) {
                nearest = d;
                near = g;
            }
        }
        String was = (String) user.get("cashAgentId");
        String now = near == null ? null : near.cashAgentId;
        List<Map<String, Object>> caused = new ArrayList<>();
        if (was != null && !was.equals(now)) caused.add(event("user.exited_geofence", was));
        if (now != null && !now.equals(was)) caused.add(event("user.entered_geofence", now));
        user.put("latitude", lat);
        user.put("longitude", lon);
        user.put("accuracy", r.dec("accuracy"));
        user.put("foreground", r.bool("foreground"));
        user.put("stopped", r.bool("stopped"));
        user.put("updatedAt", Store.iso(st.now()));
        if (now == null) user.remove("cashAgentId");
        else user.put("cashAgentId", now);
        events.computeIfAbsent(deviceId, k -> new ArrayList<>()).addAll(caused);
        return obj("meta", obj("code", 200), "user", new LinkedHashMap<>(user), "events", caused);
    }

    private Map<String, Object> event(String type, String cashAgentId) {
        Agent g = st.cfg.cashAgents.stream().filter(a -> a.cashAgentId.equals(cashAgentId)).findFirst().orElseThrow();
        return obj("_id", UUID.randomUUID().toString(), "type", type, "createdAt", Store.iso(st.now()),
                "geofence", obj("tag", "cash_agent", "externalId", g.cashAgentId, "description", g.name));
    }

    private static double number(Req r, String key, double min, double max) {
        java.math.BigDecimal v = r.dec(key);
        if (v == null) throw Http.empty(key);
        if (v.doubleValue() < min || v.doubleValue() > max) throw Http.badFormat(key, key + " is out of range");
        return v.doubleValue();
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- analytics

    /**
     * A project's settings: its own uploads ("Segment.io") and Google Analytics are enabled, so the
     * client creates those two integrations and no other.
     */
    private Object settings(Req r) {
        String writeKey = r.var("writeKey");
        // Every write key gets the same two integrations here, known or not, with only apiKey
        // echoing the key. Segment's own settings service instead answers with the integrations
        // configured for that project.
        Map<String, Object> integrations = obj(
                "Segment.io", obj("apiKey", writeKey),
                "Google Analytics", obj("mobileTrackingId", GA_TRACKING_ID, "anonymizeIp", false,
                        "reportUncaughtExceptions", false));
        return obj("integrations", integrations, "plan", obj("track", obj()));
    }

    /** A batch of messages, authenticated by the project's write key (Basic, the key as user name). */
    private Object importBatch(Req r) {
        String writeKey = writeKey(r.header("Authorization"));
        if (writeKey == null) throw ApiError.oauth(401, "unauthorized", "A write key is required");
        byte[] body = r.body;
        if ("gzip".equalsIgnoreCase(r.header("Content-Encoding"))) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        JsonElement json;
        try {
            json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw Http.badFormat("batch", "Malformed JSON body");
        }
        if (!json.isJsonObject() || !json.getAsJsonObject().has("batch") || !json.getAsJsonObject().get("batch").isJsonArray())
            throw Http.badFormat("batch", "A batch array is required");
        List<JsonObject> received = messages.computeIfAbsent(writeKey, k -> new ArrayList<>());
        for (JsonElement m : json.getAsJsonObject().getAsJsonArray("batch"))
            if (m.isJsonObject()) received.add(m.getAsJsonObject());
        return obj("success", true);
    }

    private static String writeKey(String authorization) {
        if (authorization == null || !authorization.trim().regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String user = new String(Base64.getDecoder().decode(authorization.trim().substring(6).trim()), StandardCharsets.UTF_8);
            int colon = user.indexOf(':');
            String key = colon < 0 ? user : user.substring(0, colon);
            return key.isEmpty() ? null : key;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
