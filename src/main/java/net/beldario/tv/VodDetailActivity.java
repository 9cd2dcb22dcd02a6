/*
 * Shows one movie or series from the backend and lets the user play it, open its trailer or cast,
 * browse seasons and episodes, and add or remove it from the profile's watchlist. onCreate reads
 * the intent extras, binds the views, then queues loadDetail and loadWatchlistState on a single
 * background executor. Every network result is posted back with runOnUiThread, so all fields are
 * changed only on the UI thread. A successful detail goes to render, and for series it starts
 * loadSeasons, then loadEpisodes and, on kids profiles, loadKidsResume. currentSeasonId, the
 * episodesLoad counter and the kids and watchlist flags tie these callbacks together.
 */
package net.beldario.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Movie / series detail screen: hero with backdrop and poster, metadata,
 * cast, trailer button, seasons and the episode list with stills.
 */
public class VodDetailActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate and written by open(); callers must use these keys to
     * pass type, id, title and poster.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_POSTER = "poster";

    /**
     * Type value that marks a movie; any other type, including a null one, is handled as a series
     * everywhere in this screen.
     */
    private static final String MOVIE = "movie";

    /**
     * Supplies the token and profile id for every Api call, and the kids check in onCreate.
     */
    private Session session;
    private String type;
    /**
     * Comes from EXTRA_ID and is 0 when the extra is missing; it is then used as is in every
     * request path.
     */
    private long contentId;
    /**
     * Starts as the intent poster and is replaced in render when the response carries a non-null
     * "poster".
     */
    private String posterPath;
    /** YouTube video key of the best available trailer; null until found. */
    private String trailerKey;

    private ImageView backdrop;
    private ImageView poster;
    private TextView eyebrow;
    private TextView title;
    private TextView meta;
    private TextView genres;
    private TextView overview;
    private TextView playBtn;
    private TextView watchlistBtn;
    private TextView trailerBtn;
    private TextView castLabel;
    private View castScroll;
    private LinearLayout castRow;
    private TextView seasonsLabel;
    private View seasonsScroll;
    private LinearLayout seasonsRow;
    private TextView episodesLabel;
    private LinearLayout episodes;
    private ProgressBar loading;
    private TextView errorText;

    /**
     * A single worker thread, so the backend calls of this screen run one at a time in the order
     * they are queued. For example, the detail request always runs before the watchlist request
     * queued right after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Replaced only on the UI thread when the seasons reply arrives; renderSeasons draws its chips
     * from this list.
     */
    private final List<Season> seasons = new ArrayList<>();
    /**
     * 0 means no season is chosen yet, in which case loadSeasons picks the first one. Season chips
     * and the kids resume reply can change it later.
     */
    private long currentSeasonId = 0;
    /** Counts episode requests; only the latest one's rows are shown. */
    private int episodesLoad = 0;

    /** A series opened on a kids profile. */
    private boolean kidsSeries = false;
    /** True after returning from the player of a kids episode -> refresh row + resume. */
    private boolean kidsRefresh = false;
    /** Resume position (seconds) of the current kids episode, if any. */
    private int kidsResumePos = 0;

    /** Whether this item is in the profile's watchlist. */
    private boolean inWatchlist = false;
    /**
     * Stays true while an add or remove call is in flight. It blocks a second toggle and stops
     * loadWatchlistState from overwriting the optimistic state.
     */
    private boolean watchlistBusy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new Session(this);
        Ui.init(this);
        setContentView(R.layout.activity_vod_detail);

        // A missing type extra leaves null; MOVIE.equals(type) is then false, so the screen
        // behaves as a series.
        type = getIntent().getStringExtra(EXTRA_TYPE);
        contentId = getIntent().getLongExtra(EXTRA_ID, 0);
        posterPath = getIntent().getStringExtra(EXTRA_POSTER);

        backdrop = findViewById(R.id.detail_backdrop);
        poster = findViewById(R.id.detail_poster);
        eyebrow = findViewById(R.id.detail_eyebrow);
        title = findViewById(R.id.detail_title);
        meta = findViewById(R.id.detail_meta);
        genres = findViewById(R.id.detail_genres);
        overview = findViewById(R.id.detail_overview);
        playBtn = findViewById(R.id.detail_play_btn);
        watchlistBtn = findViewById(R.id.detail_watchlist_btn);
        trailerBtn = findViewById(R.id.detail_trailer_btn);
        castLabel = findViewById(R.id.detail_cast_label);
        castScroll = findViewById(R.id.detail_cast_scroll);
        castRow = findViewById(R.id.detail_cast_row);
        seasonsLabel = findViewById(R.id.detail_seasons_label);
        seasonsScroll = findViewById(R.id.detail_seasons_scroll);
        seasonsRow = findViewById(R.id.detail_seasons_row);
        episodesLabel = findViewById(R.id.detail_episodes_label);
        episodes = findViewById(R.id.detail_episodes);
        loading = findViewById(R.id.detail_loading);
        errorText = findViewById(R.id.detail_error);

        // Only the first eyebrow text; loadSeasons and loadKidsResume may replace it later.
        eyebrow.setText(MOVIE.equals(type) ? R.string.detail_eyebrow_movie : R.string.detail_eyebrow_series);

        // Decided once here; a series counts as kids only if Kids.active(session) holds when the
        // screen is created.
        kidsSeries = !MOVIE.equals(type) && Kids.active(session);

        // Display font for the titles.
        title.setTypeface(Ui.bebas(this));
        // Clips the poster image to the view's outline, so it follows the shape of its background.
        poster.setClipToOutline(true);

        seasonsLabel.setTypeface(Ui.bebas(this));
        castLabel.setTypeface(Ui.bebas(this));

        // Good initial labels until the backend data arrives (all caps).
        String initialTitle = getIntent().getStringExtra(EXTRA_TITLE);
        // This title shows until render replaces it with the one from the backend.
        if (initialTitle != null) title.setText(initialTitle.toUpperCase(Locale.getDefault()));

        // Default action is Reproducir.
        playBtn.setOnClickListener(v -> play());
        watchlistBtn.setOnClickListener(v -> toggleWatchlist());
        // The button stays hidden until showTrailer sets a key, and this guard ignores any click
        // that comes before that.
        trailerBtn.setOnClickListener(v -> {
            if (trailerKey == null) return;
            // Passes the title as currently shown, which is upper-cased.
            TrailerActivity.open(this, trailerKey, title.getText().toString());
        });
        styleButtons();

        // The spinner is hidden again in loadDetail's UI callback, on success and on failure.
        loading.setVisibility(View.VISIBLE);
        loadDetail();
        // Queued after the detail request on the same executor, so it runs once that request has
        // finished.
        loadWatchlistState();
    }

    /** Play glyph on the play label + focus scale on the action buttons. */
    private void styleButtons() {
        // The play glyph is added to the text only when the drawable resolves; the drawable itself
        // is not set on the button.
        if (ContextCompat.getDrawable(this, R.drawable.ic_play) != null) {
            playBtn.setText("▶  " + getString(R.string.detail_play));
        }
        // One listener shared by all three buttons: it scales a button to 106% when it gains focus
        // and back to 100% when it loses it, over 120 ms.
        View.OnFocusChangeListener scale = (v, hasFocus) -> v.animate()
                .scaleX(hasFocus ? 1.06f : 1.0f).scaleY(hasFocus ? 1.06f : 1.0f)
                .setDuration(120).start();
        playBtn.setOnFocusChangeListener(scale);
        watchlistBtn.setOnFocusChangeListener(scale);
        trailerBtn.setOnFocusChangeListener(scale);
    }

    private void loadDetail() {
        // Any exception, or a reply without the "movie" or "series" object, leaves obj null, and
        // the error text is then shown.
        executor.execute(() -> {
            JSONObject obj = null;
            try {
                if (MOVIE.equals(type)) {
                    // Movies are looked up with "?by=id" and series by a plain id path; each reply
                    // wraps the item under its own key.
                    obj = Api.get("/api/vod/movie/" + contentId + "?by=id", session.token(), session.profileId())
                            .optJSONObject("movie");
                } else {
                    obj = Api.get("/api/vod/series/" + contentId, session.token(), session.profileId())
                            .optJSONObject("series");
                }
            } catch (Exception ignored) {
            }
            final JSONObject result = obj;
            runOnUiThread(() -> {
                loading.setVisibility(View.GONE);
                // On failure only the error text appears. Seasons are never requested, while the
                // watchlist state still loads on its own.
                if (result == null) {
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }
                render(result);
                // Seasons are requested only after the detail arrives, so a series whose detail
                // failed shows no seasons.
                if (!MOVIE.equals(type)) loadSeasons(contentId);
            });
        });
    }

    /**
     * Prefer the {@code _es} field, falling back to the other column when it
     * is blank. Returns "" (never the literal "null") when both are absent,
     * so hero fields stay blank instead of showing it.
     */
    private static String localizedOr(JSONObject obj, String esField, String fallbackField) {
        // Example: title_es "  " falls back to title "Heat" and returns "Heat"; with both keys
        // missing it returns "". The text "null" is treated like a missing value.
        String v = obj.optString(esField, "");
        // The fallback is not trimmed, so a blank fallback is returned unchanged.
        if (v == null || v.trim().isEmpty() || "null".equals(v)) v = obj.optString(fallbackField, "");
        return (v == null || "null".equals(v)) ? "" : v;
    }

    private void render(JSONObject obj) {
        String t = localizedOr(obj, "title_es", "title");
        title.setText(t.toUpperCase(Locale.getDefault()));

        // Meta line: rating, year, runtime — "★ 7.7     2008     152 min"
        StringBuilder m = new StringBuilder();
        // Movies take their year from release_date and series from first_air_date.
        String year = Vod.yearOf(obj.optString(MOVIE.equals(type) ? "release_date" : "first_air_date", null));
        double rating = obj.optDouble("rating", 0);
        // A rating of 0 or a missing rating leaves the star out. Locale.US keeps a dot as the
        // decimal mark: 7.66 becomes "★ 7.7".
        if (rating > 0) m.append("★ ").append(String.format(Locale.US, "%.1f", rating));
        // The five-space gap is added only when something comes before it. With no rating, year
        // 2008 and runtime 152, the line is "2008     152 min".
        if (!year.isEmpty()) m.append(m.length() > 0 ? "     " : "").append(year);
        // The runtime is read as text, so numbers and strings both work; a missing value or the
        // text "null" is skipped.
        String runtime = obj.optString("runtime_min", null);
        if (runtime != null && !runtime.isEmpty() && !"null".equals(runtime))
            m.append(m.length() > 0 ? "     " : "").append(runtime).append(" min");
        meta.setText(m.toString());

        // Genres are joined with " · ", so ["Drama","Crime"] gives "Drama · Crime". An empty or
        // missing array clears the field.
        JSONArray g = obj.optJSONArray("genres");
        if (g != null && g.length() > 0) {
            StringBuilder gl = new StringBuilder();
            for (int i = 0; i < g.length(); i++) {
                if (i > 0) gl.append(" · ");
                gl.append(g.optString(i));
            }
            genres.setText(gl.toString());
        } else {
            genres.setText("");
        }

        // Spanish plot first, the other overview as fallback.
        overview.setText(localizedOr(obj, "overview_es", "overview"));

        // The poster from the intent is kept when the response's "poster" is missing or null.
        if (!obj.isNull("poster")) posterPath = obj.optString("poster");
        // A missing key gives null; a null or empty backdrop leaves the backdrop view as it was.
        String bd = obj.optString("backdrop", null);
        // Stored paths are turned into URLs by the Tmdb helpers before they are handed to
        // ImageLoader.
        if (posterPath != null && !posterPath.isEmpty()) ImageLoader.get().load(poster, Tmdb.posterUrl(posterPath));
        if (bd != null && !bd.isEmpty()) ImageLoader.get().load(backdrop, Tmdb.backdropUrl(bd));

        // Cast + trailer come in the detail's metadata_extra.
        JSONObject extra = obj.optJSONObject("metadata_extra");
        // A null extra is allowed here; renderCast then hides the cast strip.
        renderCast(extra);
        // Series never look for a trailer, so their trailer button stays hidden.
        if (MOVIE.equals(type)) findTrailer(extra);

        // DPAD focus lands on Reproducir.
        playBtn.post(() -> playBtn.requestFocus());
    }

    /** Cast strip from the detail's metadata_extra. */
    private void renderCast(JSONObject extra) {
        // Old cards are removed first, so calling render again does not duplicate them.
        castRow.removeAllViews();
        JSONArray cast = extra != null ? extra.optJSONArray("cast") : null;
        if (cast == null || cast.length() == 0) {
            castLabel.setVisibility(View.GONE);
            castScroll.setVisibility(View.GONE);
            return;
        }
        // Keep actors with an id and a name, sorted by billing order.
        List<JSONObject> actors = new ArrayList<>();
        for (int i = 0; i < cast.length(); i++) {
            JSONObject a = cast.optJSONObject(i);
            // Entries are skipped if their id is not positive or their name is blank, because each
            // card opens PersonActivity by id and shows the name.
            if (a == null || a.optLong("id", 0) <= 0) continue;
            if (CastViews.isBlank(a.optString("name", null))) continue;
            actors.add(a);
        }
        // A missing order sorts as 999, after billed actors: orders 2, missing, 0 come out as 0,
        // 2, missing. Collections.sort is stable, so ties keep the response order.
        Collections.sort(actors, (x, y) -> Integer.compare(x.optInt("order", 999), y.optInt("order", 999)));
        LayoutInflater inflater = LayoutInflater.from(this);
        // At most 15 cards are shown, taken from the start of the sorted list.
        for (int i = 0; i < actors.size() && i < 15; i++) {
            final JSONObject a = actors.get(i);
            View card = inflater.inflate(R.layout.item_cast, castRow, false);
            String name = a.optString("name", "");
            String profile = a.optString("profile_path", null);
            // Blank profile and character values become null before they reach CastViews.bind.
            if (CastViews.isBlank(profile)) profile = null;
            String character = a.optString("character", "");
            if (CastViews.isBlank(character)) character = null;
            CastViews.bind(card, name, character, profile);
            final String photo = profile;
            card.setOnClickListener(v -> PersonActivity.open(this, a.optLong("id"), name, photo));
            castRow.addView(card);
        }
        // Visibility depends on the cards actually added, so a cast whose entries were all
        // filtered out also hides the strip.
        boolean any = castRow.getChildCount() > 0;
        castLabel.setVisibility(any ? View.VISIBLE : View.GONE);
        castScroll.setVisibility(any ? View.VISIBLE : View.GONE);
    }

    // ---------------------------------------------------------------------
    // Trailer (movies only): prefer an official Trailer, then any YouTube
    // Trailer, then any official video, then any video. No key -> no button.
    // ---------------------------------------------------------------------

    /** metadata_extra may already carry videos; only ask the backend when it doesn't. */
    private void findTrailer(JSONObject extra) {
        JSONObject best = null;
        if (extra != null) {
            // Checks videos_es, then videos_en, then videos. The first list that yields any valid
            // entry wins, so a plain video in an earlier list beats an official trailer in a later
            // one.
            best = pickTrailer(extra.optJSONArray("videos_es"));
            if (best == null) best = pickTrailer(extra.optJSONArray("videos_en"));
            if (best == null) best = pickTrailer(extra.optJSONArray("videos"));
        }
        if (best != null) {
            showTrailer(best.optString("key"), best.optString("name", ""));
            return;
        }
        // The backend is asked only when none of the three lists yields a candidate.
        final long movieId = contentId;
        executor.execute(() -> {
            String key = null, name = null;
            try {
                JSONObject tr = Api.get("/api/vod/movie/" + movieId + "/trailer",
                        session.token(), session.profileId()).optJSONObject("trailer");
                if (tr != null) {
                    key = tr.optString("key", null);
                    name = tr.optString("name", "");
                }
            } catch (Exception ignored) {
            }
            final String k = key, n = name;
            runOnUiThread(() -> {
                // The key from the backend is checked against the same 11-character pattern
                // pickTrailer uses. Replies that arrive while the activity is finishing are
                // dropped.
                if (isFinishing() || k == null || !k.matches("[A-Za-z0-9_-]{11}")) return;
                showTrailer(k, n);
            });
        });
    }

    /** Best YouTube trailer from a videos array; only entries with a valid 11-char key count. */
    private static JSONObject pickTrailer(JSONArray arr) {
        // A null array yields null, and findTrailer then moves on to the next list.
        if (arr == null) return null;
        JSONObject anyTrailer = null, officialOther = null, anyVideo = null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject v = arr.optJSONObject(i);
            // Only YouTube entries whose key matches the 11-character pattern are ranked; every
            // other entry is skipped.
            if (v == null || !"YouTube".equals(v.optString("site"))) continue;
            if (!v.optString("key", "").matches("[A-Za-z0-9_-]{11}")) continue;
            boolean isTrailer = "Trailer".equals(v.optString("type"));
            boolean official = v.optBoolean("official", false);
            // An official Trailer returns at once. In [official Teaser, unofficial Trailer,
            // official Trailer], the third entry is returned.
            if (isTrailer && official) return v;
            if (isTrailer && anyTrailer == null) anyTrailer = v;
            if (official && officialOther == null) officialOther = v;
            if (anyVideo == null) anyVideo = v;
        }
        // Without an official trailer the order is: first Trailer, then first official video, then
        // first video. So [official Teaser, unofficial Trailer] returns the Trailer.
        if (anyTrailer != null) return anyTrailer;
        return officialOther != null ? officialOther : anyVideo;
    }

    /** Reveal the trailer button; default DPAD focus stays on Reproducir. */
    private void showTrailer(String key, String name) {
        // Stores the key that the trailer button's click handler reads.
        trailerKey = key;
        trailerBtn.setVisibility(View.VISIBLE);
    }

    // ---------------------------------------------------------------------
    // Temporadas + episodios (series)
    // ---------------------------------------------------------------------

    private static final class Season {
        long id;
        int number;
        String name;
    }

    /**
     * One episode row built from the episodes reply; position and done decide where playback
     * starts when the row is clicked.
     */
    private static final class Episode {
        long id;
        int number;
        String title;
        String still;
        int runtime;
        String overview;
        /** Watch progress -> resume + "Visto". */
        int position;
        boolean done;
    }

    private void loadSeasons(long seriesId) {
        executor.execute(() -> {
            // A failed request leaves this list empty, which keeps the season UI hidden.
            List<Season> result = new ArrayList<>();
            try {
                JSONObject root = Api.get("/api/vod/series/" + seriesId + "/seasons", session.token(), session.profileId());
                JSONArray arr = root.optJSONArray("seasons");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject s = arr.optJSONObject(i);
                        if (s == null) continue;
                        Season season = new Season();
                        // A season without an id gets 0.
                        season.id = s.optLong("id");
                        season.number = s.optInt("season_number");
                        season.name = s.optString("name", "");
                        result.add(season);
                    }
                }
            } catch (Exception ignored) {
            }
            runOnUiThread(() -> {
                // The list is replaced as a whole on the UI thread before anything is drawn.
                seasons.clear();
                seasons.addAll(result);
                // With no seasons nothing more happens: no chips, no episodes, and play() then
                // shows the empty-state toast.
                if (result.isEmpty()) return;
                // The season count goes into the eyebrow only for two or more seasons; with 3
                // seasons, detail_eyebrow_seasons is formatted with 3.
                if (result.size() > 1)
                    eyebrow.setText(getString(R.string.detail_eyebrow_seasons, result.size()));
                seasonsLabel.setVisibility(View.VISIBLE);
                seasonsScroll.setVisibility(View.VISIBLE);
                // The episodes label stays hidden whenever the season chips are shown.
                episodesLabel.setVisibility(View.GONE);
                // Defaults to the first season only when none is chosen yet; an existing choice is
                // kept.
                if (currentSeasonId == 0) currentSeasonId = result.get(0).id;
                renderSeasons();
                loadEpisodes(currentSeasonId);
                // Kids: refine the default season with the server-computed
                // resume point — continue where you left off.
                if (kidsSeries) loadKidsResume();
            });
        });
    }

    private void renderSeasons() {
        // Chips are rebuilt from scratch on every choice, so the active styling moves to the new
        // season.
        seasonsRow.removeAllViews();
        for (final Season s : seasons) {
            TextView chip = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tv_chip, seasonsRow, false);
            // A name that is empty or the text "null" falls back to the number, giving "Temporada
            // 2".
            chip.setText(s.name != null && !s.name.isEmpty() && !"null".equals(s.name) ? s.name : "Temporada " + s.number);
            // active is fixed when the chip is built, so the chips must be redrawn when the
            // current season changes; the click handler does that.
            boolean active = s.id == currentSeasonId;
            chip.setBackgroundResource(active ? R.drawable.bg_tv_chip_active : R.drawable.bg_tv_chip);
            chip.setTextColor(active ? 0xFF0B0B0C : 0xD9F2F2F2);
            // The text colour follows focus, but an active chip keeps its active colour when it
            // loses focus.
            chip.setOnFocusChangeListener((v, hasFocus) ->
                    ((TextView) v).setTextColor(hasFocus || active ? 0xFF0B0B0C : 0xD9F2F2F2));
            // A click sets the current season, redraws the chips and loads that season's episodes.
            chip.setOnClickListener(v -> {
                currentSeasonId = s.id;
                renderSeasons();
                loadEpisodes(s.id);
            });
            seasonsRow.addView(chip);
        }
    }

    private void loadEpisodes(long seasonId) {
        // Old rows are removed at once and the spinner shows while the new list loads.
        episodes.removeAllViews();
        loading.setVisibility(View.VISIBLE);
        // Each call takes a new number. For example, clicking season 1 gives load 1 and season 2
        // gives load 2; when load 1's reply arrives, episodesLoad is 2, so that reply is dropped.
        final int load = ++episodesLoad;
        executor.execute(() -> {
            List<Episode> result = new ArrayList<>();
            try {
                // A failed request gives an empty list: the spinner hides and no rows are added.
                JSONObject root = Api.get("/api/vod/seasons/" + seasonId + "/episodes", session.token(), session.profileId());
                JSONArray arr = root.optJSONArray("episodes");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject e = arr.optJSONObject(i);
                        if (e == null) continue;
                        Episode ep = new Episode();
                        ep.id = e.optLong("id");
                        ep.number = e.optInt("episode_number");
                        ep.title = e.optString("title", "");
                        // still stays null when missing, and the row then loads no image.
                        ep.still = e.optString("still", null);
                        ep.runtime = e.optInt("runtime_min", 0);
                        ep.overview = e.optString("overview", "");
                        // Progress comes from the reply for the current profile; it is used for
                        // the kids markers and the start position.
                        ep.position = e.optInt("progress_position", 0);
                        ep.done = e.optBoolean("progress_completed", false);
                        result.add(ep);
                    }
                }
            } catch (Exception ignored) {
            }
            runOnUiThread(() -> {
                // Two seasons chosen in quick succession never mix: an older request's rows are
                // dropped.
                if (load != episodesLoad) return;
                // Only the latest request hides the spinner; a dropped older reply leaves that to
                // the newer one.
                loading.setVisibility(View.GONE);
                // Rows are added in reply order; play() later clicks the first one.
                for (Episode ep : result) episodes.addView(episodeRow(ep));
            });
        });
    }

    private View episodeRow(final Episode ep) {
        // Inflated with the episode list as parent for its layout params but not attached;
        // loadEpisodes adds it.
        View row = LayoutInflater.from(this).inflate(R.layout.item_episode, episodes, false);
        ImageView still = row.findViewById(R.id.ep_still);
        TextView number = row.findViewById(R.id.ep_number);
        TextView title = row.findViewById(R.id.ep_title);
        TextView meta = row.findViewById(R.id.ep_meta);

        // Mini-metadata: episode code + runtime, all caps.
        String code = getString(R.string.detail_episode_caps, ep.number);
        // Episode 3 with 45 minutes shows the code plus "  ·  45 MIN"; a runtime of 0 shows the
        // code alone.
        number.setText(ep.runtime > 0 ? code + "  ·  " + ep.runtime + " MIN" : code);
        // Watched / in-progress episodes are marked on kids profiles.
        if (kidsSeries && ep.done)
            number.setText("✓ " + getString(R.string.kids_seen) + "  ·  " + number.getText());
        else if (kidsSeries && ep.position > 0)
            number.setText("▶ " + getString(R.string.kids_watching) + "  ·  " + number.getText());
        // A blank title or the text "null" falls back to "Episodio 5".
        title.setText(ep.title != null && !ep.title.isEmpty() && !"null".equals(ep.title) ? ep.title : "Episodio " + ep.number);
        // A null overview or the text "null" shows as blank.
        meta.setText(ep.overview != null && !"null".equals(ep.overview) ? ep.overview : "");

        // Lift + focus ring on focus.
        View focusRing = row.findViewById(R.id.ep_focus_ring);
        // On focus the row grows to 106% over 160 ms and shows its ring; INVISIBLE keeps the
        // ring's space in the layout when focus leaves.
        row.setOnFocusChangeListener((v, hasFocus) -> {
            v.animate().scaleX(hasFocus ? 1.06f : 1.0f).scaleY(hasFocus ? 1.06f : 1.0f)
                    .setDuration(160).start();
            focusRing.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        });

        // The still path is turned into a URL by Tmdb.stillUrl before it is loaded.
        if (ep.still != null && !ep.still.isEmpty()) ImageLoader.get().load(still, Tmdb.stillUrl(ep.still));
        // Finished episodes start from 0 instead of the saved position: position 600 with done
        // true starts at 0, and with done false at 600.
        row.setOnClickListener(v -> playEpisode(ep.id, ep.runtime, ep.done ? 0 : ep.position));
        return row;
    }

    // ---------------------------------------------------------------------
    // Reproducción
    // ---------------------------------------------------------------------

    /** Kids resume: server-computed next episode (GET /resume). */
    private JSONObject kidsResume;

    /** Kids profile: ask the backend where this series should continue.
     *  Silent on failure — the default season/first episode stay. */
    private void loadKidsResume() {
        // On any failure, kidsResume and kidsResumePos keep their previous values.
        executor.execute(() -> {
            JSONObject r = null;
            try {
                r = Api.get("/api/vod/series/" + contentId + "/resume",
                        session.token(), session.profileId());
            } catch (Exception ignored) {
            }
            final JSONObject result = r;
            runOnUiThread(() -> {
                // A failed request, or an activity that is finishing, changes nothing.
                if (result == null || isFinishing()) return;
                JSONObject ep = result.optJSONObject("episode");
                // Without an episode the play button keeps its default action.
                if (ep == null) return;
                kidsResume = ep;
                // Defaults to 0 when the reply has no position_sec.
                kidsResumePos = result.optInt("position_sec", 0);
                // When started is false, the play button shows the start label and the season is
                // not switched.
                boolean resuming = result.optBoolean("started");
                // Season/episode context on the play button (start or resume).
                playBtn.setText(getString(resuming ? R.string.kids_resume : R.string.kids_start,
                        ep.optInt("season_number"), ep.optInt("episode_number")));
                // Replaces the eyebrow that loadSeasons set, including the season count.
                eyebrow.setText(R.string.kids_series_eyebrow);
                eyebrow.setTextColor(KidsTheme.YELLOW); // kids accent
                // Open on the season that carries the resume episode.
                long seasonId = ep.optLong("season_id");
                // The season is switched only when resuming, with a known season id different from
                // the current one. If the current season is 10 and the resume episode is in 11,
                // the chips are redrawn and season 11 is loaded.
                if (resuming && seasonId != 0 && seasonId != currentSeasonId) {
                    currentSeasonId = seasonId;
                    renderSeasons();
                    loadEpisodes(seasonId);
                }
            });
        });
    }

    private void play() {
        // When kids resume data exists, the server's episode plays from kidsResumePos and the
        // episode list is not used.
        if (kidsSeries && kidsResume != null) {
            // Continue-where-you-left-off (kids): the server picked the episode.
            playEpisode(kidsResume.optLong("id"), kidsResume.optInt("runtime_min", 0), kidsResumePos);
            return;
        }
        if (MOVIE.equals(type)) {
            openVodPlayer("movie", contentId);
        } else {
            // Default action: the first episode of the current season.
            View first = episodes.getChildAt(0);
            if (first == null) {
                Toast.makeText(this, R.string.state_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // Runs the row's own click handler, so playback goes through playEpisode with that
            // episode's progress, just as a tap would.
            first.performClick();
        }
    }

    /**
     * Normal profiles keep the plain player. Kids series also pass the series
     * id, the runtime (22 min when unknown) and the start position, and
     * refresh this screen when the user comes back.
     */
    private void playEpisode(long episodeId, int runtimeMin, int position) {
        // Normal profiles get the plain player, with no start position passed.
        if (!kidsSeries) {
            openVodPlayer("episode", episodeId);
            return;
        }
        Intent intent = new Intent(this, VodPlayerActivity.class);
        intent.putExtra("type", "episode");
        intent.putExtra("id", episodeId);
        intent.putExtra("title", title.getText().toString());
        intent.putExtra("series_id", contentId);
        // A runtime of 0 or less is sent as 22.
        intent.putExtra("runtime", runtimeMin > 0 ? runtimeMin : 22);
        intent.putExtra("position", position);
        // onResume reads this flag after the player closes to refresh the list and resume point.
        kidsRefresh = true;
        startActivity(intent);
    }

    /**
     * Builds the player intent used for movies and for episodes on normal profiles: type, id and
     * the title as shown.
     */
    private void openVodPlayer(String playType, long playId) {
        Intent intent = new Intent(this, VodPlayerActivity.class);
        intent.putExtra("type", playType);
        intent.putExtra("id", playId);
        intent.putExtra("title", title.getText().toString());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If nothing has focus, restore Reproducir so DPAD never lands in the void.
        if (getCurrentFocus() == null) playBtn.requestFocus();
        if (kidsRefresh) {
            // Cleared before reloading, so each return from the player triggers a single refresh.
            kidsRefresh = false;
            // Kids: "Visto" ticks, resume marker and the continue point must
            // reflect the episode just played.
            if (currentSeasonId != 0) loadEpisodes(currentSeasonId);
            loadKidsResume();
        }
    }

    // ---------------------------------------------------------------------
    // Watchlist ("Agregar a mi lista") — backend toggle with an optimistic
    // update of the button.
    // ---------------------------------------------------------------------

    private String watchlistType() {
        // Every type other than movie is stored in the watchlist as "series".
        return MOVIE.equals(type) ? "movie" : "series";
    }

    private void renderWatchlistBtn() {
        // Only the label changes, between the "in list" and "add" strings.
        watchlistBtn.setText(inWatchlist ? R.string.detail_mylist_in : R.string.detail_mylist_add);
    }

    /** Learn whether this item is already saved, so the button can reflect it. */
    private void loadWatchlistState() {
        // Type and id are captured on the UI thread before the background task reads them.
        final String wType = watchlistType();
        final long wId = contentId;
        executor.execute(() -> {
            boolean saved = false;
            try {
                // Fetches the whole watchlist and scans it for a matching type and id;
                // {content_type "series", content_id 42} matches series 42 only.
                JSONArray items = Api.get("/api/vod/watchlist", session.token(), session.profileId())
                        .optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        if (it != null && wType.equals(it.optString("content_type"))
                                && it.optLong("content_id", -1) == wId) {
                            saved = true;
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
                // On failure the UI is not updated, and the button keeps whatever label it had.
                return;
            }
            final boolean result = saved;
            // Never let this stomp a toggle already in flight.
            runOnUiThread(() -> {
                // Dropped if the screen is closing or a toggle started meanwhile, since the
                // optimistic state of the toggle must win.
                if (isFinishing() || watchlistBusy) return;
                inWatchlist = result;
                renderWatchlistBtn();
            });
        });
    }

    private void toggleWatchlist() {
        // Clicks made while a call is in flight are ignored.
        if (watchlistBusy) return;
        watchlistBusy = true;
        final String wType = watchlistType();
        final long wId = contentId;
        // The direction comes from the state shown now: if the item is listed, this click removes
        // it.
        final boolean adding = !inWatchlist;
        inWatchlist = adding;   // optimistic update
        renderWatchlistBtn();
        executor.execute(() -> {
            boolean ok = false;
            try {
                String path = "/api/vod/watchlist/" + wType + "/" + wId;
                // An empty POST adds the item and a DELETE removes it, both on a path such as
                // "/api/vod/watchlist/movie/42".
                if (adding) Api.post(path, new JSONObject(), session.token(), session.profileId());
                else Api.delete(path, session.token(), session.profileId());
                // Reached only when the call returned without throwing.
                ok = true;
            } catch (Exception ignored) {
            }
            final boolean success = ok;
            runOnUiThread(() -> {
                // The busy flag is cleared before the finishing check, so it is reset even while
                // the screen closes.
                watchlistBusy = false;
                if (isFinishing()) return;
                if (!success) {
                    // On failure the button goes back to its state before the click, and an error
                    // toast is shown.
                    inWatchlist = !adding;   // roll back the optimistic flip
                    renderWatchlistBtn();
                    Toast.makeText(this, R.string.detail_mylist_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(this, adding ? R.string.detail_mylist_added : R.string.detail_mylist_removed,
                        Toast.LENGTH_SHORT).show();
            });
        });
    }

    /** Open the detail for a VOD item. */
    public static void open(Context context, Vod vod) {
        // The extras use the same keys onCreate reads; vod.contentType must be "movie" to open the
        // movie layout and endpoints.
        Intent intent = new Intent(context, VodDetailActivity.class);
        intent.putExtra(EXTRA_TYPE, vod.contentType);
        intent.putExtra(EXTRA_ID, vod.id);
        intent.putExtra(EXTRA_TITLE, vod.title);
        intent.putExtra(EXTRA_POSTER, vod.poster);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued requests and interrupts the running one; callbacks that were
        // already posted can still run, and several check isFinishing.
        executor.shutdownNow();
    }
}
