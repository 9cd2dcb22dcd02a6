/*
 * Builds a featured banner, inserts it at the top of the given container and keeps it hidden until
 * data arrives. load() fetches the home rails on a background thread, gathers up to five distinct
 * picks that have backdrops plus up to twenty items from the first rail, then posts render() to
 * the main thread. render() adds one indicator dot per pick, shows the first pick and starts the
 * rotate runnable, which advances to the next pick every nine seconds and reposts itself. stop(),
 * resume() and release() let the host pause the rotation and shut down loading.
 */
package net.beldario.tv;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Featured hero banner for Home/Kids with rotating picks and a trending rail. */
public final class HomeHero {
    /**
     * Delay before each automatic advance, used both when render() starts the cycle and each time
     * rotate reposts itself.
     */
    private static final long ROTATE_MS = 9000;
    /**
     * Caps the banner picks, and so the number of indicator dots, since render() adds one dot per
     * pick.
     */
    private static final int MAX_PICKS = 5;

    private final Activity activity;
    private final Session session;
    private final View root;
    private final ImageView backdrop;
    private final TextView eyebrow;
    private final TextView title;
    private final TextView meta;
    private final TextView desc;
    private final View watch;
    private final View info;
    private final LinearLayout dots;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Changed only on the main thread: render() refills it, and show() and rotate read it.
     */
    private final List<Vod> picks = new ArrayList<>();
    /**
     * Index of the pick on screen; rotate moves it forward modulo picks.size().
     */
    private int idx = 0;

    public HomeHero(Activity a, Session s, ViewGroup container) {
        activity = a; session = s;
        // Inflated without attaching so it can be inserted at index 0 below, ahead of the
        // container's existing children.
        root = LayoutInflater.from(a).inflate(R.layout.home_hero, container, false);
        backdrop = root.findViewById(R.id.hh_backdrop);
        eyebrow = root.findViewById(R.id.hh_eyebrow);
        title = root.findViewById(R.id.hh_title);
        meta = root.findViewById(R.id.hh_meta);
        desc = root.findViewById(R.id.hh_desc);
        watch = root.findViewById(R.id.hh_watch);
        info = root.findViewById(R.id.hh_info);
        dots = root.findViewById(R.id.hh_dots);
        title.setTypeface(Ui.bebas(a));
        ((TextView) root.findViewById(R.id.hh_trending_title)).setTypeface(Ui.bebas(a));
        root.setVisibility(View.GONE);
        container.addView(root, 0);
    }

    /** True when the hero is visible and its primary action took focus. */
    public boolean focus() {
        return root.getVisibility() == View.VISIBLE && watch.requestFocus();
    }

    public void load() {
        // All parsing happens off the main thread into local lists, which reach the views only
        // through ui.post, so picks is never touched from this thread.
        io.execute(() -> {
            List<Vod> heroPicks = new ArrayList<>();
            List<Vod> trending = new ArrayList<>();
            // A one-element array lets the lambda record the first rail's title, because a lambda
            // can only capture effectively final locals.
            final String[] railTitle = {null};
            try {
                JSONObject res = Api.get("/api/vod/home", session.token(), session.profileId());
                JSONArray rails = res.optJSONArray("rails");
                // Ids already picked; seen.add returns false for a repeat, so a title that appears
                // in several rails yields one pick.
                Set<Long> seen = new HashSet<>();
                for (int i = 0; rails != null && i < rails.length(); i++) {
                    JSONObject rail = rails.optJSONObject(i);
                    JSONArray items = rail == null ? null : rail.optJSONArray("items");
                    if (i == 0 && rail != null) railTitle[0] = rail.optString("title", null);
                    for (int j = 0; items != null && j < items.length(); j++) {
                        JSONObject item = items.optJSONObject(j);
                        if (item == null) continue;
                        Vod v = Vod.from(item, type(item));
                        if (v == null) continue;
                        // Trending comes only from rail 0 and stops at 20 items.
                        if (i == 0 && trending.size() < 20) trending.add(v);
                        // Picks may come from any rail, taken in scan order. For example, if rail
                        // 0 has three items with backdrops and rail 1 has four, the picks are
                        // those three plus rail 1's first two. seen.add runs last, so an id is
                        // recorded only when it is actually picked.
                        if (heroPicks.size() < MAX_PICKS && v.backdrop != null
                                && !v.backdrop.isEmpty() && seen.add(v.id)) {
                            heroPicks.add(v);
                        }
                    }
                }
            } catch (Exception ignored) {}
            // Runs even after an exception, with whatever was collected so far; empty picks make
            // render() hide the banner.
            ui.post(() -> render(heroPicks, trending, railTitle[0]));
        });
    }

    /**
     * A media_type of "movie" means movie and any other value series. A content_type value is used
     * as given.
     */
    private static String type(JSONObject item) {
        if (item.has("media_type")) return "movie".equals(item.optString("media_type")) ? "movie" : "series";
        if (item.has("content_type")) return item.optString("content_type", "movie");
        // Checks run in order, so media_type wins over content_type, and first_air_date is
        // consulted only when neither key is present.
        if (item.has("first_air_date")) return "series";
        return "movie";
    }

    private void render(List<Vod> heroPicks, List<Vod> trending, String firstRailTitle) {
        picks.clear();
        picks.addAll(heroPicks);
        // With no picks, the whole banner, including the trending section, stays hidden and no
        // rotation is scheduled.
        if (picks.isEmpty()) { root.setVisibility(View.GONE); return; }
        root.setVisibility(View.VISIBLE);
        // Cleared first so a repeated load does not stack extra dots.
        dots.removeAllViews();
        for (int i = 0; i < picks.size(); i++) {
            View dot = new View(activity);
            // Every dot starts 12px wide; show() widens the active one.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.px(12), Ui.px(12));
            p.leftMargin = Ui.px(10);
            dot.setLayoutParams(p);
            dots.addView(dot);
        }
        show(0);
        // The pending rotation is removed before posting, so a second render does not leave two
        // chains advancing at twice the rate.
        ui.removeCallbacks(rotate);
        ui.postDelayed(rotate, ROTATE_MS);

        View section = root.findViewById(R.id.hh_trending);
        if (!trending.isEmpty()) {
            RecyclerView rv = root.findViewById(R.id.hh_trending_list);
            rv.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
            VodAdapter ad = new VodAdapter(v -> VodDetailActivity.open(activity, v));
            ad.setItems(trending);
            rv.setAdapter(ad);
            // For kids profiles, the header uses the first rail's title with leading non-letters
            // stripped and uppercased, e.g. "★ Cartoons" becomes "CARTOONS".
            if (session.profileKids() && firstRailTitle != null && !firstRailTitle.isEmpty()) {
                ((TextView) root.findViewById(R.id.hh_trending_title)).setText(
                        firstRailTitle.replaceFirst("^[^\\p{L}]+", "").toUpperCase(Locale.getDefault()));
                ((TextView) root.findViewById(R.id.hh_trending_eyebrow)).setText("ACME JUNIOR");
            }
            section.setVisibility(View.VISIBLE);
        } else {
            section.setVisibility(View.GONE);
        }
    }

    private void show(int i) {
        idx = i;
        Vod v = picks.get(i);
        // ImageLoader tags the view with the URL, so a slow download for an earlier pick cannot
        // overwrite this one.
        ImageLoader.get().load(backdrop, v.backdropUrl());
        // Set by content type first; for kids profiles it is then replaced by a greeting that uses
        // the profile name.
        eyebrow.setText("movie".equals(v.contentType) ? R.string.home_eyebrow_movie : R.string.home_eyebrow_series);
        if (session.profileKids()) {
            eyebrow.setText(eyebrow.getContext().getString(R.string.kids_hello,
                    session.profileName() == null ? "" : session.profileName()));
            eyebrow.setTextColor(KidsTheme.YELLOW);
        }
        title.setText(v.title == null ? "" : v.title.toUpperCase(Locale.getDefault()));
        StringBuilder sb = new StringBuilder();
        // Parts are separated by five spaces and the trailing gap is trimmed below. For example,
        // rating 7.84, yearLabel "2021" and genres [Drama, Crime] give "★ 7.8     2021     Drama ·
        // Crime". Locale.US keeps a dot as the decimal separator.
        if (v.rating > 0) sb.append("★ ").append(String.format(Locale.US, "%.1f", v.rating)).append("     ");
        String year = v.yearLabel();
        if (!year.isEmpty()) sb.append(year).append("     ");
        if (v.genres != null && !v.genres.isEmpty()) {
            sb.append(v.genres.get(0));
            if (v.genres.size() > 1) sb.append(" · ").append(v.genres.get(1));
        }
        meta.setText(sb.toString().trim());
        desc.setText(v.overview != null ? v.overview : "");
        desc.setVisibility(v.overview == null || v.overview.isEmpty() ? View.GONE : View.VISIBLE);
        // Rebound on every show so both buttons open whichever pick is currently displayed.
        watch.setOnClickListener(x -> VodDetailActivity.open(activity, v));
        info.setOnClickListener(x -> VodDetailActivity.open(activity, v));
        for (int j = 0; j < dots.getChildCount(); j++) {
            View dot = dots.getChildAt(j);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) dot.getLayoutParams();
            // The active dot becomes 34px wide and opaque; the others stay 12px and translucent.
            p.width = Ui.px(j == i ? 34 : 12);
            dot.setLayoutParams(p);
            GradientDrawable g = new GradientDrawable();
            g.setCornerRadius(Ui.px(8));
            g.setColor(j == i ? 0xFFFFFFFF : 0x4DFFFFFF);
            dot.setBackground(g);
        }
    }

    private final Runnable rotate = new Runnable() {
        @Override
        public void run() {
            // Does not advance while focus is inside the banner, so the pick cannot change under
            // the user, but still reposts so the cycle continues. With five picks, index 4 wraps
            // to 0.
            if (!picks.isEmpty() && !root.hasFocus()) show((idx + 1) % picks.size());
            ui.postDelayed(this, ROTATE_MS);
        }
    };

    public void stop() { ui.removeCallbacks(rotate); }
    /** Interrupts an in-flight load. The executor takes no further work afterwards. */
    public void release() { io.shutdownNow(); }
    /**
     * Removes any pending rotation before re-arming so only one chain runs, and re-arms only when
     * there are picks to rotate.
     */
    public void resume() { ui.removeCallbacks(rotate); if (!picks.isEmpty()) ui.postDelayed(rotate, ROTATE_MS); }
}
