/*
 * Turns a stored avatar string of the form "art:colour" into an art drawable on a rounded coloured
 * background. parse is the single normalising step: it maps the legacy "avatar_01".."avatar_12"
 * values through OLD and falls back to "p1" and "rojo" for anything unknown. Because of that
 * fallback, COLORS.get and artRes always get valid keys in apply and drawable. apply styles an
 * existing ImageView, make wraps apply in a new view, and drawable returns the same look as one
 * LayerDrawable.
 */
package net.beldario.tv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Avatares de perfil: ilustración sobre un FONDO DE COLOR elegido. Se
 * guardan como "arte:color" (p.ej. "p2:morado"); los perfiles antiguos con
 * "avatar_01".."avatar_12" se mapean a un arte y un color compatibles.
 */
final class Avatars {
    private Avatars() {}

    /**
     * LinkedHashMap keeps insertion order, so iterating it yields the colours in the order listed;
     * the values are opaque ARGB.
     */
    static final Map<String, Integer> COLORS = new LinkedHashMap<>();
    static {
        COLORS.put("rojo", 0xFFE50914);
        COLORS.put("naranja", 0xFFF2862E);
        COLORS.put("amarillo", 0xFFF5C518);
        COLORS.put("verde", 0xFF1FA463);
        COLORS.put("turquesa", 0xFF14B8A6);
        COLORS.put("azul", 0xFF2563EB);
        COLORS.put("morado", 0xFF7C3AED);
        COLORS.put("rosado", 0xFFEC4899);
        COLORS.put("gris", 0xFF475569);
    }

    /** Categorías con sus artes. */
    static final String[][] THEMES = {
            {"Personas", "p1", "p2", "p3", "p4", "p5", "p6"},
            {"Animales", "a1", "a2", "a3", "a4", "a5", "a6"},
            {"Deportes", "d1", "d2", "d3", "d4"},
            {"Niños", "k1", "k2", "k3", "k4"},
    };

    /**
     * Indexed by the legacy number minus one, e.g. "avatar_03" → OLD[2] = "p4:morado"; its 12
     * entries match the 01–12 range accepted by the regex.
     */
    private static final String[] OLD = {
            "p1:rojo", "p2:naranja", "p4:morado", "a1:azul", "a2:verde", "a3:gris",
            "d1:verde", "d2:turquesa", "k1:rosado", "k2:azul", "k3:rojo", "k4:naranja",
    };

    static String[] parse(String stored) {
        if (stored == null) stored = "";
        // Only exactly 01–12 match; "avatar_13" or "avatar_1" pass through unchanged and end up as
        // the defaults.
        if (stored.matches("avatar_(0[1-9]|1[0-2])")) {
            stored = OLD[Integer.parseInt(stored.substring(7)) - 1];
        }
        // "p2:morado" → ["p2","morado"]; "a3" alone keeps a3 with "rojo"; an empty or unknown
        // string gives ["p1","rojo"]. Parts beyond the second are ignored.
        String[] parts = stored.split(":");
        String art = (parts.length > 0 && artRes(parts[0]) != 0) ? parts[0] : "p1";
        String color = (parts.length > 1 && COLORS.containsKey(parts[1])) ? parts[1] : "rojo";
        return new String[]{art, color};
    }

    /**
     * 0 means an unknown key, and parse uses this as its validity test; parse never passes null,
     * since split always yields non-null parts.
     */
    static int artRes(String key) {
        switch (key) {
            case "p1": return R.drawable.av_p1;
            case "p2": return R.drawable.av_p2;
            case "p3": return R.drawable.av_p3;
            case "p4": return R.drawable.av_p4;
            case "p5": return R.drawable.av_p5;
            case "p6": return R.drawable.av_p6;
            case "a1": return R.drawable.av_a1;
            case "a2": return R.drawable.av_a2;
            case "a3": return R.drawable.av_a3;
            case "a4": return R.drawable.av_a4;
            case "a5": return R.drawable.av_a5;
            case "a6": return R.drawable.av_a6;
            case "d1": return R.drawable.av_d1;
            case "d2": return R.drawable.av_d2;
            case "d3": return R.drawable.av_d3;
            case "d4": return R.drawable.av_d4;
            case "k1": return R.drawable.av_k1;
            case "k2": return R.drawable.av_k2;
            case "k3": return R.drawable.av_k3;
            case "k4": return R.drawable.av_k4;
            default: return 0;
        }
    }

    /** Aplica el avatar a un ImageView: fondo de color redondeado + arte. */
    static void apply(ImageView iv, String stored, int px) {
        String[] ac = parse(stored);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLORS.get(ac[1]));
        // The corner radius is 14% of px, e.g. px = 100 gives 14, while drawable() uses 22%.
        bg.setCornerRadius(px * 0.14f);
        iv.setBackground(bg);
        iv.setImageResource(artRes(ac[0]));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The clip follows the outline of the rounded GradientDrawable background, so the art is
        // cut to the same corners.
        iv.setClipToOutline(true);
    }

    /** Fondo de color redondeado con el arte encima, como un solo Drawable. */
    static Drawable drawable(Context c, String stored, int px) {
        String[] ac = parse(stored);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLORS.get(ac[1]));
        bg.setCornerRadius(px * 0.22f);
        // The null theme argument loads the drawable without theme attributes, and the art is
        // layered above the colour.
        Drawable art = c.getResources().getDrawable(artRes(ac[0]), null);
        return new LayerDrawable(new Drawable[]{bg, art});
    }

    /** Construye una vista ya armada (para grillas y botones). */
    static ImageView make(Context c, String stored, int px) {
        // px only sets the corner radius; the view's size is left to the caller's layout params.
        ImageView iv = new ImageView(c);
        apply(iv, stored, px);
        return iv;
    }
}
