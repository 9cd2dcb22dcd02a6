package net.beldario.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * Tema de KIDS: fondo degradado, tipografía Fredoka Bold y chips/pastillas
 * en amarillo con halo de foco blanco (compatible con el mando).
 */
final class KidsTheme {

    /**
     * Also used as the focus ring colour on kids cards.
     */
    static final int YELLOW = 0xFFFDE047;
    static final int INK = 0xFF1E1B4B; // texto sobre amarillo
    private static final int PILL_BG = 0x24FFFFFF;
    private static final int PILL_LINE = 0x40FFFFFF;

    // Si la fuente no se puede cargar, se usa Typeface.DEFAULT_BOLD.
    private static Typeface fredoka;

    private KidsTheme() { }

    static Drawable background() {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1E1B4B, 0xFF0C4A6E, 0xFF064E3B});
    }

    static Typeface font(Context c) {
        if (fredoka == null) {
            try {
                // createFromAsset throws a RuntimeException when the asset is missing or
                // unreadable.
                fredoka = Typeface.createFromAsset(c.getAssets(), "fonts/Fredoka-Bold.ttf");
            } catch (RuntimeException e) {
                fredoka = Typeface.DEFAULT_BOLD;
            }
        }
        return fredoka;
    }

    /** Pastilla/chip de selección. {@code selected} = relleno amarillo. */
    static TextView pill(Context c, String label, boolean selected) {
        TextView t = new TextView(c);
        t.setText(label);
        t.setTextSize(Ui.sp(22));
        t.setTypeface(font(c));
        t.setPadding(Ui.px(34), Ui.px(16), Ui.px(34), Ui.px(16));
        t.setFocusable(true);
        t.setClickable(true);
        paint(t, selected, false);
        // selected is fixed when the pill is created; focus changes only the stroke. To show a new
        // selection, rebuild the pill.
        t.setOnFocusChangeListener((v, f) -> paint(t, selected, f));
        return t;
    }

    private static void paint(TextView t, boolean selected, boolean focused) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(Ui.px(999));
        d.setColor(selected ? YELLOW : PILL_BG);
        int stroke = Ui.px(focused ? 5 : 2);
        // A focused pill gets a thicker white ring whether or not it is selected.
        int line = focused ? 0xFFFFFFFF : (selected ? YELLOW : PILL_LINE);
        d.setStroke(stroke, line);
        t.setBackground(d);
        t.setTextColor(selected ? INK : 0xFFFFFFFF);
    }
}
