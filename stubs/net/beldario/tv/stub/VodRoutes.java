/*
 * Part of the stand-in for the app's own backend (StubServer): the on-demand catalogue (home rails,
 * movie/series/anime lists, detail, seasons, episodes, trailer, search, person credits, kids rails)
 * and the per-profile watchlist, playback sources and progress (continue watching, resume).
 */
package net.beldario.tv.stub;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class VodRoutes extends Area {
    VodRoutes(StubServer s) { super(s); }

    @Override Object handle(Req r) throws Exception {
        if (!r.path.startsWith("/api/vod/")) return null;
        JSONObject u = user(r);
        if (r.on("POST", "/api/vod/progress")) return saveProgress(r, profile(r, u, true).optInt("id"));
        JSONObject prof = profile(r, u, r.seg[3].startsWith("watchlist") || r.seg[3].startsWith("continue") || r.seg[3].startsWith("kids"));
        int pid = prof == null ? 0 : prof.optInt("id");
        if (r.on("GET", "/api/vod/home")) {
            List<JSONObject> all = visible(prof, st().movies, false), series = new ArrayList<>(), anime = new ArrayList<>();
            for (JSONObject x : visible(prof, st().series, true)) (x.optString("media_type").equals("anime") ? anime : series).add(x);
            List<JSONObject> movies = new ArrayList<>(all);
            all.addAll(series);
            all.addAll(anime);
            all.sort(Comparator.comparingDouble(x -> -x.optDouble("rating", 0)));
            movies.sort(Comparator.comparing(x -> x.optString("release_date", ""), Comparator.reverseOrder()));
            List<JSONObject> rails = new ArrayList<>();
            rail(rails, "trending", "Tendencias", all.subList(0, Math.min(20, all.size())));
            rail(rails, "movies", "Películas", movies);
            rail(rails, "series", "Series", series);
            rail(rails, "anime", "Anime", anime);
            return o("rails", rails);
        }
        if (r.on("GET", "/api/vod/movies") || r.on("GET", "/api/vod/series") || r.on("GET", "/api/vod/anime")) {
            boolean isMovie = r.seg[3].equals("movies"), isAnime = r.seg[3].equals("anime");
            String genre = r.q.getOrDefault("genre", "");
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject x : visible(prof, isMovie ? st().movies : st().series, !isMovie))
                if ((isMovie || isAnime == x.optString("media_type").equals("anime"))
                        && (genre.isEmpty() || String.valueOf(x.optJSONArray("genres")).contains("\"" + genre + "\""))) all.add(x);
            int limit = Math.max(1, r.num("limit", 40)), page = Math.max(1, r.num("page", 1));
            int from = Math.min(all.size(), (page - 1) * limit);
            return o(isMovie ? "movies" : "series", all.subList(from, Math.min(all.size(), from + limit)), "total", all.size());
        }
        if (r.on("GET", "/api/vod/watchlist")) {
            List<JSONObject> items = new ArrayList<>();
            for (String key : State.set(st().watchlist, pid)) {
                String[] k = key.split(":");
                JSONObject x = k[0].equals("movie") ? st().movie(Long.parseLong(k[1])) : st().series(Long.parseLong(k[1]));
                items.add(put(vod(x, !k[0].equals("movie")), "content_type", k[0], "content_id", x.optLong("id")));
            }
            return o("items", items);
        }
        if (r.on("POST", "/api/vod/watchlist/*/*") || r.on("DELETE", "/api/vod/watchlist/*/*")) {
            boolean movie = r.arg(0).equals("movie");
            if (!movie && !r.arg(0).equals("series")) throw notFound();
            if ((movie ? st().movie(r.argLong(1)) : st().series(r.argLong(1))) == null) throw notFound();
            String key = r.arg(0) + ":" + r.argLong(1);
            if (r.method.equals("POST")) State.set(st().watchlist, pid).add(key);
            else State.set(st().watchlist, pid).remove(key);
            return o();
        }
        if (r.on("GET", "/api/vod/continue-watching")) return o("items", continueList(pid, false));
        if (r.on("GET", "/api/vod/movie/*")) {
            return o("movie", detail(found(st().movie(r.argLong(0))), false));
        }
        if (r.on("GET", "/api/vod/movie/*/trailer")) {
            JSONObject m = found(st().movie(r.argLong(0)));
            if (!m.has("trailer")) throw notFound();
            return o("trailer", m.opt("trailer"));
        }
        if (r.on("GET", "/api/vod/movie/*/sources")) return sources("movie", found(st().movie(r.argLong(0))), pid);
        if (r.on("GET", "/api/vod/episode/*/sources")) return sources("episode", found(st().episode(r.argLong(0))), pid);
        if (r.on("GET", "/api/vod/series/*")) return o("series", detail(found(st().series(r.argLong(0))), true));
        if (r.on("GET", "/api/vod/series/*/seasons")) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject se : list(found(st().series(r.argLong(0))).optJSONArray("seasons")))
                out.add(o("id", se.optLong("id"), "season_number", se.optInt("season_number"),
                        "name", se.optString("name", "Temporada " + se.optInt("season_number"))));
            return o("seasons", out);
        }
        if (r.on("GET", "/api/vod/seasons/*/episodes")) {
            List<JSONObject> out = new ArrayList<>();
            boolean seen = false;
            for (JSONObject sr : st().series) for (JSONObject e : st().episodes(sr)) {
                if (e.optLong("season_id") != r.argLong(0)) continue;
                seen = true;
                JSONObject p = st().progress(pid).get("episode:" + e.optLong("id"));
                out.add(put(pick(e, "id", "episode_number", "title", "runtime_min", "season_number"), "overview", e.optString("overview"),
                        "still", img("still-" + e.optLong("id")), "progress_position", p == null ? 0 : p.optInt("position_sec"),
                        "progress_completed", p != null && p.optBoolean("completed")));
            }
            if (!seen) throw notFound();
            return o("episodes", out);
        }
        if (r.on("GET", "/api/vod/series/*/resume")) {
            JSONObject res = resume(found(st().series(r.argLong(0))), pid);
            res.remove("seq");
            return res;
        }
        if (r.on("GET", "/api/vod/search-global")) {
            String q = fold(r.q.getOrDefault("q", "")).trim();
            if (q.isEmpty()) throw fail(400, "error", "q required");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject x : visible(prof, st().movies, false)) if (fold(x.optString("title_es")).contains(q)) out.add(put(x, "type", "movie"));
            for (JSONObject x : visible(prof, st().series, true)) if (fold(x.optString("title_es")).contains(q)) out.add(put(x, "type", "series"));
            return o("results", out.subList(0, Math.min(out.size(), Math.max(1, r.num("limit", 20)))));
        }
        if (r.on("GET", "/api/vod/person/*")) {
            JSONObject person = null;
            for (JSONObject p : list(st().seed.optJSONArray("persons"))) if (p.optLong("id") == r.argLong(0)) person = p;
            found(person);
            List<JSONObject> credits = new ArrayList<>();
            for (JSONObject m : st().movies) if (casts(m, person)) credits.add(put(vod(m, false), "type", "movie"));
            for (JSONObject m : st().series) if (casts(m, person)) credits.add(put(vod(m, true), "type", "series"));
            credits.sort(Comparator.comparing(x -> x.optString("release_date", x.optString("first_air_date", "")), Comparator.reverseOrder()));
            return o("person", o("id", person.optLong("id"), "name", person.optString("name"), "profile_path", img("person-" + person.optLong("id"))),
                    "credits", credits);
        }
        if (r.on("GET", "/api/vod/kids-series")) {
            JSONObject ks = prof.optJSONObject("kids_settings");
            List<JSONObject> rails = new ArrayList<>();
            JSONObject titles = st().seed.optJSONObject("kids_rails");
            for (java.util.Iterator<String> it = titles.keys(); it.hasNext(); ) {
                String key = it.next();
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject x : st().series) if (x.optBoolean("kids") && key.equals(x.optString("rail"))) items.add(vod(x, true));
                rail(rails, key, titles.optString(key), items);
            }
            return o("level", ks == null ? "kids" : ks.optString("age", "kids"), "continue", continueList(pid, true), "rails", rails);
        }
        if (r.on("GET", "/api/vod/kids-sports")) {
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject x : st().movies) if (x.optBoolean("sports_kids")) items.add(put(vod(x, false), "content_type", "movie"));
            for (JSONObject x : st().series) if (x.optBoolean("sports_kids")) items.add(put(vod(x, true), "content_type", "series"));
            return o("items", items.subList(0, Math.min(items.size(), Math.max(1, r.num("limit", 24)))));
        }
        return null;
    }

    private static JSONObject found(JSONObject x) {
        if (x == null) throw notFound();
        return x;
    }

    private static void rail(List<JSONObject> rails, String key, String title, List<JSONObject> items) {
        if (!items.isEmpty()) rails.add(o("key", key, "title", title, "items", items));
    }

    /** The catalogue items the profile may see (a kids profile only kids titles), as list items. */
    private List<JSONObject> visible(JSONObject prof, List<JSONObject> from, boolean series) {
        boolean kids = prof != null && prof.optBoolean("is_kids");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject x : from) if (!kids || x.optBoolean("kids")) out.add(vod(x, series));
        return out;
    }

    /** List fields, with media_type "movie" for a movie. */
    private JSONObject vod(JSONObject x, boolean series) {
        JSONObject v = pick(x, "id", "tmdb_id", "title_es", "overview_es", "release_date", "first_air_date", "rating",
                "genres", "audio_es", "runtime_min", "group");
        put(v, "media_type", series ? x.optString("media_type", "tv") : "movie");
        return put(v, "poster", img("poster-" + x.optLong("id")), "backdrop", img("backdrop-" + x.optLong("id")));
    }

    private JSONObject detail(JSONObject x, boolean series) {
        List<JSONObject> cast = new ArrayList<>();
        JSONArray c = x.optJSONArray("cast");
        for (int i = 0; c != null && i < c.length(); i++) {
            long id = c.optJSONArray(i).optLong(0);
            for (JSONObject p : list(st().seed.optJSONArray("persons")))
                if (p.optLong("id") == id) cast.add(o("id", id, "name", p.optString("name"), "profile_path", img("person-" + id),
                        "character", c.optJSONArray(i).optString(1), "order", i));
        }
        JSONArray videos = x.optJSONArray("videos_es");
        return put(vod(x, series), "metadata_extra", o("cast", cast, "videos_es", videos == null ? new JSONArray() : videos));
    }

    private static boolean casts(JSONObject x, JSONObject person) {
        JSONArray c = x.optJSONArray("cast");
        for (int i = 0; c != null && i < c.length(); i++) if (c.optJSONArray(i).optLong(0) == person.optLong("id")) return true;
        return false;
    }

    private static String fold(String s) {
        return Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** Playback sources served by MediaRoutes, the subtitle file and the saved position. */
    private JSONObject sources(String type, JSONObject x, int pid) {
        JSONArray seeded = x.optJSONArray("sources");
        List<JSONObject> out = new ArrayList<>();
        int n = seeded == null ? 1 : seeded.length();
        for (int i = 0; i < n; i++) {
            JSONObject src = seeded == null ? o("type", "direct", "label", "Servidor 1") : seeded.optJSONObject(i);
            String kind = src.optString("type", "direct");
            String url = s.url() + (kind.equals("embed") ? "/embed/" : "/media/") + type + "/" + x.optLong("id") + "/" + i
                    + (kind.equals("embed") ? "" : ".wav");
            JSONObject one = o("url", url, "type", kind, "label", src.optString("label", "Servidor " + (i + 1)));
            if (kind.equals("embed")) put(one, "referer", s.url() + "/");
            out.add(one);
        }
        List<JSONObject> subs = new ArrayList<>();
        if (x.optBoolean("subs")) subs.add(o("lang", "es", "url", s.url() + "/subs/es.vtt"));
        JSONObject p = pid == 0 ? null : st().progress(pid).get(type + ":" + x.optLong("id"));
        return o("sources", out, "subtitles", subs, "position_sec", p == null || p.optBoolean("completed") ? 0 : p.optInt("position_sec"),
                "duration_sec", x.optInt("runtime_min") * 60);
    }

    private JSONObject saveProgress(Req r, int pid) {
        String type = r.body.optString("type");
        JSONObject x = st().playable(type, r.body.optLong("id"));
        if (x == null) throw notFound();
        st().progress(pid).put(type + ":" + x.optLong("id"), o("type", type, "id", x.optLong("id"), "series_id", x.opt("series_id"),
                "position_sec", Math.max(0, r.body.optInt("position_sec")), "duration_sec", r.body.optInt("duration_sec"),
                "completed", r.body.optBoolean("completed"), "seq", ++st().seq));
        return o();
    }

    /**
     * Where a series continues: the last watched episode if unfinished, else the next one
     * (started); without progress, or after the last episode, the first one (not started).
     */
    private JSONObject resume(JSONObject sr, int pid) {
        List<JSONObject> eps = st().episodes(sr);
        Map<String, JSONObject> prog = st().progress(pid);
        int last = -1;
        JSONObject lastP = null;
        for (int i = 0; i < eps.size(); i++) {
            JSONObject p = prog.get("episode:" + eps.get(i).optLong("id"));
            if (p != null && (lastP == null || p.optInt("seq") > lastP.optInt("seq"))) { last = i; lastP = p; }
        }
        int at = 0, pos = 0;
        boolean started = false;
        if (lastP != null && !lastP.optBoolean("completed")) { at = last; pos = lastP.optInt("position_sec"); started = true; }
        else if (lastP != null && last + 1 < eps.size()) { at = last + 1; started = true; }
        if (eps.isEmpty()) return o("episode", null, "position_sec", 0, "started", false);
        JSONObject e = eps.get(at);
        return o("episode", pick(e, "id", "season_number", "episode_number", "season_id", "runtime_min", "title"),
                "position_sec", pos, "started", started, "seq", lastP == null ? 0 : lastP.optInt("seq"));
    }

    /** Unfinished movies and started series of the profile, latest first. */
    private List<JSONObject> continueList(int pid, boolean kidsSeriesOnly) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : kidsSeriesOnly ? List.<JSONObject>of() : st().movies) {
            JSONObject p = st().progress(pid).get("movie:" + m.optLong("id"));
            if (p != null && !p.optBoolean("completed") && p.optInt("position_sec") > 0)
                out.add(put(vod(m, false), "content_type", "movie", "position_sec", p.optInt("position_sec"),
                        "percentage", percent(p.optInt("position_sec"), p.optInt("duration_sec", m.optInt("runtime_min") * 60)), "seq", p.optInt("seq")));
        }
        for (JSONObject sr : st().series) {
            if (kidsSeriesOnly && !sr.optBoolean("kids")) continue;
            JSONObject res = resume(sr, pid);
            if (!res.optBoolean("started")) continue;
            JSONObject e = res.optJSONObject("episode");
            out.add(put(vod(sr, true), "content_type", "series", "resume", pick(e, "season_number", "episode_number"),
                    "percentage", percent(res.optInt("position_sec"), e.optInt("runtime_min") * 60), "seq", res.optInt("seq")));
        }
        out.sort(Comparator.comparingInt(x -> -x.optInt("seq")));
        for (JSONObject x : out) x.remove("seq");
        return out;
    }

    private static int percent(int pos, int duration) { return duration <= 0 ? 0 : Math.min(100, pos * 100 / duration); }
}
