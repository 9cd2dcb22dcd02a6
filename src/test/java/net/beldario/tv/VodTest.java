/*
 * Exercises the title detail, person, trailer and player screens against the backend stub that
 * BackendTest provides, with a sign-in run before each test. Each screen is built with
 * Robolectric. The tests then wait until views fill in or until the stub has seen a given request.
 * Robolectric only records the intents a screen starts, so a test takes the recorded intent and
 * builds the next screen from it. The player tests move the main looper's clock forward in 250 ms
 * steps so that playback, subtitles and source fallback advance.
 */
package net.beldario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Title detail, cast, person page, seasons, watchlist and trailer, and watching a movie. */
public class VodTest extends BackendTest {

    @Before
    public void signInMaria() throws Exception {
        signIn("11", "María", false);
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so the
     * views are laid out when it returns.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent i) {
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * The id goes in as a long, which is why the assertions read it back with getLongExtra.
     */
    private static Intent detail(String type, long id) {
        return new Intent(RuntimeEnvironment.getApplication(), VodDetailActivity.class).putExtra("type", type).putExtra("id", id);
    }

    /**
     * This removes the oldest recorded start from the queue and gives null when there is none, so
     * each call yields a different intent.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Every text on screen, one per line. */
    private static String texts(View v) {
        // A TextView counts as a leaf, and visibility is not checked, so hidden texts appear too.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        // Children are visited depth first, so texts keep their on-screen tree order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** Runs the main looper with its clock moving on, until cond holds. */
    private static void tickUntil(BooleanSupplier cond) {
        // idleFor runs the posted callbacks that fall within the 250 ms, including delayed ones.
        // Without it, timed player updates would never fire.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return cond.getAsBoolean();
        });
    }

    @Test
    public void movieDetailWatchlistCastPersonAndTrailer() {
        VodDetailActivity a = open(VodDetailActivity.class, detail("movie", 101));
        LinearLayout cast = a.findViewById(R.id.detail_cast_row);
        // Two cast entries show that the detail has loaded, and the title and trailer checks below
        // rely on that.
        await(() -> cast.getChildCount() == 2);
        assertEquals("EL GRAN GOLPE", ((TextView) a.findViewById(R.id.detail_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.detail_trailer_btn).getVisibility());

        a.findViewById(R.id.detail_watchlist_btn).performClick();
        // The click only starts the request, so the stub's count is polled.
        await(() -> count("POST /api/vod/watchlist/movie/101") == 1);

        // Luis Medina: a 2023 movie, a 2022 series and a movie without a date.
        cast.getChildAt(1).performClick();
        // The cast click recorded the intent for PersonActivity, and here it is opened.
        PersonActivity p = open(PersonActivity.class, next(a));
        await(() -> screen(p).contains("3 títulos"));
        // The extra 100 ms lets the row work still posted after the count appears finish before
        // the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String s = screen(p);
        assertTrue(s, s.contains("Luis Medina") && s.contains("Calle Ocho") && s.contains("Misterio en la isla")
                && s.contains("Película · Sin fecha"));
        // findViewById returns the first vod_thumb in the tree, so clicking its parent row opens
        // the first listed title, which must be movie 101.
        View poster = p.findViewById(R.id.vod_thumb);
        ((View) poster.getParent()).performClick();
        Intent title = next(p);
        assertEquals(VodDetailActivity.class.getName(), title.getComponent().getClassName());
        assertEquals(101, title.getLongExtra("id", 0));

        // The person and title intents have already been taken from the queue, so this next() gets
        // the trailer's intent.
        a.findViewById(R.id.detail_trailer_btn).performClick();
        TrailerActivity t = open(TrailerActivity.class, next(a));
        assertTrue(shadowOf(firstWebView(t)).getLastLoadedUrl().contains("/embed/Ab3dEf6hIj0"));
    }

    private static WebView firstWebView(Activity a) {
        // This assumes the trailer layout's root holds a WebView as its first child; otherwise the
        // cast throws ClassCastException.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    @Test
    public void trailerComesFromItsOwnEndpointWhenTheDetailHasNoVideos() {
        VodDetailActivity a = open(VodDetailActivity.class, detail("movie", 102));
        await(() -> a.findViewById(R.id.detail_trailer_btn).getVisibility() == View.VISIBLE);
        // Exactly one request shows the endpoint was asked once, not retried, before the button
        // appeared.
        assertEquals(1, count("GET /api/vod/movie/102/trailer"));
    }

    @Test
    public void seriesListsSeasonsAndEpisodesAndPlaysOne() {
        VodDetailActivity a = open(VodDetailActivity.class, detail("series", 201));
        LinearLayout seasons = a.findViewById(R.id.detail_seasons_row);
        LinearLayout episodes = a.findViewById(R.id.detail_episodes);
        // This waits for the first load: two season buttons and the first season's three episodes,
        // including "Piloto".
        await(() -> seasons.getChildCount() == 2 && episodes.getChildCount() == 3);
        assertTrue(screen(a).contains("Piloto"));
        // Season 2 then season 1, chosen before either answers: season 1's episodes alone show.
        seasons.getChildAt(1).performClick();
        seasons.getChildAt(0).performClick();
        // Two requests for season 2011 (the first load and the later click) plus three rows show
        // that season 1's answer has arrived. The assertFalse then checks that season 2's answer
        // did not replace it.
        await(() -> count("GET /api/vod/seasons/2011/episodes") == 2 && episodes.getChildCount() == 3);
        assertFalse(screen(a).contains("Carnaval"));

        seasons.getChildAt(1).performClick();
        // Season 2 has two episodes; "Carnaval" is among them.
        await(() -> episodes.getChildCount() == 2);
        assertTrue(screen(a).contains("Carnaval"));
        episodes.getChildAt(0).performClick();
        Intent play = next(a);
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("episode", play.getStringExtra("type"));
        // The first row of season 2 must be episode 20121, passed as type "episode".
        assertEquals(20121, play.getLongExtra("id", 0));
    }

    /**
     * A null positionSec leaves the "position" extra out entirely. The controller is returned so a
     * test can drive pause, stop and destroy itself.
     */
    private static ActivityController<VodPlayerActivity> player(long id, Integer positionSec) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VodPlayerActivity.class)
                .putExtra("type", "movie").putExtra("id", id).putExtra("title", "PELI");
        if (positionSec != null) i.putExtra("position", positionSec);
        return Robolectric.buildActivity(VodPlayerActivity.class, i).setup();
    }

    @Test
    public void moviePlaysShowsItsSubtitleAndSavesThePositionOnLeaving() throws Exception {
        ActivityController<VodPlayerActivity> c = player(101, 5);
        VodPlayerActivity a = c.get();
        TextView sub = a.findViewById(R.id.vod_subtitle);
        // Starts at 5 s: the second cue (5 s to 8 s), then the third (9 s to 12.5 s) as it plays.
        tickUntil(() -> "Esta noche vamos al cine.".equals(sub.getText().toString()));
        tickUntil(() -> "¡Qué buena película!".equals(sub.getText().toString()));
        assertEquals("Servidor 1  ·  Fuente 1 de 1", ((TextView) a.findViewById(R.id.vod_source)).getText().toString());
        // At least one request shows the audio was fetched from the stub, not played from a local
        // source.
        assertTrue(count("GET /media/movie/101/0.wav") > 0);

        a.findViewById(R.id.vod_cc_btn).performClick();
        // Hiding may be applied on a later tick, so this polls rather than checking at once.
        tickUntil(() -> sub.getVisibility() == View.GONE);

        // Leaving the screen is what sends the progress. Position 9 to 14 follows from the third
        // cue having shown (9 s or later) plus the few ticks that may run after it.
        c.pause().stop().destroy();
        await(() -> count("POST /api/vod/progress") == 1);
        JSONObject body = stub.lastBody("POST /api/vod/progress");
        assertTrue(body.toString(), body.getInt("position_sec") >= 9 && body.getInt("position_sec") < 14);
        assertEquals(false, body.getBoolean("completed"));
    }

    @Test
    public void failingSourceMovesToTheNextAtTheSamePosition() throws Exception {
        // Movie 103 has three sources, and playback starts at 20 s.
        ActivityController<VodPlayerActivity> c = player(103, 20);
        VodPlayerActivity a = c.get();
        // The second source plays from 20 s to its end (30 s), and the player closes.
        tickUntil(a::isFinishing);
        // indexOf finds the first request for each file. If 1.wav had never been asked for, it
        // gives -1 and the check fails.
        assertTrue(stub.requests().indexOf("GET /media/movie/103/1.wav") > stub.requests().indexOf("GET /media/movie/103/0.wav"));
        assertEquals("Servidor 2  ·  Fuente 2 de 3", ((TextView) a.findViewById(R.id.vod_source)).getText().toString());
        c.pause().stop().destroy();
        await(() -> count("POST /api/vod/progress") == 1);
        // Playing to the source's end must be reported as completed.
        assertTrue(stub.lastBody("POST /api/vod/progress").getBoolean("completed"));
    }
}
