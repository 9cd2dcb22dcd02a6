/*
 * Persists login and profile details in a private preferences file, reading each value afresh on
 * every getter call. Every write uses apply, which updates the in-memory values at once and saves
 * to disk in the background. A session counts as logged in whenever a token is stored.
 */
package net.beldario.tv;

import android.content.Context;
import android.content.SharedPreferences;

/** Guarda y lee el estado de la sesión (token + perfil) en SharedPreferences. */
public final class Session {

    /**
     * Name of the preferences file; changing it would leave existing saved sessions unread.
     */
    private static final String PREF = "lwgtv_session";
    private final SharedPreferences sp;

    public Session(Context ctx) {
        // Using the application context keeps no reference to the caller's Activity.
        this.sp = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public String token() { return sp.getString("token", null); }
    /**
     * Returns 0 when no login has been saved.
     */
    public int userId() { return sp.getInt("userId", 0); }
    public String username() { return sp.getString("username", null); }
    public String displayName() { return sp.getString("displayName", null); }
    public String profileId() { return sp.getString("profileId", null); }
    public String profileName() { return sp.getString("profileName", null); }
    public boolean isLoggedIn() { return token() != null; }

    public void saveLogin(String token, int userId, String username, String displayName) {
        sp.edit()
                .putString("token", token)
                .putInt("userId", userId)
                .putString("username", username)
                .putString("displayName", displayName)
                .apply();
    }

    /**
     * Writes only id and name; an avatar and kids flag saved by the four-argument overload remain
     * stored.
     */
    public void setProfile(String profileId, String profileName) {
        sp.edit().putString("profileId", profileId).putString("profileName", profileName).apply();
    }

    public String profileAvatar() { return sp.getString("profileAvatar", null); }
    public boolean profileKids() { return sp.getBoolean("profileKids", false); }

    public void setProfile(String profileId, String profileName, String avatar, boolean kids) {
        sp.edit()
                .putString("profileId", profileId)
                .putString("profileName", profileName)
                .putString("profileAvatar", avatar)
                .putBoolean("profileKids", kids)
                .apply();
    }

    /**
     * Removes every key, so login and profile are both forgotten and isLoggedIn turns false.
     */
    public void clear() {
        sp.edit().clear().apply();
    }
}
