/*
 * Shows one paged catalog grid of movies, series or anime, or a one-request watchlist or
 * continue-watching list, with optional navigation chips above it. bind inflates the shared
 * section layout and wires the chips, adapter, retry button and a scroll listener. show then
 * triggers the first loadNextPage, and scrolling near the end triggers later ones. Each request
 * runs on the single io thread and its result is applied on the UI thread through root.post, so
 * items, page, loadingPage and exhausted only change there. setChips has to run before bind,
 * because the chips are only drawn while binding.
 */
package net.beldario.tv;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VodSection {

    /**
     * Supplies the session used for every request and receives the taps: openDetail for a poster,
     * openNav with a chip's key and label.
     */
    public interface Host {
        Session session();
        void openDetail(Vod item);
        void openNav(String key, String title);
    }

    /**
     * Sent as the limit on catalog requests; list modes send no paging parameters at all.
     */
    private static final int PAGE_LIMIT = 40;

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Host host;
    private final CharSequence titleText;
    private final String type;       // "movie" | "series" | "anime" | "watchlist:Type" | "continue:Type"
    /**
     * Appended as is after the limit parameter, so any separator it needs must already be in it;
     * null becomes empty.
     */
    private final String query;
    private final List<Vod> items = new ArrayList<>();
    private final List<String[]> chips = new ArrayList<>();
    /**
     * The chip with this key is drawn as selected, and clicking it does nothing.
     */
    private String activeChipKey;

    // Navigation chips: each entry is {label, key}
    public void setChips(List<String[]> c, String activeKey) { chips.clear(); if (c != null) chips.addAll(c); activeChipKey = activeKey; }

    private View root;
    private TextView title;
    private View loading, empty, pillsScroll;
    private TextView emptyTitle, emptySub;

    private View retryBtn;
    private RecyclerView grid;
    private VodAdapter adapter;
    /**
     * Starts at 1 and only advances after a successful response, so a failed page is requested
     * again.
     */
    private int page = 1;
    /**
     * loadingPage blocks a second request while one is in flight; exhausted blocks all further
     * requests until retry clears it.
     */
    private boolean loadingPage = false;
    private boolean exhausted = false;

    public VodSection(Host host, CharSequence titleText, String type, String query) {
        this.host = host;
        this.titleText = titleText;
        this.type = normalizeType(type);
        this.query = query == null ? "" : query;
    }

    /**
     * Maps null to "series" and "movies" to "movie" and passes anything else through, so
     * "watchlist:movie" stays intact and an unknown value such as "tv" ends up on the series
     * endpoint.
     */
    private static String normalizeType(String t) {
        if (t == null) return "series";
        return "movie".equals(t) || "movies".equals(t) ? "movie"
                : "anime".equals(t) ? "anime"
                : t;
    }

    // ---- helpers for dynamic list types --------------------------------

    private boolean isListMode() {
        return type.startsWith("watchlist:") || type.startsWith("continue:");
    }
    private String listSubtype() {
        int idx = type.indexOf(':');
        // With no colon the subtype defaults to "series"; "continue:movie" gives "movie".
        return idx < 0 ? "series" : type.substring(idx + 1);
    }

    public View bind(LayoutInflater inflater, ViewGroup parent) {
        root = inflater.inflate(R.layout.section_live, parent, false);
        title = root.findViewById(R.id.section_title);
        pillsScroll = root.findViewById(R.id.pills_scroll);
        loading = root.findViewById(R.id.section_loading);
        empty = root.findViewById(R.id.section_empty);
        emptyTitle = root.findViewById(R.id.section_empty_title);
        emptySub = root.findViewById(R.id.section_empty_sub);
        retryBtn = root.findViewById(R.id.section_retry);
        grid = root.findViewById(R.id.section_grid);

        // Restarts from page 1 with an empty list; without clearing exhausted, loadNextPage would
        // refuse a load already marked as finished.
        retryBtn.setOnClickListener(v -> {
            page = 1;
            exhausted = false;
            items.clear();
            adapter.setItems(items);
            empty.setVisibility(View.GONE);
            retryBtn.setVisibility(View.GONE);
            loadNextPage();
        });

        title.setText(titleText.toString().toUpperCase(Locale.getDefault()));
        View emptyIcon = root.findViewById(R.id.section_empty_icon);
        if (emptyIcon != null) emptyIcon.setVisibility(View.GONE);
        title.setTypeface(Ui.bebas(root.getContext()));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42f);

        buildChips();

        adapter = new VodAdapter(item -> host.openDetail(item));
        grid.setAdapter(adapter);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count. Once the last visible position is within four of
                // the end the next page is requested, e.g. with 40 items loaded, reaching position
                // 36 asks for page 2; repeated calls are absorbed by loadingPage and exhausted.
                if (dy <= 0) return;
                GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;
                int last = lm.findLastVisibleItemPosition();
                if (last >= adapter.getItemCount() - 4) loadNextPage();
            }
        });
        // On a rebind with items already held, the list and the grid layout are restored without a
        // new request.
        if (!items.isEmpty()) {
            adapter.setItems(items);
            buildGrid();
        }
        return root;
    }

    private void buildChips() {
        LinearLayout pills = root.findViewById(R.id.pills_row);
        pills.removeAllViews();
        if (chips.isEmpty()) { pillsScroll.setVisibility(View.GONE); return; }
        pillsScroll.setVisibility(View.VISIBLE);
        LayoutInflater li = LayoutInflater.from(root.getContext());
        for (String[] nc : chips) {
            String label = nc[0];
            String key = nc[1];
            TextView chip = (TextView) li.inflate(R.layout.item_tv_chip, pills, false);
            chip.setText(label);
            boolean active = key.equals(activeChipKey);
            chip.setBackgroundResource(active ? R.drawable.bg_tv_chip_active : R.drawable.bg_tv_chip);
            chip.setTextColor(active ? 0xFF0B0B0C : 0xD9F2F3F2);
            // Text goes dark while focused and stays dark on the active chip whatever its focus.
            chip.setOnFocusChangeListener((v, hasFocus) -> ((TextView) v).setTextColor(
                    hasFocus || active ? 0xFF0B0B0C : 0xD9F2F3F2));
            chip.setOnClickListener(v -> { if (!active) host.openNav(key, label); });
            pills.addView(chip);
        }
    }

    public View bindIfNeeded(LayoutInflater inflater, ViewGroup parent) {
        if (root == null) bind(inflater, parent);
        return root;
    }

    public void show() {
        root.setVisibility(View.VISIBLE);
        // Only loads when nothing is held; after an empty result exhausted is already set, so
        // showing again sends no request.
        if (items.isEmpty()) loadNextPage();
    }

    private void loadNextPage() {
        if (loadingPage || exhausted) return;
        loadingPage = true;
        loading.setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                JSONObject data = Api.get(path(), host.session().token(), host.session().profileId());
                List<Vod> pageItems = parse(data);
                int total = data.optInt("total", 0);
                root.post(() -> {
                    loadingPage = false;
                    loading.setVisibility(View.GONE);
                    // The first page replaces the list and builds the grid layout, which needs the
                    // root's width, and an empty first page shows the empty state.
                    if (page == 1) {
                        items.clear();
                        adapter.setItems(pageItems);
                        items.addAll(pageItems);
                        buildGrid();
                        if (items.isEmpty()) showEmpty();
                    } else {
                        items.addAll(pageItems);
                        adapter.addItems(pageItems);
                    }
                    // A missing total reads as 0 and ends paging after the first page, and list
                    // modes always stop after one request. Example: total 95 with 40 per page
                    // gives 40, 80, then 95 items, and the third page sets exhausted.
                    exhausted = isListMode() || pageItems.isEmpty() || items.size() >= total;
                    page++;
                });
            } catch (Exception e) {
                // A failed later page leaves the loaded items on screen with no message; page is
                // unchanged, so the next scroll near the end asks for the same page again.
                root.post(() -> {
                    loadingPage = false;
                    loading.setVisibility(View.GONE);
                    if (items.isEmpty()) showError();
                });
            }
        });
    }

    private String path() {
        if (type.startsWith("watchlist:")) return "/api/vod/watchlist";
        if (type.startsWith("continue:"))  return "/api/vod/continue-watching";
        String base = "movie".equals(type) ? "/api/vod/movies" : "anime".equals(type) ? "/api/vod/anime" : "/api/vod/series";
        // For type "movie", page 2 and an empty query this gives
        // "/api/vod/movies?page=2&limit=40".
        return base + "?page=" + page + "&limit=" + PAGE_LIMIT + query;
    }

    private List<Vod> parse(JSONObject data) {
        List<Vod> out = new ArrayList<>();
        final JSONArray arr;
        if (isListMode()) {
            arr = data.optJSONArray("items");
        } else {
            // Both series and anime read the "series" array, and their items are built with type
            // "series" below.
            arr = data.optJSONArray("movie".equals(type) ? "movies" : "series");
        }
        if (arr == null) return out;

        String subtype = isListMode() ? listSubtype() : null;

        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            String t;
            if (isListMode()) {
                // An item without content_type is taken to be of the subtype, and any other type
                // is dropped, so "watchlist:movie" keeps only movies.
                String ct = item.optString("content_type", subtype);
                if (!subtype.equals(ct)) continue; // skip wrong content_type
                t = ct;
            } else {
                t = "movie".equals(type) ? "movie" : "series";
            }
            Vod parsed = Vod.from(item, t);
            if (parsed != null) out.add(parsed);
        }
        return out;
    }

    private void buildGrid() {
        int cardPx = Ui.px(242f);
        int usableWidth = root.getWidth();
        if (usableWidth <= 0) usableWidth = root.getResources().getDisplayMetrics().widthPixels;
        usableWidth -= Ui.px(60f); // side margins
        // Columns are the usable width divided by the card width, at least 2. If the usable width
        // came to 1860 px and a card to 242 px, 1860 / 242 = 7.68 gives 7 columns; a 300 px width
        // gives 1, raised to 2.
        int columns = Math.max(2, usableWidth / cardPx);
        grid.setLayoutManager(new GridLayoutManager(grid.getContext(), columns));
    }

    private void showEmpty() {
        if (emptyTitle != null) emptyTitle.setText(R.string.vod_empty);
        if (emptySub != null) emptySub.setText("");
        if (retryBtn != null) retryBtn.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);

    }

    private void showError() {
        if (emptyTitle != null) emptyTitle.setText(R.string.vod_load_error);
        if (emptySub != null) emptySub.setText("");
        if (retryBtn != null) retryBtn.setVisibility(View.VISIBLE);
        empty.setVisibility(View.VISIBLE);
    }

    public void release() {
        io.shutdownNow();
    }
}
