/*
 * Robolectric tests for the live-TV player, run against the backend stub from BackendTest. Each
 * test signs in, fills the shared static Playlist with channels parsed from the stub's
 * /api/channels, and only then builds PlayerActivity, which reads that playlist on start. Helpers
 * find TextViews by text anywhere in the view tree and send key events through dispatchKeyEvent.
 * They wait either by plain polling with await or with awaitClock, which also advances the main
 * looper's clock. Favorites and Playlist.scorePath are further static state that a test sets
 * before building the activity.
 */
package net.beldario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Live TV (channel, programme, stream, zapping, errors, score) and favourites from the player. */
public class PlayerActivityTest extends BackendTest {

    /**
     * Signs in as the stub's profile with id 11, the same key later used to read the stub's
     * favourites and reminders.
     */
    static Session signIn() throws Exception { return signIn("11", "María", false); }

    /** The stub's channels with these ids, in this order, as the app parses them. */
    static List<Channel> channels(Session s, String... ids) throws Exception {
        // The ids drive the outer loop and the JSON the inner one, so the output follows the
        // argument order, not the server's. An id with no match is skipped, and a repeated id
        // appears twice.
        JSONArray all = Api.get("/api/channels", s.token(), s.profileId()).getJSONArray("channels");
        List<Channel> out = new ArrayList<>();
        for (String id : ids)
            for (int i = 0; i < all.length(); i++)
                if (id.equals(all.getJSONObject(i).getString("id"))) out.add(Channel.from(all.getJSONObject(i)));
        return out;
    }

    /**
     * The cast is unchecked, so the id must name a TextView.
     */
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** The first TextView under v whose text contains s (only those on screen when shown is set). */
    static TextView find(View v, String s, boolean shown) {
        // Depth-first, a parent before its children. With shown false, hidden views count too,
        // which is how a button inside controls not yet on screen can be reached.
        if (v instanceof TextView && (!shown || v.isShown()) && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        // The loop condition doubles as the ViewGroup check, so a leaf view stops after its own
        // test.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s, shown);
            if (t != null) return t;
        }
        return null;
    }

    static boolean shows(View v, String s) { return find(v, s, true) != null; }

    /**
     * Like await, but each turn lets half a second of Robolectric's clock pass: ExoPlayer's loading
     * retries and its playback loop wait on that clock.
     */
    private static void awaitClock(BooleanSupplier cond) {
        // The bound is wall time, not the virtual clock. Each turn advances Robolectric's clock by
        // 500 ms and sleeps 20 ms of real time, so work on other threads can land.
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * The current uptime serves as both down time and event time; a repeat above zero marks an
     * auto-repeat, as from a held key.
     */
    private static void key(Activity a, int code, int repeat, int action) {
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, action, code, repeat));
    }

    private static void press(Activity a, int code) {
        key(a, code, 0, KeyEvent.ACTION_DOWN);
        key(a, code, 0, KeyEvent.ACTION_UP);
    }

    /**
     * A long press: the second DOWN carries repeat 1, as it would while OK is held, and then the
     * UP follows.
     */
    private static void holdOk(Activity a) {
        key(a, KeyEvent.KEYCODE_DPAD_CENTER, 0, KeyEvent.ACTION_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER, 1, KeyEvent.ACTION_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER, 0, KeyEvent.ACTION_UP);
    }

    @Test
    public void playsCurrentChannelWithProgrammeAndZapsAround() throws Exception {
        Session s = signIn();
        // Three channels with index 2 as current, so the player opens on the last one and
        // wrap-around can be tested in both directions.
        Playlist.set(channels(s, "TeleAntillas.do", "Canal4RD.do", "Telemicro.do"), 2);
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals("Telemicro HD", text(a, R.id.player_ch_name));
        // Channel numbers count from 1 in playlist order, so index 2 shows as CH 3.
        assertEquals("CH 3", text(a, R.id.player_ch_num));
        // The programme arrives asynchronously, hence await; the later stream request shows that
        // playback began.
        await(() -> text(a, R.id.player_epg_title).equals("Telemicro Deportes"));
        assertTrue(text(a, R.id.player_epg_next).endsWith("Noticias Telemicro"));
        await(() -> count("GET /streams/Telemicro.do.wav") > 0);

        a.findViewById(R.id.player_next_btn).performClick(); // the last wraps to the first
        assertEquals("Tele Antillas HD", text(a, R.id.player_ch_name));
        await(() -> count("GET /streams/TeleAntillas.do.wav") > 0);
        await(() -> text(a, R.id.player_epg_title).equals("Buenos días RD"));

        press(a, KeyEvent.KEYCODE_DPAD_DOWN); // and back from the first to the last
        assertEquals("Telemicro HD", text(a, R.id.player_ch_name));
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Tele Antillas HD", text(a, R.id.player_ch_name));

        press(a, KeyEvent.KEYCODE_DPAD_LEFT); // the channel list picks a channel
        View list = a.findViewById(R.id.player_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        androidx.recyclerview.widget.RecyclerView rv = a.findViewById(R.id.player_list_rv);
        await(() -> shows(rv, "Mirador") || shows(rv, "Noticias CERTV"));
        // Position 1 in the list is the playlist's second channel, so the click switches to it and
        // closes the list.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("Canal 4 RD", text(a, R.id.player_ch_name));
        await(() -> count("GET /streams/Canal4RD.do.wav") > 0);
    }

    @Test
    public void failingStreamShowsErrorAndRetryAsksAgain() throws Exception {
        Session s = signIn();
        // The first channel's stream fails on the stub; the second has no stream at all.
        Playlist.set(channels(s, "Antena7.do", "Digital15.do"), 0);
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        View error = a.findViewById(R.id.player_error);
        // This uses awaitClock, not await, because the error only appears after the player's load
        // retries, and those wait on Robolectric's clock.
        awaitClock(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.player_unavailable), text(a, R.id.player_error_text));
        // Kept so that the retry can be proven by a larger count.
        long asked = count("GET /streams/Antena7.do.wav");

        a.findViewById(R.id.player_retry_btn).performClick();
        // Retry hides the error at once, before any new answer comes back.
        assertEquals(View.GONE, error.getVisibility());
        awaitClock(() -> count("GET /streams/Antena7.do.wav") > asked && error.getVisibility() == View.VISIBLE);

        // A channel without a stream says so at once and asks for nothing.
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Ese canal no tiene señal ahora", text(a, R.id.player_error_text));
        assertEquals(0, count("GET /streams/Digital15.do"));

        a.findViewById(R.id.player_error_exit_btn).performClick();
        assertTrue(a.isFinishing());

        Playlist.set(Collections.emptyList(), 0); // nothing to play (e.g. the process was restarted)
        // With an empty playlist the player finishes itself during setup.
        assertTrue(Robolectric.buildActivity(PlayerActivity.class).setup().get().isFinishing());
    }

    @Test
    public void scoreOverlayShowsTheGameAndBackHidesIt() throws Exception {
        Session s = signIn();
        Playlist.set(channels(s, "Telemicro.do"), 0);
        // Set before building, because the player reads the score path on start and shows the
        // overlay for that game.
        Playlist.scorePath = "/api/sports/lidom/game/7001";
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        await(() -> shows(root, "Marcador por LIDOM"));
        assertTrue(shows(root, "Licey") && shows(root, "Águilas"));
        assertTrue(shows(root, "En juego · ▲ 5ª"));
        assertTrue(shows(root, "Escogido")); // other LIDOM games of today

        // Back first hides the overlay and shows a toast; it must not close the player.
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(shows(root, "Marcador por LIDOM"));
        assertEquals("Marcador oculto · ▶ para verlo de nuevo", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        find(root, "Ver marcador", false).performClick(); // in the controls that OK brings up
        assertTrue(shows(root, "Marcador por LIDOM"));
    }

    @Test
    public void holdingOkTogglesTheFavouriteAndARefusedToggleRollsBack() throws Exception {
        Session s = signIn();
        // Resets the local favourites so the first hold adds rather than removes.
        Favorites.set(null);
        Playlist.set(channels(s, "Telemicro.do"), 0);
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        holdOk(a);
        // The local set changes at once, before the server answers; the stub's copy is awaited
        // separately.
        assertTrue(Favorites.has("Telemicro.do"));
        TextView title = ShadowToast.getLatestToast().getView().findViewById(R.id.fav_toast_title);
        assertEquals("Telemicro HD está en tus favoritos", title.getText().toString());
        await(() -> stub.state().favorites.getOrDefault(11, Collections.emptySet()).contains("Telemicro.do"));
        // A hold toggles the favourite without bringing up the controls that a short OK shows.
        assertEquals(View.GONE, a.findViewById(R.id.player_controls).getVisibility());

        holdOk(a);
        assertFalse(Favorites.has("Telemicro.do"));
        await(() -> !stub.state().favorites.get(11).contains("Telemicro.do"));

        // The server refuses a channel it doesn't know: the toggle is undone.
        Playlist.set(Collections.singletonList(Channel.from(new JSONObject().put("id", "Fantasma.do").put("name", "Fantasma"))), 0);
        PlayerActivity b = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        holdOk(b);
        // The rollback shows in the error toast and the local set, and the single POST shows that
        // no retry was made.
        await(() -> a.getString(R.string.fav_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Favorites.has("Fantasma.do"));
        assertEquals(1, count("POST /api/favorites/Fantasma.do"));
    }
}
