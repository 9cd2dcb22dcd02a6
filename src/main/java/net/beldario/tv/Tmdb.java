package net.beldario.tv;

/** URLs de imágenes de TMDB a partir de las rutas relativas que da el backend. */
public final class Tmdb {

    private static final String IMAGE_BASE = "https://image.tmdb.org/t/p/";

    private Tmdb() {}

    public static String posterUrl(String path) { return tmdbUrl(path, "w342"); }
    public static String backdropUrl(String path) { return tmdbUrl(path, "w1280"); }
    public static String stillUrl(String path) { return tmdbUrl(path, "w300"); }

    /**
     * Blank, null and the literal "null" give null, so callers skip the image. Absolute URLs pass
     * through unchanged.
     */
    public static String tmdbUrl(String path, String size) {
        if (path == null || path.isEmpty() || "null".equals(path)) return null;
        if (path.startsWith("http")) return path;
        return IMAGE_BASE + size + (path.startsWith("/") ? path : "/" + path);
    }
}
