/*
 * Runs the main browse screen: a nav list on the left and, in a shared container, either the home
 * scroll (hero plus favourites rail) or one section at a time, all switched by the single
 * dispatcher open(). onCreate wires the views and nav, then loadChannels pages through
 * /api/channels on the single io worker and filters each channel through Kids. The result is then
 * published on the main thread to the channels field, Sports.ALL, Sports.CHANNELS and the
 * favourites rail. Sections reach data and navigation back through the Host methods implemented
 * here, such as channels(), play(), openNav() and hideHome(). The field current holds the key on
 * screen; onResume, onBackPressed and the end of a channel load all act on it.
 */
package net.beldario.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla principal: menú lateral y, a la derecha, Inicio (hero + rieles) o la
 * sección elegida. Carga los canales una vez y los reparte a las secciones.
 */
public class BrowseActivity extends AppCompatActivity implements LiveSection.Host, GuideSection.Host,
        VodSection.Host, VodHomeSection.Host, SearchSection.Host, SportsSection.Host, AccountSection.Host,
        NavAdapter.OnNavClick, Favorites.Listener {

    /**
     * Request code for KidsSportsActivity; onActivityResult ignores any result that does not carry
     * it.
     */
    private static final int REQ_KIDS_SPORTS = 7;

    /**
     * One worker for the channel load, favourites and the update check, so they never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler: io results are posted back through it, and it drives the clock
     * Runnable.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Built in onCreate; its token, profile id and kids flag feed every API call and every nav
     * decision on this screen.
     */
    private Session session;
    /**
     * Read from the sections' io threads, so it is swapped whole and never changed in place.
     */
    private volatile List<Channel> channels = Collections.emptyList();

    /**
     * Left menu adapter; buildNav fills it, and open() moves its highlight through navKey().
     */
    private NavAdapter nav;
    /**
     * status covers the screen during a channel load; statusLoading and statusRetry swap between
     * its loading state and its failed state.
     */
    private View homeScroll, status, statusLoading, statusRetry;
    private TextView statusText, clockTime, clockDate;
    /**
     * Holds every non-home section view; showIn leaves only the requested one visible.
     */
    private ViewGroup container;
    private HomeHero hero;
    private View favRail;
    /**
     * play() receives whatever list the adapter passes along with the tapped position.
     */
    private final ChannelAdapter favAdapter = new ChannelAdapter((list, ch, pos) -> play(list, pos));
    private UpdateDialog updateDialog;

    /**
     * Sections are built on first visit and kept for later ones; only VodSection is rebuilt on
     * every open, and the account view is rebound.
     */
    private LiveSection live;
    private GuideSection guide;
    private VodHomeSection vodHome;
    private VodSection vod;
    /**
     * Kept so open() can pull the previous vod or account view out of the container before binding
     * a new one.
     */
    private View vodView, accountView;
    private SearchSection search;
    private SportsSection sports;
    private AccountSection account;
    /** Key of the nav entry on screen; "home" is Inicio. */
    private String current = "home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new Session(this);
        // Ui.init runs before any Ui.px call below, such as the avatar size.
        Ui.init(this);
        setContentView(R.layout.activity_browse);
        updateDialog = new UpdateDialog(this);

        homeScroll = findViewById(R.id.home_scroll);
        container = findViewById(R.id.section_container);
        status = findViewById(R.id.browse_status);
        statusLoading = findViewById(R.id.browse_loading);
        statusText = findViewById(R.id.browse_status_text);
        statusRetry = findViewById(R.id.browse_retry);
        // Retry reruns the whole paged load from page 1.
        statusRetry.setOnClickListener(v -> loadChannels());
        clockTime = findViewById(R.id.clock_time);
        clockDate = findViewById(R.id.clock_date);

        Avatars.apply(findViewById(R.id.user_avatar), session.profileAvatar(), Ui.px(96));
        TextView userName = findViewById(R.id.user_name);
        userName.setText(session.profileName());
        // Kids profiles get their own background and name font; other profiles keep the layout
        // defaults.
        if (session.profileKids()) {
            findViewById(R.id.root).setBackground(KidsTheme.background());
            userName.setTypeface(KidsTheme.font(this));
        }
        findViewById(R.id.nav_account).setOnClickListener(v -> open("account", null));
        findViewById(R.id.nav_logout).setOnClickListener(v -> logout());

        nav = new NavAdapter(this);
        RecyclerView navList = findViewById(R.id.nav_list);
        navList.setLayoutManager(new LinearLayoutManager(this));
        navList.setAdapter(nav);
        // Runs once now, and again after the channels load for a kids profile, once
        // Kids.sportsAllowed() can answer.
        buildNav();

        // Inicio: favoritos y el hero, que se pone primero con su riel de tendencias.
        LinearLayout home = findViewById(R.id.home_content);
        LayoutInflater inf = getLayoutInflater();
        // Reuses the live rail layout with its eyebrow and more link hidden; the rail starts gone,
        // and onFavoritesChanged shows it once it has channels.
        favRail = inf.inflate(R.layout.live_rail, home, false);
        ((TextView) favRail.findViewById(R.id.rail_title)).setText(R.string.section_favorites);
        favRail.findViewById(R.id.rail_eyebrow).setVisibility(View.GONE);
        favRail.findViewById(R.id.rail_more).setVisibility(View.GONE);
        RecyclerView favList = favRail.findViewById(R.id.rail_list);
        favList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        favList.setAdapter(favAdapter);
        favRail.setVisibility(View.GONE);
        home.addView(favRail);
        hero = new HomeHero(this, session, home);
        hero.load();

        // Registered before the fetch is queued, so this screen is already a listener when the
        // fetched ids are set.
        Favorites.addListener(this);
        // Queued on io ahead of loadChannels, so the single worker fetches favourites first;
        // Favorites.set then runs on the main thread.
        io.execute(() -> {
            java.util.Set<String> ids = Favorites.fetch(session);
            ui.post(() -> Favorites.set(ids));
        });
        loadChannels();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls see this wake intent rather than the one that created the
        // screen.
        setIntent(intent);
        // App turns the screen on at creation; a "send to TV" wake reuses this screen.
        CastReceiver.turnScreenOn(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The clock reposts itself every 30 s; onPause removes it, so it only ticks while this
        // screen is in front.
        ui.post(clock);
        if ("home".equals(current)) hero.resume();
        // current becomes "sports" only in the open() call that also builds the section, so sports
        // is non-null here.
        if ("sports".equals(current)) sports.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacks(clock);
        // Stops the hero whatever is showing; onResume restarts it only when Inicio is the current
        // key.
        hero.stop();
        if (sports != null) sports.hide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Favorites.removeListener(this);
        updateDialog.destroy();
        hero.release();
        if (vodHome != null) vodHome.release();
        if (guide != null) guide.release();
        if (vod != null) vod.release();
        if (sports != null) sports.release();
        // Interrupts a running load or update check; the result posted by loadChannels checks
        // isDestroyed() before touching views.
        io.shutdownNow();
    }

    // ------------------------------------------------------------------ canales

    /** Todos los canales, página a página; un perfil KIDS solo guarda los permitidos. */
    private void loadChannels() {
        // Shows the loading state; if the load fails, the same overlay switches to the error text
        // and the Retry button.
        status.setVisibility(View.VISIBLE);
        statusLoading.setVisibility(View.VISIBLE);
        statusRetry.setVisibility(View.GONE);
        statusText.setText(R.string.state_loading);
        io.execute(() -> {
            // Filled only on the worker and published once complete, so the volatile field never
            // holds a half-built list.
            List<Channel> out = new ArrayList<>();
            boolean failed = false;
            try {
                // The allowlist must be known first: before it, a kids profile is denied everything.
                Kids.load(session);
                // pages starts at 1 and is replaced by each response's "pages"; with pages=3 it
                // fetches pages 1 to 3 of 200 each. The 5000 check runs before each request, so
                // 4900 kept channels still fetch one more page and can end at 5100.
                int page = 1, pages = 1;
                while (page <= pages && out.size() < 5000) {
                    JSONObject json = Api.get("/api/channels?limit=200&page=" + page,
                            session.token(), session.profileId());
                    JSONArray arr = json.optJSONArray("channels");
                    // A missing or empty array ends paging, even if "pages" says more remain.
                    if (arr == null || arr.length() == 0) break;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj == null) continue;
                        Channel ch = Channel.from(obj);
                        // Only channels that Kids.allows accepts reach the list that every section
                        // and Sports read.
                        if (Kids.allows(session, ch)) out.add(ch);
                    }
                    pages = json.optInt("pages", 1);
                    page++;
                }
            } catch (Exception e) {
                // A failure on any page throws away the pages already fetched; the error state is
                // shown and channels keeps its previous value.
                failed = true;
            }
            // Copied into an effectively final local so the posted lambda can read it.
            boolean error = failed;
            ui.post(() -> {
                // The worker can finish after the screen is gone; the posted result then does
                // nothing.
                if (isDestroyed()) return;
                if (error) {
                    statusLoading.setVisibility(View.GONE);
                    statusText.setText(R.string.state_error_generic);
                    statusRetry.setVisibility(View.VISIBLE);
                    return;
                }
                status.setVisibility(View.GONE);
                // Swapped in whole as an unmodifiable list, as the field's rule requires.
                channels = Collections.unmodifiableList(out);
                // Nothing else fills these: game playback and "send to TV" look channels up here.
                Sports.ALL.clear();
                Sports.ALL.addAll(out);
                // sportsChannels() filters the field assigned above, so it must run after that
                // assignment.
                Sports.CHANNELS.clear();
                Sports.CHANNELS.addAll(sportsChannels());
                // Kids.sportsAllowed() is only known after Kids.load.
                if (session.profileKids()) buildNav();
                // If the favourites arrived first, the rail was built from an empty channel list;
                // this refills it from the loaded channels.
                onFavoritesChanged();
                // A section opened while loading showed an empty list; it loads again now.
                if ("live".equals(current) || "guide".equals(current) || "sports".equals(current)) open(current, null);
            });
        });
    }

    @Override public Session session() { return session; }

    @Override public List<Channel> channels() { return channels; }

    /**
     * Builds a fresh list on each call from the current snapshot: channels with a stream whose
     * category key starts with "sports". The order follows the full lineup.
     */
    @Override
    public List<Channel> sportsChannels() {
        List<Channel> out = new ArrayList<>();
        for (Channel c : channels) if (c.hasStream() && c.catKey().startsWith("sports")) out.add(c);
        return out;
    }

    @Override
    public void play(List<Channel> list, int index) {
        // Copying the list means later changes to the caller's list do not reach the player;
        // scorePath is reset to null for a plain channel play.
        Playlist.set(new ArrayList<>(list), index);
        Playlist.scorePath = null;
        startActivity(new Intent(this, PlayerActivity.class));
    }

    @Override
    public void playChannelId(String channelId) {
        // Sports.play looks the id up among the channels loadChannels stored; false means nothing
        // played, and only a toast appears.
        if (!Sports.play(this, channelId, null)) {
            Toast.makeText(this, Lang.t("Ese canal no tiene señal ahora"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void openDetail(Vod item) { VodDetailActivity.open(this, item); }

    @Override
    public void onFavoritesChanged() {
        List<Channel> favs = new ArrayList<>();
        // Shows only favourites that are in the loaded list and have a stream, in lineup order;
        // with no channels loaded the rail stays hidden.
        for (Channel c : channels) if (c.hasStream() && Favorites.has(c.id)) favs.add(c);
        favAdapter.setItems(favs);
        favRail.setVisibility(favs.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // ------------------------------------------------------------------ navegación

    private void buildNav() {
        // Home, Live and Guide come first and Search last for every profile. Kids profiles get
        // kids series, kids sports and, only when Kids.sportsAllowed(), Sports; other profiles get
        // Movies, Series, My list and Sports.
        List<NavItem> items = new ArrayList<>();
        items.add(NavItem.item("home", getString(R.string.nav_home), R.drawable.ic_home));
        items.add(NavItem.item("live", getString(R.string.nav_live), R.drawable.ic_tv));
        items.add(NavItem.item("guide", getString(R.string.nav_guide), R.drawable.ic_guide));
        if (session.profileKids()) {
            items.add(NavItem.item("kids_series", getString(R.string.kids_series_title), R.drawable.ic_series));
            items.add(NavItem.item("kids_sports", getString(R.string.kids_sports_title), R.drawable.ic_sports));
            if (Kids.sportsAllowed()) items.add(NavItem.item("sports", getString(R.string.nav_sports), R.drawable.ic_sports));
        } else {
            items.add(NavItem.item("movie", getString(R.string.nav_movies), R.drawable.ic_movie));
            items.add(NavItem.item("series", getString(R.string.nav_series), R.drawable.ic_series));
            items.add(NavItem.item("watchlist:movie", getString(R.string.vod_mylist), R.drawable.ic_movie));
            items.add(NavItem.item("sports", getString(R.string.nav_sports), R.drawable.ic_sports));
        }
        items.add(NavItem.item("search", getString(R.string.nav_search), R.drawable.ic_search));
        nav.setItems(items);
    }

    @Override public void onNav(NavItem item, int position) { open(item.key, item.label); }

    @Override public void openNav(String key, String title) { open(key, title); }

    @Override public void openGuide() { open("guide", null); }

    /** Único despachador del menú y de los chips: muestra la sección de la clave. */
    private void open(String key, String title) {
        // Kids series and kids sports open separate activities, leaving current, the nav highlight
        // and the container untouched.
        if ("kids_series".equals(key)) { startActivity(new Intent(this, KidsSeriesActivity.class)); return; }
        if ("kids_sports".equals(key)) {
            // Started for a result so that a request for live sport comes back through
            // onActivityResult.
            startActivityForResult(new Intent(this, KidsSportsActivity.class), REQ_KIDS_SPORTS);
            return;
        }
        // Sports is paused before any switch; the sports case shows it again when it is the
        // target.
        if (sports != null) sports.hide();
        // A VodSection cannot load again once released, so each navigation builds a new one.
        if (vod != null) { vod.release(); container.removeView(vodView); vod = null; }
        // Set before the section is built, so a channel load that finishes later reopens this same
        // key.
        current = key;
        nav.setSelected(navKey(key));
        if ("home".equals(key)) {
            container.setVisibility(View.GONE);
            homeScroll.setVisibility(View.VISIBLE);
            hero.resume();
            // When the hero cannot take focus, the scroll takes it so the D-pad still lands on
            // Inicio.
            if (!hero.focus()) homeScroll.requestFocus();
            return;
        }
        LayoutInflater inf = getLayoutInflater();
        switch (key) {
            case "live":
                if (live == null) live = new LiveSection(this, null);
                // bindIfNeeded reuses the kept view, and showIn adds it only when it has no
                // parent.
                showIn(live.bindIfNeeded(inf, container));
                live.show();
                break;
            case "guide":
                if (guide == null) guide = new GuideSection(this);
                hideHome(false);
                showIn(guide.bindIfNeeded(inf, container));
                guide.show();
                break;
            case "search":
                if (search == null) search = new SearchSection(this);
                hideHome(false);
                showIn(search.bindIfNeeded(inf, container));
                search.show();
                break;
            case "sports":
                if (sports == null) sports = new SportsSection(this);
                hideHome(false);
                showIn(sports.bindIfNeeded(inf, container));
                sports.show();
                break;
            case "account":
                if (account == null) account = new AccountSection(this);
                hideHome(false);
                // The account view is rebound on every visit, so the old one is removed first to
                // keep a single account child.
                if (accountView != null) container.removeView(accountView);
                accountView = account.bind(inf, container);
                showIn(accountView);
                account.show();
                break;
            case "vodhome:movie": // pestaña Inicio de Películas/Series: rieles de /api/vod/home
            case "vodhome:series":
                if (vodHome == null) vodHome = new VodHomeSection(this);
                hideHome(false);
                showIn(vodHome.bindIfNeeded(inf, container));
                vodHome.show();
                break;
            default: // movie, series, anime, watchlist:<tipo>, continue:<tipo>
                // Title: "My list" for watchlist keys, otherwise the caller's title, or Movies
                // when that title is null.
                vod = new VodSection(this, key.startsWith("watchlist:") ? getString(R.string.vod_mylist)
                        : title != null ? title : getString(R.string.nav_movies), key, "");
                // Chips are rebuilt from the key, so Home, My list and Continue point at the open
                // type.
                vod.setChips(vodChips(key), key);
                hideHome(false);
                vodView = vod.bind(inf, container);
                showIn(vodView);
                vod.show();
        }
    }

    /** Chips {label, key} de Películas/Series; Mi lista y Seguir viendo siguen al tipo abierto. */
    private List<String[]> vodChips(String key) {
        // Any key ending in "movie" picks movie and everything else picks series: "continue:movie"
        // gives movie, while "anime" and "series" give series.
        String type = key.endsWith("movie") ? "movie" : "series";
        List<String[]> chips = new ArrayList<>();
        chips.add(new String[]{getString(R.string.nav_home), "vodhome:" + type});
        chips.add(new String[]{getString(R.string.nav_movies), "movie"});
        chips.add(new String[]{getString(R.string.nav_series), "series"});
        chips.add(new String[]{getString(R.string.nav_anime), "anime"});
        chips.add(new String[]{getString(R.string.vod_mylist), "watchlist:" + type});
        chips.add(new String[]{getString(R.string.vod_continue), "continue:" + type});
        return chips;
    }

    /** The nav entry lit for a key: chips of Películas/Series light their own entry. */
    private static String navKey(String key) {
        // Every watchlist key lights the single My list entry, whose key is "watchlist:movie".
        if (key.startsWith("watchlist:")) return "watchlist:movie";
        // For example, "vodhome:series" lights "series".
        if (key.startsWith("vodhome:")) return key.substring("vodhome:".length());
        if (key.equals("movie") || key.equals("continue:movie")) return "movie";
        // Anime and continue:series light Series; continue:movie was already handled by the line
        // above.
        if (key.equals("anime") || key.startsWith("continue:")) return "series";
        return key;
    }

    /** Shows v in the section area and hides the other sections there. */
    private void showIn(View v) {
        // A view that is still attached stays where it is, and only a detached one is added, so
        // sections kept across visits are not added twice.
        if (v.getParent() == null) container.addView(v);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            child.setVisibility(child == v ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void hideHome(boolean selectCurrent) {
        // Called by open() and by sections through Host; with selectCurrent true it also re-lights
        // the nav entry for current.
        hero.stop();
        homeScroll.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        if (selectCurrent) nav.setSelected(navKey(current));
    }

    @Override
    public void onBackPressed() {
        // Back from any section returns to Inicio; only from Inicio does it ask to exit.
        if (!"home".equals(current)) {
            open("home", null);
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_confirm)
                .setPositiveButton(R.string.yes, (d, w) -> finish())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // KidsSportsActivity answers RESULT_LIVE when the kid asked for live sport.
        if (requestCode != REQ_KIDS_SPORTS || resultCode != RESULT_OK || data == null
                || !data.getBooleanExtra(KidsSportsActivity.RESULT_LIVE, false)) return;
        // A kid's live request plays the first sports channel, with the others as the playlist;
        // with none loaded, only a toast appears.
        List<Channel> allowed = sportsChannels();
        if (allowed.isEmpty()) Toast.makeText(this, Lang.t("Ese canal no tiene señal ahora"), Toast.LENGTH_SHORT).show();
        else play(allowed, 0);
    }

    // ------------------------------------------------------------------ cuenta

    @Override
    public void openUpdates(Runnable onDone) {
        // Runs on the io worker, so a check asked for during a channel load waits until the load
        // is done.
        io.execute(() -> {
            try {
                UpdateChecker.VersionInfo info = UpdateChecker.check(this);
                // The button stays busy while the offer is open; closing it frees the button.
                if (info != null) { updateDialog.showUpdateAvailable(info, onDone); return; }
                updateDialog.showUpToDate();
            } catch (Exception e) {
                updateDialog.showCheckError();
            }
            // Reached after the up-to-date or error message; onDone then runs on the main thread
            // to free the button.
            ui.post(onDone);
        });
    }

    @Override
    public void logout() {
        // Un perfil niños con PIN de salida pide el PIN de adulto; lo comprueba el backend.
        if (session.profileKids() && Kids.exitPin()) {
            // The PIN is checked on the io worker. Any exception from the post keeps the session
            // and shows the message that pinError builds from it.
            ProfilesActivity.pinDialog(this, getString(R.string.kids_exit_title), pin -> io.execute(() -> {
                try {
                    Api.post("/api/profiles/verify-adult-pin", new JSONObject().put("pin", pin), session.token(), null);
                    ui.post(this::signOut);
                } catch (Exception e) {
                    ui.post(() -> Toast.makeText(this, ProfilesActivity.pinError(this, e), Toast.LENGTH_LONG).show());
                }
            }));
            return;
        }
        signOut();
    }

    private void signOut() {
        // Clears the session and the favourites, then opens login in a cleared task, so Back
        // cannot return to this screen.
        session.clear();
        Favorites.set(null);
        Intent i = new Intent(this, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /** Reloj del menú: se refresca cada 30 s mientras la pantalla está al frente. */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            Date now = new Date();
            // Time follows the device locale, while the date is always formatted in Spanish; the
            // formatters are created anew on each tick.
            clockTime.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now));
            clockDate.setText(new SimpleDateFormat("EEE d MMM", new Locale("es")).format(now));
            // Reposts itself; only onPause's removeCallbacks ends the chain.
            ui.postDelayed(this, 30_000);
        }
    };
}
