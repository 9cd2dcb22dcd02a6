package net.beldario.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Controle central do limite de aparelhos. Qualquer chamada à API que responda 401 com
 * {@code code: DEVICE_LIMIT_LOGOUT} cai aqui: a sessão é apagada e a tela
 * {@link DeviceLimitActivity} é exibida com o motivo + plano + orientação. Quem trata o 401
 * só precisa chamar {@link #onUnauthorized}.
 */
final class DeviceLimit {

    static final String CODE = "DEVICE_LIMIT_LOGOUT";
    private static final String PREFS = "lwgtv_device_limit";
    private static final String KEY = "detail";

    /**
     * Null until init; onUnauthorized ignores every call before that.
     */
    private static Application app;
    /**
     * Started minus stopped. Above zero means some activity is visible.
     */
    private static int started;       // activities em foreground (via lifecycle)
    private static boolean showing;   // tela já aberta — evita empilhar

    private DeviceLimit() {
    }

    /** Registra o controle de foreground. Chamar uma vez. */
    static void init(Application application) {
        app = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Coming back to the foreground with a logout still pending shows the screen again.
            @Override public void onActivityStarted(Activity a) {
                if (started++ == 0 && !(a instanceof DeviceLimitActivity) && pending(a) != null) show(a, true);
            }
            // Guarded so an unmatched stop, such as one for an activity started before init, never
            // drives it negative.
            @Override public void onActivityStopped(Activity a) { if (started > 0) started--; }
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /**
     * Deve ser chamado quando uma API respondeu 401. Se o corpo indicar limite de aparelhos,
     * guarda o detalhe, apaga a sessão e mostra a tela (via UI thread se já em foreground;
     * senão fica pendente).
     */
    static void onUnauthorized(String body) {
        // The cheap substring test skips JSON parsing for ordinary 401 bodies. The parsed "code"
        // must still match exactly.
        if (app == null || body == null || !body.contains(CODE)) return;
        JSONObject detail;
        try {
            JSONObject root = new JSONObject(body);
            if (!CODE.equals(root.optString("code"))) return;
            detail = root.optJSONObject(KEY);
            // A missing detail still counts as a logout, and the screen then falls back to its
            // defaults.
            if (detail == null) detail = new JSONObject();
        } catch (Exception e) {
            return;
        }
        // Stored before the session is cleared, so the screen can read it later even when the app
        // is in the background now.
        prefs(app).edit().putString(KEY, detail.toString()).apply();
        new Session(app).clear(); // derrubado: apaga a sessão
        // In the background nothing opens here. The stored detail stays pending for a later
        // show(ctx, true).
        if (started > 0) {
            // Posted to the main looper because the 401 can arrive on a worker thread.
            new Handler(Looper.getMainLooper()).post(() -> show(app));
        }
    }

    /** Detalhe pendente do último derrubamento, ou null. */
    static JSONObject pending(Context ctx) {
        String s = prefs(ctx).getString(KEY, null);
        if (s == null) return null;
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    static void clear(Context ctx) {
        prefs(ctx).edit().remove(KEY).apply();
        // Resets the guard so a later logout can open the screen again.
        showing = false;
    }

    /** Abre a tela cheia de bloqueio (uma vez só, a menos que {@code onStart}). */
    static void show(Context ctx) {
        show(ctx, false);
    }

    static void show(Context ctx, boolean onStart) {
        // onStart bypasses the guard so the screen can be reopened on returning to the foreground.
        if (showing && !onStart) return;
        showing = true;
        Intent i = new Intent(ctx, DeviceLimitActivity.class);
        // NEW_TASK is required when ctx is the Application. CLEAR_TASK drops the logged-out
        // screens so back can't reach them.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(i);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
