/*
 * Part of the stand-in for the app's own backend (StubServer): LIDOM and league games placed around
 * the current time (state from start and length), standings computed from team records, manual
 * events, score pages and per-profile reminders.
 */
package net.beldario.tv.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class SportsRoutes extends Area {
    private static final long DAY = 86_400_000L, HALF_DAY = DAY / 2;

    SportsRoutes(StubServer s) { super(s); }

    @Override Object handle(Req r) {
        if (!r.path.startsWith("/api/sports/")) return null;
        JSONObject u = user(r);
        if (r.on("GET", "/api/sports/lidom/week")) return o("games", games("lidom", 7 * DAY, null));
        if (r.on("GET", "/api/sports/lidom/standings")) {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject t : list(league("lidom").optJSONArray("teams"))) {
                int w = t.optInt("w"), l = t.optInt("l");
                rows.add(o("logo", logo("lidom", t), "name", t.optString("name"), "wins", w, "losses", l,
                        "pct", String.format(Locale.US, "%.3f", w + l == 0 ? 0 : (double) w / (w + l)).replaceFirst("^0", "")));
            }
            rows.sort(Comparator.comparing(x -> x.optString("pct"), Comparator.reverseOrder()));
            return o("standings", rows);
        }
        if (r.on("GET", "/api/sports/lidom/game/*")) return score("lidom", r.arg(0));
        if (r.on("GET", "/api/sports/events/live") || r.on("GET", "/api/sports/events/upcoming")) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject e : st().events) {
                JSONObject ev = event(e);
                if (ev.optString("computed_status").equals(r.seg[4])) out.add(ev);
            }
            out.sort(Comparator.comparing(x -> x.optString("start_time")));
            return o("events", out);
        }
        if (r.on("GET", "/api/sports/league/*/today")) {
            String key = leagueKey(r.arg(0));
            List<JSONObject> all = games(key, Long.MAX_VALUE, null), today = new ArrayList<>(), results = new ArrayList<>(), next = new ArrayList<>();
            List<JSONObject> calendar = new ArrayList<>();
            Map<String, Integer> upcoming = new LinkedHashMap<>();
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            day.setTimeZone(TimeZone.getTimeZone("America/Santo_Domingo"));
            for (JSONObject g : all) {
                String state = g.optString("state");
                if (Math.abs(start(g) - now()) < HALF_DAY) today.add(g);
                // Results are games of earlier days, as the app counts days; the calendar is a series'.
                if (state.equals("finished") && !day.format(start(g)).equals(day.format(now()))) results.add(0, g);
                if (g.optJSONObject("series") != null) calendar.add(g);
                if (state.equals("upcoming")) {
                    next.add(g);
                    upcoming.merge(day.format(start(g)), 1, Integer::sum);
                }
            }
            List<JSONObject> days = new ArrayList<>();
            for (Map.Entry<String, Integer> e : upcoming.entrySet()) days.add(o("date", e.getKey(), "count", e.getValue()));
            List<JSONObject> series = new ArrayList<>();
            for (JSONObject se : list(league(key).optJSONArray("series")))
                series.add(o("name", se.optString("name"), "status", se.optString("status"),
                        "away", team(key, se.optInt("away"), null), "home", team(key, se.optInt("home"), null)));
            return o("league", league(key).optString("name"), "games", today, "results", results, "nextGames", next,
                    "calendar", calendar, "upcoming", days, "series", series);
        }
        if (r.on("GET", "/api/sports/league/*/standings")) {
            String key = leagueKey(r.arg(0));
            Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
            for (JSONObject t : list(league(key).optJSONArray("teams"))) {
                JSONObject row = o("logo", logo(key, t), "name", t.optString("name"), "w", t.optInt("w"), "l", t.optInt("l"));
                if (t.has("otl")) put(row, "otl", t.optInt("otl"), "pts", 2 * t.optInt("w") + t.optInt("otl"));
                groups.computeIfAbsent(t.optString("group", league(key).optString("name")), k -> new ArrayList<>()).add(row);
            }
            List<JSONObject> out = new ArrayList<>();
            for (Map.Entry<String, List<JSONObject>> g : groups.entrySet()) {
                g.getValue().sort(Comparator.comparingInt(x -> -x.optInt("pts", x.optInt("w"))));
                out.add(o("name", g.getKey(), "rows", g.getValue()));
            }
            return o("groups", out);
        }
        if (r.on("GET", "/api/sports/league/*/game/*")) return score(leagueKey(r.arg(0)), r.arg(1));
        if (r.on("GET", "/api/sports/reminders")) {
            List<JSONObject> out = new ArrayList<>();
            for (long id : State.set(st().reminders, profile(r, u, true).optInt("id"))) out.add(o("event_id", id));
            return o("reminders", out);
        }
        if (r.on("POST", "/api/sports/reminders") || r.on("DELETE", "/api/sports/reminders/*")) {
            int pid = profile(r, u, true).optInt("id");
            long id = r.method.equals("POST") ? r.body.optLong("eventId") : r.argLong(0);
            boolean known = false;
            for (JSONObject e : st().events) known |= e.optLong("id") == id;
            if (!known) throw notFound();
            if (r.method.equals("POST")) State.set(st().reminders, pid).add(id);
            else State.set(st().reminders, pid).remove(id);
            return o();
        }
        return null;
    }

    private JSONObject league(String key) { return st().seed.optJSONObject("leagues").optJSONObject(key); }

    private String leagueKey(String key) {
        if (key.equals("lidom") || league(key) == null) throw notFound();
        return key;
    }

    private static long start(JSONObject game) { return parseIso(game.optString("start")); }

    /** The league's games within range of now, sorted by start, as the app reads them. */
    private List<JSONObject> games(String key, long range, String except) {
        List<JSONObject> out = new ArrayList<>();
        long base = now() - now() % 60_000;
        for (JSONObject g : list(league(key).optJSONArray("games"))) {
            long start = base + g.optLong("start") * 60_000;
            if (Math.abs(start - now()) > range || String.valueOf(g.optInt("id")).equals(except)) continue;
            out.add(game(key, g, start));
        }
        out.sort(Comparator.comparing(x -> x.optString("start")));
        return out;
    }

    private JSONObject game(String key, JSONObject g, long start) {
        long end = start + g.optLong("len", 180) * 60_000;
        String state = now() < start ? "upcoming" : now() < end ? "live" : "finished";
        JSONArray score = "upcoming".equals(state) ? null : g.optJSONArray("score");
        List<JSONObject> chans = new ArrayList<>();
        for (JSONObject c : list(g.optJSONArray("channels"))) {
            JSONObject ch = st().channel(c.optString("id"));
            chans.add(put(pick(c, "id", "source", "probable", "note"), "name", ch == null ? c.optString("id") : ch.optString("name"),
                    "logo", s.url() + "/channels/" + MediaRoutes.enc(c.optString("id")) + "/logo"));
        }
        JSONObject out = o("start", iso(start), "state", state, "venue", g.optString("venue"), "channels", chans,
                "away", team(key, g.optInt("away"), score == null ? null : score.optInt(0)),
                "home", team(key, g.optInt("home"), score == null ? null : score.optInt(1)));
        boolean live = state.equals("live");
        if (key.equals("lidom")) return put(out, "gamePk", g.optInt("id"),
                "status", live ? "En vivo" : state.equals("finished") ? "Final" : "Programado",
                "inning", live ? g.opt("inning") : null, "inningHalf", live ? g.opt("half") : null);
        return put(out, "id", String.valueOf(g.optInt("id")), "league", league(key).optString("name"),
                "detail", live ? g.optString("detail", "En juego") : state.equals("finished") ? "Final" : "", "series", g.opt("series"));
    }

    private JSONObject team(String key, int id, Integer score) {
        for (JSONObject t : list(league(key).optJSONArray("teams")))
            if (t.optInt("id") == id) return o("id", id, "name", t.optString("name"), "short", t.optString("short", t.optString("name")),
                    "logo", logo(key, t), "score", score, "record", t.optInt("w") + "-" + t.optInt("l"));
        return o("id", id, "name", "", "score", score);
    }

    private String logo(String key, JSONObject team) { return img("team-" + key + "-" + team.optInt("id")); }

    /** One game as its list gives it, plus the league's other games of today. */
    private JSONObject score(String key, String id) {
        for (JSONObject g : games(key, Long.MAX_VALUE, null))
            if (id.equals(key.equals("lidom") ? String.valueOf(g.optInt("gamePk")) : g.optString("id")))
                return o("game", g, "others", games(key, HALF_DAY, id));
        throw notFound();
    }

    private JSONObject event(JSONObject e) {
        long start = now() - now() % 60_000 + e.optLong("start") * 60_000, end = start + e.optLong("len", 120) * 60_000;
        List<JSONObject> chans = new ArrayList<>();
        for (int i = 0; e.optJSONArray("channels") != null && i < e.optJSONArray("channels").length(); i++) {
            String id = e.optJSONArray("channels").optString(i);
            JSONObject ch = st().channel(id);
            chans.add(o("channel_id", id, "channel_name", ch == null ? id : ch.optString("name"),
                    "channel_logo", s.url() + "/channels/" + MediaRoutes.enc(id) + "/logo"));
        }
        JSONObject out = put(pick(e, "id", "league_name", "sport", "event_name", "source", "source_id"),
                "start_time", iso(start), "computed_status", now() < start ? "upcoming" : now() < end ? "live" : "finished", "channels", chans);
        for (String side : new String[]{"home", "away"}) if (e.has(side))
            put(out, side + "_team_name", e.optString(side), side + "_team_logo", img("team-" + e.optString(side).replace(' ', '-')));
        return out;
    }
}
