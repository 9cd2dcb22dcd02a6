package net.beldario.tv;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Preferencia de idioma de audio: SIEMPRE español, y ante varios idiomas de
 * audio se elige entre TODAS las pistas del archivo (ExoPlayer expone cada
 * pista de audio como un grupo de tracks aparte, aunque sea un solo archivo).
 */
public final class AudioPrefs {

    private AudioPrefs() {}

    /**
     * Orden de preferencia desde español de latinoamérica para abajo
     * (es-419 → es-MX → es → es-ES → spa). Las pistas pueden usar códigos
     * ISO-639-1 (es), ISO-639-2 (spa) o con sufijo de país (es-MX), por eso
     * se listan varias formas. ExoPlayer elige la mejor coincidencia de esta
     * lista por orden.
     */
    public static final String[] SPANISH_PRIORITY = {"es-419", "es-MX", "es", "es-ES", "spa"};

    /**
     * True si el código de idioma es español de latinoamérica específicamente
     * (es-419, es-MX, es-AR, es-CL, es-CO, es-PE) — más estricto que {@link #isSpanish}.
     */
    public static boolean isLatinAmerican(String lang) {
        if (lang == null) return false;
        String l = lang.toLowerCase(Locale.US).trim();
        // These are exact matches only. Other region codes such as es-ES count as Spanish but not
        // as Latin American.
        return l.equals("es-419") || l.equals("es-mx") || l.equals("es-ar")
                || l.equals("es-cl") || l.equals("es-co") || l.equals("es-pe");
    }

    /** True si el código de idioma corresponde a español (es, es-MX, spa…). */
    public static boolean isSpanish(String lang) {
        if (lang == null) return false;
        String l = lang.toLowerCase(Locale.US).trim();
        return l.equals("es") || l.equals("spa") || l.startsWith("es-");
    }

    /** Pide al motor priorizar español de latinoamérica (es-419…), cualquier audio en su defecto. */
    public static void preferSpanish(ExoPlayer player) {
        if (player == null) return;
        try {
            // Only the audio language list changes, and buildUpon carries the other selection
            // parameters over.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setPreferredAudioLanguages(SPANISH_PRIORITY)
                    .build());
        } catch (Exception ignored) {}
    }

    /** Idiomas de audio disponibles (ej. "es", "en", o etiqueta si falta idioma). */
    public static List<String> audioLanguages(ExoPlayer player) {
        List<String> langs = new ArrayList<>();
        if (player == null) return langs;
        try {
            Tracks tracks = player.getCurrentTracks();
            for (Tracks.Group g : tracks.getGroups()) {
                if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
                for (int i = 0; i < g.length; i++) {
                    Format f = g.getTrackFormat(i);
                    String l = f.language;
                    // Tracks without a language are listed by label. A value seen in several
                    // groups is kept once, in first-seen order.
                    if (l == null || l.isEmpty()) l = f.label;
                    if (l != null && !l.isEmpty() && !langs.contains(l)) langs.add(l);
                }
            }
        } catch (Exception ignored) {}
        return langs;
    }

    /** True si algún grupo de audio tiene más de una pista. */
    public static boolean hasMultipleAudio(ExoPlayer player) {
        if (player == null) return false;
        try {
            for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
                // This counts tracks within one group only, so two single-track audio groups
                // return false.
                if (g.getType() == C.TRACK_TYPE_AUDIO && g.length > 1) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Cicla al SIGUIENTE idioma de audio disponible y lo aplica (el usuario
     * elige entre todas las pistas). Devuelve el idioma activo resultante.
     */
    public static String cycleAudio(ExoPlayer player, String current) {
        List<String> langs = audioLanguages(player);
        // With fewer than two languages nothing is applied and current is returned unchanged.
        if (langs.size() < 2) return current;
        // If current is not in the list, indexOf gives -1 and the first language is chosen. For
        // example, with [es, en] and current "en": (1+1)%2 = 0, so "es".
        int idx = langs.indexOf(current);
        String next = langs.get((idx + 1) % langs.size());
        try {
            // This replaces the Spanish priority list with the single chosen language until
            // preferSpanish runs again.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setPreferredAudioLanguages(next)
                    .build());
        } catch (Exception ignored) {}
        return next;
    }
}
