package net.beldario.tv;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parental-Kids scoping: the set of channel ids this profile may see/play (server-resolved). */
final class Kids {
    private Kids() {}

    /** Cached allowed channel ids; null = not yet loaded or not a kids profile. */
    private static volatile Set<String> ids = null;
    /** Whether the Sports rail is allowed. */
    private static volatile boolean sports = false;
    /** Whether leaving the profile asks for the adult PIN; on unless its kids settings turn it off. */
    private static volatile boolean exitPin = true;
    /** Profile the cache belongs to, so a different kids profile reloads it. */
    private static volatile String forProfile = null;

    static boolean active(Session s) { return s != null && s.profileKids(); }

    /** Fetches and caches the kids allowlist for the active kids profile. Safe to call often. */
    static void load(Session s) {
        // Leaving a kids profile drops the cache, so the next kids profile loads fresh.
        if (!active(s)) { ids = null; forProfile = null; return; }
        // Reuses the cache only for the same profile id. A null id always refetches.
        if (ids != null && s.profileId() != null && s.profileId().equals(forProfile)) return;
        try {
            // Blocks the calling thread for the request.
            JSONObject o = Api.get("/api/kids/channels", s.token(), s.profileId());
            JSONArray arr = o.optJSONArray("ids");
            Set<String> set = new HashSet<>();
            for (int i = 0; arr != null && i < arr.length(); i++) set.add(arr.optString(i));
            ids = set;
            sports = o.optBoolean("sports");
            exitPin = o.optBoolean("exit_pin", true);
            forProfile = s.profileId();
        } catch (Exception e) {
            // Fail closed: no channels visible, no sports and the exit PIN on until the allowlist
            // is known, and the next load fetches again.
            ids = new HashSet<>();
            sports = false;
            exitPin = true;
            forProfile = null;
        }
    }

    /** True when this channel may be shown/played under the active profile. */
    static boolean allows(Session s, Channel c) {
        // Profiles that are not kids see every channel.
        if (!active(s)) return true;
        // Reads the volatile once, so the null check and the lookup use the same set.
        Set<String> set = ids;
        // Before load(), ids is null, so every channel is denied.
        return set != null && c != null && set.contains(c.id);
    }

    /** Whether the Sports rail is allowed for the active profile. */
    static boolean sportsAllowed() { return sports; }

    /** Whether leaving the active kids profile asks for the adult PIN. */
    static boolean exitPin() { return exitPin; }
}
