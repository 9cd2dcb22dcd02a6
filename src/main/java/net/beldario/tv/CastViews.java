package net.beldario.tv;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shared reel cast-card helpers: round photo, name, role and an initial letter
 * shown until the {@code w185} portrait has loaded.
 */
final class CastViews {

    private CastViews() { }

    /**
     * The literal text "null" also counts as blank, the same rule Channel applies when parsing.
     */
    static boolean isBlank(String s) {
        return s == null || s.isEmpty() || "null".equals(s);
    }

    /**
     * The oval is recomputed from the view's current size on each outline request, so it follows
     * later layout changes. Without setClipToOutline the image would still draw square.
     */
    static void makeRound(ImageView iv) {
        iv.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        iv.setClipToOutline(true);
    }

    /**
     * Binds one cast card: name, role, round poster.
     */
    static void bind(View root, String name, String character, String photoPath) {
        final ImageView photo = root.findViewById(R.id.cast_photo);
        final TextView letter = root.findViewById(R.id.cast_letter);
        TextView nameV = root.findViewById(R.id.cast_name);
        TextView roleV = root.findViewById(R.id.cast_role);
        makeRound(photo);
        nameV.setText(name);
        // GONE rather than INVISIBLE, so an empty role takes no space under the name.
        if (character == null || character.isEmpty()) {
            roleV.setVisibility(View.GONE);
        } else {
            roleV.setText(character);
            roleV.setVisibility(View.VISIBLE);
        }
        // A null or empty name shows "?"; otherwise the first character, upper-cased in the device
        // locale.
        letter.setText(name == null || name.isEmpty() ? "?"
                : name.substring(0, 1).toUpperCase(Locale.getDefault()));
        letter.setVisibility(View.VISIBLE);
        // This must come before the load starts, so a reused card never shows the previous
        // portrait while the new one is fetched.
        photo.setImageDrawable(null); // clear any recycled photo
        String url = Tmdb.tmdbUrl(photoPath, "w185");
        // The letter shows until the load callback hides it; with no URL nothing is loaded.
        if (url != null) ImageLoader.get().load(photo, url, () -> letter.setVisibility(View.GONE));

        // The focused card scales to 108% over 120 ms. Each bind replaces the previous listener.
        root.setOnFocusChangeListener((v, f) ->
                v.animate().scaleX(f ? 1.08f : 1f).scaleY(f ? 1.08f : 1f).setDuration(120).start());
    }
}
