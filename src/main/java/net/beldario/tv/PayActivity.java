/*
 * Renews an expired account or trial by payment: openIfExpired reads the login's 403 body and
 * starts this screen with the credentials. onCreate builds the layout in code, fetches plans on
 * the single io worker and starts a poll every POLL_MS. choose() shows a plan and requests its
 * checkout link, recording each order id, and showQr draws that link as a QR bitmap. The poll
 * checks the recorded orders and, at the first paid one, replaces the screen with a confirmation
 * whose button hands the credentials back to LoginActivity. The D-pad left and right keys cycle
 * through plans when there is more than one.
 */
package net.beldario.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cuenta vencida o prueba terminada: ofrece los planes (◀ ▶ elige), muestra el código QR del
 * enlace de pago del plan elegido y espera el pago. Pagado, vuelve a iniciar sesión con las
 * mismas credenciales (extras autoLogin de LoginActivity).
 */
public class PayActivity extends AppCompatActivity {

    /**
     * Delay between payment rounds; each unpaid round reposts the poll with it.
     */
    private static final long POLL_MS = 3000;
    private static final String WAIT = "\u23f3 Esperando el pago\u2026";
    private static final String FAIL = "No se pudo cargar. Vuelve a intentar desde el inicio de sesi\u00f3n.";

    /** One worker: plans, checkouts and status checks run in order, so orders needs no lock. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Taken from the intent; sent with every pay call and returned to LoginActivity after payment.
     */
    private String user, pass;
    /**
     * Null until plans load, so onKeyDown ignores the arrows until then.
     */
    private JSONArray plans;
    private String[] urls;   // enlace de pago por plan, una vez pedido
    /**
     * Plan on screen; showQr compares against it to drop a link that arrives for a plan no longer
     * selected.
     */
    private int index;
    /** Every order made here is checked, so paying a code shown before a plan change still counts. */
    private final List<String> orders = new ArrayList<>();

    private LinearLayout box;
    private ImageView qr;
    private TextView planView, hintView, statusView;

    /**
     * Abre la renovación cuando el 403 del login dice cuenta o prueba vencida. Corre en el hilo
     * de UI: sin red, nunca lanza.
     */
    public static boolean openIfExpired(Activity a, String body, String user, String pass) {
        JSONObject root;
        // A body that is not JSON, or any other code, returns false and starts nothing.
        try { root = new JSONObject(body); } catch (Exception e) { return false; }
        String code = root.optString("code");
        if (!"ACCOUNT_EXPIRED".equals(code) && !"TRIAL_EXPIRED".equals(code)) return false;
        // trial picks the wording: the trial tag and title, or the renewal tag and the
        // expired-account title.
        a.startActivity(new Intent(a, PayActivity.class).putExtra("user", user).putExtra("pass", pass)
                .putExtra("trial", root.optBoolean("trial")));
        return true;
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.init(this);
        user = getIntent().getStringExtra("user");
        pass = getIntent().getStringExtra("pass");
        boolean trial = getIntent().getBooleanExtra("trial", false);

        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.px(80), Ui.px(60), Ui.px(80), Ui.px(40));
        box.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF2A0A0E, 0xFF0A0A0A, 0xFF0A0A0A}));
        TextView tag = ProfilesActivity.text(this, getString(trial ? R.string.trial_tag : R.string.renew_tag), 16, 0xFFF20D25, true);
        tag.setLetterSpacing(0.3f);
        box.addView(tag);
        TextView title = ProfilesActivity.text(this, trial ? getString(R.string.trial_ended_title) : "Tu cuenta venci\u00f3", 72, 0xFFFFFFFF, false);
        title.setTypeface(Ui.bebas(this));
        box.addView(title);
        box.addView(ProfilesActivity.text(this, getString(R.string.renew_scan), 20, 0xFFB8BBC2, false));
        box.addView(ProfilesActivity.text(this, "Pagar con PayPal", 18, 0xFFFFFFFF, true), ProfilesActivity.margins(24));

        qr = new ImageView(this);
        GradientDrawable white = new GradientDrawable();
        white.setColor(0xFFFFFFFF);
        white.setCornerRadius(Ui.px(16));
        qr.setBackground(white);
        box.addView(qr, new LinearLayout.LayoutParams(Ui.px(360), Ui.px(360)));
        planView = ProfilesActivity.text(this, "", 28, 0xFFFFFFFF, true);
        box.addView(planView, ProfilesActivity.margins(18));
        hintView = ProfilesActivity.text(this, "\u25c0 \u25b6 elegir plan  \u00b7  el c\u00f3digo cambia seg\u00fan el plan", 16, 0xFF8D92A0, false);
        hintView.setVisibility(android.view.View.GONE);
        box.addView(hintView, ProfilesActivity.margins(6));
        statusView = ProfilesActivity.text(this, "", 18, 0xFFFDE047, false);
        box.addView(statusView, ProfilesActivity.margins(18));
        setContentView(box);

        io.execute(() -> {
            try {
                JSONObject r = Api.post("/api/pay/plans", creds(), null, null);
                JSONArray list = r.optJSONArray("plans");
                // With payments disabled or no plans only a message is shown; the poll keeps
                // running over an empty orders list.
                if (!r.optBoolean("enabled") || list == null || list.length() == 0) {
                    runOnUiThread(() -> statusView.setText("Los pagos en l\u00ednea todav\u00eda no est\u00e1n disponibles"));
                    return;
                }
                // plans and urls are assigned on the main thread, where choose() and onKeyDown
                // read them.
                runOnUiThread(() -> {
                    plans = list;
                    urls = new String[list.length()];
                    // The arrows hint shows only with two or more plans, the same condition
                    // onKeyDown checks.
                    hintView.setVisibility(list.length() > 1 ? android.view.View.VISIBLE : android.view.View.GONE);
                    choose(0);
                });
            } catch (Exception e) {
                runOnUiThread(() -> statusView.setText(FAIL));
            }
        });
        // Polling starts before any order exists; a round with no orders just schedules the next
        // one.
        main.postDelayed(poll, POLL_MS);
    }

    /** Muestra el plan i y el QR de su enlace de pago (pide el enlace la primera vez). */
    private void choose(int i) {
        index = i;
        JSONObject p = plans.optJSONObject(i);
        planView.setText(p.optString("name") + "  \u00b7  " + p.optString("price") + " " + p.optString("currency"));
        // Clears the previous plan's code so no stale QR sits beside the new plan while its link
        // loads.
        qr.setImageDrawable(null);
        // Once a plan's link has arrived it is reused without a new checkout.
        if (urls[i] != null) { showQr(i, urls[i]); return; }
        io.execute(() -> {
            try {
                JSONObject r = Api.post("/api/pay/checkout", creds().put("plan_id", p.optInt("id")), null, null);
                // Recorded before the link is shown, so this order is polled even if the user
                // moves to another plan.
                orders.add(r.getString("order_id"));
                String url = r.getString("url");
                runOnUiThread(() -> { urls[i] = url; showQr(i, url); });
            } catch (Exception e) {
                runOnUiThread(() -> statusView.setText(FAIL));
            }
        });
    }

    private void showQr(int i, String url) {
        if (i != index) return; // ya se eligió otro plan
        int size = Ui.px(360);
        BitMatrix m;
        try {
            // Encoded at the on-screen size, so the matrix and the bitmap share the same
            // dimensions.
            m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size);
        } catch (Exception e) {
            statusView.setText(FAIL);
            return;
        }
        int[] px = new int[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) px[y * size + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
        qr.setImageBitmap(Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888));
        statusView.setText(WAIT);
    }

    /** Consulta cada pedido; sin pago confirmado, vuelve a mirar en POLL_MS. */
    private final Runnable poll = () -> { if (!io.isShutdown()) io.execute(() -> {
        // Orders are checked in creation order; the first paid one returns without reposting,
        // which ends polling.
        for (String id : orders) {
            try {
                JSONObject r = Api.getShort("/api/pay/status/" + id, null, null);
                if (r.optBoolean("paid")) {
                    String until = r.optString("expiresAt", "");
                    runOnUiThread(() -> paid(until));
                    return;
                }
            } catch (Exception ignored) { }
        }
        // this.poll names the field: inside a lambda, this is the activity.
        main.postDelayed(this.poll, POLL_MS);
    }); };

    private void paid(String until) {
        box.removeAllViews();
        box.setGravity(Gravity.CENTER);
        box.addView(ProfilesActivity.text(this, "\u00a1PAGO RECIBIDO!", 72, 0xFF4ADE80, false));
        // A usable expiresAt gives a positive time and an end date in the device's medium format;
        // otherwise a generic active message appears.
        long ms = Iso.parse(until);
        box.addView(ProfilesActivity.text(this, ms > 0 ? "Tu cuenta est\u00e1 activa hasta el " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(ms))
                : "Tu cuenta ya est\u00e1 activa", 26, 0xFFFFFFFF, true), ProfilesActivity.margins(12));
        box.addView(ProfilesActivity.text(this, "PayPal te envi\u00f3 el recibo por correo", 18, 0xFFB8BBC2, false), ProfilesActivity.margins(8));
        TextView start = ProfilesActivity.text(this, "\u25b6  Empezar a ver", 22, 0xFF0A0A0A, true);
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xFFFFFFFF);
        d.setCornerRadius(Ui.px(12));
        start.setBackground(d);
        start.setPadding(Ui.px(36), Ui.px(16), Ui.px(36), Ui.px(16));
        start.setFocusable(true);
        start.setClickable(true);
        start.setOnClickListener(v -> {
            // LoginActivity sigue debajo: recibe las credenciales en onNewIntent.
            startActivity(new Intent(this, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("autoLogin", true).putExtra("user", user).putExtra("pass", pass));
            finish();
        });
        box.addView(start, ProfilesActivity.margins(30));
        start.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean left = keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
        if ((left || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && plans != null && plans.length() > 1) {
            int n = plans.length();
            // Wraps both ways, since adding n-1 modulo n steps back one: with 3 plans, left from 0
            // gives 2 and right from 2 gives 0.
            choose((index + (left ? n - 1 : 1)) % n);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A new object on each call, so choose() can add plan_id without touching other requests.
     */
    private JSONObject creds() throws Exception {
        return new JSONObject().put("username", user).put("password", pass);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending poll; a round already queued finds io shut down when it next tries to
        // post.
        main.removeCallbacks(poll);
        io.shutdownNow();
    }
}
