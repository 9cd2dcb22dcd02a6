/*
 * Drives BrowseActivity's sections through its sidebar, signed in as the stub's maria on an adult
 * or kids profile. Each test builds the screen with browse, which waits until the channel list has
 * loaded. It then finds views by their exact shown text, clicks the nearest clickable ancestor and
 * checks the stub's request log and the intents started. State is changed between steps through
 * stub.state() and stub.down, and stub.down makes requests starting with its prefix fail.
 */
package net.beldario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/** The sections of the browse screen, signed in as the stub's maria. */
public class BrowseTest extends BackendTest {

    /**
     * Waiting for channels ensures the first backend load has finished before any test clicks the
     * sidebar.
     */
    private BrowseActivity browse(String profileId, String name, boolean kids) throws Exception {
        signIn(profileId, name, kids);
        BrowseActivity a = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        await(() -> !a.channels().isEmpty());
        return a;
    }

    /** The shown view whose text is exactly text, or null. */
    private static View find(View v, String text) {
        // Hidden subtrees are skipped entirely, so text kept in a GONE section is never matched.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        // The loop condition ends at once for a plain View, which has no children to search.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static View awaitText(View root, String text) {
        await(() -> find(root, text) != null);
        return find(root, text);
    }

    /** Clicks the nearest clickable view holding v. */
    private static void click(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        // The walk goes up through getParent, so a label inside a row clicks the row; a view with
        // no clickable ancestor would hit the root's parent and fail the cast.
        v.performClick();
    }

    private static void nav(BrowseActivity a, String label) {
        // nav goes through the sidebar list rather than calling BrowseActivity methods, so the
        // click listener wiring is tested too.
        RecyclerView list = a.findViewById(R.id.nav_list);
        // Entries past the sidebar's height are laid out once scrolled to.
        if (find(list, label) == null) list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        click(awaitText(list, label));
    }

    private static View section(BrowseActivity a) { return a.findViewById(R.id.section_container); }

    /**
     * Each call consumes the next started intent, so consecutive calls see consecutive launches,
     * or null when none is left.
     */
    private Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    @Test
    public void homeShowsHeroAndRailsAndPosterOpensDetail() throws Exception {
        BrowseActivity a = browse("11", "María", false);
        TextView heroTitle = a.findViewById(R.id.hh_title);
        // The best-rated title of the stub's catalogue leads the hero.
        await(() -> "DRAGONES DEL ALBA".equals(heroTitle.getText().toString()));
        RecyclerView trending = a.findViewById(R.id.hh_trending_list);
        // A null holder means the row is not bound yet, so the click below must wait for it.
        await(() -> trending.findViewHolderForAdapterPosition(0) != null);
        // HomeHero's rail is the first of /api/vod/home; the other rails belong to Películas/Series.
        ArrayList<View> shown = new ArrayList<>();
        a.findViewById(R.id.home_content).findViewsWithText(shown, "Tendencias", View.FIND_VIEWS_WITH_TEXT);
        // Only one "Tendencias" heading is shown on home, and the home call is made once, so the
        // hero and the rails share that single response.
        assertEquals(1, shown.size());
        assertEquals(1, count("GET /api/vod/home"));
        trending.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent detail = started();
        assertEquals(VodDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Position 0 is the best-rated title, whose id the stub gives as 202.
        assertEquals(202L, detail.getLongExtra(VodDetailActivity.EXTRA_ID, 0));
        // The second best-rated title is a movie, which the rail marks with media_type "movie".
        await(() -> trending.findViewHolderForAdapterPosition(1) != null);
        trending.findViewHolderForAdapterPosition(1).itemView.performClick();
        detail = started();
        assertEquals(103L, detail.getLongExtra(VodDetailActivity.EXTRA_ID, 0));
        assertEquals("movie", detail.getStringExtra(VodDetailActivity.EXTRA_TYPE));
    }

    @Test
    public void liveShowsChannelsPillNarrowsAndCardPlays() throws Exception {
        BrowseActivity a = browse("11", "María", false);
        // The adult profile gets all twelve stub channels, and the sports list holds one channel.
        assertEquals(12, a.channels().size());
        assertEquals(1, Sports.CHANNELS.size());
        nav(a, "TV en vivo");
        awaitText(section(a), "Tele Antillas HD");
        // Before any pill is picked the header reads seven channels; the Noticias pill then sends
        // one category=news request and the header drops to four.
        awaitText(section(a), "7 canales");

        click(awaitText(section(a), "Noticias  4"));
        await(() -> count("GET /api/channels?category=news") == 1);
        awaitText(section(a), "4 canales");
        assertNull(find(section(a), "7 canales"));
        // The cards after the pill change are holders recycled from the rails before it.
        click(awaitText(section(a), "Noticias Mundo"));

        assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("NoticiasMundo.us", Playlist.current().id);
        // The player's playlist is the four channels of the chosen pill, with the clicked one
        // current.
        assertEquals(4, Playlist.channels().size());
        // Playing from a live card leaves Playlist.scorePath unset.
        assertNull(Playlist.scorePath);
    }

    @Test
    public void guideShowsNowAndNextAndProgrammePlaysItsChannel() throws Exception {
        BrowseActivity a = browse("11", "María", false);
        // With the guide request failing, the section shows its empty view instead of programmes.
        stub.down = "GET /api/guide";
        nav(a, "Guía");
        View empty = section(a).findViewById(R.id.guide_empty);
        await(() -> empty.getVisibility() == View.VISIBLE);
        // Opened again once the guide answers, the guide replaces the empty state.
        stub.down = null;
        // Back closes the section, so the next nav reloads the guide, now answering.
        a.onBackPressed();
        nav(a, "Guía");
        View now = awaitText(section(a), "Buenos días RD");
        // The same empty view instance is hidden, so a reload must reset it and not only add rows.
        assertEquals(View.GONE, empty.getVisibility());
        awaitText(section(a), "El show del mediodía");
        click(now);

        assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
        // A programme plays only its own channel, a one-channel playlist.
        assertEquals(1, Playlist.channels().size());
        assertEquals("TeleAntillas.do", Playlist.current().id);
    }

    @Test
    public void backReturnsHomeThenAsksBeforeLeaving() throws Exception {
        BrowseActivity a = browse("11", "María", false);
        nav(a, "Guía");
        // A section replaces the home scroll view rather than stacking on top of it.
        assertEquals(View.GONE, a.findViewById(R.id.home_scroll).getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.home_scroll).getVisibility());
        assertEquals(View.GONE, section(a).getVisibility());
        // The first Back from a section returns home instead of finishing.
        assertFalse(a.isFinishing());

        // Back on home shows a confirm dialog, and only its positive button finishes the activity.
        a.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(a.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);
    }

    @Test
    public void moviesPageOnChipsSwitchInicioShowsHomeRailsAndMyListShowsWatchlist() throws Exception {
        // Forty-five extra movies push the catalogue past one page of 40; the grid first holds 40
        // and, after the scroll loads page 2, 51, which leaves 11 on page 2.
        for (int i = 0; i < 45; i++) {
            stub.state().movies.add(new JSONObject().put("id", 1000 + i).put("title_es", "Extra " + i));
        }
        // Profile 11's watchlist gets one movie key, so Mi lista should show exactly one card.
        stub.state().watchlist.computeIfAbsent(11, k -> new LinkedHashSet<>()).add("movie:102");
        BrowseActivity a = browse("11", "María", false);
        nav(a, "Películas");
        RecyclerView grid = section(a).findViewById(R.id.section_grid);
        await(() -> grid.getAdapter().getItemCount() == 40 && grid.getChildCount() > 0);
        assertEquals("PELÍCULAS", ((TextView) section(a).findViewById(R.id.section_title)).getText().toString());
        // The large scroll reaches the grid's end, which triggers the next-page request checked
        // below.
        grid.scrollBy(0, 20_000);
        await(() -> grid.getAdapter().getItemCount() == 51);
        assertEquals(1, count("GET /api/vod/movies?page=2&limit=40"));

        // Series, then Inicio, are chips inside the Películas section that switch its content
        // without leaving it.
        click(awaitText(section(a), "Series"));
        awaitText(section(a), "Calle Ocho");
        assertEquals("SERIES", ((TextView) section(a).findViewById(R.id.section_title)).getText().toString());

        click(awaitText(section(a), "Inicio"));
        awaitText(section(a), "Tendencias");
        View movies = awaitText(section(a), "Películas");
        // The rail is the second child of the row holding the "Películas" heading.
        RecyclerView rail = (RecyclerView) ((ViewGroup) movies.getParent()).getChildAt(1);
        await(() -> rail.findViewHolderForAdapterPosition(0) != null);
        rail.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = started();
        assertEquals(VodDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Newest movie first in the stub's movie rail.
        assertEquals(103L, detail.getLongExtra(VodDetailActivity.EXTRA_ID, 0));
        assertEquals("movie", detail.getStringExtra(VodDetailActivity.EXTRA_TYPE));

        nav(a, "Mi lista");
        awaitText(section(a), "Risas en familia");
        // The grid holds only the watchlisted title, with no paging items.
        assertEquals(1, ((RecyclerView) section(a).findViewById(R.id.section_grid)).getAdapter().getItemCount());
    }

    @Test
    public void searchFindsChannelAndMovieAndOneLetterSendsNothing() throws Exception {
        BrowseActivity a = browse("11", "María", false);
        nav(a, "Buscar");
        EditText input = section(a).findViewById(R.id.search_input);
        // The search action sends one global search, which returns both a channel and a movie for
        // "estre".
        input.setText("estre");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitText(section(a), "Cine Estreno 4K");
        awaitText(section(a), "Noche estrellada");
        assertEquals(1, count("GET /api/vod/search-global"));

        // A one-letter query sends no request and clears the earlier results.
        input.setText("e");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Advancing the looper a second and sleeping gives any delayed or background search time
        // to show in the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        assertEquals(1, count("GET /api/vod/search-global"));
        assertNull(find(section(a), "Cine Estreno 4K"));
    }

    @Test
    public void sportsShowsTodayAndStandingsAndGameOpensItsPage() throws Exception {
        BrowseActivity a = browse("11", "María", false);
        nav(a, "Deportes");
        // The sports section shows today's game, a score line and the standings at once.
        awaitText(section(a), "LICEY EN ÁGUILAS");
        awaitText(section(a), "Heat vs Celtics   88 - 91");
        awaitText(section(a), "Tigres del Licey");
        // The minute's refresh fails: what is shown stays.
        stub.down = "GET /api/sports/";
        // Moving the looper clock a minute fires the periodic refresh, and the second reminders
        // request in the log proves it ran while failing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> count("GET /api/sports/reminders") == 2);
        // Half a second of real time lets the failed responses come back before checking that the
        // old content remains.
        long settled = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > settled);
        assertTrue(find(section(a), "Tigres del Licey") != null && find(section(a), "LICEY EN ÁGUILAS") != null);
        stub.down = null;
        // stub.down is cleared so the game page can load.
        click(find(section(a), "Ver detalles"));
        assertEquals(SportsGameActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void accountShowsPlanAndLimitsAndLogoutClearsSession() throws Exception {
        BrowseActivity a = browse("11", "María", false);
        click(a.findViewById(R.id.nav_account));
        View devices = awaitText(section(a), "Máx. Dispositivos");
        // Each account row holds a label and an account_value view, so the value is read from the
        // label's parent.
        assertEquals("3", ((TextView) ((View) devices.getParent()).findViewById(R.id.account_value)).getText().toString());
        View plan = find(section(a), "Plan");
        assertEquals("Plan activo", ((TextView) ((View) plan.getParent()).findViewById(R.id.account_value)).getText().toString());

        click(find(section(a), "Cerrar sesión"));
        // Logging out clears the stored token, starts LoginActivity with CLEAR_TASK and finishes
        // the browse screen.
        assertNull(new Session(a).token());
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void kidsProfileSeesAllowedChannelsAndKidsScreens() throws Exception {
        // Kids profile 13 gets only the stub's allowlist for it, in that order.
        BrowseActivity a = browse("13", "Niños", true);
        assertEquals(Arrays.asList("DeportesMax.us", "Dibujitos.us"),
                Arrays.asList(a.channels().get(0).id, a.channels().get(1).id));
        assertEquals(2, a.channels().size());
        nav(a, "TV en vivo");
        awaitText(section(a), "Dibujitos TV");
        assertNull(find(section(a), "Tele Antillas HD"));

        // This kids sidebar entry opens its own activity instead of a section.
        nav(a, "Dibujos y series");
        Intent kids = started();
        assertEquals(KidsSeriesActivity.class.getName(), kids.getComponent().getClassName());
        KidsSeriesActivity series = Robolectric.buildActivity(KidsSeriesActivity.class, kids).setup().get();
        // The stub's first kids rail, with its emoji.
        awaitText(series.getWindow().getDecorView(), "\ud83e\uddf8 Para los más pequeños");

        // Asked for live sport on the kids sports screen: an allowed sports channel plays.
        nav(a, "Deportes divertidos");
        Intent sports = started();
        assertEquals(KidsSportsActivity.class.getName(), sports.getComponent().getClassName());
        // The kids sports screen's result is fed back as if it had returned live-sport true.
        shadowOf(a).receiveResult(sports, Activity.RESULT_OK, new Intent().putExtra(KidsSportsActivity.RESULT_LIVE, true));
        assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("DeportesMax.us", Playlist.current().id);

        // Another kids profile whose allowlist can't be had sees no channel and no sports; back on
        // this one, its channels show again.
        stub.down = "GET /api/kids/channels";
        signIn("14", "Primos", true);
        BrowseActivity other = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        // The hidden status view signals that loading finished, even though the allowlist request
        // failed.
        await(() -> other.findViewById(R.id.browse_status).getVisibility() == View.GONE);
        assertTrue(other.channels().isEmpty());
        // A failed allowlist leaves no channels and turns sports off for that profile.
        assertFalse(Kids.sportsAllowed());
        stub.down = null;
        // Signing back in as profile 13 with the backend answering restores its two channels.
        assertEquals(2, browse("13", "Niños", true).channels().size());
    }

    /** Leaving a kids profile whose exit PIN is on asks for the adult PIN, which the backend checks. */
    @Test
    public void kidsProfileLogoutAsksForTheAdultPin() throws Exception {
        BrowseActivity a = browse("13", "Niños", true);
        click(a.findViewById(R.id.nav_logout));
        // A wrong adult PIN only shows the error toast; profile 13 stays selected and the screen
        // stays open.
        exitPin(a, "0000");
        await(() -> a.getString(R.string.profiles_pin_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals("13", new Session(a).profileId());

        click(a.findViewById(R.id.nav_logout));
        // The backend accepts 1234, so the logout runs fully: the screen finishes and opens
        // LoginActivity, and the token is cleared.
        exitPin(a, "1234");
        await(a::isFinishing);
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertNull(new Session(a).token());
    }

    /**
     * The exit prompt is a framework AlertDialog whose custom view is the PIN field itself.
     */
    private static void exitPin(Activity a, String pin) {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.kids_exit_title), shadowOf(d).getTitle().toString());
        ((EditText) shadowOf(d).getView()).setText(pin);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The account page's update button offers the stub's newer version and is free again after each. */
    @Test
    public void accountUpdateChecksVersionAndShaAndFreesTheButton() throws Exception {
        BrowseActivity a = browse("11", "María", false);
        click(a.findViewById(R.id.nav_account));
        TextView button = (TextView) awaitText(section(a), "Buscar actualizaciones");

        // Newer version: the download's SHA-256 matches, then UpdateInstaller refuses the stub's file.
        AlertDialog offer = openUpdates(button);
        // While the offer is open the button stays busy and shows its checking text.
        assertEquals("Verificando…", button.getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitText(offer.getWindow().getDecorView(), "Error: El archivo no es una APK válida.");
        // Pressing install downloads the file once.
        assertEquals(1, count("GET /api/app/download"));
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitText(section(a), "Buscar actualizaciones");

        // A wrong SHA-256 is refused; Back closes the offer and frees the button.
        stub.state().app.put("sha256", "00");
        AlertDialog wrong = openUpdates(button);
        wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitText(wrong.getWindow().getDecorView(), "Error: SHA-256 no coincide. El archivo puede estar corrupto.");
        // cancel acts like Back on the dialog, and the button should be freed just as with the
        // negative button.
        wrong.cancel();
        awaitText(section(a), "Buscar actualizaciones");

        // An equal version code reads as up to date, with the current version named.
        stub.state().app.put("versionCode", BuildConfig.VERSION_CODE);
        AlertDialog upToDate = openUpdates(button);
        awaitText(upToDate.getWindow().getDecorView(), "Ya tienes la versión más reciente (1.7.7).");
        awaitText(section(a), "Buscar actualizaciones");

        // The screen goes while the newer version's offer waits to show: no offer shows.
        stub.state().app.put("versionCode", BuildConfig.VERSION_CODE + 1);
        button.performClick();
        // This is the fourth version check in the test, so the count confirms the request went
        // out.
        await(() -> count("GET /api/app/version") == 4);
        // The real-time wait lets the response come back while the screen is still alive.
        Thread.sleep(500);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the up-to-date one, so the destroyed screen showed no offer.
        assertTrue(ShadowDialog.getLatestDialog() == upToDate);
    }

    private static AlertDialog openUpdates(TextView button) {
        // The previous dialog is saved so that the wait below only accepts a dialog opened by this
        // click.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
