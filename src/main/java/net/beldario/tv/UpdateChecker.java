package net.beldario.tv;

import android.content.Context;

import org.json.JSONObject;

/** Consulta al backend la versión más reciente de la app. */
public final class UpdateChecker {

    private UpdateChecker() {}

    public static final class VersionInfo {
        public String versionName;
        public int versionCode;
        public long fileSize;
        public String releaseNotes;
        public boolean mandatory;
        /** Absolute, or relative to Api.BASE (UpdateDownloader resolves it). */
        public String downloadUrl;
        public String sha256;
    }

    /**
     * Blocking; call off the main thread. Returns the newer version, or null when the installed
     * one is current. Throws when the backend can't be asked.
     */
    public static VersionInfo check(Context c) throws Exception {
        JSONObject o = Api.getShort("/api/app/version", null, null);
        VersionInfo v = new VersionInfo();
        v.versionName = o.optString("versionName", "");
        v.versionCode = o.optInt("versionCode", 0);
        v.fileSize = o.optLong("fileSize", 0);
        v.releaseNotes = o.isNull("releaseNotes") ? null : o.optString("releaseNotes", null);
        v.mandatory = o.optBoolean("mandatory", false);
        v.downloadUrl = o.optString("downloadUrl", null);
        v.sha256 = o.isNull("sha256") ? null : o.optString("sha256", null);
        UpdatePrefs prefs = new UpdatePrefs(c);
        prefs.setLastCheckMs(System.currentTimeMillis());
        prefs.setLastKnownCode(v.versionCode);
        prefs.setLastKnownName(v.versionName);
        return v.versionCode > BuildConfig.VERSION_CODE ? v : null;
    }
}
