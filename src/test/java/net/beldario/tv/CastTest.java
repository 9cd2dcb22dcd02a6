/*
 * Tests commands that another device queues for this TV through the backend. Setup clears the
 * CastReceiver singleton, fixes ANDROID_ID and signs in, so each test starts from a new receiver
 * for one known device. With BrowseActivity in front, polled commands start the player or the
 * movie player and show a toast naming the sender. With the screen stopped, CastStandbyService
 * keeps polling and a command wakes BrowseActivity, and once that screen is running again the
 * channel plays.
 */
package net.beldario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Commands sent to this TV from another device, in front and in standby. */
public class CastTest extends BackendTest {

    /**
     * Used both as this TV's ANDROID_ID and as the device id in the command URL, so the commands
     * sent reach this receiver.
     */
    private static final String DEVICE = "0123456789abcdef";
    private Application app;
    private String token;

    @Before
    public void signInOnThisDevice() throws Exception {
        // The receiver is a process-wide singleton: each test starts as a new process would.
        Field f = CastReceiver.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // The token sends the commands as the same user signed in on the TV.
        token = signIn("11", "María", false).token();
    }

    private ActivityController<BrowseActivity> browse() {
        ActivityController<BrowseActivity> c = Robolectric.buildActivity(BrowseActivity.class).setup();
        // The wait also requires the stub to have recorded this device's presence, so the receiver
        // is polling before any command is sent.
        await(() -> !c.get().channels().isEmpty() && stub.state().presence.containsKey(DEVICE));
        return c;
    }

    /** What the other device's side does: queue a command for this TV. */
    private void send(String kind, JSONObject payload) throws Exception {
        Api.post("/api/devices/" + DEVICE + "/commands",
                new JSONObject().put("kind", kind).put("payload", payload), token, null);
    }

    /**
     * Each pass moves the looper clock by tick so scheduled polls run, and intents for other
     * screens are consumed and skipped until one for the wanted screen starts.
     */
    private Intent awaitStarted(Class<?> screen, Duration tick) {
        final Intent[] next = new Intent[1];
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(tick);
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(screen.getName())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void commandsInFrontPlayTheChannelOrTheMovieAndNameTheSender() throws Exception {
        browse();
        send("channel", new JSONObject().put("channelId", "Canal4RD.do").put("title", "Canal 4"));
        // The five-second tick is long enough for polls to run between checks.
        awaitStarted(PlayerActivity.class, Duration.ofSeconds(5));
        assertEquals("Canal4RD.do", Playlist.current().id);
        Toast notice = ShadowToast.getLatestToast();
        // The toast's custom title names the sender's display name and the command's title.
        assertEquals("María Peña envió a la TV: Canal 4",
                ((TextView) notice.getView().findViewById(R.id.fav_toast_title)).getText().toString());

        send("movie", new JSONObject().put("id", 101).put("title", "Película"));
        Intent movie = awaitStarted(VodPlayerActivity.class, Duration.ofSeconds(5));
        assertEquals(101L, movie.getLongExtra("id", 0));
        assertEquals("movie", movie.getStringExtra("type"));
        // A movie command starts the movie player from the beginning, with its id and type passed
        // as extras.
        assertTrue(movie.getBooleanExtra("from_start", false));
        // Each command is handed out once: nothing more starts on later polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void standbyPollsWithNoScreenInFrontAndTheCommandAppliesWhenOneReturns() throws Exception {
        ActivityController<BrowseActivity> c = browse();
        // Stopping the screen leaves nothing in front; two seconds later the app has started the
        // standby service.
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CastStandbyService.class.getName(), service.getComponent().getClassName());
        // The service must be created and started by hand, as Robolectric only records the start
        // request.
        Robolectric.buildService(CastStandbyService.class, service).create().startCommand(0, 1);

        send("channel", new JSONObject().put("channelId", "Canal4RD.do"));
        Intent wake = awaitStarted(BrowseActivity.class, Duration.ofSeconds(3));
        // With no screen in front, the command brings BrowseActivity forward with the wake extra
        // instead of playing.
        assertTrue(wake.getBooleanExtra(CastReceiver.EXTRA_WAKE, false));

        c.start().resume();
        // Only after the screen resumes is the pending channel played, checked with short ticks.
        awaitStarted(PlayerActivity.class, Duration.ofMillis(400));
        assertEquals("Canal4RD.do", Playlist.current().id);
    }
}
