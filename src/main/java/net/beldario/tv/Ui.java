package net.beldario.tv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

/**
 * Medidas de diseño: las pantallas se diseñan sobre una rejilla de 1920×1080 y
 * px() las lleva a píxeles reales del televisor.
 */
public final class Ui {

    private static float scale = -1f;
    private static float scaledDensity = 1f;
    private static Typeface bebas;

    private Ui() {}

    /** Reads the screen size; px() falls back to the system metrics until this runs. */
    public static void init(Context c) {
        measure(c.getResources().getDisplayMetrics());
    }

    private static void measure(DisplayMetrics dm) {
        int w = Math.max(dm.widthPixels, dm.heightPixels);
        scale = w > 0 ? w / 1920f : 1f;
        scaledDensity = dm.scaledDensity > 0 ? dm.scaledDensity : 1f;
    }

    /** Design pixels (1920 wide) to real pixels. */
    public static int px(float v) {
        if (scale < 0) measure(Resources.getSystem().getDisplayMetrics());
        return Math.round(v * scale);
    }

    /** Text size for setTextSize(float), drawn about px(v) pixels tall. */
    public static float sp(float v) {
        return px(v) / scaledDensity;
    }

    public static Typeface bebas(Context c) {
        if (bebas == null) {
            try {
                bebas = Typeface.createFromAsset(c.getAssets(), "fonts/BebasNeue-Regular.ttf");
            } catch (RuntimeException e) {
                bebas = Typeface.DEFAULT_BOLD;
            }
        }
        return bebas;
    }
}
