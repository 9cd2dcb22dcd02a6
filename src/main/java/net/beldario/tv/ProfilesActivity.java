/*
 * Shows the account's profiles as focusable cards plus an add card, and either enters a profile or
 * opens its editor. onResume calls load, which fetches the list on a background thread and hands
 * it to show on the UI thread. show builds one card per profile through tile and wires each card
 * to pick. In normal mode pick calls enter directly, or first asks for a PIN through pinDialog and
 * checks it with the server. In manage mode it opens ProfileEditActivity with the profile's JSON.
 * The manage flag is state shared by load, show and pick, and the bottom button flips it and
 * reloads.
 */
package net.beldario.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "¿Quién está viendo?": los perfiles de la cuenta como tarjetas (con marca de niños y de PIN)
 * más la de agregar. Elegir uno (con su PIN si tiene) lo deja en la sesión y abre Browse; en
 * modo administrar, la tarjeta abre ProfileEditActivity. La lista se recarga al volver.
 */
public class ProfilesActivity extends AppCompatActivity {

    /** Recibe el PIN de 4 dígitos que se escribió. */
    public interface PinCallback { void onPin(String pin); }

    /**
     * One thread, so profile loads and PIN checks run one at a time in the order they were
     * submitted. onDestroy shuts it down, which drops any queued work.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private Session session;
    /**
     * When false, cards enter profiles. When true, every card opens the editor. load reads it for
     * the labels, show for the pen overlay and pick for the click.
     */
    private boolean manage = false;

    private TextView title, manageButton;
    private LinearLayout tiles;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        session = new Session(this);
        Ui.init(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF2A0A0E, 0xFF0A0A0A, 0xFF0A0A0A}));
        title = text(this, "", 72, 0xFFFFFFFF, false);
        title.setTypeface(Ui.bebas(this));
        root.addView(title);
        tiles = new LinearLayout(this);
        tiles.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        root.addView(tiles, margins(50));
        manageButton = text(this, "", 18, 0xFFFFFFFF, true);
        manageButton.setPadding(Ui.px(30), Ui.px(14), Ui.px(30), Ui.px(14));
        manageButton.setFocusable(true);
        manageButton.setClickable(true);
        manageButton.setOnFocusChangeListener((v, f) -> paint(manageButton, f));
        paint(manageButton, false);
        // Reloads rather than only relabelling, because the pen overlay is added in show according
        // to manage at build time.
        manageButton.setOnClickListener(v -> { manage = !manage; load(); });
        root.addView(manageButton, margins(60));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // También al volver del editor: la lista puede haber cambiado.
        load();
    }

    private void load() {
        title.setText(getString(manage ? R.string.profiles_manage_title : R.string.profiles_who));
        manageButton.setText(getString(manage ? R.string.profiles_done : R.string.profiles_manage));
        // The request runs off the UI thread and posts its result back with runOnUiThread. On any
        // exception the existing cards stay as they are and only a toast appears.
        io.execute(() -> {
            try {
                // optJSONArray gives null when "profiles" is missing or is not an array. That case
                // becomes an empty list, so only the add card is shown.
                JSONArray list = Api.get("/api/profiles", session.token(), null).optJSONArray("profiles");
                runOnUiThread(() -> show(list == null ? new JSONArray() : list));
            } catch (Exception e) {
                runOnUiThread(() -> toast(getString(R.string.state_error_generic)));
            }
        });
    }

    private void show(JSONArray list) {
        // Clears the previous cards first, since every resume and every manage toggle calls show
        // again.
        tiles.removeAllViews();
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            FrameLayout art = new FrameLayout(this);
            // The avatar is a 200 px square. A missing avatar_key is passed to Avatars.make as
            // null.
            art.addView(Avatars.make(this, p.optString("avatar_key", null), Ui.px(200)),
                    new FrameLayout.LayoutParams(Ui.px(200), Ui.px(200)));
            if (manage) {
                // The pen is the same 200 px square as the avatar and sits over it, with a
                // translucent black background (alpha 0x99) that dims the image.
                TextView pen = text(this, "\u270e", 64, 0xFFFFFFFF, false);
                pen.setBackgroundColor(0x99000000);
                art.addView(pen, new FrameLayout.LayoutParams(Ui.px(200), Ui.px(200)));
            }
            // A lock emoji is appended to the label only when has_pin is true.
            String name = p.optString("name") + (p.optBoolean("has_pin") ? "  \uD83D\uDD12" : "");
            // The listener captures this iteration's p, so each card acts on its own profile.
            tile(art, name, p.optBoolean("is_kids"), v -> pick(p));
        }
        TextView plus = text(this, "+", 96, 0xFFFFFFFF, false);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1E2026);
        bg.setCornerRadius(Ui.px(28));
        plus.setBackground(bg);
        // Opens the editor without EXTRA_PROFILE, unlike the manage-mode path in pick.
        tile(plus, getString(R.string.profiles_add), false,
                v -> startActivity(new Intent(this, ProfileEditActivity.class)));
        // The add card is always added last, so child 0 exists even when the list is empty. In
        // that case focus lands on the add card.
        tiles.getChildAt(0).requestFocus();
    }

    /** Tarjeta: imagen de 200 px, nombre y, para niños, la etiqueta. */
    private void tile(View art, String name, boolean kids, View.OnClickListener click) {
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setPadding(Ui.px(12), Ui.px(12), Ui.px(12), Ui.px(12));
        t.setFocusable(true);
        t.setClickable(true);
        t.setOnFocusChangeListener((v, f) -> ring(t, f));
        ring(t, false);
        t.setOnClickListener(click);
        t.addView(art, new LinearLayout.LayoutParams(Ui.px(200), Ui.px(200)));
        t.addView(text(this, name, 24, 0xFFFFFFFF, true), margins(14));
        if (kids) t.addView(text(this, getString(R.string.profiles_kids_tag), 15, KidsTheme.YELLOW, true));
        // The card is 250 px wide with 16 px side margins. The 200 px art plus 12 px padding on
        // each side fits inside.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.px(250), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = Ui.px(16);
        tiles.addView(t, lp);
    }

    private void pick(JSONObject p) {
        if (manage) {
            // Passes the whole profile object as a JSON string, with no PIN check.
            startActivity(new Intent(this, ProfileEditActivity.class)
                    .putExtra(ProfileEditActivity.EXTRA_PROFILE, p.toString()));
            return;
        }
        if (!p.optBoolean("has_pin")) { enter(p); return; }
        // The callback only fires for a 4-digit PIN. Success means the POST did not throw, and
        // every exception goes through pinError.
        pinDialog(this, getString(R.string.profiles_pin_for, p.optString("name")), pin -> io.execute(() -> {
            try {
                Api.post("/api/profiles/" + p.optInt("id") + "/verify-pin",
                        new JSONObject().put("pin", pin), session.token(), null);
                runOnUiThread(() -> enter(p));
            } catch (Exception e) {
                runOnUiThread(() -> toast(pinError(this, e)));
            }
        }));
    }

    /** The message for a failed PIN check: blocked after too many tries, wrong PIN, or any other error. */
    static String pinError(Context c, Exception e) {
        // Exceptions that are not ApiException count as status 0. For example, 429 gives the
        // blocked message, 403 the wrong-PIN message, and 500 or a network error the generic one.
        int status = e instanceof Api.ApiException ? ((Api.ApiException) e).status : 0;
        return c.getString(status == 429 ? R.string.profiles_pin_blocked
                : status == 403 ? R.string.profiles_pin_wrong : R.string.state_error_generic);
    }

    /** Como el gate del login: idioma del perfil, perfil en la sesión y a Browse. */
    private void enter(JSONObject p) {
        // Applies the profile's language before the session changes and Browse starts.
        Lang.fromProfile(this, p);
        // The id is stored as a string. A missing id becomes "0", because optInt defaults to 0.
        session.setProfile(String.valueOf(p.optInt("id")), p.optString("name", null),
                p.optString("avatar_key", null), p.optBoolean("is_kids"));
        startActivity(new Intent(this, BrowseActivity.class));
        // Finishing removes the picker from the back stack, so Back from Browse does not return
        // here.
        finish();
    }

    /** Pide un PIN de 4 dígitos; cb solo recibe un PIN completo. */
    public static void pinDialog(Activity a, String title, PinCallback cb) {
        EditText field = new EditText(a);
        // Numeric keyboard with a password variation, so the digits are masked.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter caps input at 4 characters. The regex below then requires exactly four
        // digits, so "123" shows the hint toast and cb is not called.
        field.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4) });
        field.setHint(R.string.profiles_pin_four);
        field.setGravity(Gravity.CENTER);
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setView(field)
                .setPositiveButton(R.string.profiles_ok, (d, w) -> {
                    String pin = field.getText().toString();
                    if (pin.matches("\\d{4}")) cb.onPin(pin);
                    else Toast.makeText(a, R.string.profiles_pin_four, Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(R.string.profiles_cancel, null)
                .show();
    }

    private void ring(View v, boolean focused) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(Ui.px(20));
        // The stroke is always drawn, but it is transparent when unfocused, so only the focused
        // card shows a white ring.
        d.setStroke(Ui.px(5), focused ? 0xFFFFFFFF : 0x00000000);
        v.setBackground(d);
    }

    private void paint(TextView b, boolean f) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(Ui.px(12));
        // Focused means a white fill, a 4 px red border and dark text. Unfocused means a faint
        // white fill (alpha 0x1A), a 1 px faint border and white text.
        d.setColor(f ? 0xFFFFFFFF : 0x1AFFFFFF);
        d.setStroke(Ui.px(f ? 4 : 1), f ? 0xFFE50914 : 0x2EFFFFFF);
        b.setBackground(d);
        b.setTextColor(f ? 0xFF0A0A0A : 0xFFFFFFFF);
    }

    /** Also used by PayActivity, which builds its screen the same way. */
    static LinearLayout.LayoutParams margins(int topDp) {
        // The only margin set is the top one, converted from topDp through Ui.px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.px(topDp);
        return lp;
    }

    static TextView text(Context c, String s, float sizeSp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // The size passes through Ui.sp before setTextSize. SportsGameActivity's own text helper
        // sizes in raw pixels instead.
        t.setTextSize(Ui.sp(sizeSp));
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Stops the worker so no further load or PIN task starts after the screen is gone.
     */
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
