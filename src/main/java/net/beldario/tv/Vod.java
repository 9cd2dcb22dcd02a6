/*
 * Turns a JSON title record into a `Vod` with final fields and builds its display text. `from`
 * prefers the Spanish title and overview, maps empty or literal "null" strings to null or a
 * fallback, and skips blank genres. The caller's `contentType` decides the movie or series
 * wording. `yearLabel` and `metaLine` format the year and summary line, and the image methods pass
 * the stored paths to `Tmdb`.
 */
package net.beldario.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modelo de un título VOD (película o serie), normalizado para la UI.
 * El {@link #contentType} lo fija quien llama, no el payload.
 */
public final class Vod {

    public static final String TYPE_MOVIE  = "movie";
    public static final String TYPE_SERIES = "series";

    /**
     * Matches a standalone four-digit year starting with 19 or 20, so "Estreno 1998" yields
     * "1998".
     */
    private static final Pattern YEAR = Pattern.compile("\\b(19|20)\\d{2}\\b");

    public final String contentType;
    public final long   id;
    public final long   tmdbId;
    public final String title;
    public final String overview;
    public final String poster;
    public final String backdrop;
    public final String releaseDate;
    public final String firstAirDate;
    public final double rating;
    public final String mediaType;
    public final List<String> genres;
    public final boolean audioEs;

    private Vod(String contentType, long id, long tmdbId, String title,
                String overview, String poster, String backdrop,
                String releaseDate, String firstAirDate, double rating,
                String mediaType, List<String> genres, boolean audioEs) {
        this.contentType = contentType;
        this.id = id;
        this.tmdbId = tmdbId;
        this.title = title;
        this.overview = overview;
        this.poster = poster;
        this.backdrop = backdrop;
        this.releaseDate = releaseDate;
        this.firstAirDate = firstAirDate;
        this.rating = rating;
        this.mediaType = mediaType;
        this.genres = genres;
        this.audioEs = audioEs;
    }

    /** Construye un {@code Vod} desde un objeto JSON. */
    public static Vod from(JSONObject r, String contentType) {
        if (r == null) return null;
        List<String> gen = new ArrayList<>();
        JSONArray ga = r.optJSONArray("genres");
        if (ga != null) {
            for (int i = 0; i < ga.length(); i++) {
                // Entries that are missing or empty are skipped, so `genres` holds only non-empty
                // strings.
                String g = ga.optString(i, null);
                if (g != null && !g.isEmpty()) gen.add(g);
            }
        }
        // Preferimos el título en español (title_es); si falta, el original.
        String title = r.optString("title_es", null);
        // A Spanish title that is blank, only spaces or the literal text "null" falls back to
        // `title`.
        if (title == null || title.trim().isEmpty() || "null".equals(title)) {
            title = r.optString("title", null);
        }
        // The fallback title is only checked for empty or "null", not trimmed, so a title of only
        // spaces is kept.
        if (title == null || title.isEmpty() || "null".equals(title)) {
            // Any `contentType` other than `TYPE_MOVIE` gets the series label.
            title = TYPE_MOVIE.equals(contentType) ? "Película" : "Serie";
        }
        return new Vod(
                contentType,
                r.optLong("id", 0),
                r.optLong("tmdb_id", 0),
                title,
                spanishOr(r, "overview_es", "overview"),
                emptyToNull(r.optString("poster", null)),
                emptyToNull(r.optString("backdrop", null)),
                emptyToNull(r.optString("release_date", null)),
                emptyToNull(r.optString("first_air_date", null)),
                r.optDouble("rating", 0.0),
                emptyToNull(r.optString("media_type", null)),
                gen,
                r.optBoolean("audio_es", false)
        );
    }

    /** Devuelve el campo español si existe y no está vacío; si no, el original. */
    private static String spanishOr(JSONObject r, String esKey, String fallbackKey) {
        String es = r.optString(esKey, "");
        // As with the title, a blank or literal "null" Spanish value falls back to the original
        // key.
        if (es == null || es.trim().isEmpty() || "null".equals(es)) {
            es = r.optString(fallbackKey, "");
        }
        // A literal "null" from the fallback becomes "", so a missing overview shows as empty
        // text.
        return "null".equals(es) ? "" : es;
    }

    private static String emptyToNull(String s) {
        return (s == null || s.isEmpty() || "null".equals(s)) ? null : s;
    }

    /** Extrae el año (YYYY) de una fecha ISO (2023-06-12) o de un prefijo. */
    public static String yearOf(String date) {
        if (date == null || date.isEmpty()) return "";
        // A string that starts with a digit and has at least four characters keeps its first four,
        // so "2023-06-12" gives "2023"; any other string is searched with `YEAR`.
        if (date.length() >= 4 && Character.isDigit(date.charAt(0))) {
            return date.substring(0, 4);
        }
        Matcher m = YEAR.matcher(date);
        return m.find() ? m.group() : "";
    }

    /** Año de la release (película) o first_air_date (serie), o "". */
    public String yearLabel() {
        // The release date takes precedence when both dates are set; if both are null, `yearOf`
        // returns "".
        String d = (releaseDate != null) ? releaseDate : firstAirDate;
        return yearOf(d);
    }

    /** Metadatos legibles: "Película · 2024 · 7.6". */
    public String metaLine() {
        String year = yearLabel();
        StringBuilder sb = new StringBuilder();
        if (TYPE_MOVIE.equals(contentType)) {
            sb.append("Película");
        } else {
            // Any type other than movie is labeled by `mediaType`: "anime" shows "Anime", and
            // anything else shows "Serie".
            sb.append("anime".equals(mediaType) ? "Anime" : "Serie");
        }
        if (!year.isEmpty()) sb.append(" · ").append(year);
        // A rating of zero or less is left out, and `Locale.US` forces a dot, so an anime from
        // 2019 with no rating shows "Anime · 2019".
        if (rating > 0) sb.append(" · ").append(String.format(Locale.US, "%.1f", rating));
        return sb.toString();
    }

    public String posterUrl()   { return Tmdb.posterUrl(poster); }
    public String backdropUrl() { return Tmdb.backdropUrl(backdrop); }
    public String stillUrl(String still) { return Tmdb.stillUrl(still); }
}
