/*
 * Builds a TV live-channels screen as a vertical RecyclerView of rows: a featured header, a row of
 * filter chips, then horizontal rails or, when filtered, a grid split into fixed-width rows. bind
 * inflates the views, and show starts render when the current filter has not been rendered yet.
 * render loads channels on a single background thread, either paged from the server for a category
 * or Dominican filter or copied from the host's list, then posts back to the view to build rows in
 * renderChannels. loadNow then fetches current programmes and refreshes the adapter. renderToken
 * lets each async step drop results that belong to an older render, and chip clicks change the
 * filter and render again.
 */
package net.beldario.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveSection {

    /**
     * Callbacks the section relies on: session supplies the token and profile for API, kids and
     * programme lookups, channels is the full catalogue used for the unfiltered view, counts and
     * zapping, and play receives a playlist plus a start index.
     */
    public interface Host {
        void hideHome(boolean selectCurrent);
        Session session();
        List<Channel> channels();
        void play(List<Channel> playlist, int startIndex);
        void openGuide();
    }

    /**
     * Caps the unfiltered view at 5 category rails and each category bucket at 40 channels;
     * MAX_PER_ROW also sizes the shared card pool.
     */
    private static final int MAX_CATEGORY_ROWS = 5;
    private static final int MAX_PER_ROW = 40;

    private final Host host;
    /**
     * One worker thread, so channel fetches and programme lookups run one at a time in submission
     * order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private View root;
    private RecyclerView list;
    private View loading;
    private View empty;
    private final Rows rows = new Rows();
    /**
     * Shared by every rail's inner RecyclerView so card views scrolled out of one rail can be
     * reused by another; the constructor lets it hold up to MAX_PER_ROW views of view type 0.
     */
    private final RecyclerView.RecycledViewPool cardPool = new RecyclerView.RecycledViewPool();

    /**
     * nowTitles maps channel id to current programme title and is handed by reference to each rail
     * adapter, so it is cleared and refilled in place rather than replaced; nowMap is swapped
     * wholesale and read by the header.
     */
    private final Map<String, String> nowTitles = new HashMap<>();
    private Map<String, Epg.Now> nowMap = new HashMap<>();

    /**
     * activeCategory null with onlyDominican false means no filter; bound records that the current
     * filter has been rendered into the current views; renderToken grows by one per render.
     */
    private String activeCategory = null;
    private boolean onlyDominican = false;
    private boolean bound = false;
    private int renderToken = 0;

    /**
     * "dominicanos" turns on the Dominican flag and leaves activeCategory null, so the two filters
     * never both apply.
     */
    public LiveSection(Host host, String initialCategory) {
        this.host = host;
        this.activeCategory = normalize(initialCategory);
        this.onlyDominican = "dominicanos".equals(initialCategory);
        cardPool.setMaxRecycledViews(0, MAX_PER_ROW);
    }

    // "dominicanos" is a country filter, not a server category
    private static String normalize(String cat) {
        if (cat == null || cat.isEmpty() || "dominicanos".equals(cat)) {
            return null;
        }
        return cat;
    }

    /**
     * Only records the filter and clears bound; nothing is loaded until the next show call.
     */
    public void setCategory(String category) {
        activeCategory = normalize(category);
        onlyDominican = "dominicanos".equals(category);
        bound = false;
    }

    /**
     * Returns null when no filter is set. Otherwise it requests pages of 200 starting at page 1
     * and stops when page passes the server's page count, the channels array is missing or empty,
     * or the collected total has reached 5000, which is checked before each request and so can be
     * exceeded by up to one page; channels the kids rules reject are dropped.
     */
    private List<Channel> fetchFromServer() {
        List<Channel> out = new ArrayList<>();
        String base;
        if (onlyDominican) {
            base = "/api/channels?country=DO";
        } else if (activeCategory != null) {
            base = "/api/channels?category=" + activeCategory;
        } else {
            return null;
        }
        int page = 1, pages = 1;
        try {
            while (page <= pages && out.size() < 5000) {
                JSONObject json = Api.get(base + "&limit=200&page=" + page,
                        host.session().token(), host.session().profileId());
                JSONArray arr = json.optJSONArray("channels");
                if (arr == null) {
                    break;
                }
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj == null) {
                        continue;
                    }
                    Channel ch = Channel.from(obj);
                    if (Kids.allows(host.session(), ch)) {
                        out.add(ch);
                    }
                }
                // The page count is re-read from every response and defaults to 1, so a response
                // without it ends the loop after the current page; with pages=3 the loop requests
                // pages 1, 2 and 3.
                pages = json.optInt("pages", 1);
                if (arr.length() == 0) {
                    break;
                }
                page++;
            }
        } catch (Exception e) {
            // keep whatever was fetched before the failure
        }
        return out;
    }

    /**
     * Reuses the inflated tree once it exists; bind always inflates a new one.
     */
    public View bindIfNeeded(LayoutInflater inflater, ViewGroup container) {
        if (root == null) {
            return bind(inflater, container);
        }
        return root;
    }

    /**
     * Resetting bound means the next show renders into the freshly inflated views.
     */
    public View bind(LayoutInflater inflater, ViewGroup container) {
        root = inflater.inflate(R.layout.section_live_tv, container, false);
        loading = root.findViewById(R.id.section_loading);
        empty = root.findViewById(R.id.section_empty);
        list = root.findViewById(R.id.live_list);
        list.setLayoutManager(new LinearLayoutManager(root.getContext()));
        // Without an item animator, the full refreshes from set and loadNow redraw rows in place
        // with no change animations.
        list.setItemAnimator(null);
        list.setAdapter(rows);
        bound = false;
        return root;
    }

    /**
     * Needs bind first, since it touches root and render uses the loading and list views.
     */
    public void show() {
        host.hideHome(true);
        root.setVisibility(View.VISIBLE);
        if (bound) {
            return;
        }
        bound = true;
        render();
    }

    /**
     * filtered is fixed on the UI thread before the background work, so a filter change during the
     * fetch does not alter how this result is laid out.
     */
    private void render() {
        final int token = ++renderToken;
        loading.setVisibility(View.VISIBLE);
        final boolean filtered = (activeCategory != null) || onlyDominican;
        io.execute(() -> {
            List<Channel> all;
            if (filtered) {
                all = fetchFromServer();
                if (all == null) {
                    all = new ArrayList<>();
                }
            } else {
                all = new ArrayList<>(host.channels());
            }
            final List<Channel> fetched = all;
            // Posting hands the result back to the view's thread; if another render started
            // meanwhile its token is higher, so this older result is dropped, e.g. two quick chip
            // clicks give tokens 3 and 4 and only 4's channels are shown.
            root.post(() -> {
                if (token != renderToken) {
                    return;
                }
                renderChannels(fetched, filtered);
            });
        });
    }

    /**
     * Works only on channels with a stream. When none remain it shows the empty state and clears
     * bound so the next show tries again.
     */
    private void renderChannels(List<Channel> all, boolean filtered) {
        loading.setVisibility(View.GONE);
        List<Channel> live = liveOf(all);
        if (live.isEmpty()) {
            TextView t = empty.findViewById(R.id.section_empty_title);
            if (t != null) {
                t.setText(R.string.live_empty);
            }
            empty.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            bound = false;
            return;
        }
        empty.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        // When filtered, chip counts and the header come from the host's whole catalogue rather
        // than the filtered fetch, so the chips keep showing totals for every category.
        List<Channel> countFrom = filtered ? liveOf(host.channels()) : live;
        List<Row> rowList = new ArrayList<>();
        rowList.add(Row.header());
        rowList.add(Row.pills(countFrom));
        if (!filtered) {
            List<Channel> dominicanos = dominicanAll(live);
            if (!dominicanos.isEmpty()) {
                rowList.add(Row.rail(str(R.string.live_row_do_eyebrow), str(R.string.live_row_do), dominicanos));
            }
            List<Channel> us = lineup(live);
            if (!us.isEmpty()) {
                rowList.add(Row.rail(str(R.string.live_row_us_eyebrow), str(R.string.live_row_us), us));
            }
            for (Map.Entry<String, List<Channel>> e : topCategories(live)) {
                rowList.add(Row.rail(str(R.string.live_row_cat_eyebrow),
                        Channel.catLabelOf(e.getKey()).toUpperCase(Locale.getDefault()), e.getValue()));
            }
        } else {
            List<Channel> gridChannels = onlyDominican ? dominicanAll(live) : live;
            String gridTitle = onlyDominican ? str(R.string.live_row_do)
                    : Channel.catLabelOf(activeCategory).toUpperCase(Locale.getDefault());
            // The grid width is computed now from the laid-out root, and each chunk becomes its
            // own row.
            rowList.addAll(Row.grid(str(R.string.live_row_cat_eyebrow), gridTitle, gridChannels, gridSpan()));
        }
        rows.set(rowList, countFrom);
        list.scrollToPosition(0);
        // Programme lookups start only after the rows are in place, so cards first show without
        // titles.
        loadNow(countFrom, rowList);
    }

    /**
     * Picks up to 120 distinct channels for programme lookup: the featured candidates first, then
     * channels from rails in row order until the first batch reaches 60, then up to 60 more in a
     * second batch; later channels get no lookup. The header and chip rows have no channels and
     * are skipped.
     */
    private void loadNow(List<Channel> countFrom, List<Row> rowList) {
        // Reads the current token without incrementing it, so this lookup belongs to the render
        // that built these rows and is dropped if a newer render starts.
        final int token = renderToken;
        final List<Channel> featured = new ArrayList<>(featuredCandidates(countFrom));
        final List<Channel> secondBatch = new ArrayList<>();
        for (Row r : rowList) {
            if (r.channels == null) {
                continue;
            }
            for (Channel ch : r.channels) {
                if (featured.size() < 60) {
                    if (!featured.contains(ch)) {
                        featured.add(ch);
                    }
                } else if (secondBatch.size() < 60 && !secondBatch.contains(ch) && !featured.contains(ch)) {
                    secondBatch.add(ch);
                }
            }
        }
        io.execute(() -> {
            // Copied into a HashMap so the second batch can be merged in; entries from it replace
            // any with the same key.
            Map<String, Epg.Now> map = new HashMap<>(Epg.nowFor(featured, host.session()));
            if (!secondBatch.isEmpty()) {
                map.putAll(Epg.nowFor(secondBatch, host.session()));
            }
            root.post(() -> {
                if (token != renderToken) {
                    return;
                }
                nowMap = map;
                nowTitles.clear();
                for (Map.Entry<String, Epg.Now> e : map.entrySet()) {
                    nowTitles.put(e.getKey(), e.getValue().title);
                }
                rows.notifyDataSetChanged();
            });
        });
    }

    /**
     * Keeps only channels with a stream, in their original order.
     */
    private static List<Channel> liveOf(List<Channel> all) {
        List<Channel> out = new ArrayList<>();
        for (Channel ch : all) {
            if (ch.hasStream()) {
                out.add(ch);
            }
        }
        return out;
    }

    private static List<Channel> onlyDo(List<Channel> live) {
        List<Channel> out = new ArrayList<>();
        for (Channel ch : live) {
            if (ch.isDominican()) {
                out.add(ch);
            }
        }
        return out;
    }

    /**
     * Orders the Dominican channels with Channel.orderedDominicanChannels, then appends any that
     * ordering left out, keeping their input order.
     */
    private static List<Channel> dominicanAll(List<Channel> live) {
        List<Channel> onlyDo = onlyDo(live);
        List<Channel> ordered = new ArrayList<>(Channel.orderedDominicanChannels(onlyDo));
        for (Channel ch : onlyDo) {
            if (!ordered.contains(ch)) {
                ordered.add(ch);
            }
        }
        return ordered;
    }

    /**
     * Dominican channels are left out here because they have their own rail. Sorts by lineupPos
     * ascending and keeps the first 80; the sort is stable, so equal positions keep input order.
     */
    private static List<Channel> lineup(List<Channel> live) {
        List<Channel> out = new ArrayList<>();
        for (Channel ch : live) {
            if (ch.inLineup() && !ch.isDominican()) {
                out.add(ch);
            }
        }
        Collections.sort(out, (a, b) -> Integer.compare(a.lineupPos, b.lineupPos));
        return out.size() > 80 ? new ArrayList<>(out.subList(0, 80)) : out;
    }

    /**
     * Ranks categories by their full channel count although each bucket keeps only 40, e.g. news
     * with 120 channels outranks sports with 35 and shows 40 cards. Dominican channels and empty,
     * "general" or "undefined" keys are skipped, and categories with equal counts keep HashMap
     * iteration order.
     */
    private static List<Map.Entry<String, List<Channel>>> topCategories(List<Channel> live) {
        Map<String, List<Channel>> byCat = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        for (Channel ch : live) {
            if (ch.isDominican()) {
                continue;
            }
            String key = ch.catKey();
            if (key == null || key.isEmpty() || "general".equals(key) || "undefined".equals(key)) {
                continue;
            }
            Integer c = counts.get(key);
            counts.put(key, c == null ? 1 : c + 1);
            List<Channel> bucket = byCat.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                byCat.put(key, bucket);
            }
            if (bucket.size() < MAX_PER_ROW) {
                bucket.add(ch);
            }
        }
        List<Map.Entry<String, List<Channel>>> entries = new ArrayList<>(byCat.entrySet());
        Collections.sort(entries, (a, b) -> Integer.compare(
                counts.get(b.getKey()), counts.get(a.getKey())));
        return entries.size() > MAX_CATEGORY_ROWS
                ? new ArrayList<>(entries.subList(0, MAX_CATEGORY_ROWS)) : entries;
    }

    /**
     * Up to the first 14 ordered Dominican channels; if there are none, the first live channel
     * stands in, and an empty input gives an empty list.
     */
    private static List<Channel> featuredCandidates(List<Channel> live) {
        List<Channel> dom = Channel.orderedDominicanChannels(onlyDo(live));
        List<Channel> out = new ArrayList<>(dom.subList(0, Math.min(14, dom.size())));
        if (out.isEmpty() && !live.isEmpty()) {
            out.add(live.get(0));
        }
        return out;
    }

    /**
     * Prefers the first candidate that has a programme entry, so the hero can change once lookups
     * arrive; before that nowMap is empty and the first candidate is used.
     */
    private Channel featured(List<Channel> all) {
        List<Channel> candidates = featuredCandidates(all);
        for (Channel ch : candidates) {
            if (nowMap.containsKey(ch.id)) {
                return ch;
            }
        }
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Before layout the root width is 0, so the width is estimated from the screen width minus
     * Ui.px(280). If Ui.px returns its argument unchanged, a 1920 width gives (1920 - 136) / 322 =
     * 5 cards per row; the result is never below 1.
     */
    private int gridSpan() {
        int cardW = Ui.px(322);
        int width = root.getWidth();
        if (width <= 0) {
            width = root.getResources().getDisplayMetrics().widthPixels
                    - Ui.px(280);
        }
        return Math.max(1, (width - Ui.px(136)) / cardW);
    }

    private String str(int resId) {
        return root.getContext().getString(resId);
    }

    /**
     * Plays inside the full zapping order so the player can step to neighbouring channels. indexOf
     * returns 0 for a missing id, so the id comparison (and the size check for an empty playlist)
     * detects that case and plays the channel on its own.
     */
    private void playChannel(Channel ch) {
        List<Channel> playlist = zappingOrder(host.channels());
        int idx = indexOf(playlist, ch.id);

        if (idx >= playlist.size() || !ch.id.equals(playlist.get(idx).id)) {
            host.play(Collections.singletonList(ch), 0);
            return;
        }
        host.play(playlist, idx);
    }

    /**
     * Streamable channels with the ordered Dominican ones first, then the rest in catalogue order
     * without duplicates.
     */
    public static List<Channel> zappingOrder(List<Channel> all) {
        List<Channel> live = new ArrayList<>();
        for (Channel c : all) {
            if (c.hasStream()) {
                live.add(c);
            }
        }
        List<Channel> dominicanos = Channel.orderedDominicanChannels(live);
        List<Channel> out = new ArrayList<>(dominicanos);
        for (Channel c : live) {
            if (!out.contains(c)) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Returns 0 both for a null id and for no match, so callers must check the channel at index 0
     * to tell a real match from a miss.
     */
    public static int indexOf(List<Channel> list, String channelId) {
        if (channelId == null) {
            return 0;
        }
        for (int i = 0; i < list.size(); i++) {
            if (channelId.equals(list.get(i).id)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * One item of the outer list. channels are the cards shown; playlist is the list used for
     * playback and counts: the chip row stores its counting list there, a rail reuses its own
     * channels, and a grid row holds the whole grid list with offset as the index of its first
     * card.
     */
    private static final class Row {
        static final int HEADER = 0;
        static final int PILLS = 1;
        static final int RAIL = 2;

        final int type;
        final String eyebrow;
        final String title;
        final List<Channel> channels;
        final List<Channel> playlist;
        final int offset;
        final boolean gridRow;

        private Row(int type, String eyebrow, String title, List<Channel> channels,
                    boolean gridRow, List<Channel> playlist, int offset) {
            this.type = type;
            this.eyebrow = eyebrow;
            this.title = title;
            this.channels = channels;
            this.gridRow = gridRow;
            this.playlist = playlist;
            this.offset = offset;
        }

        static Row header() {
            return new Row(HEADER, null, null, null, false, null, 0);
        }

        static Row pills(List<Channel> countFrom) {
            return new Row(PILLS, null, null, null, false, countFrom, 0);
        }

        static Row rail(String eyebrow, String title, List<Channel> channels) {
            return new Row(RAIL, eyebrow, title, channels, false, channels, 0);
        }

        /**
         * For 10 channels and span 4 this yields rows at offsets 0, 4 and 8 with 4, 4 and 2 cards;
         * only the first row carries the eyebrow and title.
         */
        static List<Row> grid(String eyebrow, String title, List<Channel> channels, int span) {
            List<Row> out = new ArrayList<>();
            for (int i = 0; i < channels.size(); i += span) {
                List<Channel> chunk = new ArrayList<>(channels.subList(i,
                        Math.min(channels.size(), i + span)));
                out.add(new Row(RAIL,
                        i == 0 ? eyebrow : null,
                        i == 0 ? title : null,
                        chunk, true, channels, i));
            }
            return out;
        }
    }

    /**
     * Outer adapter; all holds the counting list from the last set call, which the header uses to
     * pick the featured channel.
     */
    private final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<Row> items = new ArrayList<>();
        private List<Channel> all = new ArrayList<>();

        void set(List<Row> rows, List<Channel> all) {
            items.clear();
            items.addAll(rows);
            this.all = all;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is the Row type, so HEADER, PILLS and RAIL each map to their own
            // layout; rails get a horizontal layout manager and the shared card pool once, at
            // creation.
            int res = viewType == Row.HEADER ? R.layout.live_header
                    : viewType == Row.PILLS ? R.layout.live_pills : R.layout.live_rail;
            View root = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
            if (viewType == Row.RAIL) {
                RecyclerView rail = root.findViewById(R.id.rail_list);
                rail.setLayoutManager(new LinearLayoutManager(parent.getContext(),
                        LinearLayoutManager.HORIZONTAL, false));
                rail.setRecycledViewPool(cardPool);
                rail.setItemAnimator(null);
                ((TextView) root.findViewById(R.id.rail_title))
                        .setTypeface(Ui.bebas(parent.getContext()));
            } else if (viewType == Row.HEADER) {
                ((TextView) root.findViewById(R.id.hero_title))
                        .setTypeface(Ui.bebas(parent.getContext()));
            }
            return new RecyclerView.ViewHolder(root) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = items.get(position);
            if (row.type == Row.HEADER) {
                bindHeader(holder.itemView);
            } else if (row.type == Row.PILLS) {
                bindPills(holder.itemView, row.playlist);
            } else {
                bindRail(holder.itemView, row);
            }
        }

        /**
         * Recomputed on every bind, so after the programme refresh the hero shows the featured
         * channel's current programme and progress. The fill width is the bar's layout width
         * scaled by percent, e.g. a 600 px bar at 25 percent gives 150 px.
         */
        private void bindHeader(View root) {
            final Channel feat = featured(all);
            if (feat == null) {
                return;
            }
            ImageView logo = root.findViewById(R.id.hero_logo);
            ChannelLogos.bind(logo, feat, true);

            String quality = feat.qualityLabel();
            TextView channel = root.findViewById(R.id.hero_channel);
            channel.setText(quality == null || quality.isEmpty() ? feat.name : feat.name + " · " + quality);

            Epg.Now now = nowMap.get(feat.id);
            TextView title = root.findViewById(R.id.hero_title);
            TextView time = root.findViewById(R.id.hero_time);
            View bar = root.findViewById(R.id.hero_bar);
            if (now != null) {
                title.setText(now.title.toUpperCase(Locale.getDefault()));
                String span = root.getContext().getString(R.string.live_now_time, now.startLocal, now.endLocal);
                long left = now.minutesLeft();
                time.setText(left > 0 ? span + "  ·  "
                        + root.getContext().getString(R.string.live_left, Epg.duration(left)) : span);
                bar.setVisibility(View.VISIBLE);
                View fill = root.findViewById(R.id.hero_bar_fill);
                ViewGroup.LayoutParams lp = fill.getLayoutParams();
                lp.width = Math.round(bar.getLayoutParams().width * now.percent() / 100f);
                fill.setLayoutParams(lp);
            } else {
                title.setText(feat.name.toUpperCase(Locale.getDefault()));
                time.setText(R.string.live_no_epg);
                bar.setVisibility(View.GONE);
            }

            View watch = root.findViewById(R.id.hero_watch);
            watch.setOnClickListener(v -> playChannel(feat));
            root.findViewById(R.id.hero_guide).setOnClickListener(v -> host.openGuide());

            LinearLayout heroRail = root.findViewById(R.id.hero_rail);
            // The first child of the hero rail stays; the rest are removed so a rebind does not
            // stack duplicate cells.
            while (heroRail.getChildCount() > 1) {
                heroRail.removeViewAt(1);
            }
            LayoutInflater inflater = LayoutInflater.from(root.getContext());
            int shown = 0;
            for (Channel ch : featuredCandidates(all)) {
                if (shown >= 4) {
                    break;
                }
                // Up to 4 cells. Once any programme data has arrived, candidates without an entry
                // are skipped except the featured one; before that every candidate is shown.
                if (ch != feat && !nowMap.isEmpty() && !nowMap.containsKey(ch.id)) {
                    continue;
                }
                View cell = inflater.inflate(R.layout.live_now_row, heroRail, false);
                ChannelLogos.bind(cell.findViewById(R.id.row_logo), ch, true);
                ((TextView) cell.findViewById(R.id.row_name)).setText(ch.name);
                Epg.Now rowNow = nowMap.get(ch.id);
                ((TextView) cell.findViewById(R.id.row_sub)).setText(
                        rowNow != null ? rowNow.title : ch.catLabel());
                cell.setSelected(ch == feat);
                cell.setOnFocusChangeListener((v, hasFocus) -> {
                    ((TextView) v.findViewById(R.id.row_name))
                            .setTextColor(hasFocus ? 0xFF0B0B0C : 0xFFF2F3F2);
                    ((TextView) v.findViewById(R.id.row_sub))
                            .setTextColor(hasFocus ? 0x990B0B0C : 0x9EF2F3F2);
                });
                cell.setOnClickListener(v -> playChannel(ch));
                heroRail.addView(cell);
                shown++;
            }
            // Focus moves to the watch button only when nothing in the list holds focus, so the
            // rebind after programme lookups does not steal focus from a rail.
            if (list.getFocusedChild() == null) {
                watch.requestFocus();
            }
        }

        /**
         * Counts cover every channel in the list, Dominican ones included. The "all" and Dominican
         * chips come first, then up to 10 categories by count descending; only null and
         * "undefined" keys are left out, so "general" can appear here though it never gets a rail.
         */
        private void bindPills(View root, List<Channel> countFrom) {
            LinearLayout pills = root.findViewById(R.id.pills_row);
            pills.removeAllViews();

            Map<String, Integer> counts = new HashMap<>();
            int dominicanCount = 0;
            for (Channel ch : countFrom) {
                if (ch.isDominican()) {
                    dominicanCount++;
                }
                String key = ch.catKey();
                Integer c = counts.get(key);
                counts.put(key, c == null ? 1 : c + 1);
            }
            pills.addView(chip(pills, str(R.string.live_chip_all), countFrom.size(), null, false));
            pills.addView(chip(pills, str(R.string.live_chip_do), dominicanCount, null, true));

            List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
            Collections.sort(entries, (a, b) -> b.getValue().compareTo(a.getValue()));
            int extra = 0;
            for (Map.Entry<String, Integer> e : entries) {
                if (extra >= 10) {
                    break;
                }
                if (e.getKey() == null || "undefined".equals(e.getKey())) {
                    continue;
                }
                pills.addView(chip(pills, Channel.catLabelOf(e.getKey()), e.getValue(), e.getKey(), false));
                extra++;
            }
        }

        /**
         * The chip's active state is fixed when it is built from the current filter, and its focus
         * listener keeps dark text on active chips. A click sets the filter fields directly and
         * renders at once without touching bound.
         */
        private View chip(ViewGroup parent, String label, int count, String catKey, boolean dominican) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            TextView chip = (TextView) inflater.inflate(R.layout.item_tv_chip, parent, false);
            chip.setText(label + "  " + count);
            boolean active;
            // dominican marks the Dominican chip. A null catKey without it is the "all" chip,
            // which is active only when no filter is set.
            if (dominican) {
                active = onlyDominican;
            } else if (catKey == null) {
                active = activeCategory == null && !onlyDominican;
            } else {
                active = catKey.equals(activeCategory);
            }
            chip.setBackgroundResource(active ? R.drawable.bg_tv_chip_active : R.drawable.bg_tv_chip);
            chip.setTextColor(active ? 0xFF0B0B0C : 0xD9F2F3F2);
            chip.setOnFocusChangeListener((v, hasFocus) -> {
                ((TextView) v).setTextColor(hasFocus || active ? 0xFF0B0B0C : 0xD9F2F3F2);
            });
            chip.setOnClickListener(v -> {
                activeCategory = catKey;
                onlyDominican = dominican;
                render();
            });
            return chip;
        }

        /**
         * Labelled rows show a count taken from playlist, which for the first grid row is the size
         * of the whole grid. Unlabelled grid rows get no top padding so the chunks sit together as
         * one grid.
         */
        private void bindRail(View root, Row row) {
            TextView eyebrow = root.findViewById(R.id.rail_eyebrow);
            TextView title = root.findViewById(R.id.rail_title);
            TextView more = root.findViewById(R.id.rail_more);
            boolean labelled = row.title != null;
            eyebrow.setVisibility(labelled ? View.VISIBLE : View.GONE);
            title.setVisibility(labelled ? View.VISIBLE : View.GONE);
            more.setVisibility(labelled ? View.VISIBLE : View.GONE);
            if (labelled) {
                eyebrow.setText(row.eyebrow);
                title.setText(row.title);
                more.setText(root.getContext().getString(R.string.live_count, row.playlist.size()));
            }
            root.setPadding(root.getPaddingLeft(), labelled ? Ui.px(32) : 0,
                    root.getPaddingRight(), root.getPaddingBottom());

            RecyclerView rail = root.findViewById(R.id.rail_list);
            // A new card adapter is created on every bind. Grid taps play the whole grid list from
            // offset plus position, e.g. card 1 of the row at offset 4 starts at index 5; rail
            // taps go through playChannel and the zapping order.
            ChannelAdapter rowAdapter = new ChannelAdapter((list, ch, pos) -> {
                if (row.gridRow) {
                    host.play(row.playlist, row.offset + pos);
                } else {
                    playChannel(ch);
                }
            });
            rowAdapter.setItems(row.channels);
            rowAdapter.setNowTitles(nowTitles);
            rail.setAdapter(rowAdapter);
        }
    }
}
