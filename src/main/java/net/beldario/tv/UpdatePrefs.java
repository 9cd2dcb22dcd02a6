/*
 * Keeps update state in one private SharedPreferences file. Each setter writes with `apply()`, so
 * the value is visible to later reads at once and reaches disk in the background. Getters return
 * fixed defaults when a key is absent: -1 for version codes, an empty name, null for the
 * downloaded hash and path, and 0 for the last check time.
 */
package net.beldario.tv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistencia de estado de actualización (SharedPreferences).
 *
 *  - lastKnownCode: último versionCode conocido
 *  - postponedCode: versionCode que el usuario decidió posponer
 *  - downloadedSha: SHA-256 del APK descargado
 *  - lastCheckMs: timestamp del último check
 */
public class UpdatePrefs {

    private static final String FILE             = "lwgtv_ota";
    private static final String KEY_LAST_KNOWN_CODE = "last_known_code";
    private static final String KEY_LAST_KNOWN_NAME = "last_known_name";
    private static final String KEY_POSTPONED_CODE  = "postponed_code";
    private static final String KEY_DOWNLOADED_SHA  = "downloaded_sha256";
    private static final String KEY_DOWNLOADED_PATH = "downloaded_path";
    private static final String KEY_LAST_CHECK_MS   = "last_check_ms";

    private final SharedPreferences sp;

    public UpdatePrefs(Context ctx) {
        this.sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * A return of -1 means no code has been stored yet.
     */
    public int  lastKnownCode()       { return sp.getInt(KEY_LAST_KNOWN_CODE, -1); }
    public void setLastKnownCode(int code) {
        sp.edit().putInt(KEY_LAST_KNOWN_CODE, code).apply();
    }
    public String lastKnownName()     { return sp.getString(KEY_LAST_KNOWN_NAME, ""); }
    public void setLastKnownName(String name) {
        sp.edit().putString(KEY_LAST_KNOWN_NAME, name).apply();
    }

    /**
     * The update dialog's "Más tarde" button writes this for non-mandatory updates; -1 means
     * nothing is postponed.
     */
    public int  postponedCode()       { return sp.getInt(KEY_POSTPONED_CODE, -1); }
    public void setPostponedCode(int code) {
        sp.edit().putInt(KEY_POSTPONED_CODE, code).apply();
    }
    public void clearPostponed()      { sp.edit().remove(KEY_POSTPONED_CODE).apply(); }

    public String downloadedSha()     { return sp.getString(KEY_DOWNLOADED_SHA, null); }
    public String downloadedPath()    { return sp.getString(KEY_DOWNLOADED_PATH, null); }
    /**
     * Both keys are written in one edit, so the hash and path are stored together.
     */
    public void saveDownloaded(String sha256, String path) {
        sp.edit()
          .putString(KEY_DOWNLOADED_SHA, sha256)
          .putString(KEY_DOWNLOADED_PATH, path)
          .apply();
    }
    /**
     * Both keys are removed together, so afterwards both getters return null.
     */
    public void clearDownloaded() {
        sp.edit()
          .remove(KEY_DOWNLOADED_SHA)
          .remove(KEY_DOWNLOADED_PATH)
          .apply();
    }

    /**
     * A return of 0 means no check time has been recorded.
     */
    public long lastCheckMs()         { return sp.getLong(KEY_LAST_CHECK_MS, 0); }
    public void setLastCheckMs(long ms) {
        sp.edit().putLong(KEY_LAST_CHECK_MS, ms).apply();
    }
}
