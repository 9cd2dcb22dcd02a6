/*
 * Keeps the profile's favorite channel IDs in a static in-memory set and tells registered
 * listeners synchronously on every change. fetch only reads the server list and returns it; the
 * caller applies it with set. toggle updates the set at once, sends the POST or DELETE on a single
 * background thread, and posts a rollback to the main thread if the request throws. The set and
 * listener list are plain collections changed from whichever thread calls set or toggle.
 */
package net.beldario.tv;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Favoritos do perfil, guardados no servidor. Mantém uma cópia em memória e avisa os
 * ouvintes a cada mudança.
 */
public final class Favorites {
    private static final Set<String> IDS = new HashSet<>();

    public interface Listener {
        void onFavoritesChanged();
    }

    /**
     * Listeners are called in the order they were added.
     */
    private static final List<Listener> LISTENERS = new ArrayList<>();
    /**
     * A single worker thread runs requests in the order they were submitted, so quick repeated
     * toggles of one channel reach the server in sequence.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Favorites() {
    }

    public static boolean has(String id) {
        return id != null && IDS.contains(id);
    }

    public static Set<String> all() {
        // Returns a copy, so later toggles don't change a set the caller already holds.
        return new HashSet<>(IDS);
    }

    /** Substitui o conjunto em memória. */
    public static void set(Collection<String> ids) {
        IDS.clear();
        if (ids != null) IDS.addAll(ids);
        changed();
    }

    public static void addListener(Listener l) {
        // Adding the same listener twice has no effect, so it is notified only once per change.
        if (!LISTENERS.contains(l)) LISTENERS.add(l);
    }

    public static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    /** GET /api/favorites do perfil atual → set de channel_id. */
    public static Set<String> fetch(Session s) {
        // Any failure returns the IDs collected so far, or an empty set, so a failed fetch passed
        // to set clears the favorites.
        Set<String> out = new HashSet<>();
        try {
            JSONObject resp = Api.get("/api/favorites", s.token(), s.profileId());
            JSONArray arr = resp.optJSONArray("favorites");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject f = arr.optJSONObject(i);
                    if (f == null) continue;
                    // Uses "channel_id" and falls back to "id". Entries with neither are skipped.
                    String cid = f.optString("channel_id", f.optString("id", ""));
                    if (!cid.isEmpty()) out.add(cid);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Toggle otimista + POST/DELETE `/api/favorites/<id>`; desfaz se a requisição falhar. */
    public static void toggle(Activity a, Session s, Channel c) {
        if (c == null || c.id == null) return;
        final String id = c.id;
        // The direction comes from the current local state: a channel not yet in the set is added
        // and then POSTed.
        final boolean fav = !IDS.contains(id);
        apply(id, fav);
        showToast(a, c.name, fav);
        // The application context is captured so the error toast doesn't hold a reference to the
        // activity.
        Context app = a.getApplicationContext();
        IO.execute(() -> {
            try {
                // The ID is URL-encoded so characters like "/" or spaces stay within one path
                // segment.
                String path = "/api/favorites/" + Uri.encode(id);
                if (fav) Api.postShort(path, new JSONObject(), s.token(), s.profileId());
                else Api.delete(path, s.token(), s.profileId());
            } catch (Exception e) {
                // The rollback reverses the optimistic change on the main thread and notifies
                // listeners again.
                MAIN.post(() -> {
                    apply(id, !fav);
                    Toast.makeText(app, R.string.fav_error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private static void apply(String id, boolean fav) {
        if (fav) IDS.add(id);
        else IDS.remove(id);
        changed();
    }

    private static void changed() {
        // Iterates over a copy so a listener can add or remove listeners during the callback.
        for (Listener l : new ArrayList<>(LISTENERS)) l.onFavoritesChanged();
    }

    private static void showToast(Activity a, String name, boolean fav) {
        View v = a.getLayoutInflater().inflate(R.layout.toast_fav, null);
        ImageView icon = v.findViewById(R.id.fav_toast_icon);
        icon.setImageResource(fav ? R.drawable.ic_fav_on : R.drawable.ic_fav_off);
        ((TextView) v.findViewById(R.id.fav_toast_title))
                .setText(a.getString(fav ? R.string.fav_added : R.string.fav_removed, name));
        ((TextView) v.findViewById(R.id.fav_toast_sub))
                .setText(fav ? R.string.fav_toast_undo : R.string.fav_toast_redo);
        Toast t = new Toast(a.getApplicationContext());
        t.setView(v);
        t.setDuration(Toast.LENGTH_SHORT);
        // The toast is placed near the top-right corner, with offsets converted through Ui.px.
        t.setGravity(android.view.Gravity.TOP | android.view.Gravity.END, Ui.px(48f), Ui.px(56f));
        t.show();
    }
}
