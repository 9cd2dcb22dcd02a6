/*
 * Drives a search screen. Each text edit trims the query, filters the host's channels locally at
 * once, and schedules a catalog lookup on the main handler, either after a 450 ms debounce or at
 * once on Enter or the keyboard search action. The lookup runs on one background thread, splits
 * results by their "type" field into movies and series, and posts them back to the main thread.
 * There a token check drops answers for any query that was replaced in the meantime. The hit
 * lists, the token and remoteDone are written only on the main thread, and render rebuilds every
 * lane from them. bind must run before show or any query, since those use the views it looks up.
 */
package net.beldario.tv;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buscador global: una barra de texto y, debajo, resultados en tres carriles —
 * Canales (en vivo), Películas y Series (catálogo). Canales se filtra al
 * instante en local; el catálogo va al endpoint de búsqueda del backend con
 * debounce.
 */
public final class SearchSection {

    /**
     * Callbacks the section relies on: the channel source, the session whose token and profile go
     * with the catalog request, and the actions for a channel tap and a catalog tap.
     */
    public interface Host {
        List<Channel> channels();
        Session session();
        void play(List<Channel> list, int index);
        void openDetail(Vod v);
    }

    /**
     * Caps the channel lane: filterChannels stops scanning as soon as this many matches are
     * collected, so later channels are never considered.
     */
    private static final int MAX_CHANNELS = 30;
    private static final long DEBOUNCE_MS = 450;

    private final Host host;
    /**
     * A single thread makes remote requests run one after another in submission order; a request
     * for an outdated query still runs, but its result is discarded by the token check.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private View root;
    private EditText input;
    private LinearLayout results;
    private View loading;
    private View empty;
    private TextView emptyTitle;
    private TextView emptySub;

    /**
     * Incremented for each new query and each clear below two characters. If a request for "ma"
     * has already started when "mar" arrives, the tokens are 1 and 2, so the "ma" result is
     * ignored.
     */
    private int searchToken = 0;
    /**
     * Last query of two or more characters; used to decide whether the previous catalog lanes must
     * be cleared, and shown as the subtitle of the no-results state.
     */
    private String lastQuery = "";

    // Resultados de la última búsqueda.
    private List<Channel> channelHits = new ArrayList<>();
    private final List<Vod> movieHits = new ArrayList<>();
    private final List<Vod> seriesHits = new ArrayList<>();
    /** Verdadero cuando terminó la búsqueda remota del query actual. */
    private boolean remoteDone = true;

    public SearchSection(Host host) { this.host = host; }

    /**
     * Inflates the layout, wires both input listeners and starts with the hint; bindIfNeeded calls
     * it only the first time.
     */
    public View bind(LayoutInflater inflater, ViewGroup parent) {
        root = inflater.inflate(R.layout.section_search, parent, false);
        input = root.findViewById(R.id.search_input);
        results = root.findViewById(R.id.search_results);
        loading = root.findViewById(R.id.search_loading);
        empty = root.findViewById(R.id.section_empty);
        emptyTitle = root.findViewById(R.id.section_empty_title);
        emptySub = root.findViewById(R.id.section_empty_sub);

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit, including a programmatic setText, comes through here with
            // immediate=false, so typing is always debounced.
            @Override public void afterTextChanged(Editable s) {
                onQueryChanged(s == null ? "" : s.toString(), false);
            }
        });
        // Enter o acción de búsqueda del teclado: búsqueda inmediata.
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Only the key-up of Enter counts, so a press that delivers both down and up events
            // starts one search, not two.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                onQueryChanged(input.getText().toString(), true);
                return true;
            }
            return false;
        });

        showHint();
        return root;
    }

    /** Crea la vista si aún no existe y la devuelve. */
    public View bindIfNeeded(LayoutInflater inflater, ViewGroup parent) {
        if (root == null) bind(inflater, parent);
        return root;
    }

    /**
     * Needs bind to have run first, because root and input stay null until then.
     */
    public void show() {
        root.setVisibility(View.VISIBLE);
        input.requestFocus();
    }

    private void onQueryChanged(String raw, boolean immediate) {
        final String q = raw.trim();
        // Removes every callback pending on this handler, both a debounced searchRemote and a
        // result delivery already posted by an earlier request.
        main.removeCallbacksAndMessages(null);
        // Queries shorter than two characters after trimming, such as " a ", show the hint again;
        // bumping the token makes any in-flight result be ignored.
        if (q.length() < 2) {
            searchToken++;
            lastQuery = "";
            remoteDone = true;
            loading.setVisibility(View.GONE);
            showHint();
            return;
        }
        // Canales: filtro local e instantáneo.
        channelHits = filterChannels(q);
        // When the same query is submitted again, for example with Enter after the debounce, the
        // old catalog hits stay visible while the repeat request runs.
        if (!q.equals(lastQuery)) {
            movieHits.clear();
            seriesHits.clear();
        }
        lastQuery = q;
        final int token = ++searchToken;
        remoteDone = false;
        loading.setVisibility(View.VISIBLE);
        render(); // pinta canales ya; el catálogo se agrega en cuanto llegue
        // Even with a delay of 0 the search is posted, so it runs after this call returns and
        // after render.
        main.postDelayed(() -> searchRemote(q, token), immediate ? 0 : DEBOUNCE_MS);
    }

    /** Canales cuyo nombre, categorías o descripción coinciden (sin acentos, case-insensitive). */
    private List<Channel> filterChannels(String q) {
        // Both sides are folded, so the query "futbol" matches a channel named "Fútbol".
        final String needle = fold(q);
        List<Channel> hits = new ArrayList<>();
        for (Channel c : host.channels()) {
            if (!c.hasStream()) continue;
            StringBuilder cats = new StringBuilder();
            // Categories are joined with leading spaces into one string, so a single contains
            // check covers all of them; categories "a" and "b" give " a b".
            for (String cat : c.categories) cats.append(' ').append(cat);
            if ((c.name != null && fold(c.name).contains(needle))
                    || fold(cats.toString()).contains(needle)
                    || (c.description != null && fold(c.description).contains(needle))) {
                hits.add(c);
            }
            if (hits.size() >= MAX_CHANNELS) break;
        }
        return hits;
    }

    /**
     * NFD splits an accented letter into its base letter plus a combining mark. Removing the marks
     * and lowercasing with Locale.ROOT turns "Canción" into "cancion", whatever the device locale.
     */
    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private void searchRemote(String query, int token) {
        io.execute(() -> {
            List<Vod> movies = new ArrayList<>();
            List<Vod> series = new ArrayList<>();
            // A one-element array lets the lambda record failure; the flag is read later in the
            // main-thread callback.
            boolean[] failed = {false};
            try {
                // Búsqueda global en el catálogo; el campo type separa películas de series.
                String q = URLEncoder.encode(query, "UTF-8");
                JSONObject o = Api.getShort(
                        "/api/vod/search-global?limit=20&q=" + q,
                        host.session().token(), host.session().profileId());
                JSONArray arr = o.optJSONArray("results");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject it = arr.optJSONObject(i);
                        if (it == null) continue;
                        // Any type other than "movie", including a missing one, is treated as a
                        // series.
                        boolean isMovie = "movie".equals(it.optString("type"));
                        Vod v = Vod.from(it, isMovie ? "movie" : "series");
                        if (v == null) continue;
                        if (isMovie) movies.add(v); else series.add(v);
                    }
                }
            } catch (Exception e) { failed[0] = true; }
            main.post(() -> {
                if (token != searchToken || root == null) return; // query viejo o pantalla cerrada
                remoteDone = true;
                loading.setVisibility(View.GONE);
                // Catalog lanes are replaced, not appended to, so they always reflect a single
                // response.
                movieHits.clear(); movieHits.addAll(movies);
                seriesHits.clear(); seriesHits.addAll(series);
                render();
                // A failed search says so where "no results" would show.
                if (failed[0] && results.getChildCount() == 0) emptyTitle.setText(R.string.state_error_generic);
            });
        });
    }

    /**
     * Clears all lanes and shows the search prompt; the loading indicator is left as it is.
     */
    private void showHint() {
        results.removeAllViews();
        empty.setVisibility(View.VISIBLE);
        emptyTitle.setText(R.string.search_hint);
        emptySub.setText(R.string.search_empty_hint);
    }

    /** (Re)pinta los carriles de resultados a partir de los campos *Hits. */
    private void render() {
        // Every call rebuilds the lanes from scratch, so new adapters are created and scroll
        // positions reset.
        results.removeAllViews();
        if (!channelHits.isEmpty()) {
            results.addView(row(root.getContext().getString(R.string.search_channels), channelRow()));
        }
        if (!movieHits.isEmpty()) {
            results.addView(row(root.getContext().getString(R.string.search_movies), vodRow(movieHits)));
        }
        if (!seriesHits.isEmpty()) {
            results.addView(row(root.getContext().getString(R.string.search_series), vodRow(seriesHits)));
        }
        // While a remote search is pending, an empty result area stays blank instead of saying
        // there are no results.
        if (results.getChildCount() == 0 && remoteDone) {
            empty.setVisibility(View.VISIBLE);
            emptyTitle.setText(R.string.search_no_results);
            emptySub.setText(lastQuery);
        } else empty.setVisibility(View.GONE);
    }

    private RecyclerView channelRow() {
        RecyclerView rv = newRow();
        // play receives this snapshot, and pos indexes into it, so a later reassignment of
        // channelHits does not change what is played.
        List<Channel> list = new ArrayList<>(channelHits);
        ChannelAdapter adapter =
                new ChannelAdapter((l, c, pos) -> host.play(list, pos));
        adapter.setItems(list);
        rv.setAdapter(adapter);
        return rv;
    }

    private RecyclerView vodRow(List<Vod> items) {
        RecyclerView rv = newRow();
        VodAdapter adapter = new VodAdapter(host::openDetail);
        adapter.setItems(new ArrayList<>(items)); // copia
        rv.setAdapter(adapter);
        return rv;
    }

    private RecyclerView newRow() {
        RecyclerView rv = new RecyclerView(root.getContext());
        rv.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(
                root.getContext(), RecyclerView.HORIZONTAL, false));
        rv.setClipToPadding(false);
        rv.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        rv.setHorizontalScrollBarEnabled(false);
        rv.setVerticalScrollBarEnabled(false);
        return rv;
    }

    /**
     * Builds one lane: a vertical container holding a bold title above the horizontal list.
     */
    private View row(String title, RecyclerView rv) {
        LinearLayout wrap = new LinearLayout(root.getContext());
        wrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wlp.bottomMargin = Ui.px(26);
        wrap.setLayoutParams(wlp);

        TextView h = new TextView(root.getContext());
        h.setText(title);
        h.setTextColor(0xFFF5F5F7);
        h.setTextSize(18f);
        h.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.leftMargin = Ui.px(30); hlp.rightMargin = Ui.px(30); hlp.bottomMargin = Ui.px(12);
        h.setLayoutParams(hlp);
        wrap.addView(h);

        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.leftMargin = Ui.px(22);
        rv.setLayoutParams(rlp);
        wrap.addView(rv);
        return wrap;
    }
}
