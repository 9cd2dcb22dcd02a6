/*
 * Part of the stand-in for the app's own backend (StubServer): live channels (paged, by category
 * or country), the programme guide placed around the current time, per-profile favourites and a
 * kids profile's allowed channels.
 */
package net.beldario.tv.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelRoutes extends Area {
    ChannelRoutes(StubServer s) { super(s); }

    @Override Object handle(Req r) {
        if (r.on("GET", "/api/channels")) {
            user(r);
            String cat = r.q.getOrDefault("category", "").trim().toLowerCase();
            String country = r.q.getOrDefault("country", "").trim();
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject c : st().channels) {
                JSONArray cats = c.optJSONArray("categories");
                String first = cats == null || cats.length() == 0 ? "" : cats.optString(0).trim().toLowerCase();
                if (!cat.isEmpty() && !cat.equals(first)) continue;
                if (!country.isEmpty() && !country.equalsIgnoreCase(c.optString("country"))) continue;
                all.add(channel(c));
            }
            int limit = Math.max(1, r.num("limit", 200)), page = Math.max(1, r.num("page", 1));
            int from = Math.min(all.size(), (page - 1) * limit);
            return o("channels", all.subList(from, Math.min(all.size(), from + limit)),
                    "pages", Math.max(1, (all.size() + limit - 1) / limit));
        }
        if (r.on("GET", "/api/guide")) {
            user(r);
            JSONObject map = new JSONObject();
            long base = now() - now() % 60_000;
            for (String id : r.q.getOrDefault("ids", "").split(",")) {
                JSONObject c = st().channel(id.trim());
                JSONArray epg = c == null ? null : c.optJSONArray("epg");
                if (epg == null) continue;
                JSONObject cur = null, next = null;
                for (int i = 0; i < epg.length(); i++) {
                    JSONArray e = epg.optJSONArray(i);
                    long start = base + e.optLong(1) * 60_000, stop = start + e.optLong(2) * 60_000;
                    JSONObject prog = o("title", e.optString(0), "start_time", iso(start), "stop_time", iso(stop));
                    if (start <= now() && now() < stop) cur = prog;
                    else if (start > now() && next == null) next = prog;
                }
                put(map, c.optString("id"), o("current", cur, "next", next));
            }
            return o("map", map);
        }
        if (r.on("GET", "/api/favorites")) {
            int pid = profile(r, user(r), true).optInt("id");
            List<JSONObject> out = new ArrayList<>();
            for (String id : State.set(st().favorites, pid)) out.add(o("channel_id", id));
            return o("favorites", out);
        }
        if (r.on("POST", "/api/favorites/*") || r.on("DELETE", "/api/favorites/*")) {
            int pid = profile(r, user(r), true).optInt("id");
            if (st().channel(r.arg(0)) == null) throw notFound();
            if (r.method.equals("POST")) State.set(st().favorites, pid).add(r.arg(0));
            else State.set(st().favorites, pid).remove(r.arg(0));
            return o();
        }
        if (r.on("GET", "/api/kids/channels")) {
            JSONObject p = profile(r, user(r), true);
            if (!p.optBoolean("is_kids")) throw fail(403, "error", "not a kids profile");
            JSONObject ks = p.optJSONObject("kids_settings");
            JSONArray ids = ks == null ? null : ks.optJSONArray("channels");
            return o("ids", ids == null ? new JSONArray() : ids, "sports", ks != null && ks.optBoolean("sports"),
                    "exit_pin", ks == null || ks.optBoolean("exit_pin", true));
        }
        return null;
    }

    /** The channel as the app reads it: the stream and logo URLs point at this server. */
    private JSONObject channel(JSONObject c) {
        JSONObject out = pick(c, "id", "name", "network", "country", "group_name", "categories", "description", "lineup_pos");
        boolean live = c.optBoolean("stream", true);
        put(out, "stream_count", live ? 1 : 0);
        if (live) put(out, "primary_stream", o("url", s.url() + "/streams/" + MediaRoutes.enc(c.optString("id")) + ".wav",
                "quality", c.optString("name").contains("4K") ? "4K" : "HD"));
        return out;
    }
}
