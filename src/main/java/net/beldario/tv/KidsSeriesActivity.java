/*
 * Fetches the kids series catalogue on a background thread and rebuilds the whole screen from that
 * JSON whenever a result arrives or a chip is clicked. load() runs the request on a single-thread
 * executor and hands the result to render() on the UI thread, which clears the column and adds
 * titles, a chip row and a body. When the response's level is "preschool", each rail's items are
 * filtered by their group into 7-column grids. Otherwise rails become horizontal rows, or a grid
 * of the one rail whose key the chip picks. Every card opens VodDetailActivity, and the screen
 * reloads on each resume after the first render.
 */
package net.beldario.tv;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Series / Preescolar para KIDS.
 *
 * Usa /api/vod/kids-series: en preescolar muestra una GRILLA filtrable con
 * chips; en primaria muestra "Seguir viendo" + filas horizontales. Cada
 * tarjeta abre el detalle nativo.
 */
public class KidsSeriesActivity extends AppCompatActivity {

    /**
     * Cards per grid row: grid() starts a new row at each index divisible by this, so 16 cards
     * give rows of 7, 7 and 2.
     */
    private static final int GRID_COLS = 7;

    /**
     * One worker thread, so overlapping loads run one after another in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Session session;

    /**
     * Last response applied by load(); render() and preschool() are only reached after it has been
     * set.
     */
    private JSONObject data;
    /**
     * Set on the UI thread when the first result is rendered; until then onResume does not start a
     * second request.
     */
    private boolean loadedOnce = false;
    /**
     * Active chip key, kept across reloads; in preschool it is matched against each item's group,
     * otherwise against each rail's key.
     */
    private String filter = ""; // "" = todo

    /**
     * col keeps one instance, while chips and body are replaced by new views on every render().
     */
    private LinearLayout col;       // contenedor vertical (title, sub, chips, body)
    private LinearLayout chips;     // fila de chips de filtro
    private LinearLayout body;      // contenido (filas o grilla)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new Session(this);
        Ui.init(this);

        // Only the scrolling shell is built here; everything inside col comes from render() once
        // load() returns.
        FrameLayout root = new FrameLayout(this);
        root.setBackground(KidsTheme.background());

        // fillViewport stretches col to at least the screen height, and FOCUS_AFTER_DESCENDANTS
        // lets remote focus land on cards instead of the scroll view.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        // Not clipping lets focused cards, which scale up, draw past their parents' bounds.
        scroll.setClipChildren(false);
        scroll.setFocusable(false);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        root.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setClipChildren(false);
        col.setPadding(Ui.px(60), Ui.px(56), Ui.px(60), Ui.px(60));
        scroll.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        // First load; onResume skips its own load because loadedOnce is still false.
        load();
    }

    /**
     * Each return, for example from the detail screen, re-fetches and re-renders with the filter
     * that was active.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Recarga al volver a la pantalla.
        if (loadedOnce) load();
    }

    /**
     * Runs the request off the UI thread and applies it through runOnUiThread, because render()
     * touches views.
     */
    private void load() {
        executor.execute(() -> {
            JSONObject res = null;
            // Any failure leaves res null. On the first load it is turned into an empty object
            // below, so render() still runs and shows the empty message; a failed reload keeps
            // what is shown.
            try { res = Api.get("/api/vod/kids-series", session.token(), session.profileId()); }
            catch (Exception ignored) { }
            // Effectively final copy so the UI lambda can capture it.
            JSONObject finalRes = res;
            runOnUiThread(() -> {
                // Nothing is applied once the activity is finishing, since its views are being
                // torn down.
                if (isFinishing() || (finalRes == null && loadedOnce)) return;
                loadedOnce = true;
                // An empty object makes every optJSONArray lookup return null, so render() shows
                // only the headers, chips and the empty message.
                data = finalRes != null ? finalRes : new JSONObject();
                render();
            });
        });
    }

    /**
     * True only for a level of exactly "preschool"; a missing or different level selects the
     * primary layout.
     */
    private boolean preschool() { return "preschool".equals(data.optString("level")); }

    /**
     * Rebuilds from scratch: clearing col discards the previous chips and body, so any older
     * references to them no longer point at visible views.
     */
    private void render() {
        col.removeAllViews();
        boolean pre = preschool();

        TextView title = text(getString(pre ? R.string.kids_pre_title : R.string.kids_series_title),
                60f, 0xFFFFFFFF);
        title.setTypeface(KidsTheme.font(this));
        col.addView(title);
        col.addView(text(getString(pre ? R.string.kids_pre_sub : R.string.kids_series_sub),
                21f, 0xFFE0F2FE));

        // ── Chips de filtro
        chips = new LinearLayout(this);
        chips.setPadding(0, Ui.px(18), 0, Ui.px(4));
        // Each entry is {filter key, label}; the empty key is the show-all chip.
        String[][] defs = pre
                ? new String[][]{{"", getString(R.string.kids_all)},
                        {"animales", getString(R.string.kids_g_animales)},
                        {"aprender", getString(R.string.kids_g_aprender)},
                        {"vehiculos", getString(R.string.kids_g_vehiculos)},
                        {"princesas", getString(R.string.kids_g_princesas)}}
                : new String[][]{{"", getString(R.string.kids_all)},
                        {"pequenos", getString(R.string.kids_chip_pequenos)},
                        {"clasicos", getString(R.string.kids_chip_clasicos)},
                        {"heroes", getString(R.string.kids_chip_heroes)},
                        {"aventuras", getString(R.string.kids_chip_aventuras)}};
        for (String[] d : defs) {
            // Highlighted when its key equals the current filter, so the re-render after a click
            // shows the new selection.
            TextView c = KidsTheme.pill(this, d[1], d[0].equals(filter));
            c.setTextSize(Ui.sp(19));
            c.setPadding(Ui.px(26), Ui.px(10), Ui.px(26), Ui.px(10));
            // Order matters: render() replaces this chip and focuses a card, then chipFocus finds
            // the new chip by its tag and moves focus back to it.
            c.setOnClickListener(v -> { filter = d[0]; render(); chipFocus(d[0]); });
            c.setTag("chip:" + d[0]);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.rightMargin = Ui.px(12);
            chips.addView(c, p);
        }
        col.addView(chips);

        // ── Cuerpo (filas o grilla)
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setClipChildren(false);
        col.addView(body);

        // "Seguir viendo" — solo bajo el filtro "Todo"
        JSONArray cont = data.optJSONArray("continue");
        // Shown only with no chip active and a non-empty array; these cards are not added to
        // total.
        if (filter.isEmpty() && cont != null && cont.length() > 0) {
            body.addView(rowTitle(getString(R.string.kids_continue)));
            // hrow() attaches its scroller to body itself, so it has to be created after the row
            // title to appear beneath it.
            LinearLayout hrow = hrow();
            for (int i = 0; i < cont.length(); i++) {
                JSONObject it = cont.optJSONObject(i);
                if (it != null) hrow.addView(continueCard(it));
            }
        }

        JSONArray rails = data.optJSONArray("rails");
        int total = 0;
        // With rails absent the null check in the condition skips the loop and total stays 0.
        for (int r = 0; rails != null && r < rails.length(); r++) {
            JSONObject rail = rails.optJSONObject(r);
            JSONArray items = rail == null ? null : rail.optJSONArray("items");
            // Rails that are missing or have no items are skipped, titles included.
            if (items == null || items.length() == 0) continue;
            String key = rail.optString("key");

            if (pre) {
                // Grilla filtrable por el chip activo.
                List<JSONObject> cards = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    // An empty filter keeps every item, otherwise only exact group matches; each
                    // rail makes its own grid and no rail title is shown in preschool.
                    if (filter.isEmpty() || filter.equals(it.optString("group"))) cards.add(it);
                }
                // total counts the cards actually shown, so a filter matching nothing across all
                // rails leads to the empty message.
                total += cards.size();
                grid(cards);
            } else {
                // Primaria: filtro por fila. Con "Todo", todas las filas.
                if (!filter.isEmpty() && !filter.equals(key)) continue;
                // With a rail-key filter only rails whose key matches reach here, adding their
                // full item count.
                total += items.length();
                body.addView(rowTitle(icon(key) + " " + rail.optString("title")));
                // Without a filter each rail is a scrolling row of small untitled posters; with
                // one, the chosen rail's items become a grid of larger titled posters.
                if (filter.isEmpty()) {
                    LinearLayout hrow = hrow();
                    for (int i = 0; i < items.length(); i++) hrow.addView(poster(items.optJSONObject(i), false));
                } else {
                    List<JSONObject> cards = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) cards.add(items.optJSONObject(i));
                    grid(cards); // filtro por fila → grilla uniforme
                }
            }
        }

        // Shown when rails yield no cards, even if the continue row appeared above.
        if (total == 0) {
            body.addView(text(getString(R.string.kids_series_empty), 22f, 0xFFE0F2FE));
        }

        // Puts remote focus on the first card straight away; when only text views were added
        // nothing focusable is found.
        if (body.getChildCount() > 0) focusFirst(body);
    }

    /**
     * Maps a primary rail key to the prefix shown before its title; any other key gets the
     * default.
     */
    private static String icon(String fk) {
        switch (fk) {
            case "pequenos": return "\ud83e\uddf8";
            case "clasicos": return "\ud83c\udfa8";
            case "heroes": return "\ud83e\uddb8";
            case "aventuras": return "\ud83d\uddfa\ufe0f";
            default: return "\ud83d\udcfa";
        }
    }

    /** Devuelve el foco al chip recién tocado (la grilla se reconstruye). */
    private void chipFocus(String key) {
        // Searches only the current chip row; a null result leaves focus where render() put it.
        View v = chips.findViewWithTag("chip:" + key);
        if (v != null) v.requestFocus();
    }

    /** Enfoca el primer hijo focusable de un contenedor (para entrar con el mando). */
    private void focusFirst(View root) {
        // Depth-first: a focusable view takes focus itself, otherwise its children are tried in
        // order, stopping as soon as the window reports a focused view.
        if (root.isFocusable()) { root.requestFocus(); return; }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c.isFocusable() || c instanceof ViewGroup) {
                    focusFirst(c);
                    if (getCurrentFocus() != null) return;
                }
            }
        }
    }

    /**
     * Section heading in the theme font with top padding to separate it from the previous section.
     */
    private TextView rowTitle(String s) {
        TextView t = text(s, 30f, 0xFFFFFFFF);
        t.setTypeface(KidsTheme.font(this));
        t.setPadding(0, Ui.px(26), 0, Ui.px(4));
        return t;
    }

    /**
     * Adds a horizontal scroller to body and returns its inner row; callers append cards to that
     * row.
     */
    private LinearLayout hrow() {
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        // The scroller itself takes no focus, so D-pad moves go straight to the cards.
        hs.setFocusable(false);
        hs.setClipChildren(false);
        hs.setClipToPadding(false);
        LinearLayout row = new LinearLayout(this);
        row.setClipChildren(false);
        row.setPadding(Ui.px(16), Ui.px(14), Ui.px(16), Ui.px(14));
        hs.addView(row);
        body.addView(hs, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** Grilla de afiches en filas (GRID_COLS por fila). */
    private void grid(List<JSONObject> cards) {
        // row is created at index 0 before its first use; an empty list adds nothing to body.
        LinearLayout row = null;
        for (int i = 0; i < cards.size(); i++) {
            if (i % GRID_COLS == 0) {
                row = new LinearLayout(this);
                row.setClipChildren(false);
                row.setPadding(Ui.px(8), Ui.px(12), Ui.px(8), Ui.px(4));
                body.addView(row);
            }
            row.addView(poster(cards.get(i), true));
        }
    }

    // ── Tarjeta de afiche (fila horizontal o grilla) → abre el detalle
    private View poster(JSONObject obj, boolean grid) {
        // Items are always read as series here; when vod is null the card shows only the
        // placeholder and ignores clicks.
        Vod vod = Vod.from(obj, "series");
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setFocusable(true);
        card.setClickable(true);
        card.setClipChildren(false);

        // Grid cards use 196x294 and row cards 160x240, both a 2:3 shape, passed through Ui.px.
        int w = grid ? 196 : 160, h = grid ? 294 : 240;
        FrameLayout frame = new FrameLayout(this);
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setClipToOutline(true);
        // The rounded dark background shows until an image loads or when there is none, and
        // clipToOutline rounds the loaded image to its shape.
        GradientDrawable ph = new GradientDrawable();
        ph.setCornerRadius(Ui.px(22));
        ph.setColor(0xFF1E293B);
        img.setBackground(ph);
        frame.addView(img, new FrameLayout.LayoutParams(Ui.px(w), Ui.px(h)));
        // Loads only when the item has a poster; posterUrl() supplies the address.
        if (vod != null && vod.poster != null) ImageLoader.get().load(img, vod.posterUrl());
        card.addView(frame);

        // Título debajo del afiche, solo en la grilla.
        if (grid) {
            TextView t = text(vod == null ? "" : vod.title, 17f, 0xFFFFFFFF);
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
            t.setMaxWidth(Ui.px(w));
            t.setPadding(0, Ui.px(8), 0, 0);
            card.addView(t);
        }

        // Focus sets a yellow ring as the frame's foreground and scales the card 5%; losing focus
        // sets the foreground to null and scales back to 1.
        card.setOnFocusChangeListener((v, f) -> {
            GradientDrawable ring = null;
            if (f) { ring = new GradientDrawable(); ring.setCornerRadius(Ui.px(24));
                ring.setStroke(Ui.px(6), KidsTheme.YELLOW); }
            frame.setForeground(ring);
            v.animate().scaleX(f ? 1.05f : 1f).scaleY(f ? 1.05f : 1f).setDuration(120).start();
        });
        // Clicks on cards without a Vod do nothing.
        card.setOnClickListener(v -> { if (vod != null) VodDetailActivity.open(this, vod); });

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                Ui.px(w), ViewGroup.LayoutParams.WRAP_CONTENT);
        p.rightMargin = Ui.px(grid ? 26 : 18);
        p.bottomMargin = Ui.px(10);
        card.setLayoutParams(p);
        return card;
    }

    // ── Tarjeta "Seguir viendo" (apaisada + barra de progreso) → detalle
    private View continueCard(JSONObject obj) {
        // Builds a 300x169 landscape card; resume supplies the season and episode numbers and
        // percentage the progress.
        Vod vod = Vod.from(obj, "series");
        JSONObject resume = obj.optJSONObject("resume");

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setFocusable(true);
        card.setClickable(true);

        FrameLayout frame = new FrameLayout(this);
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setClipToOutline(true);
        GradientDrawable ph = new GradientDrawable();
        ph.setCornerRadius(Ui.px(20));
        ph.setColor(0xFF1E293B);
        img.setBackground(ph);
        frame.addView(img, new FrameLayout.LayoutParams(Ui.px(300), Ui.px(169)));
        if (vod != null) {
            // Prefers the backdrop for the wide frame and falls back to the poster URL; nothing
            // loads when the chosen URL is null.
            String src = vod.backdrop != null ? vod.backdropUrl() : vod.posterUrl();
            if (src != null) ImageLoader.get().load(img, src);
        }
        // Rótulo Tn · En arriba-izquierda
        if (resume != null) {
            // Missing numbers read as 0 through optInt, so the label then reads T0 · E0.
            TextView label = text("T" + resume.optInt("season_number") + " · E"
                    + resume.optInt("episode_number"), 14f, 0xFFFFFFFF);
            GradientDrawable lb = new GradientDrawable();
            // A 999 radius is more than half the label height, so the ends are fully round.
            lb.setCornerRadius(Ui.px(999));
            lb.setColor(0xD90F172A);
            label.setBackground(lb);
            label.setPadding(Ui.px(10), Ui.px(4), Ui.px(10), Ui.px(4));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.START);
            lp.setMargins(Ui.px(10), Ui.px(10), 0, 0);
            frame.addView(label, lp);
        }
        // Barra de progreso abajo
        int pct = obj.optInt("percentage", 0);
        // No bar for a missing, zero or negative percentage.
        if (pct > 0) {
            LinearLayout bar = new LinearLayout(this);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(Ui.px(9));
            bg.setColor(0x8C000000);
            bar.setBackground(bg);
            View fill = new View(this);
            GradientDrawable fg = new GradientDrawable();
            fg.setCornerRadius(Ui.px(9));
            fg.setColor(KidsTheme.YELLOW);
            fill.setBackground(fg);
            // Fill width is the track width scaled by the percentage, capped at 100 so it never
            // overruns the track; multiplying first keeps precision, e.g. if Ui.px(280) is 420,
            // 37% gives 420*37/100 = 155.
            bar.addView(fill, new LinearLayout.LayoutParams(
                    Ui.px(280) * Math.min(pct, 100) / 100, ViewGroup.LayoutParams.MATCH_PARENT));
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(Ui.px(280), Ui.px(8),
                    Gravity.BOTTOM | Gravity.START);
            bp.setMargins(Ui.px(10), 0, 0, Ui.px(10));
            frame.addView(bar, bp);
        }
        card.addView(frame);

        // Unlike poster(), the title is always shown here, cut to one line within the card width.
        TextView t = text(vod == null ? "" : vod.title, 18f, 0xFFFFFFFF);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setMaxWidth(Ui.px(300));
        t.setPadding(0, Ui.px(8), 0, 0);
        card.addView(t);

        card.setOnFocusChangeListener((v, f) -> {
            GradientDrawable ring = null;
            if (f) { ring = new GradientDrawable(); ring.setCornerRadius(Ui.px(22));
                ring.setStroke(Ui.px(6), KidsTheme.YELLOW); }
            frame.setForeground(ring);
            v.animate().scaleX(f ? 1.04f : 1f).scaleY(f ? 1.04f : 1f).setDuration(120).start();
        });
        card.setOnClickListener(v -> { if (vod != null) VodDetailActivity.open(this, vod); });

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                Ui.px(300), ViewGroup.LayoutParams.WRAP_CONTENT);
        p.rightMargin = Ui.px(24);
        card.setLayoutParams(p);
        return card;
    }

    /**
     * Bold label helper shared by headings and cards; sizes go through Ui.sp.
     */
    private TextView text(String s, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(Ui.sp(sp));
        t.setTextColor(color);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    /**
     * Interrupts the worker and drops any queued loads.
     */
    @Override protected void onDestroy() { super.onDestroy(); executor.shutdownNow(); }
}
