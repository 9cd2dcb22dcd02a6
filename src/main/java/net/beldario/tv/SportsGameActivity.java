/*
 * Builds the detail screen for one game, which arrives as a JSON string extra. put flattens a
 * Sports.Game into JSON, with nested team objects and the channels as arrays of strings. read
 * rebuilds it, turning absent keys back into null through str, and onCreate finishes at once if
 * read fails. onCreate lays out a scrolling column: the league line, then away team, score and
 * home team, then a reminder button unless the game is finished. Below that come watch rows from
 * the game's channels, from Sports.CHANNELS as a fallback, or a message saying there are none. The
 * reminder flag changes only after Sports.setReminder succeeds on the background thread.
 */
package net.beldario.tv;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ficha de un partido: liga, equipos con logo, récord y marcador, estado, estadio, dónde
 * verlo (cada canal con su origen), recordatorio y seguir a cada equipo. SportsSection la
 * abre con put(); Sports.Game no es Parcelable, así que viaja entero como JSON en el Intent.
 */
public class SportsGameActivity extends AppCompatActivity {

    private static final String EXTRA_GAME = "game";
    private static final String EXTRA_REMINDER = "reminder";

    /**
     * Used only by toggleReminder, so reminder saves run one after another.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private Session session;
    private Sports.Game game;
    /**
     * Starts from the Intent extra and afterwards mirrors the last state the server accepted.
     */
    private boolean reminder;
    /**
     * Stays null for finished games, since no reminder button is built for them.
     */
    private TextView reminderBtn;

    /** Guarda el juego y el estado de su recordatorio en el Intent. */
    public static void put(Intent it, Sports.Game g, boolean reminderOn) {
        try {
            JSONArray channels = new JSONArray();
            // Each channel keeps its position-based layout. onCreate reads index 0 as the id, 1 as
            // the name, 2 as the logo, 3 as the source and 4 as the note.
            for (String[] c : g.channels) channels.put(new JSONArray(Arrays.asList(c)));
            JSONObject o = new JSONObject()
                    .put("eventId", g.eventId).put("gamePk", g.gamePk).put("key", g.key).put("extId", g.extId)
                    .put("league", g.league).put("sport", g.sport).put("seriesName", g.seriesName)
                    .put("seriesGame", g.seriesGame).put("start", g.start).put("state", g.state)
                    .put("detail", g.detail).put("status", g.status).put("venue", g.venue)
                    .put("inning", g.inning).put("inningHalf", g.inningHalf)
                    .put("away", team(g.away)).put("home", team(g.home)).put("channels", channels);
            // If serialising fails, no game extra is set. read then returns null and the screen
            // closes, but the reminder flag below is still stored.
            it.putExtra(EXTRA_GAME, o.toString());
        } catch (JSONException ignored) {
            // Solo números finitos y textos: no llega a pasar.
        }
        it.putExtra(EXTRA_REMINDER, reminderOn);
    }

    private static JSONObject team(Sports.Team t) throws JSONException {
        // org.json's put with a null value removes the key. Null fields are therefore absent from
        // the JSON, and read's has() checks turn them back into null.
        return new JSONObject().put("name", t.name).put("shortName", t.shortName).put("logo", t.logo)
                .put("record", t.record).put("id", t.id).put("score", t.score);
    }

    /** El juego que put() dejó en el Intent, o null. Una clave ausente es un valor null. */
    private static Sports.Game read(Intent it) {
        String s = it.getStringExtra(EXTRA_GAME);
        if (s == null) return null;
        try {
            JSONObject o = new JSONObject(s);
            Sports.Game g = new Sports.Game();
            // optLong and optInt default to 0. A game without eventId therefore reads as 0, which
            // toggleReminder refuses.
            g.eventId = o.optLong("eventId");
            g.gamePk = o.optInt("gamePk");
            // key, extId, detail and venue use optString, so an absent key becomes "" rather than
            // null. onCreate relies on this when it calls g.venue.isEmpty().
            g.key = o.optString("key");
            g.extId = o.optString("extId");
            g.league = str(o, "league");
            g.sport = str(o, "sport");
            g.seriesName = str(o, "seriesName");
            g.seriesGame = o.optInt("seriesGame");
            g.start = o.optLong("start");
            g.state = str(o, "state");
            g.detail = o.optString("detail");
            g.status = str(o, "status");
            g.venue = o.optString("venue");
            // Keeps inning null when absent instead of the optInt default of 0.
            g.inning = o.has("inning") ? o.optInt("inning") : null;
            g.inningHalf = str(o, "inningHalf");
            // team(null) returns an empty Team, so away and home are never null after read.
            g.away = team(o.optJSONObject("away"));
            g.home = team(o.optJSONObject("home"));
            JSONArray ch = o.optJSONArray("channels");
            for (int i = 0; ch != null && i < ch.length(); i++) {
                // getJSONArray throws if an entry is not an array. That makes the whole read
                // return null.
                JSONArray c = ch.getJSONArray(i);
                String[] row = new String[c.length()];
                for (int j = 0; j < row.length; j++) row[j] = c.optString(j);
                g.channels.add(row);
            }
            return g;
        } catch (JSONException e) {
            return null;
        }
    }

    private static Sports.Team team(JSONObject o) {
        Sports.Team t = new Sports.Team();
        // A missing team object yields a Team with its fields left at their initial values.
        if (o == null) return t;
        t.name = str(o, "name");
        t.shortName = str(o, "shortName");
        t.logo = str(o, "logo");
        t.record = str(o, "record");
        t.id = o.optInt("id");
        // A null score means no score, which is what makes onCreate show "VS".
        t.score = o.has("score") ? o.optInt("score") : null;
        return t;
    }

    private static String str(JSONObject o, String key) { return o.has(key) ? o.optString(key) : null; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.init(this);
        session = new Session(this);
        game = read(getIntent());
        // Closes before any layout is built when the extra is missing or unreadable.
        if (game == null) { finish(); return; }
        reminder = getIntent().getBooleanExtra(EXTRA_REMINDER, false);
        Sports.Game g = game;

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.px(96), Ui.px(70), Ui.px(96), Ui.px(60));
        scroll.addView(col);

        // A LIDOM game with no series gives "LIDOM · Temporada regular", and seriesGame is
        // ignored. LIDOM with series "Final" and game 3 gives "LIDOM · Final · Juego 3". League
        // "NBA" with no series and seriesGame 0 gives just "NBA".
        String kicker = g.isLidom() && g.seriesName == null ? "LIDOM · Temporada regular"
                : (g.isLidom() ? "LIDOM" : g.league) + (g.seriesName == null ? "" : " · " + g.seriesName)
                + (g.seriesGame > 0 ? " · Juego " + g.seriesGame : "");
        col.addView(eyebrow(kicker));

        // Visitante, marcador y estado, local.
        LinearLayout teams = new LinearLayout(this);
        teams.setGravity(Gravity.CENTER_VERTICAL);
        teams.setPadding(0, Ui.px(30), 0, Ui.px(10));
        // The away and home blocks both have weight 1 around a fixed 560 px middle, so they split
        // the remaining width equally.
        teams.addView(teamBlock(g.away), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout mid = new LinearLayout(this);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setGravity(Gravity.CENTER_HORIZONTAL);
        // The score is shown only when both scores are present and the state is not "upcoming".
        // Otherwise a grey "VS" is shown.
        boolean scored = g.away.score != null && g.home.score != null && !"upcoming".equals(g.state);
        TextView score = text(scored ? SportsSection.score(g) : "VS", 120, scored ? 0xFFFFFFFF : 0xFF8D92A0, false);
        score.setTypeface(Ui.bebas(this));
        mid.addView(score, wrap());
        boolean live = "live".equals(g.state);
        TextView state = text(Sports.countdown(g), 24, 0xFFFFFFFF, true);
        // Live games get the live badge background; every other state gets the plain pill.
        state.setBackgroundResource(live ? R.drawable.bg_tv_live_badge : R.drawable.bg_tv_pill);
        state.setPadding(Ui.px(18), Ui.px(6), Ui.px(18), Ui.px(6));
        mid.addView(state, wrap());
        // With a start time and an empty venue this reads "day · hour". When start is 0 or less,
        // only the venue is shown, which may be empty.
        String when = Sports.day(g.start) + " · " + Sports.hour(g.start) + (g.venue.isEmpty() ? "" : " · " + g.venue);
        TextView whenView = text(g.start > 0 ? when : g.venue, 20, 0xFFC9CCD4, false);
        whenView.setPadding(0, Ui.px(14), 0, 0);
        mid.addView(whenView, wrap());
        teams.addView(mid, new LinearLayout.LayoutParams(Ui.px(560), ViewGroup.LayoutParams.WRAP_CONTENT));
        teams.addView(teamBlock(g.home), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        col.addView(teams);

        // Finished games get no reminder button.
        if (!"finished".equals(g.state)) {
            reminderBtn = button(reminder ? "Recordado" : "Recordarme", true);
            reminderBtn.setOnClickListener(v -> toggleReminder());
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            row.addView(reminderBtn);
            col.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Dónde verlo.
        TextView k = eyebrow("Transmite este juego");
        k.setPadding(0, Ui.px(40), 0, 0);
        col.addView(k);
        TextView title = text("Dónde verlo", 56, 0xFFFFFFFF, false);
        title.setTypeface(Ui.bebas(this));
        col.addView(title);
        // Holds the first watch button, which gets initial focus.
        View first = null;
        if (!g.channels.isEmpty()) {
            for (String[] c : g.channels) {
                // A row shorter than four entries has no source and falls through to "Asignado". A
                // missing note (index 4) becomes "".
                String src = c.length > 3 ? c[3] : null;
                String how = "oficial".equals(src) ? "Cadena oficial"
                        : "guia".equals(src) ? "Según su guía"
                        : "probable".equals(src) ? "Según su guía · probable"
                        : "Asignado";
                View b = channelRow(c[0], c[1], c[2], how, "oficial".equals(src), c.length > 4 ? c[4] : "", col);
                if (first == null) first = b;
            }
            TextView how = text("Encontrado automáticamente: cadena oficial del juego o guía del canal. Lo que asigna el admin va primero.",
                    16, 0xFF8D92A0, false);
            how.setPadding(0, Ui.px(14), 0, 0);
            col.addView(how);
        } else if (!Sports.CHANNELS.isEmpty()) {
            col.addView(text("Todavía no hay un canal asignado a este juego. Estos son los canales deportivos dominicanos con señal ahora:",
                    20, 0xFFC9CCD4, false));
            for (Channel c : Sports.CHANNELS) {
                View b = channelRow(c.id, c.name, c.logoResolved(), "Canal deportivo dominicano con señal ahora", false, "", col);
                if (first == null) first = b;
            }
        } else {
            col.addView(text("Todavía no hay un canal de tu catálogo para este juego", 20, 0xFFC9CCD4, false));
        }

        setContentView(scroll);
        // Focus goes to the first watch button if there is one, otherwise to the reminder button,
        // otherwise nowhere.
        if (first != null) first.requestFocus();
        else if (reminderBtn != null) reminderBtn.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending reminder save. A result that is already posted is caught by the
        // isDestroyed check in toggleReminder.
        io.shutdownNow();
    }

    /** Logo, nombre, récord y el botón de seguir del equipo. */
    private View teamBlock(Sports.Team t) {
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo is loaded only when a URL exists. Otherwise the 170 px box stays empty.
        if (t.logo != null) ImageLoader.get().load(logo, t.logo);
        b.addView(logo, new LinearLayout.LayoutParams(Ui.px(170), Ui.px(170)));
        TextView name = text(t.name == null ? "" : t.name, 34, 0xFFFFFFFF, true);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, Ui.px(14), 0, 0);
        b.addView(name, wrap());
        if (t.record != null) b.addView(text(t.record, 20, 0xFFC9CCD4, false), wrap());
        // Only named teams can be followed. toggleFollow's return value is the new state, and both
        // the label and the toast follow it.
        if (t.name != null && !t.name.isEmpty()) {
            TextView follow = button(Sports.isFollowed(this, t) ? "Siguiendo" : "Seguir", false);
            follow.setOnClickListener(v -> {
                boolean on = Sports.toggleFollow(this, t);
                follow.setText(on ? "Siguiendo" : "Seguir");
                Toast.makeText(this, (on ? "Ahora sigues a " : "Dejaste de seguir a ") + t.name, Toast.LENGTH_SHORT).show();
            });
            LinearLayout.LayoutParams lp = wrap();
            lp.topMargin = Ui.px(16);
            b.addView(follow, lp);
        }
        return b;
    }

    /** Fila de un canal con su origen y nota; devuelve su botón "Ver ahora". */
    private View channelRow(String id, String name, String logoUrl, String how, boolean official, String note, LinearLayout into) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(R.drawable.bg_tv_sport_panel);
        row.setPadding(Ui.px(18), Ui.px(14), Ui.px(18), Ui.px(14));
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackground(SportsSection.logoBg());
        logo.setPadding(Ui.px(8), Ui.px(6), Ui.px(8), Ui.px(6));
        // Skips loading for both null and empty URLs, since the fallback rows may have no logo.
        if (logoUrl != null && !logoUrl.isEmpty()) ImageLoader.get().load(logo, logoUrl);
        row.addView(logo, new LinearLayout.LayoutParams(Ui.px(120), Ui.px(68)));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(Ui.px(20), 0, Ui.px(20), 0);
        TextView n = text(name, 26, 0xFFFFFFFF, true);
        n.setSingleLine(true);
        n.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(n);
        info.addView(text(how, 17, official ? 0xFF5FD38D : 0xFF8D92A0, false));
        if (note != null && !note.isEmpty()) info.addView(text(note, 16, 0xFF8D92A0, false));
        row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView watch = button("\u25b6 Ver ahora en " + name, true);
        watch.setOnClickListener(v -> {
            // Uses the activity's game field for the score path. If play returns false, a toast
            // says the channel has no signal.
            if (!Sports.play(this, id, game.scorePath()))
                Toast.makeText(this, "Ese canal no tiene señal ahora", Toast.LENGTH_SHORT).show();
        });
        row.addView(watch);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.px(14);
        into.addView(row, lp);
        return watch;
    }

    /** Activa o quita el aviso con las reglas de SportsSection: sin evento no se puede. */
    private void toggleReminder() {
        // An eventId of 0, the default when it is missing, means there is nothing to attach a
        // reminder to.
        if (game.eventId <= 0) {
            Toast.makeText(this, "Este juego todavía no se puede recordar", Toast.LENGTH_SHORT).show();
            return;
        }
        // The state, session and id are copied before going to the worker, so the save uses the
        // values as they were at the click.
        final boolean on = reminder;
        final Session s = session;
        final long id = game.eventId;
        io.execute(() -> {
            boolean ok = Sports.setReminder(s, id, !on);
            runOnUiThread(() -> {
                // The screen may be gone by the time the save finishes.
                if (isDestroyed()) return;
                if (!ok) { Toast.makeText(this, "No se pudo guardar el recordatorio", Toast.LENGTH_SHORT).show(); return; }
                // Flips only on success, so the label always matches what was saved.
                reminder = !on;
                reminderBtn.setText(reminder ? "Recordado" : "Recordarme");
                Toast.makeText(this, on ? "Recordatorio quitado" : "Te avisamos cuando empiece " + game.title(),
                        Toast.LENGTH_SHORT).show();
            });
        });
    }

    /** Children of a centred column keep their own width, so they stay centred. */
    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextView text(String s, float px, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(s);
        // Sizes in raw pixels scaled by Ui.px, unlike ProfilesActivity.text, which uses sp.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Ui.px(px));
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    /** Sin pasar a mayúsculas: Lang traduce estas frases tal cual. */
    private TextView eyebrow(String s) {
        // Red text with a 0.3 em letter spacing.
        TextView tv = text(s, 18, 0xFFF20D25, true);
        tv.setLetterSpacing(0.3f);
        return tv;
    }

    private TextView button(String s, boolean primary) {
        // For secondary buttons, colour 0 is a placeholder that the colour state list below
        // replaces.
        TextView tv = text(s, 22, primary ? 0xFF0A0B0E : 0, true);
        tv.setBackgroundResource(primary ? R.drawable.bg_tv_btn_white : R.drawable.bg_tv_btn_glass);
        // The state list lets the text colour change with focus and press state on the glass
        // background.
        if (!primary) tv.setTextColor(getResources().getColorStateList(R.color.player_ghost_text));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(Ui.px(30), Ui.px(16), Ui.px(30), Ui.px(16));
        tv.setFocusable(true);
        tv.setClickable(true);
        return tv;
    }
}
