/*
 * Turns JSON bodies from the sports API into Game, Team, Group and League objects, and formats
 * their times and states in Dominican Republic time. The list parsers lidomList, league and
 * eventList hand each entry to lidomGame, leagueGame or event, which share team and addChannels.
 * Other static helpers toggle server reminders through Api with the session's token and profile,
 * open a game's channel by filling Playlist and starting PlayerActivity, and keep followed team
 * names and notified event ids in one private SharedPreferences file. CHANNELS and ALL are shared
 * mutable static lists read only by play, which finds nothing while both are empty.
 */
package net.beldario.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Núcleo de datos del módulo de deportes: partidos LIDOM, ligas, eventos manuales,
 * formato de horas, recordatorios y equipos seguidos.
 * Las marcas de tiempo son epoch-ms y se muestran en hora de República Dominicana.
 */
public final class Sports {
    private Sports() {}

    /**
     * Every formatter and calendar here uses this zone, so "Hoy", "Mañana" and hour labels do not
     * depend on the device's own time zone.
     */
    public static final TimeZone RD = TimeZone.getTimeZone("America/Santo_Domingo");
    /**
     * Spanish (Dominican Republic) locale for weekday names and the AM/PM marker that hour
     * rewrites.
     */
    private static final Locale ES = new Locale("es", "DO");

    /**
     * One preferences file holds two string sets: "teams" for followed names and "notified" for
     * event ids already announced.
     */
    private static final String PREFS = "lwg_sports";

    /* Canales donde se busca el canal de un partido al reproducirlo;
     * ALL es la lista de respaldo si no aparece en CHANNELS. */
    public static final List<Channel> CHANNELS = new ArrayList<>();
    /**
     * play copies CHANNELS or ALL into a new list before handing it to Playlist, so later edits to
     * these lists do not change a player that is already open.
     */
    public static final List<Channel> ALL = new ArrayList<>();

    /* ------------------------------------------------------------------ */
    /*  Modelo                                                             */
    /* ------------------------------------------------------------------ */

    public static final class Team {
        public String name, shortName, logo, record;
        public int id;
        /**
         * Stays null when the JSON "score" is missing or JSON null, which lets the UI tell "no
         * score yet" apart from a score of 0.
         */
        public Integer score; /* null = sin marcador */
    }

    public static final class Game {
        /**
         * Set only by event(); LIDOM and league games leave it 0.
         */
        public long eventId;      /* id de evento manual */
        /**
         * Any value above 0 makes isLidom true, including manual events whose source is
         * mlb_statsapi, so those also get the LIDOM score path.
         */
        public int gamePk;        /* LIDOM / MLB */
        /**
         * Non-empty only for league games and playoff series built by league(), which is what
         * isLeague checks.
         */
        public String key = "";   /* clave de liga */
        public String extId = ""; /* id del partido en la liga */
        public String league;
        public String sport;
        public String seriesName; /* serie de playoffs */
        public int seriesGame;    /* juego N de la serie */
        public long start;        /* epoch de inicio */
        public String state;      /* upcoming | live | finished | postponed */
        public String detail = "";/* detalle de estado (ligas) */
        public String status;     /* estado textual (solo LIDOM) */
        public String venue;
        public Integer inning;    /* solo LIDOM */
        public String inningHalf; /* Top/Bottom */
        public Team away = new Team();
        public Team home = new Team();
        /* Emisoras: [id, nombre, logo, fuente, nota] */
        public final List<String[]> channels = new ArrayList<>();

        /**
         * The LIDOM test runs before the league test in scorePath, so a game with both gamePk and
         * key uses the LIDOM path.
         */
        public boolean isLidom() { return gamePk > 0; }
        public boolean isLeague() { return !key.isEmpty(); }

        /** Ruta al score endpoint según la fuente del partido. */
        public String scorePath() {
            if (isLidom()) return "/api/sports/lidom/game/" + gamePk;
            if (isLeague()) return "/api/sports/league/" + key + "/game/" + extId;
            // Manual events without a gamePk have no live score source.
            return null;
        }

        public String title() {
            // event() copies each name into shortName, so manual events show their full names
            // here.
            return away.shortName + " vs " + home.shortName;
        }
    }

    public static final class Group {
        public String name;
        /**
         * Each row holds strings already formatted by league(): the record as "W-L" or "W-L-OTL",
         * and the points blank when the source sends none.
         */
        public final List<String[]> rows = new ArrayList<>(); /* logo, nombre, récord, puntos */
    }

    /** Todo lo que cada pestaña del módulo muestra, de una sola liga. */
    public static final class League {
        public String key, name;
        public final List<Game> games = new ArrayList<>();
        public final List<Game> results = new ArrayList<>();
        public final List<Game> nextGames = new ArrayList<>();
        public final List<Game> calendar = new ArrayList<>();
        public final List<String[]> upcoming = new ArrayList<>(); /* fecha, cantidad */
        public final List<Game> series = new ArrayList<>();
        public final List<Group> standings = new ArrayList<>();
    }

    /* ------------------------------------------------------------------ */
    /*  Carga                                                              */
    /* ------------------------------------------------------------------ */

    /** LIDOM: juegos con el canal que los transmite. */
    public static List<Game> lidomList(JSONObject body) {
        List<Game> out = new ArrayList<>();
        // A null body, a missing "games" array or null entries all give fewer games rather than an
        // error.
        JSONArray arr = body == null ? null : body.optJSONArray("games");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject g = arr.optJSONObject(i);
            if (g != null) out.add(lidomGame(g));
        }
        return out;
    }

    /** Arma una liga con sus juegos, series y tabla de posiciones. */
    public static League league(String key, JSONObject info, JSONObject standings) {
        League lg = new League();
        lg.key = key;
        // key must not be null. Without a "league" field the name is the upper-cased key, so "nba"
        // becomes "NBA".
        lg.name = info != null ? info.optString("league", key.toUpperCase(Locale.US)) : key.toUpperCase(Locale.US);
        if (info != null) {
            fill(lg.games, info.optJSONArray("games"), key);
            fill(lg.results, info.optJSONArray("results"), key);
            fill(lg.nextGames, info.optJSONArray("nextGames"), key);
            fill(lg.calendar, info.optJSONArray("calendar"), key);
            JSONArray up = info.optJSONArray("upcoming");
            for (int i = 0; up != null && i < up.length(); i++) {
                JSONObject u = up.optJSONObject(i);
                if (u != null) lg.upcoming.add(new String[]{u.optString("date"), String.valueOf(u.optInt("count"))});
            }
            /* Series de playoffs: se guardan como juegos sin hora, marcados terminados. */
            JSONArray se = info.optJSONArray("series");
            for (int i = 0; se != null && i < se.length(); i++) {
                JSONObject s = se.optJSONObject(i);
                if (s == null) continue;
                Game g = new Game();
                g.key = key;
                g.seriesName = s.optString("name");
                g.detail = s.optString("status", "");
                g.away = team(s.optJSONObject("away"));
                g.home = team(s.optJSONObject("home"));
                // Series have no start time, so start stays 0. Marking them finished makes
                // countdown show their status text, or "Final" when it is empty.
                g.state = "finished";
                g.venue = "";
                lg.series.add(g);
            }
        }
        JSONArray groups = standings == null ? null : standings.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject gr = groups.optJSONObject(i);
            if (gr == null) continue;
            Group g = new Group();
            g.name = gr.optString("name");
            JSONArray rows = gr.optJSONArray("rows");
            for (int j = 0; rows != null && j < rows.length(); j++) {
                JSONObject r = rows.optJSONObject(j);
                if (r == null) continue;
                // With w=10, l=5, otl=2 this gives "10-5-2". Without an "otl" field it gives
                // "10-5", and a missing "pts" leaves the points column blank.
                String rec = r.optInt("w") + "-" + r.optInt("l") + (r.has("otl") ? "-" + r.optInt("otl") : "");
                g.rows.add(new String[]{r.optString("logo"), r.optString("name"), rec,
                        r.has("pts") ? String.valueOf(r.optInt("pts")) : ""});
            }
            lg.standings.add(g);
        }
        return lg;
    }

    /** Eventos manuales del admin. */
    public static List<Game> eventList(JSONObject body) {
        List<Game> out = new ArrayList<>();
        JSONArray arr = body == null ? null : body.optJSONArray("events");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            if (e != null) out.add(event(e));
        }
        return out;
    }

    private static void fill(List<Game> into, JSONArray arr, String key) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject g = arr.optJSONObject(i);
            if (g != null) into.add(leagueGame(g, key));
        }
    }

    static Game lidomGame(JSONObject o) {
        Game g = new Game();
        g.gamePk = o.optInt("gamePk");
        g.league = "LIDOM";
        g.sport = "Baseball";
        g.start = Iso.parse(o.optString("start", null));
        g.state = o.optString("state", "upcoming");
        g.status = o.optString("status", "");
        g.venue = o.optString("venue", "");
        // isNull is true for a missing key as well as a JSON null, and a null inning makes
        // inningText show only "En juego".
        g.inning = o.isNull("inning") ? null : o.optInt("inning");
        g.inningHalf = emptyToNull(o.optString("inningHalf", null));
        g.away = team(o.optJSONObject("away"));
        g.home = team(o.optJSONObject("home"));
        addChannels(g, o.optJSONArray("channels"));
        return g;
    }

    static Game leagueGame(JSONObject o, String key) {
        Game g = new Game();
        g.key = key;
        g.extId = o.optString("id", "");
        g.league = o.optString("league", key.toUpperCase(Locale.US));
        // The sport comes from the league key alone: "nba" gives Basketball, "nhl" gives Ice
        // Hockey, and every other key gives Baseball. sportEs later turns these into Spanish
        // labels.
        g.sport = "nba".equals(key) ? "Basketball" : "nhl".equals(key) ? "Ice Hockey" : "Baseball";
        g.start = Iso.parse(o.optString("start", null));
        g.state = o.optString("state", "upcoming");
        g.detail = o.optString("detail", "");
        g.venue = o.optString("venue", "");
        g.away = team(o.optJSONObject("away"));
        g.home = team(o.optJSONObject("home"));
        JSONObject se = o.optJSONObject("series");
        if (se != null) {
            g.seriesName = se.optString("name", null);
            g.seriesGame = se.optInt("game");
        }
        addChannels(g, o.optJSONArray("channels"));
        return g;
    }

    static void addChannels(Game g, JSONArray ca) {
        for (int i = 0; ca != null && i < ca.length(); i++) {
            JSONObject c = ca.optJSONObject(i);
            // Entries without an id are skipped, and so are ids already on the game, so a channel
            // listed twice is shown once.
            if (c == null || c.optString("id").isEmpty() || hasChannel(g, c.optString("id"))) continue;
            String src = c.optString("source", "guia");
            // A guide channel flagged probable gets its own source label. Explicit sources other
            // than "guia" are kept even when the flag is set.
            if ("guia".equals(src) && c.optBoolean("probable")) src = "probable";
            g.channels.add(new String[]{c.optString("id"), c.optString("name"), c.optString("logo"),
                    src, c.optString("note")});
        }
    }

    static boolean hasChannel(Game g, String id) {
        for (String[] c : g.channels) if (c[0].equals(id)) return true;
        return false;
    }

    static Game event(JSONObject e) {
        Game g = new Game();
        g.eventId = e.optLong("id");
        g.league = e.optString("league_name", "");
        g.sport = e.optString("sport", "");
        g.start = Iso.parse(e.optString("start_time", null));
        g.state = e.optString("computed_status", "upcoming");
        g.venue = "";
        /* Los eventos de MLB Stats API traen el gamePk en source_id. */
        if ("mlb_statsapi".equals(e.optString("source"))) {
            // A missing source_id parses as 0, and an unparsable one is reset to 0, so the event
            // then counts as neither LIDOM nor league.
            try { g.gamePk = Integer.parseInt(e.optString("source_id", "0")); }
            catch (NumberFormatException ignored) { g.gamePk = 0; }
        }
        /* Equipos guardados aparte; si faltan ambos, se toman del nombre del
         * evento (separado por " vs "). */
        g.home.name = e.optString("home_team_name", "");
        g.home.shortName = g.home.name;
        g.home.logo = emptyToNull(e.optString("home_team_logo", null));
        g.away.name = e.optString("away_team_name", "");
        g.away.shortName = g.away.name;
        g.away.logo = emptyToNull(e.optString("away_team_logo", null));
        // Only when both names are blank: "A vs B" gives home "A" and away "B", with the first
        // part taken as home. A name without " vs " becomes the home team and leaves away empty.
        // Only the first two parts are used.
        if (g.home.name.isEmpty() && g.away.name.isEmpty()) {
            String nm = e.optString("event_name", "");
            String[] parts = nm.split(" vs ");
            g.home.name = g.home.shortName = parts.length > 1 ? parts[0] : nm;
            g.away.name = g.away.shortName = parts.length > 1 ? parts[1] : "";
        }
        /* Canales asignados por el admin. */
        JSONArray ea = e.optJSONArray("channels");
        for (int i = 0; ea != null && i < ea.length(); i++) {
            JSONObject c = ea.optJSONObject(i);
            if (c == null) continue;
            // channel_id is preferred over id. Unlike addChannels there is no duplicate check, and
            // each row gets the fixed source "manual".
            String id = c.optString("channel_id", c.optString("id", ""));
            if (!id.isEmpty())
                g.channels.add(new String[]{id, c.optString("channel_name", id),
                        c.optString("channel_logo", ""), "manual", "Asignado por el admin"});
        }
        return g;
    }

    static Team team(JSONObject o) {
        Team t = new Team();
        // A missing team object still gives a usable Team, with null names, id 0 and no score, so
        // callers never receive a null Team.
        if (o == null) return t;
        t.id = o.optInt("id");
        t.name = o.optString("name", "");
        // The short name falls back to the full name, so title() still has text when "short" is
        // absent.
        t.shortName = o.optString("short", t.name);
        t.logo = emptyToNull(o.optString("logo", null));
        t.score = o.isNull("score") ? null : o.optInt("score");
        t.record = emptyToNull(o.optString("record", null));
        return t;
    }

    /**
     * Besides null and empty, the literal text "null" is also cleared, since a JSON null read with
     * optString can arrive as that text.
     */
    private static String emptyToNull(String s) { return s == null || s.isEmpty() || "null".equals(s) ? null : s; }

    /* ------------------------------------------------------------------ */
    /*  Formato                                                            */
    /* ------------------------------------------------------------------ */

    public static String hour(long ms) {
        // A new formatter is built on each call, because SimpleDateFormat instances are not safe
        // to share between threads.
        SimpleDateFormat fmt = new SimpleDateFormat("h:mm a", ES);
        fmt.setTimeZone(RD);
        /* Android imprime "a. m."; se muestra como AM/PM. */
        return fmt.format(new Date(ms)).replace('\u202f', ' ').replace('\u00a0', ' ')
                .replace("a. m.", "AM").replace("p. m.", "PM").toUpperCase(ES);
    }

    public static String day(long ms) {
        Calendar today = Calendar.getInstance(RD);
        Calendar game = Calendar.getInstance(RD);
        game.setTimeInMillis(ms);
        if (sameDay(today, game)) return "Hoy";
        Calendar tmr = Calendar.getInstance(RD);
        tmr.add(Calendar.DAY_OF_YEAR, 1);
        if (sameDay(tmr, game)) return "Mañana";
        // today is moved back one day only after the "Hoy" check has used it, so the "Ayer" test
        // can reuse the same calendar.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(today, game)) return "Ayer";
        SimpleDateFormat fmt = new SimpleDateFormat("EEE d/M", ES);
        fmt.setTimeZone(RD);
        // The dots in the abbreviated weekday are removed and its first letter is upper-cased,
        // giving labels such as "Sáb" followed by day/month.
        String s = fmt.format(new Date(ms)).replace(".", "");
        return s.substring(0, 1).toUpperCase(ES) + s.substring(1);
    }

    public static boolean isToday(long ms) {
        Calendar today = Calendar.getInstance(RD);
        Calendar game = Calendar.getInstance(RD);
        game.setTimeInMillis(ms);
        return sameDay(today, game);
    }

    /**
     * Comparing year and day of year in RD time means that two instants on either side of local
     * midnight count as different days.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** "Empieza en 2 h 5 min" / "Final" / estado en vivo. */
    public static String countdown(Game g) {
        // League games carry their own status text in detail. LIDOM games leave it empty, so they
        // fall back to the inning text or "Final".
        if ("live".equals(g.state)) return g.detail.isEmpty() ? inningText(g) : g.detail;
        if ("finished".equals(g.state)) return g.detail.isEmpty() ? "Final" : g.detail;
        if ("postponed".equals(g.state)) return "Pospuesto";
        // Past starts are clamped to 0, and integer division truncates, so a game 30 s away or
        // already overdue but still upcoming shows "Empieza ahora".
        long mins = Math.max(0, (g.start - System.currentTimeMillis()) / 60000);
        if (mins < 1) return "Empieza ahora";
        if (mins < 60) return "Empieza en " + mins + " min";
        // A game 125 minutes away gives "Empieza en 2 h 5 min". From 1440 minutes on, the day
        // label and hour are shown instead.
        if (mins < 1440) return "Empieza en " + (mins / 60) + " h " + (mins % 60) + " min";
        return day(g.start) + " · " + hour(g.start);
    }

    public static String inningText(Game g) {
        if (g.inning == null) return "En juego";
        // Inning 5 with half "Top" gives "En juego · ▲ 5ª". The half is matched without regard to
        // case.
        String half = "Top".equalsIgnoreCase(g.inningHalf) ? "▲"
                : "Bottom".equalsIgnoreCase(g.inningHalf) ? "▼" : "";
        return "En juego · " + half + " " + g.inning + "ª";
    }

    public static String sportEs(String sportCode, String league) {
        // Checks run in order: a LIDOM league wins over any sport. "american" is tested before
        // plain "football", so American football is not labelled Fútbol, and league NFL is caught
        // before the soccer test.
        String s = sportCode == null ? "" : sportCode.toLowerCase(Locale.US);
        if ("LIDOM".equals(league)) return "LIDOM";
        if (s.contains("baseball")) return "Béisbol";
        if (s.contains("basket")) return "Baloncesto";
        if (s.contains("american") || s.contains("football_us")) return "Fútbol americano";
        if (s.contains("hockey")) return "Hockey";
        if ("NFL".equals(league)) return "Fútbol americano";
        if (s.contains("soccer") || s.contains("football")) return "Fútbol";
        if (s.contains("fight") || s.contains("ufc")) return "Combate";
        // An unknown non-empty code is returned unchanged, while a null or empty code gives the
        // generic "Deportes".
        return sportCode == null || sportCode.isEmpty() ? "Deportes" : sportCode;
    }

    /* ------------------------------------------------------------------ */
    /*  Recordatorios                                                      */
    /* ------------------------------------------------------------------ */

    public static boolean setReminder(Session s, long eventId, boolean on) {
        // Switching on posts the event id and switching off deletes it. Both requests send the
        // session token and profile id.
        try {
            if (on)
                Api.post("/api/sports/reminders",
                        new JSONObject().put("eventId", eventId), s.token(), s.profileId());
            else
                Api.delete("/api/sports/reminders/" + eventId, s.token(), s.profileId());
            return true;
        } catch (Exception e) {
            // Any exception, including a network failure, gives false, so true only means the
            // request returned without throwing.
            return false;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Reproducción de un partido                                         */
    /* ------------------------------------------------------------------ */

    /** Busca el canal en CHANNELS (o, si no está, en ALL), lo pone en la lista
     *  activa junto con la ruta del marcador y abre el reproductor. Devuelve
     *  false si el canal no está en ninguna de las dos listas. */
    public static boolean play(Activity a, String chId, String scorePath) {
        // The index from LiveSection.indexOf is checked against both the list size and the channel
        // id, so an out-of-range or wrong index leads to the ALL fallback rather than to the wrong
        // channel.
        List<Channel> pool = new ArrayList<>(CHANNELS);
        int idx = LiveSection.indexOf(pool, chId);
        if (idx >= pool.size() || !chId.equals(pool.get(idx).id)) {
            pool = new ArrayList<>(ALL);
            idx = LiveSection.indexOf(pool, chId);
        }
        if (idx >= pool.size() || !chId.equals(pool.get(idx).id)) return false;
        // The list and index are set before scorePath, and both are set before the activity
        // starts. scorePath may be null for manual events.
        Playlist.set(pool, idx);
        Playlist.scorePath = scorePath;
        a.startActivity(new Intent(a, PlayerActivity.class));
        return true;
    }

    /* ------------------------------------------------------------------ */
    /*  Equipos seguidos y avisos                                          */
    /* ------------------------------------------------------------------ */

    public static java.util.Set<String> followed(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The set from getStringSet is copied, because Android does not allow changes to the
        // instance it returns. Callers may change the copy freely.
        return new java.util.HashSet<>(p.getStringSet("teams", new java.util.HashSet<String>()));
    }

    public static boolean isFollowed(Context c, Team t) {
        return t != null && t.name != null && teamIn(followed(c), t.name);
    }

    /** Iguales sin distinguir mayúsculas, o uno termina en el otro tras un
     *  espacio ("Los Angeles Lakers" / "Lakers"). */
    public static boolean sameTeam(String a, String b) {
        // "Los Angeles Lakers" matches "lakers", but "Lakers" does not match "akers", because the
        // shorter name must follow a space.
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return false;
        if (a.equalsIgnoreCase(b)) return true;
        String al = a.toLowerCase(Locale.ROOT), bl = b.toLowerCase(Locale.ROOT);
        return al.endsWith(" " + bl) || bl.endsWith(" " + al);
    }

    public static boolean teamIn(java.util.Set<String> seguidos, String nombre) {
        for (String s : seguidos) if (sameTeam(s, nombre)) return true;
        return false;
    }

    /** Alterna el seguimiento y devuelve si quedó seguido. Al dejar de seguir
     *  quita todas las variantes del nombre que coincidan con el equipo. */
    public static boolean toggleFollow(Context c, Team t) {
        java.util.Set<String> s = followed(c);
        // A team counts as followed if any stored name matches it, yet only the exact t.name is
        // added. Removal uses the same loose match, so following "Los Angeles Lakers" and then
        // unfollowing "Lakers" clears both.
        boolean on = !teamIn(s, t.name);
        if (on) s.add(t.name);
        else for (java.util.Iterator<String> it = s.iterator(); it.hasNext();)
            if (sameTeam(it.next(), t.name)) it.remove();
        // The whole edited copy is written back with apply, which saves in the background and
        // returns at once.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet("teams", s).apply();
        return on;
    }

    public static boolean involvesFollowed(Context c, Game g) {
        java.util.Set<String> s = followed(c);
        // A game counts when either side loosely matches any followed name.
        return teamIn(s, g.home.name) || teamIn(s, g.away.name);
    }

    public static boolean wasNotified(Context c, long eventId) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet("notified", new java.util.HashSet<String>())
                .contains(String.valueOf(eventId));
    }

    public static void markNotified(Context c, long eventId) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copied for the same reason as in followed. Ids are only ever added here, so the
        // "notified" set keeps growing.
        java.util.Set<String> s = new java.util.HashSet<>(
                p.getStringSet("notified", new java.util.HashSet<String>()));
        s.add(String.valueOf(eventId));
        p.edit().putStringSet("notified", s).apply();
    }
}
