/*
 * Builds the TV sports screen and keeps it current. bind (or bindIfNeeded) inflates the layout and
 * adds a focus listener, and it must run before show, hide or any load. show starts a load and a
 * 60-second refresh loop, and hide stops the loop. load fetches LIDOM, event, league and reminder
 * data on a single background thread, links events to LIDOM games, then swaps the results into the
 * shared lists on the main thread and calls render. render rebuilds the whole list from those
 * cached lists for the current filter, and chip or summary-card clicks change the filter and
 * render again without fetching.
 */
package net.beldario.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sección de deportes para TV: un hero con el juego destacado, chips de liga y
 * filas de cards enfocables con scroll horizontal.
 */
public final class SportsSection {

    /**
     * Supplies what the section cannot own: the session read at each load and reminder toggle,
     * playback by channel id, and the live-channel list read again on every render.
     */
    public interface Host {
        Session session();
        void playChannelId(String channelId);
        /** Canales deportivos para la fila "En vivo ahora". */
        List<Channel> sportsChannels();
    }

    /**
     * Each entry is both the chip label key and the value stored in filter, and matches, leagueKey
     * and chipLabel compare against these exact strings, so a renamed entry needs the same change
     * in those switches.
     */
    private static final String[] FILTERS     = {"Todos", "LIDOM", "MLB", "NBA", "NHL", "Fútbol", "NFL", "Mis equipos"};
    /**
     * Delay between silent refreshes while the section is visible: 60,000 ms, i.e. 60 s.
     */
    private static final long REFRESH_MS      = 60_000L;

    private final Host host;
    /**
     * One worker thread, so loads and reminder saves run one at a time in submission order and
     * never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * All view work and every change to the cached lists happen in runnables posted here, so
     * background tasks never touch them directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private View root;
    private LinearLayout list;
    /**
     * heroFirst is the view that focus entering the list is sent to: the hero's first button, or
     * the active chip on a league page; it is null when nothing is featured.
     */
    private View loading, empty, heroFirst;
    /**
     * visible gates the focus listener and the refresh loop; loaded becomes true after the first
     * result is posted, so later show calls load silently.
     */
    private boolean visible = false, loaded = false;

    /**
     * The cached lists below are replaced only on the main thread inside load's posted result, and
     * render reads them from there.
     */
    private final List<Sports.Game> lidomWeek = new ArrayList<>();
    private final List<Sports.Game> others   = new ArrayList<>();
    /**
     * Each standings row is {logo, name, wins, losses, pct}, all as strings, in the order the
     * server returned them.
     */
    private final List<String[]> standings   = new ArrayList<>();
    /**
     * Event ids the server reports as having a reminder; a game's reminder state is looked up here
     * by its eventId.
     */
    private final Set<Long> reminders        = new HashSet<>();
    /**
     * Keyed by the lowercase league keys from LEAGUE_KEYS; a key is absent when that league could
     * not be loaded.
     */
    private final Map<String, Sports.League> leagues = new HashMap<>();

    private String filter = "Todos";

    public SportsSection(Host host) { this.host = host; }

    // ------------------------------------------------------------------ bind

    public View bind(LayoutInflater inf, ViewGroup parent) {
        // Inflated without attaching, so the caller is expected to add the returned view to its
        // parent.
        root = inf.inflate(R.layout.section_sports, parent, false);
        list = root.findViewById(R.id.sports_list);
        loading = root.findViewById(R.id.sports_loading);
        empty = root.findViewById(R.id.sports_empty);
        // Retry is a non-silent load, so it shows the spinner and hides the empty message while it
        // runs.
        root.findViewById(R.id.sports_retry).setOnClickListener(v -> load(false));

        // Si el foco sale de la lista hacia fuera de la sección, el scroll vuelve
        // arriba. Si entra a la lista desde fuera, va al primer control del hero.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> {
            // Focus moving into or out of the window gives a null end; those changes, and any
            // while hidden, are ignored.
            if (!visible || old == null || now == null) return;
            // Focus leaving the list for a view outside the whole section scrolls the section back
            // to the top.
            if (inside(list, old) && !inside(root, now)) {
                View scroll = root.findViewById(R.id.sports_scroll);
                if (scroll != null) scroll.scrollTo(0, 0);
                return;
            }
            // No redirect when there is no hero control or focus already landed on it.
            if (heroFirst == null || now == heroFirst) return;
            // Redirects only when focus came from outside the section, lands inside the list, and
            // the hero control is on screen, so moving within the section is never hijacked.
            if (inside(root, old) || !inside(list, now) || !heroFirst.isShown()) return;
            heroFirst.requestFocus();
        });
        return root;
    }

    /**
     * Walks up the parent chain from v; true when v is group itself or one of its descendants, and
     * the walk stops at the first parent that is not a View.
     */
    private static boolean inside(View group, View v) {
        View c = v;
        while (c != null) {
            if (c == group) return true;
            ViewParent p = c.getParent();
            c = p instanceof View ? (View) p : null;
        }
        return false;
    }

    public View view() { return root; }

    /** Solo en el primer uso, no en cada entrada a la sección. */
    public View bindIfNeeded(LayoutInflater inf, ViewGroup parent) {
        // Inflates only on the first call; later calls return the same root, so its cached state
        // and listeners survive between visits.
        if (root == null) bind(inf, parent);
        return root;
    }

    public void show() {
        root.setVisibility(View.VISIBLE);
        visible = true;
        // Removing any pending refresh before posting a new one keeps repeated show calls from
        // running two refresh loops.
        ui.removeCallbacks(refresh);
        // The first show passes false so the spinner appears; later shows refresh silently over
        // the already drawn data.
        load(loaded); // con caché ya pintada, no mostramos "Cargando…" otra vez
        ui.postDelayed(refresh, REFRESH_MS);
    }

    public void hide() {
        // Clearing visible also stops a refresh that is already running from posting itself again.
        visible = false;
        ui.removeCallbacks(refresh);
    }

    /** Auto-refresco cada 60 s mientras la pestaña está activa (marcador vivo). */
    private final Runnable refresh = new Runnable() {
        // Silent, so a failed request keeps the previous data instead of blanking it, and it
        // re-posts itself only while the section stays visible.
        @Override public void run() {
            if (!visible) return;
            load(true);
            ui.postDelayed(this, REFRESH_MS);
        }
    };

    private void load(boolean silent) {
        // Only a non-silent load shows the spinner; render hides it again when the result arrives.
        if (!silent) { empty.setVisibility(View.GONE); loading.setVisibility(View.VISIBLE); }
        // The session is read on the calling thread, before the task is queued, and the same one
        // is used for every request of this load.
        final Session s = host.session();
        // The single-thread executor runs loads and reminder saves one at a time, in submission
        // order. Each request fails on its own: a failed endpoint leaves its list empty, or on a
        // silent refresh keeps the list shown, and does not stop the others.
        io.execute(() -> {
            // Failed: LIDOM week, events, LIDOM standings, reminders.
            boolean[] failed = new boolean[4];
            // Results are built in these locals off the main thread and only swapped into the
            // fields in the posted block.
            List<Sports.Game> week = new ArrayList<>();
            List<Sports.Game> extra = new ArrayList<>();
            List<String[]> stands = new ArrayList<>();
            Set<Long> rems = new HashSet<>();
            // On failure week keeps its empty list and failed[0] is set, so a non-silent load
            // clears the LIDOM week.
            try { week = Sports.lidomList(Api.getShort("/api/sports/lidom/week", s.token(), s.profileId())); } catch (Exception e) { failed[0] = true; }
            final List<Sports.Game> lidom = week;
            // Live and upcoming events share one flag: if either request fails, a silent refresh
            // keeps the whole previous events list even though the other request may have
            // succeeded.
            try { extra.addAll(Sports.eventList(Api.getShort("/api/sports/events/live", s.token(), s.profileId()))); } catch (Exception e) { failed[1] = true; }
            try { extra.addAll(Sports.eventList(Api.getShort("/api/sports/events/upcoming", s.token(), s.profileId()))); } catch (Exception e) { failed[1] = true; }
            try {
                // A response without a "standings" array gives a null, so the loop runs zero times
                // and that counts as success with an empty table.
                JSONArray st = Api.getShort("/api/sports/lidom/standings", s.token(), s.profileId()).optJSONArray("standings");
                for (int i = 0; st != null && i < st.length(); i++) {
                    JSONObject o = st.optJSONObject(i);
                    stands.add(new String[]{o.optString("logo"), o.optString("name"),
                            String.valueOf(o.optInt("wins")), String.valueOf(o.optInt("losses")), o.optString("pct")});
                }
            } catch (Exception e) { failed[2] = true; }

            // Ligas conectadas: juegos de hoy y tabla se piden por separado.
            Map<String, Sports.League> leaguesOut = new HashMap<>();
            // Two requests per league, today's games and standings, each failing on its own
            // without setting a failure flag.
            for (String key : LEAGUE_KEYS) {
                JSONObject data = null;
                try { data = Api.getShort("/api/sports/league/" + key + "/today", s.token(), s.profileId()); } catch (Exception ignored) {}
                // La tabla general es secundaria: ninguna liga debe esfumarse por no tenerla.
                JSONObject standings = null;
                try { standings = Api.getShort("/api/sports/league/" + key + "/standings", s.token(), s.profileId()); } catch (Exception ignored) {}
                // A league is kept if either request answered, so a league whose standings failed
                // still gets its page. It is skipped only when both failed, and its chip then
                // shows "No se pudo cargar" unless a silent refresh keeps the league shown.
                if (data == null && standings == null) continue;
                // Sports.league receives whichever part answered, and null for the other.
                leaguesOut.put(key, Sports.league(key, data, standings));
            }

            // Recordatorios guardados en el servidor.
            try {
                // A missing "reminders" array gives an empty set without marking failure; each
                // entry contributes its event_id.
                JSONArray rm = Api.getShort("/api/sports/reminders", s.token(), s.profileId()).optJSONArray("reminders");
                for (int i = 0; rm != null && i < rm.length(); i++) {
                    rems.add(rm.optJSONObject(i).optLong("event_id"));
                }
            } catch (Exception e) { failed[3] = true; }

            // Los eventos con gamePk se cruzan con la semana LIDOM; el resto pasa a
            // otras ligas, salvo que su liga ya se cargue aparte.
            Map<Integer, Sports.Game> extraById = new HashMap<>();
            List<Sports.Game> feed = new ArrayList<>();
            // Events with a positive gamePk are indexed by it, a later one replacing an earlier
            // one with the same gamePk; the rest go to the other-leagues feed unless their league
            // is loaded separately.
            for (Sports.Game game : extra) {
                if (game.gamePk > 0) { extraById.put(game.gamePk, game); continue; }
                // Events with a gamePk are left out of the feed, and one whose gamePk matches no
                // LIDOM game of the week is not shown anywhere.
                if (!coveredLeague(game, leaguesOut)) feed.add(game);
            }
            // Each LIDOM game found among the events takes the event's id, which makes it usable
            // for reminders, and the event's channel list.
            for (Sports.Game game : lidom) {
                Sports.Game event = extraById.get(game.gamePk);
                if (event == null) continue;
                game.eventId = event.eventId;
                // Channel merge example: own channels [A, B] and event channels [B, C] give [B, C,
                // A], assuming hasChannel matches by the id in c[0].
                List<String[]> ownChannels = new ArrayList<>(game.channels);
                game.channels.clear();
                game.channels.addAll(event.channels);
                // Primero los canales del evento; los de la guía LIDOM se suman sin repetir.
                for (String[] c : ownChannels) if (!Sports.hasChannel(game, c[0])) game.channels.add(c);
            }

            ui.post(() -> {
                // Without an inflated view there is nothing to draw, so the result is dropped.
                if (root == null) return;
                // A non-silent load always replaces each list; a silent one replaces only the
                // lists whose requests succeeded, e.g. failed standings keep the previous table on
                // screen.
                if (!silent || !failed[0]) { lidomWeek.clear();  lidomWeek.addAll(lidom); }
                if (!silent || !failed[1]) { others.clear();     others.addAll(feed); }
                if (!silent || !failed[2]) { standings.clear();  standings.addAll(stands); }
                if (!silent || !failed[3]) { reminders.clear();  reminders.addAll(rems); }
                // A silent refresh keeps a league whose requests both failed.
                if (silent) for (Map.Entry<String, Sports.League> e : leagues.entrySet()) leaguesOut.putIfAbsent(e.getKey(), e.getValue());
                leagues.clear();    leagues.putAll(leaguesOut);
                // From now on show loads silently, since cached data is already on screen.
                loaded = true;
                render();
            });
        });
    }

    /**
     * Uses root's context, so every widget builder below needs bind to have run.
     */
    private Context ctx() { return root.getContext(); }

    /** Ligas conectadas que se cargan aparte. */
    private static final String[] LEAGUE_KEYS = {"mlb", "nba", "nhl"};

    /**
     * Trims and uppercases the event's league, then checks the lowercase key. Example: " nba "
     * becomes "NBA", and if "nba" was loaded the event is left out of the feed because the NBA
     * page already lists it.
     */
    private static boolean coveredLeague(Sports.Game g, Map<String, Sports.League> out) {
        String league = g.league == null ? "" : g.league.trim().toUpperCase(Locale.US);
        boolean feeds = out.containsKey(league.toLowerCase(Locale.US));
        return feeds && ("NBA".equals(league) || "NHL".equals(league) || "MLB".equals(league));
    }

    // ------------------------------------------------------------------ filter

    private boolean matches(Sports.Game g) {
        // Decides whether a game passes the current chip; render calls it for every list it draws.
        switch (filter) {
            case "Todos":     return true;
            case "LIDOM":     return g.isLidom();
            // NBA, NHL y MLB se filtran por su clave.
            case "MLB": case "NBA": case "NHL":
                // Compares the chip with the game's key ignoring case, so "NBA" matches a key
                // "nba".
                return filter.equalsIgnoreCase(g.key);
            case "NFL":       return "Fútbol americano".equals(Sports.sportEs(g.sport, g.league));
            // Depends on the teams the user follows, read through the context each time.
            case "Mis equipos": return Sports.involvesFollowed(ctx(), g);
        }
        // Los demás filtros comparan contra el deporte en español.
        return !g.isLeague() && filter.equals(Sports.sportEs(g.sport, g.league));
    }

    /** Clave de liga para los chips que abren su pantalla aparte. */
    private static String leagueKey(String filter) {
        // A non-null result tells render to draw that league's own page instead of the general
        // one.
        return "MLB".equals(filter) || "NBA".equals(filter) || "NHL".equals(filter)
                ? filter.toLowerCase(Locale.US) : null;
    }

    /** Juegos de hoy de las ligas conectadas; con includeUpcoming, también los próximos. */
    private List<Sports.Game> leagueGames(boolean includeUpcoming) {
        // Concatenates loaded leagues in LEAGUE_KEYS order, mlb, nba then nhl, skipping any that
        // are missing; the general page calls it with false and "Mis equipos" with true.
        List<Sports.Game> out = new ArrayList<>();
        for (String key : LEAGUE_KEYS) {
            Sports.League l = leagues.get(key);
            if (l == null) continue;
            out.addAll(l.games);
            if (includeUpcoming) out.addAll(l.nextGames);
        }
        return out;
    }

    // ------------------------------------------------------------------ render

    private void render() {
        loading.setVisibility(View.GONE);

        // El foco se recuerda por tag para devolverlo tras reconstruir la vista.
        View focused = root.findFocus();
        String focusTag = focused != null && focused.getTag() instanceof String
                ? (String) focused.getTag() : null;

        list.removeAllViews();
        // Cleared so a stale hero control from the previous build is never targeted by the focus
        // listener.
        heroFirst = null;
        // The standings table alone does not count as content: with no games and no leagues the
        // empty message is shown.
        if (lidomWeek.isEmpty() && others.isEmpty() && leagues.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            return;
        }
        empty.setVisibility(View.GONE);

        String leagueKey = leagueKey(filter);
        // League chips draw their own page and stop here, without the hero or the LIDOM and
        // channel rows.
        if (leagueKey != null) { renderLeague(leagueKey); restoreFocus(focusTag); return; }

        // Juegos de hoy para el panel del hero.
        List<Sports.Game> todayAll = new ArrayList<>();
        // Today's panel takes LIDOM games starting today, other-league games that are today or
        // live, and today's games of loaded leagues, all filtered by the chip.
        for (Sports.Game g : lidomWeek) {
            if (Sports.isToday(g.start) && matches(g)) todayAll.add(g);
        }
        for (Sports.Game g : others) {
            if (!Sports.isToday(g.start) && !"live".equals(g.state)) continue;
            if (matches(g)) todayAll.add(g);
        }
        for (Sports.Game g : leagueGames(false)) if (matches(g)) todayAll.add(g);

        // Ordenados por hora de inicio.
        Collections.sort(todayAll, (a, b) -> Long.compare(a.start, b.start));

        // featured() looks at the cached lists without the chip filter, so the hero game can
        // differ from the filtered panel beside it.
        list.addView(hero(featured(), todayAll));
        list.addView(chips());

        // En "Todos": resumen de cada liga conectada y sus resultados de anoche.
        if ("Todos".equals(filter) && !leagues.isEmpty()) {
            list.addView(row("Hoy · " + todayLabel(), "TODAS LAS LIGAS", leagueSummaryCards()));
            List<Sports.Game> recap = new ArrayList<>();
            for (String k : new String[]{"nba", "nhl", "mlb"}) {
                Sports.League l = leagues.get(k);
                if (l != null) recap.addAll(l.results);
            }
            if (!recap.isEmpty()) list.addView(row("Resultados", "ANOCHE", gameCards(recap)));
        }

        // "Mis equipos" also lists upcoming games of followed teams from the connected leagues,
        // not only today's.
        if ("Mis equipos".equals(filter)) {
            List<Sports.Game> mine = new ArrayList<>();
            for (Sports.Game g : leagueGames(true)) if (matches(g)) mine.add(g);
            if (!mine.isEmpty()) list.addView(row("NBA · NHL · MLB", "TUS EQUIPOS", gameCards(mine)));
        }

        List<Sports.Game> lUp = new ArrayList<>(), lRes = new ArrayList<>();
        for (Sports.Game g : lidomWeek) {
            if (!matches(g)) continue;
            // Example: a game finished today stays in the upcoming row; only finished games from
            // other days move to results.
            if ("finished".equals(g.state) && !Sports.isToday(g.start)) lRes.add(g); else lUp.add(g);
        }
        // Resultados y tabla LIDOM solo en "Todos" y "LIDOM".
        boolean showLidomExtras = "Todos".equals(filter) || "LIDOM".equals(filter);
        if (!lUp.isEmpty())
            list.addView(row("LIDOM esta semana", "PRÓXIMOS JUEGOS", gameCards(lUp)));
        if (!lRes.isEmpty() && showLidomExtras) {
            // Reverses the order the week arrived in, so a week sent oldest first shows the latest
            // result first.
            Collections.reverse(lRes);
            list.addView(row("LIDOM", "RESULTADOS", gameCards(lRes)));
        }
        if (!standings.isEmpty() && showLidomExtras) {
            List<View> cards = new ArrayList<>();
            cards.add(standingsCard());
            list.addView(row("Béisbol invernal", "TABLA LIDOM", cards));
        }

        List<Sports.Game> otherGames = new ArrayList<>();
        for (Sports.Game g : others) if (matches(g)) otherGames.add(g);
        if (!otherGames.isEmpty())    list.addView(row("Fútbol · NFL y más", "OTRAS LIGAS", gameCards(otherGames)));

        // Asked of the host on every render, so the channel row follows the host's current list.
        List<Channel> tvNow = host.sportsChannels();
        // Canales deportivos en vivo, salvo en "Mis equipos".
        if (!tvNow.isEmpty() && !"Mis equipos".equals(filter))
            list.addView(row("En vivo ahora", "CANALES DEPORTIVOS", channelCards(tvNow)));

        // The hint appears only when the follow list is empty, after any other rows.
        if ("Mis equipos".equals(filter) && Sports.followed(ctx()).isEmpty()) {
            TextView tip = text("Todavía no sigues ningún equipo. Abre un juego y toca “Seguir”.", 20, 0xFF8D92A0, false);
            tip.setPadding(Ui.px(96), Ui.px(26), 0, 0);
            list.addView(tip);
        }

        restoreFocus(focusTag);
    }

    private void restoreFocus(String tag) {
        // If no view in the new list carries the tag, focus is left where the framework puts it.
        if (tag == null) return;
        View v = list.findViewWithTag(tag);
        if (v != null) v.requestFocus();
    }

    /** El partido destacado: el que se está jugando, o el que comienza primero. */
    private Sports.Game featured() {
        // Priority: the first live LIDOM game in list order, else the earliest upcoming LIDOM
        // game, else the earliest not-finished game from other leagues; null when none exist.
        for (Sports.Game g : lidomWeek) if ("live".equals(g.state)) return g;
        Sports.Game upnext = null;
        for (Sports.Game g : lidomWeek) if ("upcoming".equals(g.state))
            if (upnext == null || g.start < upnext.start) upnext = g;
        if (upnext != null) return upnext;
        for (Sports.Game g : others) if (!"finished".equals(g.state))
            if (upnext == null || g.start < upnext.start) upnext = g;
        return upnext;
    }

    /**
     * Left column shows the featured game with buttons, right column the panel of today's games;
     * with a null game only the panel is drawn.
     */
    private View hero(Sports.Game g, List<Sports.Game> todayAll) {
        LinearLayout hero = new LinearLayout(ctx());
        hero.setOrientation(LinearLayout.HORIZONTAL);
        hero.setPadding(Ui.px(96), Ui.px(150), Ui.px(96), Ui.px(24));

        LinearLayout left = new LinearLayout(ctx());
        left.setOrientation(LinearLayout.VERTICAL);
        hero.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (g != null) {
            left.addView(eyebrow((g.isLidom() ? "LIDOM 2026-27" : g.league) + " · " + Sports.day(g.start)));

            // Marcador / versus con logos.
            LinearLayout sb = new LinearLayout(ctx());
            sb.setGravity(Gravity.CENTER_VERTICAL);
            sb.setPadding(0, Ui.px(18), 0, 0);
            sb.addView(teamBlock(g.away, 120));
            // Live or finished games show the score (missing scores as 0); others show "VS".
            boolean scored = "live".equals(g.state) || "finished".equals(g.state);
            TextView mid = text(scored ? score(g) : "VS", 64, scored ? 0xFFFFFFFF : 0xFF8D92A0, false);
            mid.setTypeface(Ui.bebas(ctx()));
            mid.setPadding(Ui.px(30), 0, Ui.px(30), Ui.px(30));
            sb.addView(mid);
            sb.addView(teamBlock(g.home, 120));
            left.addView(sb);

            TextView title = text((g.away.shortName + " en " + g.home.shortName).toUpperCase(Locale.getDefault()),
                    72, 0xFFFFFFFF, false);
            title.setTypeface(Ui.bebas(ctx()));
            title.setPadding(0, Ui.px(14), 0, 0);
            left.addView(title);

            LinearLayout meta = new LinearLayout(ctx());
            meta.setGravity(Gravity.CENTER_VERTICAL);
            meta.addView(pill("⏱ " + Sports.countdown(g), "live".equals(g.state)));
            String rec = (g.away.record != null && g.home.record != null)
                    ? " · Récords " + g.away.record + " y " + g.home.record : "";
            // The venue is appended only when non-empty, and the records only when both teams have
            // one.
            meta.addView(text("   " + Sports.hour(g.start) + (g.venue.isEmpty() ? "" : " · " + g.venue) + rec,
                    21, 0xFFD5D8DE, false));
            left.addView(meta);

            LinearLayout cta = new LinearLayout(ctx());
            cta.setPadding(0, Ui.px(28), 0, 0);
            // Finished games get no reminder button.
            if (!"finished".equals(g.state)) cta.addView(reminderButton(g));
            TextView det = button("Ver detalles", false, "hero:det");
            det.setOnClickListener(v -> openGame(g));
            // heroFirst becomes the reminder button when one was added, else "Ver detalles", which
            // is always present.
            heroFirst = cta.getChildCount() > 0 ? cta.getChildAt(0) : det;
            cta.addView(det);
            if (!g.channels.isEmpty()) {
                // Named after the first channel, but it opens the game screen rather than starting
                // playback.
                TextView play = button("📺 " + g.channels.get(0)[1], false, "hero:play");
                play.setOnClickListener(v -> openGame(g));
                cta.addView(play);
            }
            left.addView(cta);
        }

        // Panel con los juegos de hoy.
        LinearLayout sched = new LinearLayout(ctx());
        sched.setOrientation(LinearLayout.VERTICAL);
        sched.setBackgroundResource(R.drawable.bg_tv_sport_panel);
        sched.setPadding(Ui.px(26), Ui.px(20), Ui.px(26), Ui.px(14));
        sched.addView(eyebrow("Hoy · " + todayLabel()));
        int shown = 0;
        for (Sports.Game game : todayAll) {
            // At most six rows: the seventh pass stops the loop before drawing.
            if (shown++ >= 6) break;
            LinearLayout line = new LinearLayout(ctx());
            line.setPadding(0, Ui.px(9), 0, Ui.px(9));
            LinearLayout when = new LinearLayout(ctx());
            when.setOrientation(LinearLayout.VERTICAL);
            when.addView(text(Sports.hour(game.start), 20, Color.WHITE, true));
            boolean live = "live".equals(game.state);
            // Live LIDOM games show the inning text without its "En juego · " prefix; other live
            // games show "en juego", finished ones "final", and upcoming ones nothing.
            when.addView(text(live ? (game.isLidom() ? Sports.inningText(game).replace("En juego · ", "") : "en juego") :
                    ("finished".equals(game.state) ? "final" : ""), 15, live ? 0xFFF20D25 : 0xFF8D92A0, live));
            line.addView(when, new LinearLayout.LayoutParams(Ui.px(118), ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout what = new LinearLayout(ctx());
            what.setOrientation(LinearLayout.VERTICAL);
            what.addView(text((game.isLidom() ? "LIDOM" : shortLeague(game.league)).toUpperCase(Locale.getDefault()), 13, 0xFFF20D25, true));
            // The score appears only when both scores exist and the game is not upcoming.
            String result = (game.away.score != null && game.home.score != null && !"upcoming".equals(game.state))
                    ? "   " + game.away.score + " - " + game.home.score : "";
            TextView matchup = text(game.away.shortName + " vs " + game.home.shortName + result, 19, Color.WHITE, true);
            matchup.setSingleLine(true);
            matchup.setEllipsize(TextUtils.TruncateAt.END);
            what.addView(matchup);
            if (!game.venue.isEmpty()) what.addView(text(game.venue, 15, 0xFF8D92A0, false));
            line.addView(what, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            sched.addView(line);
        }
        // The panel still appears with a note when the filter leaves no games today.
        if (todayAll.isEmpty()) sched.addView(text("No hay juegos hoy en este filtro.", 18, 0xFF8D92A0, false));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.px(560), ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.leftMargin = Ui.px(40);
        hero.addView(sched, sp);
        return hero;
    }

    private String todayLabel() {
        // Weekday and day of month in Spanish for region DO, computed in the Sports.RD time zone,
        // with the first letter uppercased, e.g. "lunes 5" becomes "Lunes 5".
        SimpleDateFormat df = new SimpleDateFormat("EEEE d", new Locale("es", "DO"));
        df.setTimeZone(Sports.RD);
        String s = df.format(new Date());
        return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    static String score(Sports.Game g) {
        // A missing score counts as 0, e.g. away 3 and home null give "3 - 0".
        return (g.away.score == null ? 0 : g.away.score) + " - " + (g.home.score == null ? 0 : g.home.score);
    }

    /**
     * Text and width scale with size: 120 gives text of about 27.3 and a name column 192 wide, 62
     * gives about 14.1 and 99.2.
     */
    private View teamBlock(Sports.Team t, int size) {
        LinearLayout col = new LinearLayout(ctx());
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(ctx());
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (t.logo != null) ImageLoader.get().load(logo, t.logo);
        col.addView(logo, new LinearLayout.LayoutParams(Ui.px(size), Ui.px(size)));
        TextView abbr = text(t.shortName, size / 4.4f, 0xFFFFFFFF, true);
        abbr.setPadding(0, Ui.px(8), 0, 0);
        abbr.setGravity(Gravity.CENTER);
        abbr.setSingleLine(true);
        abbr.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(abbr, new LinearLayout.LayoutParams(Ui.px(size * 1.6f), ViewGroup.LayoutParams.WRAP_CONTENT));
        return col;
    }

    /** Chips de filtro por deporte/liga. */
    private View chips() {
        HorizontalScrollView scroll = new HorizontalScrollView(ctx());
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(ctx());
        row.setPadding(Ui.px(96), Ui.px(10), Ui.px(96), Ui.px(10));
        for (String name : FILTERS) {
            boolean active = name.equals(filter);
            TextView chip = text(chipLabel(name), 18, 0, true);
            // Text color 0 leaves the default; an active chip gets dark text, and inactive ones
            // get a color state list so their text follows focus.
            chip.setTextColor(active ? 0xFF0A0B0E : 0);
            if (!active) chip.setTextColor(ctx().getResources().getColorStateList(R.color.player_ghost_text));
            chip.setBackgroundResource(active ? R.drawable.bg_tv_chip_active : R.drawable.bg_tv_chip);
            chip.setPadding(Ui.px(22), Ui.px(11), Ui.px(22), Ui.px(11));
            chip.setFocusable(true);
            chip.setTag("chip:" + name);
            // Switching chips re-renders from cached data without a new request; render then puts
            // focus back on the chip through its tag.
            chip.setOnClickListener(v -> { filter = name; render(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.px(12);
            row.addView(chip, lp);
        }
        scroll.addView(row);
        return scroll;
    }

    private static String chipLabel(String name) {
        switch (name) {
            case "NBA":     return "🏀 NBA";
            case "NFL":     return "🏈 NFL";
            case "NHL":     return "🏒 NHL";
            case "MLB":
            case "LIDOM":   return "⚾ " + name;
            case "Fútbol":  return "⚽ Fútbol";
            default:        return name;
        }
    }

    /**
     * Página propia de una liga: encabezado, chips y filas de calendario, juegos,
     * series, resultados y posiciones. La chip activa queda como ancla del foco.
     */
    private void renderLeague(String key) {
        Sports.League l = leagues.get(key);
        // Cuántos juegos de hoy tienen canal en el catálogo.
        String name = key.toUpperCase(Locale.US);
        // Any key other than mlb or nba gets the hockey icon and name.
        String icon = "mlb".equals(key) ? "⚾" : "nba".equals(key) ? "🏀" : "🏒";
        String what = "mlb".equals(key) ? "Béisbol" : "nba".equals(key) ? "Baloncesto" : "Hockey";
        int streamed = 0;
        if (l != null) for (Sports.Game g : l.games) if (!g.channels.isEmpty()) streamed++;
        // Three cases: not loaded, no games today (naming the next game when one exists), or a
        // count. Example: 3 games, 2 with channels gives "3 juegos hoy · 2 con canal en tu
        // catálogo".
        String detail = l == null ? "No se pudo cargar " + name + " ahora."
                : l.games.isEmpty() ? "Hoy no hay juegos" + (l.nextGames.isEmpty() ? "."
                        : " · el próximo: " + Sports.day(l.nextGames.get(0).start) + " " + Sports.hour(l.nextGames.get(0).start))
                : l.games.size() + (l.games.size() == 1 ? " juego hoy" : " juegos hoy")
                        + " · " + streamed + " con canal en tu catálogo";
        list.addView(leagueHeader(icon, what + " · " + todayLabel(), name, detail));

        list.addView(chips());
        // The active chip becomes the focus target for entries from outside, since this page has
        // no hero buttons.
        heroFirst = list.findViewWithTag("chip:" + filter);
        // An unloaded league shows only the header and chips.
        if (l == null) return;

        if (!l.calendar.isEmpty())
            list.addView(row("Al mejor de 7", "CALENDARIO DE LA SERIE MUNDIAL", calendarCards(l.calendar)));
        // Upcoming games are shown only when there are no games today and no series calendar.
        if (!l.games.isEmpty())
            list.addView(row("Esta noche", "JUEGOS DE HOY", gameCards(l.games)));
        else if (!l.nextGames.isEmpty() && l.calendar.isEmpty())
            list.addView(row("Lo que viene", "PRÓXIMOS JUEGOS", gameCards(l.nextGames)));
        if (!l.series.isEmpty())
            list.addView(row("Postemporada", "SERIES DE CAMPEONATO", seriesCards(l.series)));
        // The day-by-day calendar row is drawn only for NHL.
        if ("nhl".equals(key) && !l.upcoming.isEmpty())
            list.addView(row("Próximos días", "CALENDARIO", upcomingCards(l.upcoming)));
        if (!l.results.isEmpty())
            list.addView(row("Anoche", "RESULTADOS", gameCards(l.results)));
        // Standings are hidden while playoff series are listed; NBA groups are titled by
        // conference, others by division.
        if (!l.standings.isEmpty() && l.series.isEmpty()) {
            List<View> cards = new ArrayList<>();
            for (Sports.Group g : l.standings) cards.add(groupCard(g));
            list.addView(row("nba".equals(key) ? "Por conferencia" : "Por división", "POSICIONES", cards));
        }
    }

    /** Encabezado de la página de una liga. */
    private View leagueHeader(String icon, String kicker, String title, String detail) {
        LinearLayout row = new LinearLayout(ctx());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.px(96), Ui.px(150), Ui.px(96), Ui.px(18));
        TextView logo = text(icon, 64, 0xFFFFFFFF, false);
        logo.setGravity(Gravity.CENTER);
        logo.setBackgroundResource(R.drawable.bg_tv_sport_panel);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.px(120), Ui.px(120));
        lp.rightMargin = Ui.px(26);
        row.addView(logo, lp);
        LinearLayout titles = new LinearLayout(ctx());
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(eyebrow(kicker));
        TextView t = text(title, 78, 0xFFFFFFFF, false);
        t.setTypeface(Ui.bebas(ctx()));
        titles.addView(t);
        titles.addView(text(detail, 20, 0xFFC9CCD4, false));
        row.addView(titles);
        return row;
    }

    /** Resumen de cada liga para responder, sin entrar a ninguna página, qué hay hoy. */
    private List<View> leagueSummaryCards() {
        // The LIDOM box always comes first, even with no games today; then nba, nhl and mlb in
        // that order when loaded.
        List<View> cards = new ArrayList<>();
        // LIDOM siempre tiene caja, con sus juegos de hoy.
        List<Sports.Game> lidom = new ArrayList<>();
        for (Sports.Game g : lidomWeek) if (Sports.isToday(g.start)) lidom.add(g);
        cards.add(summaryCard("⚾ LIDOM", "LIDOM", lidom));
        for (String key : new String[]{"nba", "nhl", "mlb"}) {
            Sports.League l = leagues.get(key);
            if (l == null) continue;
            String name = key.toUpperCase(Locale.US);
            cards.add(summaryCard(chipLabel(name), name,
                    l.games.isEmpty() && !l.calendar.isEmpty() ? l.calendar.subList(0, 1) : l.games));
        }
        return cards;
    }

    /**
     * The key passed in must equal a FILTERS entry, because a click stores it as the filter.
     */
    private View summaryCard(String title, String key, List<Sports.Game> games) {
        LinearLayout card = new LinearLayout(ctx());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_tv_sport_card);
        card.setPadding(Ui.px(20), Ui.px(16), Ui.px(20), Ui.px(14));
        card.setFocusable(true);
        card.setTag("sum:" + key);
        // Tocar la caja abre el filtro de esa liga.
        card.setOnClickListener(v -> { filter = key; render(); });

        LinearLayout head = new LinearLayout(ctx());
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = text(title, 36, 0xFFFFFFFF, false);
        name.setTypeface(Ui.bebas(ctx()));
        head.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The pill depends on the first game: today gives a count such as "3 hoy", another day
        // gives that day's label, no games gives "Sin juegos hoy".
        boolean today = !games.isEmpty() && Sports.isToday(games.get(0).start);
        head.addView(pill(games.isEmpty() ? "Sin juegos hoy"
                        : today ? games.size() + " hoy" : Sports.day(games.get(0).start), false));
        card.addView(head);

        int shown = 0;
        for (Sports.Game g : games) {
            // Up to four lines; with six games the card shows four and "+ 2 juegos más".
            if (shown++ >= 4) break;
            LinearLayout line = new LinearLayout(ctx());
            line.setPadding(0, Ui.px(8), 0, 0);
            // The score is shown for games that are not upcoming and have an away score; a missing
            // home score then shows as 0.
            String score = !"upcoming".equals(g.state) && g.away.score != null
                    ? "  " + score(g) : "";
            TextView teams = text(g.away.shortName + " vs " + g.home.shortName + score, 17, 0xFFFFFFFF, true);
            teams.setSingleLine(true);
            teams.setEllipsize(TextUtils.TruncateAt.END);
            line.addView(teams, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            line.addView(text("live".equals(g.state) ? "EN VIVO" : Sports.hour(g.start), 15,
                    "live".equals(g.state) ? 0xFFF20D25 : 0xFF8D92A0, false));
            card.addView(line);
        }
        if (games.size() > 4) card.addView(text("+ " + (games.size() - 4) + " juegos más", 15, 0xFF8D92A0, true));
        card.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(400), ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /** Tabla de un grupo de la liga. La de béisbol invernal usa la suya, aparte. */
    private View groupCard(Sports.Group grp) {
        LinearLayout card = new LinearLayout(ctx());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_tv_sport_card);
        card.setPadding(Ui.px(20), Ui.px(14), Ui.px(20), Ui.px(14));
        card.setFocusable(true);
        card.setTag("grp:" + grp.name);
        card.addView(text(grp.name, 18, 0xFFFFFFFF, true));
        int rank = 1;
        for (String[] row : grp.rows) {
            // Only the top eight rows are drawn; rank counts from 1 in the group's row order.
            if (rank > 8) break;
            LinearLayout line = new LinearLayout(ctx());
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, Ui.px(5), 0, Ui.px(5));
            line.addView(text(String.valueOf(rank++), 15, 0xFF646A78, true),
                    new LinearLayout.LayoutParams(Ui.px(26), ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView logo = new ImageView(ctx());
            ImageLoader.get().load(logo, row[0]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.px(28), Ui.px(28));
            lp.rightMargin = Ui.px(10);
            line.addView(logo, lp);
            TextView team = text(row[1], 17, 0xFFFFFFFF, false);
            team.setSingleLine(true);
            team.setEllipsize(TextUtils.TruncateAt.END);
            line.addView(team, new LinearLayout.LayoutParams(Ui.px(170), ViewGroup.LayoutParams.WRAP_CONTENT));
            line.addView(text(row[2], 16, 0xFFC9CCD4, false),
                    new LinearLayout.LayoutParams(Ui.px(78), ViewGroup.LayoutParams.WRAP_CONTENT));
            // Column row[3] is drawn only when non-empty; row[0] is a logo URL, row[1] the name,
            // row[2] the next column.
            if (!row[3].isEmpty()) line.addView(text(row[3], 16, Color.WHITE, true));
            card.addView(line);
        }
        card.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(380), ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /** Series de postemporada: equipos y estado de la serie. */
    private List<View> seriesCards(List<Sports.Game> games) {
        List<View> cards = new ArrayList<>();
        // Series cards can take focus but have no click action.
        for (Sports.Game g : games) {
            LinearLayout card = new LinearLayout(ctx());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.bg_tv_sport_card);
            card.setPadding(Ui.px(20), Ui.px(14), Ui.px(20), Ui.px(14));
            card.setFocusable(true);
            card.setTag("ser:" + g.seriesName);
            TextView kicker = eyebrow(g.seriesName);
            kicker.setTextSize(TypedValue.COMPLEX_UNIT_PX, Ui.px(13));
            card.addView(kicker);
            LinearLayout teams = new LinearLayout(ctx());
            teams.setGravity(Gravity.CENTER_VERTICAL);
            teams.setPadding(0, Ui.px(10), 0, 0);
            teams.addView(teamBlock(g.away, 56));
            TextView mid = text(g.detail.toUpperCase(Locale.getDefault()), 32, 0xFFFFFFFF, false);
            mid.setTypeface(Ui.bebas(ctx()));
            mid.setGravity(Gravity.CENTER);
            teams.addView(mid, new LinearLayout.LayoutParams(Ui.px(220), ViewGroup.LayoutParams.WRAP_CONTENT));
            teams.addView(teamBlock(g.home, 56));
            card.addView(teams);
            cards.add(card);
        }
        return cards;
    }

    /** Calendario 'de la serie': fecha, marcador y canal por juego. */
    private List<View> calendarCards(List<Sports.Game> games) {
        List<View> cards = new ArrayList<>();
        for (Sports.Game g : games) {
            LinearLayout card = new LinearLayout(ctx());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.bg_tv_sport_card);
            card.setPadding(Ui.px(18), Ui.px(14), Ui.px(18), Ui.px(14));
            card.setFocusable(true);
            // This tag has a different shape from gameCards' tags, so focus does not carry over
            // between a calendar card and a game card for the same game.
            card.setTag("game:" + g.key + g.extId);
            card.setOnClickListener(v -> openGame(g));
            // Games five and later are marked as played only if needed.
            card.addView(text("Juego " + g.seriesGame + (g.seriesGame >= 5 ? " · si hace falta" : ""), 15, 0xFFC9CCD4, true));
            // Started games with a score show it; others show their day in uppercase.
            String title = !"upcoming".equals(g.state) && g.away.score != null
                    ? score(g) : Sports.day(g.start).toUpperCase(Locale.getDefault());
            TextView mid = text(title, 34, 0xFFFFFFFF, false);
            mid.setTypeface(Ui.bebas(ctx()));
            card.addView(mid);
            LinearLayout logos = new LinearLayout(ctx());
            logos.setGravity(Gravity.CENTER_VERTICAL);
            logos.addView(logo(g.away.logo, 34));
            logos.addView(text("  en  ", 14, 0xFF8D92A0, false));
            logos.addView(logo(g.home.logo, 34));
            card.addView(logos);
            String canal = g.channels.isEmpty() ? "" : " · " + g.channels.get(0)[1];
            card.addView(text(("finished".equals(g.state) ? "Final" : Sports.hour(g.start)) + canal, 15, 0xFF8D92A0, false));
            card.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(230), ViewGroup.LayoutParams.WRAP_CONTENT));
            cards.add(card);
        }
        return cards;
    }

    /** Próximos días con juegos y su cantidad. */
    private List<View> upcomingCards(List<String[]> days) {
        List<View> cards = new ArrayList<>();
        // Each entry is {date, number of games}.
        for (String[] d : days) {
            LinearLayout card = new LinearLayout(ctx());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setBackgroundResource(R.drawable.bg_tv_sport_card);
            card.setPadding(Ui.px(18), Ui.px(14), Ui.px(18), Ui.px(14));
            card.setFocusable(true);
            card.setTag("day:" + d[0]);
            // Parsing the date at a midday UTC time rather than midnight keeps the instant on the
            // same calendar day for time zones a few hours either side of UTC.
            card.addView(text(Sports.day(Iso.parse(d[0] + "T16:00:00Z")), 16, 0xFFC9CCD4, true));
            TextView n = text(d[1], 40, 0xFFFFFFFF, false);
            n.setTypeface(Ui.bebas(ctx()));
            card.addView(n);
            card.addView(text("juegos", 14, 0xFF8D92A0, false));
            card.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(140), ViewGroup.LayoutParams.WRAP_CONTENT));
            cards.add(card);
        }
        return cards;
    }

    /**
     * Light rounded backing for channel logos in the strips.
     */
    static GradientDrawable logoBg() {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xFFE9EAEE);
        d.setCornerRadius(Ui.px(8));
        return d;
    }

    private ImageView logo(String url, int sizeDp) {
        ImageView v = new ImageView(ctx());
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (url != null) ImageLoader.get().load(v, url);
        v.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(sizeDp), Ui.px(sizeDp)));
        return v;
    }

    private TextView reminderButton(Sports.Game g) {
        // Shows "on" only for games with a positive event id that the server listed as reminded.
        boolean on = g.eventId > 0 && reminders.contains(g.eventId);
        TextView rem = button(on ? "🔔 Te avisamos" : "🔔 Recordarme", true, "hero:rem");
        rem.setOnClickListener(v -> toggleReminder(g));
        return rem;
    }

    /** Activa o quita en el servidor el aviso de inicio del partido. */
    private void toggleReminder(Sports.Game g) {
        // Games without an event id (no matching event in load) cannot be reminded, and nothing is
        // sent.
        if (g.eventId <= 0) {
            Toast.makeText(ctx(), "Este juego todavía no se puede recordar", Toast.LENGTH_SHORT).show();
            return;
        }
        // The state at click time decides the request: the server is asked for the opposite state.
        final boolean on = reminders.contains(g.eventId);
        final Session s = host.session();
        // Runs on the same worker as loads, so it waits behind any load already queued.
        io.execute(() -> {
            boolean ok = Sports.setReminder(s, g.eventId, !on);
            ui.post(() -> {
                if (root == null) return;
                // The local set changes only after the server accepted, so a failure leaves the
                // button as it was.
                if (!ok) { Toast.makeText(ctx(), "No se pudo guardar el recordatorio", Toast.LENGTH_SHORT).show(); return; }
                if (on) {
                    reminders.remove(g.eventId);
                    Toast.makeText(ctx(), "Recordatorio quitado", Toast.LENGTH_SHORT).show();
                } else {
                    reminders.add(g.eventId);
                    Toast.makeText(ctx(), "Te avisamos cuando empiece " + g.title(), Toast.LENGTH_SHORT).show();
                }
                // Rebuilds the view so the button label flips; focus returns to it through its
                // "hero:rem" tag.
                render();
            });
        });
    }

    /**
     * Franja con el canal donde se transmite, debajo de cada juego. En juegos de
     * ligas sin canal avisa que no está en el catálogo.
     */
    private View channelStrip(Sports.Game g) {
        // With no channels, non-league games and finished games get nothing (null), while
        // unfinished league games get a "not in your catalog" note.
        if (g.channels.isEmpty()) {
            if (!g.isLeague() || "finished".equals(g.state)) return null;
            TextView none = text("No está en tu catálogo", 13, 0xFF8D92A0, false);
            none.setGravity(Gravity.CENTER);
            none.setPadding(0, Ui.px(8), 0, 0);
            return none;
        }
        // Each channel entry is {id, name, logo URL, optional source}; only the first is drawn,
        // and the rest are counted as "+N".
        String[] c = g.channels.get(0);
        LinearLayout strip = new LinearLayout(ctx());
        strip.setGravity(Gravity.CENTER_VERTICAL);
        strip.setPadding(Ui.px(10), Ui.px(6), Ui.px(10), Ui.px(6));
        strip.setBackgroundResource(R.drawable.bg_tv_sport_panel);
        ImageView logo = logo(c[2], 30);
        logo.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(64), Ui.px(36)));
        logo.setPadding(Ui.px(5), Ui.px(4), Ui.px(5), Ui.px(4));
        logo.setBackground(logoBg());
        strip.addView(logo);

        LinearLayout info = new LinearLayout(ctx());
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(Ui.px(10), 0, 0, 0);
        String more = g.channels.size() > 1 ? "  +" + (g.channels.size() - 1) : "";
        TextView name = text(c[1] + more, 15, Color.WHITE, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);
        // Origen del canal: oficial, según la guía, probable o asignado.
        String src = c.length > 3 ? c[3] : null;
        // Unknown or missing sources fall back to "Asignado"; only "oficial" gets its own color.
        String how = "oficial".equals(src) ? "Cadena oficial"
                : "guia".equals(src) ? "Según su guía"
                : "probable".equals(src) ? "Según su guía · probable"
                : "Asignado";
        info.addView(text(how, 12, "oficial".equals(src) ? 0xFF5FD38D : 0xFF8D92A0, false));
        strip.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.px(10);
        strip.setLayoutParams(lp);
        return strip;
    }

    // ------------------------------------------------------------------ widgets

    private View row(String kicker, String title, List<View> cards) {
        // Each card keeps its own width from its layout params; the cast requires LinearLayout
        // params or none, and the right margin is always set to 20.
        LinearLayout block = new LinearLayout(ctx());
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, Ui.px(22), 0, 0);
        TextView k = eyebrow(kicker);
        k.setPadding(Ui.px(96), 0, 0, 0);
        block.addView(k);
        TextView t = text(title, 40, 0xFFFFFFFF, false);
        t.setTypeface(Ui.bebas(ctx()));
        t.setPadding(Ui.px(96), Ui.px(2), 0, Ui.px(12));
        block.addView(t);
        HorizontalScrollView scroll = new HorizontalScrollView(ctx());
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout r = new LinearLayout(ctx());
        r.setPadding(Ui.px(96), Ui.px(6), Ui.px(96), Ui.px(6));
        for (View c : cards) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) c.getLayoutParams();
            if (lp == null) lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.px(20);
            r.addView(c, lp);
        }
        scroll.addView(r);
        block.addView(scroll);
        return block;
    }

    /** Card de juego: estado arriba, marcador/versus con logos, venue y canal abajo. */
    private List<View> gameCards(List<Sports.Game> games) {
        List<View> out = new ArrayList<>();
        for (Sports.Game g : games) {
            LinearLayout card = new LinearLayout(ctx());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.bg_tv_sport_card);
            card.setPadding(Ui.px(18), Ui.px(16), Ui.px(18), Ui.px(14));
            card.setFocusable(true);
            // The tag joins gamePk, eventId, key and extId; the same game in two rows gets the
            // same tag, and restoreFocus takes the first match.
            card.setTag("game:" + g.gamePk + ":" + g.eventId + ":" + g.key + g.extId);
            card.setOnClickListener(v -> openGame(g));

            // Estado a la izquierda, etiqueta de liga a la derecha.
            LinearLayout top = new LinearLayout(ctx());
            top.setGravity(Gravity.CENTER_VERTICAL);
            boolean live = "live".equals(g.state);
            // Live shows the server detail, then inning text for LIDOM, then "En juego"; finished
            // shows detail or "Final" with the day; anything else shows day and hour.
            String status = live
                    ? (!g.detail.isEmpty() ? g.detail : g.isLidom() ? Sports.inningText(g) : "En juego")
                    : "finished".equals(g.state)
                    ? (g.detail.isEmpty() ? "Final" : g.detail) + " · " + Sports.day(g.start)
                    : Sports.day(g.start) + " · " + Sports.hour(g.start);
            TextView st = text(status, 15, live ? 0xFFF20D25 : 0xFFC9CCD4, true);
            top.addView(st, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            top.addView(pill(g.isLidom() ? "LIDOM" : g.isLeague() ? g.league : shortLeague(g.league), false));
            card.addView(top);

            // Marcador / VS con logos.
            LinearLayout sb = new LinearLayout(ctx());
            sb.setGravity(Gravity.CENTER_VERTICAL);
            sb.setPadding(0, Ui.px(12), 0, 0);
            sb.addView(teamBlock(g.away, 62));
            boolean scored = g.away.score != null && g.home.score != null && !"upcoming".equals(g.state);
            // Marcadores de tres cifras usan letra más chica y una caja más ancha.
            boolean big = scored && (g.away.score >= 100 || g.home.score >= 100);
            TextView mid = text(scored ? score(g) : "VS",
                    scored ? (big ? 28 : 34) : 30, scored ? 0xFFFFFFFF : 0xFF646A78, false);
            mid.setTypeface(Ui.bebas(ctx()));
            mid.setGravity(Gravity.CENTER);
            mid.setSingleLine(true);
            sb.addView(mid, new LinearLayout.LayoutParams(Ui.px(big ? 96 : 70), ViewGroup.LayoutParams.WRAP_CONTENT));
            sb.addView(teamBlock(g.home, 62));
            card.addView(sb);

            if (!g.venue.isEmpty()) {
                TextView v = text(g.venue, 14, 0xFF8D92A0, false);
                v.setGravity(Gravity.CENTER);
                v.setSingleLine(true);
                v.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(v, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            View strip = channelStrip(g);
            if (strip != null) card.addView(strip);

            card.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(330), ViewGroup.LayoutParams.WRAP_CONTENT));
            out.add(card);
        }
        return out;
    }

    /**
     * Plain substring replacements, so a name containing one of these long forms is shortened
     * inside the longer text too.
     */
    static String shortLeague(String league) {
        if (league == null) return "";
        return league.replace("English Premier League", "Premier")
                .replace("Spanish La Liga", "LaLiga")
                .replace("UEFA Champions League", "Champions")
                .replace("American Major League Soccer", "MLS")
                .replace("Italian Serie A", "Serie A")
                .replace("German Bundesliga", "Bundesliga")
                .replace("French Ligue 1", "Ligue 1");
    }

    private View standingsCard() {
        LinearLayout card = new LinearLayout(ctx());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_tv_sport_card);
        card.setPadding(Ui.px(22), Ui.px(14), Ui.px(22), Ui.px(14));
        card.setFocusable(true);
        card.setTag("standings");
        int rank = 1;
        // Rows are drawn in server order, numbered from 1, with wins-losses shown as "W-L".
        for (String[] s : standings) {
            LinearLayout line = new LinearLayout(ctx());
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, Ui.px(5), 0, Ui.px(5));
            line.addView(text(String.valueOf(rank++), 17, 0xFF8D92A0, true),
                    new LinearLayout.LayoutParams(Ui.px(30), ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView logo = new ImageView(ctx());
            ImageLoader.get().load(logo, s[0]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.px(36), Ui.px(36));
            lp.rightMargin = Ui.px(12);
            line.addView(logo, lp);
            line.addView(text(s[1], 19, 0xFFFFFFFF, true),
                    new LinearLayout.LayoutParams(Ui.px(300), ViewGroup.LayoutParams.WRAP_CONTENT));
            line.addView(text(s[2] + "-" + s[3], 19, 0xFFFFFFFF, true),
                    new LinearLayout.LayoutParams(Ui.px(70), ViewGroup.LayoutParams.WRAP_CONTENT));
            line.addView(text(s[4], 17, 0xFFC9CCD4, false));
            card.addView(line);
        }
        return card;
    }

    /** Hasta 20 canales deportivos; tocar uno lo reproduce. */
    private List<View> channelCards(List<Channel> list) {
        List<View> out = new ArrayList<>();
        int n = 0;
        for (Channel c : list) {
            // Only the first 20 channels of the host's list get cards.
            if (n++ >= 20) break;
            FrameLayout f = new FrameLayout(ctx());
            f.setBackgroundResource(R.drawable.bg_tv_sport_card);
            f.setFocusable(true);
            f.setTag("ch:" + c.id);
            // Plays through the host by the channel's id.
            f.setOnClickListener(v -> host.playChannelId(c.id));
            ImageView logo = new ImageView(ctx());
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ChannelLogos.bind(logo, c, false);
            f.addView(logo, new FrameLayout.LayoutParams(Ui.px(150), Ui.px(66), Gravity.CENTER));
            TextView live = text("● LIVE", 11, 0xFFFFFFFF, true);
            live.setBackgroundResource(R.drawable.bg_tv_live_badge);
            live.setPadding(Ui.px(8), Ui.px(2), Ui.px(8), Ui.px(2));
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
            tp.setMargins(Ui.px(10), Ui.px(10), 0, 0);
            f.addView(live, tp);
            TextView name = text(c.name, 14, 0xFFC9CCD4, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            np.setMargins(Ui.px(8), 0, Ui.px(8), Ui.px(6));
            f.addView(name, np);
            f.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(220), Ui.px(124)));
            out.add(f);
        }
        return out;
    }

    /** Abre la pantalla del partido. */
    private void openGame(Sports.Game g) {
        Intent it = new Intent(ctx(), SportsGameActivity.class);
        // Passes the game and whether it is reminded, using the same positive-id rule as the hero
        // button.
        SportsGameActivity.put(it, g, g.eventId > 0 && reminders.contains(g.eventId));
        ctx().startActivity(it);
    }

    /**
     * Sizes go through Ui.px; a color of 0 leaves the default, so callers can apply a color state
     * list afterwards.
     */
    private TextView text(String s, float dp, int color, boolean bold) {
        TextView tv = new TextView(ctx());
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Ui.px(dp));
        if (color != 0) tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    private TextView eyebrow(String s) {
        // Uppercased in the default locale, in the accent color, bold and with wide letter
        // spacing.
        TextView tv = text(s.toUpperCase(Locale.getDefault()), 16, 0xFFF20D25, true);
        tv.setLetterSpacing(0.3f);
        return tv;
    }

    private TextView pill(String s, boolean fill) {
        TextView tv = text(s, 15, 0xFFFFFFFF, true);
        // A filled pill uses the live badge background, the plain one the pill background.
        tv.setBackgroundResource(fill ? R.drawable.bg_tv_live_badge : R.drawable.bg_tv_pill);
        tv.setPadding(Ui.px(14), Ui.px(5), Ui.px(14), Ui.px(5));
        return tv;
    }

    /**
     * The tag lets render put focus back on the rebuilt button; primary buttons get dark text on
     * white, others focus-aware text on glass.
     */
    private TextView button(String s, boolean primary, String tag) {
        TextView tv = text(s, 22, 0, true);
        tv.setBackgroundResource(primary ? R.drawable.bg_tv_btn_white : R.drawable.bg_tv_btn_glass);
        if (primary) tv.setTextColor(0xFF0A0B0E);
        else tv.setTextColor(ctx().getResources().getColorStateList(R.color.player_ghost_text));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(Ui.px(30), Ui.px(16), Ui.px(30), Ui.px(16));
        tv.setFocusable(true);
        tv.setTag(tag);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = Ui.px(18);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * After shutdownNow the executor rejects new tasks, so show, retry and reminder toggles must
     * not be used once the section is released.
     */
    public void release() { hide(); io.shutdownNow(); }
}
