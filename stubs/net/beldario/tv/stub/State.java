/*
 * Part of the stand-in for the app's own backend (StubServer): its in-memory data, seeded from
 * stubs/seed.json (users, plans, catalogue, sports, app version) plus what requests store (tokens,
 * devices, per-profile favourites, watchlist, progress, reminders, commands, orders, crash reports).
 * Tests may read or change the public fields; the server holds its lock while it answers.
 */
package net.beldario.tv.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class State {
    public final JSONObject seed;
    /** By username; each user keeps its "profiles" array, "expires_ms" and "adult_pin". */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> plans = new LinkedHashMap<>();
    public final List<JSONObject> channels, movies, series, events;
    public final Map<String, Token> tokens = new HashMap<>();
    /** Per username: device id → {name, platform}, oldest login first. */
    public final Map<String, LinkedHashMap<String, JSONObject>> devices = new HashMap<>();
    /** Per profile id: channel ids; "movie:ID"/"series:ID"; "movie:ID"/"episode:ID" → progress; event ids. */
    public final Map<Integer, Set<String>> favorites = new HashMap<>(), watchlist = new HashMap<>();
    public final Map<Integer, Map<String, JSONObject>> progress = new HashMap<>();
    public final Map<Integer, Set<Long>> reminders = new HashMap<>();
    /** Per profile id, or "adult:" + username for the adult PIN: {wrong tries in a row, time of the last one}. */
    final Map<Object, long[]> pinFails = new HashMap<>();
    /** Device id → last presence body (plus "user" and "at"). */
    public final Map<String, JSONObject> presence = new HashMap<>();
    /** "username|device id" → queued commands. */
    final Map<String, Deque<JSONObject>> commands = new HashMap<>();
    /** Order id → {order_id, username, plan_id, paid}; only a test sets paid. */
    public final Map<String, JSONObject> orders = new LinkedHashMap<>();
    public final List<JSONObject> crashReports = new ArrayList<>();
    /** The advertised version (versionName, versionCode, releaseNotes, mandatory, fileSize, sha256). */
    public final JSONObject app;
    public byte[] apk;
    int nextProfileId = 1000, seq;
    long nextCommandId = 1, nextOrder = 1;

    public static final class Token {
        public final JSONObject user;
        public final String device;
        /** The DEVICE_LIMIT_LOGOUT detail once the token was revoked. */
        public JSONObject revoked;
        Token(JSONObject user, String device) { this.user = user; this.device = device; }
    }

    State(String text) throws Exception {
        seed = new JSONObject(text);
        for (JSONObject p : Area.list(seed.getJSONArray("plans"))) plans.put(p.getInt("id"), p);
        for (JSONObject u : Area.list(seed.getJSONArray("users"))) {
            users.put(u.getString("username"), u);
            if (u.has("expires_days")) u.put("expires_ms", Area.now() + u.getLong("expires_days") * 86_400_000L);
            for (JSONObject p : Area.list(u.optJSONArray("profiles"))) nextProfileId = Math.max(nextProfileId, p.getInt("id") + 1);
        }
        channels = Area.list(seed.getJSONArray("channels"));
        movies = Area.list(seed.getJSONArray("movies"));
        series = Area.list(seed.getJSONArray("series"));
        events = Area.list(seed.getJSONArray("events"));
        app = seed.getJSONObject("app");
        // The update file: any bytes will do; its size and SHA-256 are the real ones.
        StringBuilder b = new StringBuilder();
        while (b.length() < 16_384) b.append("BELDARIO TV update ").append(app.optString("versionName")).append('\n');
        apk = b.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", x));
        app.put("fileSize", apk.length).put("sha256", hex.toString());
    }

    JSONObject plan(JSONObject user) {
        JSONObject p = plans.get(user.optInt("plan"));
        return p != null ? p : new JSONObject();
    }

    boolean expired(JSONObject user) { return user.has("expires_ms") && user.optLong("expires_ms") < Area.now(); }

    JSONObject user(String auth) {
        String t = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        Token k = t == null ? null : tokens.get(t);
        if (k == null) throw Area.fail(401, "error", "unauthorized");
        if (k.revoked != null) throw Area.fail(401, "code", "DEVICE_LIMIT_LOGOUT", "detail", k.revoked);
        return k.user;
    }

    /**
     * A new token bound to the device. When the user's distinct devices pass the plan's
     * maxDevices, the oldest device is dropped and its tokens are revoked.
     */
    String login(JSONObject user, String device, String name, String platform) {
        LinkedHashMap<String, JSONObject> ds = devices.computeIfAbsent(user.optString("username"), k -> new LinkedHashMap<>());
        ds.remove(device);
        ds.put(device, Area.o("name", name, "platform", platform));
        JSONObject plan = plan(user);
        int max = plan.optInt("maxDevices", 0);
        while (max > 0 && ds.size() > max) {
            String oldest = ds.keySet().iterator().next();
            ds.remove(oldest);
            JSONObject sup = seed.optJSONObject("support");
            JSONObject detail = Area.o("maxDevices", max, "plan", plan.optString("name"), "devices", ds.size(),
                    "deviceName", name, "platform", platform, "at", Area.iso(Area.now()),
                    "support", Area.o("reseller", false, "name", sup.optString("name"), "phone", sup.optString("phone")));
            for (Token t : tokens.values()) if (t.user == user && t.device.equals(oldest) && t.revoked == null) t.revoked = detail;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Token(user, device));
        return token;
    }

    JSONObject channel(String id) {
        for (JSONObject c : channels) if (c.optString("id").equals(id)) return c;
        return null;
    }

    JSONObject movie(long id) {
        for (JSONObject m : movies) if (m.optLong("id") == id) return m;
        return null;
    }

    JSONObject series(long id) {
        for (JSONObject m : series) if (m.optLong("id") == id) return m;
        return null;
    }

    /** Episodes of a series in order, each with its series_id, season_id and season_number set. */
    List<JSONObject> episodes(JSONObject sr) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject se : Area.list(sr.optJSONArray("seasons")))
            for (JSONObject e : Area.list(se.optJSONArray("episodes")))
                out.add(Area.put(e, "series_id", sr.optLong("id"), "season_id", se.optLong("id"), "season_number", se.optInt("season_number")));
        return out;
    }

    JSONObject episode(long id) {
        for (JSONObject sr : series) for (JSONObject e : episodes(sr)) if (e.optLong("id") == id) return e;
        return null;
    }

    /** The movie or episode a "movie"/"episode" type and id name, or null. */
    JSONObject playable(String type, long id) {
        return "movie".equals(type) ? movie(id) : "episode".equals(type) ? episode(id) : null;
    }

    Map<String, JSONObject> progress(int profileId) { return progress.computeIfAbsent(profileId, k -> new LinkedHashMap<>()); }

    static <T> Set<T> set(Map<Integer, Set<T>> m, int profileId) { return m.computeIfAbsent(profileId, k -> new LinkedHashSet<>()); }

    Deque<JSONObject> queue(String username, String device) {
        return commands.computeIfAbsent(username + "|" + device, k -> new ArrayDeque<>());
    }
}
