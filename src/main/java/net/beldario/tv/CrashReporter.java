package net.beldario.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

/**
 * Guarda el último crash y lo envía al backend en el siguiente arranque; se
 * olvida solo cuando el backend lo aceptó.
 */
public final class CrashReporter {

    private static final String PREF = "lwgtv_crash";

    private CrashReporter() {}

    /** Runs inside the crash handler of a dying process: synchronous, and never throws. */
    public static void savePending(Context c, String text) {
        try {
            prefs(c).edit()
                    .putString("text", text)
                    .putLong("at", System.currentTimeMillis())
                    .commit();
        } catch (Throwable ignored) {}
    }

    /** Runs on a bare thread at start: nothing may escape to the crash handler. */
    public static void sendPending(Context c) {
        try {
            SharedPreferences sp = prefs(c);
            String text = sp.getString("text", null);
            if (text == null) return;
            JSONObject body = new JSONObject()
                    .put("text", text)
                    .put("at", sp.getLong("at", 0))
                    .put("version_name", BuildConfig.VERSION_NAME)
                    .put("version_code", BuildConfig.VERSION_CODE)
                    .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("sdk", Build.VERSION.SDK_INT);
            Api.post("/api/crash-reports", body, new Session(c).token(), null);
            sp.edit().remove("text").remove("at").commit();
        } catch (Throwable ignored) {
            // Se reintenta en el próximo arranque.
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
