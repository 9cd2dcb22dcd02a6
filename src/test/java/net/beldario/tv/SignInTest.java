/*
 * Robolectric tests of the account flows against the backend stub. LoginActivity, PayActivity,
 * DeviceLimitActivity, ProfilesActivity and ProfileEditActivity are built one after another, each
 * from the Intent the previous activity started, which is read through the activity's shadow.
 * Sign-in mostly goes through login(), which passes the credentials as extras with autoLogin, so
 * the form is never filled in. State carries between steps in Session, built fresh from the
 * application context, and in the stub's server state, which the tests inspect and change
 * directly. Views are found by exact text through a recursive walk of the window's decor view.
 */
package net.beldario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Sign-in, renewal, device limit, profile choice, profile editing and the English UI. */
public class SignInTest extends BackendTest {

    /**
     * The application context, shared so that Session objects read the same stored login the
     * activities write.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void signInErrorsAreSaid() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView error = a.findViewById(R.id.login_error);
        // Empty fields are refused locally, so no login request reaches the stub.
        a.findViewById(R.id.login_button).performClick();
        assertEquals(a.getString(R.string.login_error_required), error.getText().toString());
        assertEquals(0, count("POST /api/auth/login"));
        submit(a, "maria", "mal");
        await(() -> error.getText().toString().equals(a.getString(R.string.login_error_invalid)));
        submit(a, "bloqueado", "bloqueado123");
        await(() -> error.getText().toString().equals(a.getString(R.string.login_error_blocked)));
        // None of these errors moves to another screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void oneProfileOrNoneReachesBrowse() throws Exception {
        // A user with one profile is signed into it and goes straight to browsing, with profile 21
        // stored.
        assertEquals(BrowseActivity.class.getName(), started(login("john", "john123")));
        Session s = new Session(ctx);
        assertEquals("21", s.profileId());
        // The login body carries a device object whose platform is androidtv.
        assertEquals("androidtv", stub.lastBody("POST /api/auth/login").getJSONObject("device").getString("platform"));

        // A user with no profiles gets one created under the default name before browsing.
        assertEquals(BrowseActivity.class.getName(), started(login("nuevo", "nuevo123")));
        assertEquals("Principal", stub.lastBody("POST /api/profiles").getString("name"));
        // s was built before this login, yet it still sees the new profile's name.
        assertEquals("Principal", s.profileName());
    }

    @Test
    public void storedSessionResumesAndRefusedOneAsksAgain() throws Exception {
        Session s = new Session(ctx);
        // A real token from the stub is stored, so LoginActivity skips the form and checks the
        // token with a single me request.
        s.saveLogin(token("john", "john123"), 2, "john", "John");
        assertEquals(BrowseActivity.class.getName(), started(Robolectric.buildActivity(LoginActivity.class).setup().get()));
        assertEquals(1, count("GET /api/auth/me"));

        // The stub refuses this token: the session is cleared, the form is enabled again, and no
        // screen starts.
        s.saveLogin("caducado", 2, "john", "John");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> !s.isLoggedIn() && a.findViewById(R.id.login_user).isEnabled());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void expiredAccountGetsPlanAndQrButPaymentStaysUnconfirmed() {
        LoginActivity a = login("vencido", "vencido123");
        // An expired account is sent to payment instead of showing a login error.
        Intent i = next(a);
        assertEquals(PayActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(View.GONE, a.findViewById(R.id.login_error).getVisibility());
        PayActivity p = Robolectric.buildActivity(PayActivity.class, i).setup().get();
        // qr() returns the first ImageView with a drawable, which appears once the payment code is
        // drawn.
        await(() -> qr(p) != null);
        assertNotNull(text(p, "B\u00e1sico  \u00b7  4.99 USD"));
        // Advancing the looper by 3 s lets the first payment-status poll fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> count("GET /api/pay/status/") >= 1);
        // The next check is posted once the answer is back, which may be after a first 3 s.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return count("GET /api/pay/status/") >= 2;
        });
        // The order is never paid, so the screen keeps waiting and starts nothing.
        assertNotNull(text(p, "\u23f3 Esperando el pago\u2026"));
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    @Test
    public void paidTrialSignsInAgain() throws Exception {
        PayActivity p = Robolectric.buildActivity(PayActivity.class, next(login("prueba", "prueba123"))).setup().get();
        assertNotNull(text(p, p.getString(R.string.trial_ended_title)));
        await(() -> qr(p) != null);
        // DPAD_RIGHT switches plans, which asks for a second checkout and a new code.
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        await(() -> count("POST /api/pay/checkout") == 2 && qr(p) != null);
        stub.state().orders.get("ord-1").put("paid", true); // the first plan's code was paid
        // The next status poll, 3 s later, must see the payment and offer the start button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> text(p, "\u25b6  Empezar a ver") != null);
        text(p, "\u25b6  Empezar a ver").performClick();
        Intent again = next(p);
        // The intent back to LoginActivity asks for an automatic sign-in, which then lands in
        // browsing.
        assertTrue(again.getBooleanExtra("autoLogin", false));
        assertEquals(BrowseActivity.class.getName(), started(Robolectric.buildActivity(LoginActivity.class, again).setup().get()));
    }

    @Test
    public void sameTvSignsInAgainButDeviceSignedOutPastTheLimitSeesNoticeAndLosesSession() throws Exception {
        // Reset first, so the outcome depends only on this test's logins.
        DeviceLimit.clear(ctx);
        // No ANDROID_ID, as under Robolectric: the TV is known by its MAC address.
        assertEquals(BrowseActivity.class.getName(), started(login("solo", "solo123")));
        // Signing in again with this TV's own ids, as DeviceIds.forLogin builds them, does not
        // count as another device, so the stored session still resumes.
        Api.post("/api/auth/login", new JSONObject().put("username", "solo").put("password", "solo123")
                .put("device", DeviceIds.forLogin(ctx)), null, null);
        assertEquals(BrowseActivity.class.getName(), started(Robolectric.buildActivity(LoginActivity.class).setup().get()));

        // A login from a different device id pushes this TV past the account's limit.
        Api.post("/api/auth/login", new JSONObject().put("username", "solo").put("password", "solo123")
                .put("device", new JSONObject().put("android_id", "fedcba9876543210").put("platform", "android")), null, null);

        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The stored session is now refused as over the limit: the limit screen opens and the
        // session is dropped.
        assertEquals(DeviceLimitActivity.class.getName(), started(a));
        assertFalse(new Session(ctx).isLoggedIn());
        DeviceLimitActivity d = Robolectric.buildActivity(DeviceLimitActivity.class).setup().get();
        // The notice shows the account's plan name.
        assertTrue(((TextView) d.findViewById(R.id.dl_plan)).getText().toString().startsWith("B\u00e1sico"));
    }

    @Test
    public void pinnedProfileRefusesWrongPinAndOpensWithRightOne() {
        // A user with several profiles is sent to profile choice.
        Intent i = next(login("maria", "maria123"));
        assertEquals(ProfilesActivity.class.getName(), i.getComponent().getClassName());
        ProfilesActivity p = Robolectric.buildActivity(ProfilesActivity.class, i).setup().get();
        // A PIN-locked profile's label has a marker after two spaces; this waits because the
        // profiles load from the stub.
        await(() -> text(p, "Carlos  \uD83D\uDD12") != null);
        assertNotNull(text(p, p.getString(R.string.profiles_kids_tag)));
        ((View) text(p, "Carlos  \uD83D\uDD12").getParent()).performClick();
        // A wrong PIN only shows a toast; the right one opens browsing as profile 12.
        pin("0000");
        await(() -> p.getString(R.string.profiles_pin_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(p).getNextStartedActivity());
        ((View) text(p, "Carlos  \uD83D\uDD12").getParent()).performClick();
        pin("4321");
        assertEquals(BrowseActivity.class.getName(), started(p));
        assertEquals("12", new Session(ctx).profileId());
    }

    @Test
    public void profileCreatedThenDeleted() throws Exception {
        // The controller is kept so that the list can be paused and resumed later, as on returning
        // from the editor.
        ActivityController<ProfilesActivity> c = Robolectric.buildActivity(ProfilesActivity.class, next(login("maria", "maria123"))).setup();
        ProfilesActivity p = c.get();
        await(() -> text(p, p.getString(R.string.profiles_add)) != null);
        ((View) text(p, p.getString(R.string.profiles_add)).getParent()).performClick();
        ProfileEditActivity e = Robolectric.buildActivity(ProfileEditActivity.class, next(p)).setup().get();
        views(e.getWindow().getDecorView(), EditText.class).get(0).setText("Ana");
        // Option rows are found by their full label, the setting and its value joined by a
        // separator; clicking this one opens the PIN dialog.
        text(e, e.getString(R.string.profiles_pin_lock) + "   \u203a   " + e.getString(R.string.profiles_no)).performClick();
        pin("5678");
        await(() -> text(e, e.getString(R.string.profiles_pin_lock) + "   \u203a   " + e.getString(R.string.profiles_yes)) != null);
        // The PIN call fails after the profile is made; saving again makes no second profile.
        stub.down = "POST /api/profiles/";
        text(e, e.getString(R.string.profiles_save)).performClick();
        await(() -> e.getString(R.string.state_error_generic).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(e.isFinishing());
        stub.down = null;
        text(e, e.getString(R.string.profiles_save)).performClick();
        await(e::isFinishing);
        JSONArray profiles = stub.state().users.get("maria").getJSONArray("profiles");
        // Four profiles after two saves means the retry reused the profile already created, and
        // the PIN landed on it.
        assertEquals(4, profiles.length());
        assertEquals("5678", profiles.getJSONObject(3).optString("pin"));

        // In manage mode a click on a profile opens the editor instead of signing in.
        text(p, p.getString(R.string.profiles_manage)).performClick();
        c.pause().resume(); // back from the editor
        await(() -> text(p, "Ana  \uD83D\uDD12") != null && text(p, p.getString(R.string.profiles_done)) != null);
        ((View) text(p, "Ana  \uD83D\uDD12").getParent()).performClick();
        ProfileEditActivity d = Robolectric.buildActivity(ProfileEditActivity.class, next(p)).setup().get();
        text(d, d.getString(R.string.profiles_delete)).performClick();
        // Deleting asks for confirmation in an AlertDialog, and its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(d::isFinishing);
        assertEquals(3, stub.state().users.get("maria").getJSONArray("profiles").length());
    }

    @Test
    public void profileLimitIsSaid() {
        started(login("solo", "solo123"));
        // This user is already at the profile limit, so saving a new one is refused with a toast
        // and the editor stays open.
        ProfileEditActivity e = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        views(e.getWindow().getDecorView(), EditText.class).get(0).setText("Otro");
        text(e, e.getString(R.string.profiles_save)).performClick();
        await(() -> e.getString(R.string.profiles_limit_reached).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(e.isFinishing());
    }

    @Test
    public void englishProfileShowsEnglishLabels() throws Exception {
        started(login("john", "john123"));
        // The signed-in profile's language switches the app to English.
        assertTrue(Lang.english());
        JSONObject john = Api.get("/api/profiles", new Session(ctx).token(), null).getJSONArray("profiles").getJSONObject(0);
        // The profile's JSON goes in as an extra, as the editor receives an existing profile.
        ProfileEditActivity e = Robolectric.buildActivity(ProfileEditActivity.class,
                new Intent(ctx, ProfileEditActivity.class).putExtra("profile", john.toString())).setup().get();
        // The subtitles row shows its value in English.
        assertNotNull(text(e, e.getString(R.string.profiles_subs) + "   \u203a   Off"));
    }

    // ---- helpers ----

    private LoginActivity login(String user, String pass) {
        // Credentials go in extras with autoLogin, so the activity signs in during setup without
        // the form.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(ctx, LoginActivity.class)
                .putExtra("autoLogin", true).putExtra("user", user).putExtra("pass", pass)).setup().get();
    }

    private static void submit(LoginActivity a, String user, String pass) {
        ((EditText) a.findViewById(R.id.login_user)).setText(user);
        ((EditText) a.findViewById(R.id.login_password)).setText(pass);
        a.findViewById(R.id.login_button).performClick();
    }

    /**
     * Gets a token straight from the stub, outside the app, for sessions stored by hand.
     */
    private static String token(String user, String pass) throws Exception {
        return Api.post("/api/auth/login", new JSONObject().put("username", user).put("password", pass), null, null).getString("token");
    }

    /** The next activity the app starts. */
    private static Intent next(Activity a) {
        // A one-element array lets the lambda keep the intent it found; getNextStartedActivity
        // takes each intent off the queue, so none is returned twice.
        Intent[] i = new Intent[1];
        await(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    private static String started(Activity a) { return next(a).getComponent().getClassName(); }

    private static void pin(String pin) {
        // Types into the first EditText of the newest AlertDialog and confirms it.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        views(d.getWindow().getDecorView(), EditText.class).get(0).setText(pin);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static TextView text(Activity a, String s) {
        // Exact match within the activity's own window; the first in walk order wins, and null
        // means none.
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class)) if (t.getText().toString().equals(s)) return t;
        return null;
    }

    private static ImageView qr(Activity a) {
        for (ImageView v : views(a.getWindow().getDecorView(), ImageView.class)) if (v.getDrawable() != null) return v;
        return null;
    }

    /**
     * Collects matches in pre-order, a view before its children.
     */
    private static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return out;
    }
}
