/*
 * Base for the app's Robolectric tests. Before each test it starts a StubServer, clears it and
 * points Api.BASE at it, so all network calls in the test reach the stub. Helpers sign in through
 * the real login call, wait on conditions while running the main looper, and count logged requests
 * by prefix.
 */
package net.beldario.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.beldario.tv.stub.StubServer;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/** Runs each test against the backend stub, on a 1920x1080 TV screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public abstract class BackendTest {

    /**
     * A new StubServer.start() result is stored before every test, and reset() then empties its
     * recorded requests and state.
     */
    protected StubServer stub;

    @Before
    public void startStub() {
        stub = StubServer.start();
        stub.reset();
        // Api.BASE is static, so each test overwrites whatever URL the previous test left.
        Api.BASE = stub.url();
    }

    /** Signs the stub's maria in on one profile and saves it as LoginActivity does. */
    protected static Session signIn(String profileId, String name, boolean kids) throws Exception {
        // The call is a real POST to the stub with its fixed maria credentials, with no token
        // since the user is not signed in yet.
        JSONObject res = Api.post("/api/auth/login",
                new JSONObject().put("username", "maria").put("password", "maria123"), null, null);
        JSONObject u = res.getJSONObject("user");
        Session s = new Session(RuntimeEnvironment.getApplication());
        s.saveLogin(res.getString("token"), u.getInt("id"), u.getString("username"), u.optString("displayName"));
        // The profile is stored along with the login, so screens that read Session see a chosen
        // profile, kids or not.
        s.setProfile(profileId, name, "p1:rojo", kids);
        return s;
    }

    /** Runs the main looper until cond holds, for at most 10 s. */
    protected static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            // Idling the main looper runs posted callbacks, and the short sleep lets worker
            // threads answer before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Requests are logged as "METHOD path?query" strings, so a prefix like "GET /api/vod/home"
     * matches any query on that path.
     */
    protected long count(String prefix) {
        return stub.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }
}
