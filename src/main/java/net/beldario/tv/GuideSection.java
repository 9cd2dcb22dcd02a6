/*
 * Builds a TV-style programme guide with a channel column on the left and a time axis running from
 * two hours before to six hours after the current clock. show() starts a one-time load. The load
 * takes up to 60 channels that have a stream, asks /api/guide for their current and next
 * programmes on a background executor, then posts render back to the view. render sizes a
 * FrameLayout and places the header labels, the now line, the channel cells and the programme
 * blocks by absolute margins, and focus on a block drives both scroll views. bind or bindIfNeeded
 * must run before show, because the views are looked up there.
 */
package net.beldario.tv;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class GuideSection {

    /**
     * The host supplies the session for the API call, the source channel list and playback; each
     * block calls play with a one-channel playlist and index 0.
     */
    public interface Host {
        Session session();
        List<Channel> channels();
        void play(List<Channel> playlist, int startIndex);
    }

    /**
     * Caps both the rows drawn and the comma-joined id list sent in the request URL.
     */
    private static final int MAX_GUIDE_CHANNELS = 60;
    // Look-back / look-forward span of the guide timeline.
    private static final long WINDOW_BACK_MS = 2L * 3600_000L;
    /**
     * Together they give an 8-hour window: render divides their sum by 3600000 to get hours = 8,
     * so the time track is 480 minutes wide.
     */
    private static final long WINDOW_FWD_MS  = 6L * 3600_000L;

    private final Host host;
    /**
     * A single worker thread, so the guide requests run one after another.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private View root;
    private HorizontalScrollView hscroll;
    private ScrollView vscroll;
    private FrameLayout content;
    private View status;
    private View empty;
    /**
     * Set once loading starts, so later show() calls only make the view visible; reset to false on
     * no channels or a failed request, so the next show() retries.
     */
    private boolean bound = false;

    public GuideSection(Host host) { this.host = host; }

    /**
     * Each call inflates a fresh layout and replaces every stored view reference; bindIfNeeded
     * skips that when root already exists.
     */
    public View bind(LayoutInflater inflater, ViewGroup parent) {
        root = inflater.inflate(R.layout.section_guide, parent, false);
        hscroll = root.findViewById(R.id.guide_hscroll);
        vscroll = root.findViewById(R.id.guide_vscroll);
        content = root.findViewById(R.id.guide_content);
        status  = root.findViewById(R.id.guide_status);
        empty   = root.findViewById(R.id.guide_empty);
        return root;
    }

    public View bindIfNeeded(LayoutInflater inflater, ViewGroup parent) {
        if (root == null) bind(inflater, parent);
        return root;
    }

    /**
     * root is used without a check, so bind must have run first.
     */
    public void show() {
        root.setVisibility(View.VISIBLE);
        if (bound) return;
        bound = true;
        load();
    }

    /**
     * The /api/guide request runs on the single-thread {@link #io} executor.
     * Only the layout materialisation and focus handling (render) are posted
     * to the UI thread.
     */
    private void load() {
        // Keeps the host order, skips channels without a stream and stops at the cap.
        List<Channel> channels = new ArrayList<>();
        for (Channel c : host.channels()) {
            if (!c.hasStream()) continue;
            channels.add(c);
            if (channels.size() >= MAX_GUIDE_CHANNELS) break;
        }
        // With nothing to list, it shows the empty state and clears bound so a later show() tries
        // again.
        if (channels.isEmpty()) { status.setVisibility(View.GONE); empty.setVisibility(View.VISIBLE); bound = false; return; }
        StringBuilder ids = new StringBuilder();
        // Channels with ids 5 and 9 give "5,9".
        for (int i = 0; i < channels.size(); i++) { if (i > 0) ids.append(','); ids.append(channels.get(i).id); }
        final String idList = ids.toString();
        io.execute(() -> {
            JSONObject map;
            try {
                // Any exception from the call goes to the catch; a response without a "map" object
                // leaves map null, and render then shows the placeholder for every row.
                JSONObject body = Api.get("/api/guide?ids=" + idList, host.session().token(), host.session().profileId());
                map = body.optJSONObject("map");
            } catch (Exception e) {
                // The view changes are posted to root so they run on the view's thread and not on
                // the executor thread.
                root.post(() -> { status.setVisibility(View.GONE); empty.setVisibility(View.VISIBLE); bound = false; });
                return;
            }
            root.post(() -> render(channels, map));
        });
    }

    private void render(List<Channel> channels, JSONObject map) {
        status.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        content.removeAllViews();

        // At least 2 px per minute, whatever Ui.px returns.
        final int pxPerMinute = Math.max(2, Ui.px(4));
        final int rowHeight = Ui.px(78);
        final int channelColumnWidth = Ui.px(260);
        final int timeHeaderHeight = Ui.px(34);

        // Real-clock window: now - WINDOW_BACK → +WINDOW_FWD.
        // The red "now" line lands at the actual present moment within
        // this view. Vertical scroll picks which channel.
        final long nowMs = System.currentTimeMillis();
        final long startMs = nowMs - WINDOW_BACK_MS;
        final int hours = (int) ((WINDOW_BACK_MS + WINDOW_FWD_MS) / 3600000L);
        // If pxPerMinute were 8, the track would be 480 × 8 = 3840 px, plus the channel column.
        final int totalWidth = channelColumnWidth + (int) ((hours * 60L) * pxPerMinute);
        final int totalHeight = timeHeaderHeight + channels.size() * rowHeight + Ui.px(20);

        // This mutates the layout params the content view already holds from the inflated layout.
        content.getLayoutParams().width = totalWidth;
        content.getLayoutParams().height = totalHeight;

        // Time header
        addTimeHeader(channelColumnWidth, timeHeaderHeight, startMs, pxPerMinute, totalWidth - channelColumnWidth);

        // Now line — starts below the header and spans the full content
        // height so the vertical line visibly cuts through every channel.
        addNowLine(channelColumnWidth, timeHeaderHeight, nowMs, startMs, pxPerMinute, totalHeight);

        // Rows
        for (int ci = 0; ci < channels.size(); ci++) {
            Channel ch = channels.get(ci);
            int rowTop = timeHeaderHeight + ci * rowHeight;
            addChannelCell(ch, 0, rowTop, channelColumnWidth, rowHeight);

            // The map is keyed by channel id; a missing entry, or one with neither current nor
            // next, gets the "no EPG" placeholder at the track start.
            JSONObject entry = map == null ? null : map.optJSONObject(ch.id);
            JSONObject current = entry == null ? null : entry.optJSONObject("current");
            JSONObject next    = entry == null ? null : entry.optJSONObject("next");
            if (current == null && next == null) {
                addBlock(ch, ci, getString(R.string.guide_no_epg),
                        channelColumnWidth + Ui.px(4), rowTop + Ui.px(4),
                        Ui.px(220), rowHeight - Ui.px(8));
                continue;
            }
            if (current != null) {
                long s = Iso.parse(current.optString("start_time", null));
                long e = Iso.parse(current.optString("stop_time", null));
                // A start of zero or less becomes now, and a stop not after the start gives one
                // hour. The start is then clipped to the window, so a show that began 3 h ago and
                // ends in 30 min is drawn from the left edge, 150 minutes wide. Minutes are
                // truncated before scaling, and the width never drops below Ui.px(120).
                if (s <= 0) s = nowMs; if (e <= s) e = s + 3600_000L;
                if (s < startMs) s = startMs;
                int left = channelColumnWidth + (int) ((s - startMs) / 60000L * pxPerMinute);
                int width = Math.max(Ui.px(120), (int) ((e - s) / 60000L * pxPerMinute) - Ui.px(4));
                addBlock(ch, ci, current.optString("title", ""),
                        left + Ui.px(2), rowTop + Ui.px(4), width, rowHeight - Ui.px(8));
            }
            if (next != null) {
                long s = Iso.parse(next.optString("start_time", null));
                long e = Iso.parse(next.optString("stop_time", null));
                // A missing start for the next programme defaults to an hour from now; otherwise
                // it follows the same clipping and sizing as the current block.
                if (s <= 0) s = nowMs + 3600_000L; if (e <= s) e = s + 3600_000L;
                if (s < startMs) s = startMs;
                int left = channelColumnWidth + (int) ((s - startMs) / 60000L * pxPerMinute);
                int width = Math.max(Ui.px(120), (int) ((e - s) / 60000L * pxPerMinute) - Ui.px(4));
                addBlock(ch, ci, next.optString("title", ""),
                        left + Ui.px(2), rowTop + Ui.px(4), width, rowHeight - Ui.px(8));
            }
        }

        // The views were just rebuilt, so a focused view is unlikely. The fallback takes the first
        // child marked focusable in add order, and only programme blocks are set focusable here.
        // Focusing that block fires its listener, which scrolls the grid to it.
        View first = content.findFocus();
        if (first == null) {
            for (int i = 0; i < content.getChildCount(); i++) {
                View child = content.getChildAt(i);
                if (child != null && child.isFocusable()) { first = child; break; }
            }
        }
        if (first != null) first.requestFocus();
    }

    private void addTimeHeader(int channelColumnWidth, int height, long startMs, int pxPerMinute, int trackWidth) {
        // The width of 30 minutes, so the header gets one label per half hour.
        int slot = pxPerMinute * 30;

        TextView nowLabel = new TextView(content.getContext());
        nowLabel.setText(R.string.guide_now);
        nowLabel.setTextColor(0xFFE50914);
        nowLabel.setTextSize(12f);
        nowLabel.setTypeface(null, android.graphics.Typeface.BOLD);
        nowLabel.setGravity(Gravity.CENTER_VERTICAL);
        nowLabel.setPadding(Ui.px(14), 0, 0, 0);
        FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(channelColumnWidth, height);
        nowLabel.setLayoutParams(nlp);
        content.addView(nowLabel);

        // The loop stops where a full slot no longer fits; for a 480-minute track, x runs from 0
        // to 450 minutes' worth of pixels, giving 16 labels.
        for (int x = 0; x <= trackWidth - slot; x += slot) {
            TextView tv = new TextView(content.getContext());
            // Turns the pixel offset back into a time, so x = slot gives startMs + 30 minutes.
            long t = startMs + (long) ((x / (double) pxPerMinute) * 60_000L);
            tv.setText(Iso.hhmm(t));
            tv.setTextColor(0xFF8B8D93);
            tv.setTextSize(12f);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(Ui.px(8), 0, 0, 0);
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(slot, height);
            tlp.leftMargin = channelColumnWidth + x;
            tv.setLayoutParams(tlp);
            content.addView(tv);
        }
    }

    private void addNowLine(int channelColumnWidth, int timeHeaderHeight, long nowMs, long startMs, int pxPerMinute, int rowsTotalHeight) {
        View line = new View(content.getContext());
        line.setBackgroundColor(0xE6E50914);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.px(2), rowsTotalHeight);
        // nowMs − startMs is always WINDOW_BACK_MS here, so x is 120 × pxPerMinute.
        int x = (int) ((nowMs - startMs) / 60000L * pxPerMinute);
        lp.leftMargin = channelColumnWidth + x;
        lp.topMargin = timeHeaderHeight;
        line.setLayoutParams(lp);
        content.addView(line);
    }

    private void addChannelCell(Channel ch, int x, int y, int w, int h) {
        LinearLayout cell = new LinearLayout(content.getContext());
        cell.setOrientation(LinearLayout.HORIZONTAL);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setBackgroundResource(R.drawable.bg_guide_channel);
        cell.setPadding(Ui.px(10), Ui.px(4), Ui.px(6), Ui.px(4));
        // Shrinks the cell by 6 px on each axis and offsets it by 4 px left and 3 px top, leaving
        // a gap between cells.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w - Ui.px(6), h - Ui.px(6));
        lp.leftMargin = x + Ui.px(4);
        lp.topMargin = y + Ui.px(3);
        cell.setLayoutParams(lp);

        ImageView logo = new ImageView(content.getContext());
        int logoSize = Ui.px(44);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(logoSize, logoSize);
        ilp.rightMargin = Ui.px(8);
        logo.setLayoutParams(ilp);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cell.addView(logo);
        ChannelLogos.bind(logo, ch, false);

        TextView name = new TextView(content.getContext());
        name.setText(ch.name);
        name.setTextColor(0xFFF5F5F7);
        name.setTextSize(13f);
        name.setMaxLines(2);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // A zero width with weight 1 lets the name take the space left after the logo, and it
        // wraps to at most two lines.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        name.setLayoutParams(tlp);
        cell.addView(name);

        content.addView(cell);
    }

    private void addBlock(Channel ch, int idx, String title, int x, int y, int w, int h) {
        TextView block = new TextView(content.getContext());
        block.setBackgroundResource(R.drawable.bg_guide_block);
        block.setPadding(Ui.px(10), Ui.px(8), Ui.px(10), Ui.px(8));
        block.setTextColor(0xFFF5F5F7);
        block.setTextSize(11f);
        block.setMaxLines(1);
        block.setEllipsize(android.text.TextUtils.TruncateAt.END);
        block.setText(title);
        block.setFocusable(true);
        block.setFocusableInTouchMode(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;
        block.setLayoutParams(lp);

        // A playlist holding only this channel, so play starts it at index 0.
        final List<Channel> playlist = new ArrayList<>();
        playlist.add(ch);
        block.setOnClickListener(v -> host.play(playlist, 0));

        block.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) return;
            // Scroll so the focused block stays in view.
            int targetHX = Math.max(0, x - Ui.px(300));
            int targetVY = Math.max(0, y - Ui.px(80));
            hscroll.smoothScrollTo(targetHX, 0);
            vscroll.smoothScrollTo(0, targetVY);
        });
        content.addView(block);
    }

    private String getString(int resId) {
        // Uses root's context, so bind must have run first.
        return root.getContext().getString(resId);
    }

    /**
     * Stops the worker thread via shutdownNow, which interrupts a request that is still running.
     */
    public void release() { io.shutdownNow(); }
}
