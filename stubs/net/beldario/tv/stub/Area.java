/*
 * Part of the stand-in for the app's own backend (StubServer): base of the route classes, one per
 * area, with the JSON, error and auth helpers they share.
 */
package net.beldario.tv.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class Area {
    final StubServer s;

    Area(StubServer s) { this.s = s; }

    /** The answer for the request (JSONObject, Raw), or null when the route is not this area's. */
    abstract Object handle(Req r) throws Exception;

    State st() { return s.state(); }

    String img(String name) { return s.url() + "/img/" + name + ".png"; }

    /** The signed-in user of the Bearer token; 401 otherwise. */
    JSONObject user(Req r) { return st().user(r.header("Authorization")); }

    /** The user's profile named by x-profile-id: null when absent and not required, 400/403 else. */
    JSONObject profile(Req r, JSONObject user, boolean required) {
        String h = r.header("x-profile-id");
        if (h == null || h.isEmpty()) {
            if (required) throw fail(400, "error", "x-profile-id required");
            return null;
        }
        for (JSONObject p : list(user.optJSONArray("profiles")))
            if (String.valueOf(p.optInt("id")).equals(h.trim())) return p;
        throw fail(403, "error", "profile not allowed");
    }

    static long now() { return System.currentTimeMillis(); }

    /** UTC, as "2025-01-05T20:00:00Z". */
    static String iso(long ms) { return utc().format(new Date(ms)); }

    static long parseIso(String s) {
        try { return utc().parse(s).getTime(); } catch (Exception e) { return 0; }
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static JSONObject o(Object... kv) { return put(new JSONObject(), kv); }

    /** Puts key/value pairs; null becomes JSON null and a collection a JSONArray. */
    @SuppressWarnings("rawtypes")
    static JSONObject put(JSONObject j, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) {
                Object v = kv[i + 1];
                j.put((String) kv[i], v == null ? JSONObject.NULL
                        : v instanceof Collection ? new JSONArray((Collection) v) : v);
            }
        } catch (Exception e) { throw new IllegalArgumentException(e); }
        return j;
    }

    /** A copy of the named keys that src has. */
    static JSONObject pick(JSONObject src, String... keys) {
        JSONObject j = new JSONObject();
        for (String k : keys) if (src.has(k)) put(j, k, src.opt(k));
        return j;
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    static Fail fail(int status, Object... kv) { return new Fail(status, o(kv)); }

    static Fail notFound() { return fail(404, "error", "not found"); }

    /** A non-2xx answer with its JSON body. */
    @SuppressWarnings("serial")
    static final class Fail extends RuntimeException {
        final int status;
        final JSONObject body;
        Fail(int status, JSONObject body) { super("HTTP " + status, null, false, false); this.status = status; this.body = body; }
    }

    /** A non-JSON answer (image, playlist, media, page). */
    static final class Raw {
        final int status;
        final String type;
        final byte[] bytes;
        Raw(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
    }
}
