/*
 * Turns a Dailymotion video page URL into a playable stream URL. idOf pulls the video id out of
 * the page URL, and resolve fetches the embedded player's metadata JSON for that id and takes the
 * URL of the first "auto" quality. The result is cached per id for four minutes in a map locked on
 * itself. Any failure returns null and is not cached, so the next call tries the network again.
 */
package net.beldario.tv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resuelve la URL de reproducción de un video de Dailymotion vía los
 *  metadatos del reproductor embebido. Resultado cacheado unos minutos antes
 *  de reintentar. */
final class Dailymotion {
    private Dailymotion() {}

    /**
     * The pattern is anchored at both ends, so a query string or an extra path segment after the
     * id makes idOf return null, while ".../video/x8abc12/" yields "x8abc12".
     */
    private static final Pattern ID =
        Pattern.compile("^https?://(?:www\\.)?dailymotion\\.com/video/([a-zA-Z0-9]+)/?$");
    private static final long TTL_MS = 4 * 60 * 1000;
    /**
     * Each value is {url, fetch time in milliseconds as a string}. Entries are overwritten on
     * refresh but never removed.
     */
    private static final Map<String, String[]> CACHE = new HashMap<>();

    /** ID del video si la URL es de Dailymotion, o null. */
    static String idOf(String url) {
        if (url == null) return null;
        Matcher m = ID.matcher(url.trim());
        return m.find() ? m.group(1) : null;
    }

    /** URL de reproducción (calidad "auto") lista para reproducir, o null si no se pudo. */
    static String resolve(String videoId, String referer) {
        // The lock is released before the fetch, so two callers that miss at the same time both
        // fetch, and the later put wins.
        synchronized (CACHE) {
            String[] hit = CACHE.get(videoId);
            if (hit != null && System.currentTimeMillis() - Long.parseLong(hit[1]) < TTL_MS) {
                return hit[0];
            }
        }
        HttpURLConnection conn = null;
        try {
            // A null referer is replaced by the site's home page, which is sent both as the
            // embedder parameter and as the Referer header.
            if (referer == null) referer = "https://www.dailymotion.com/";
            URL api = new URL("https://www.dailymotion.com/player/metadata/video/" + videoId
                + "?embedder=" + URLEncoder.encode(referer, "UTF-8") + "&locale=es");
            conn = (HttpURLConnection) api.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Referer", referer);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            JSONObject json = new JSONObject(sb.toString());
            if (json.has("error")) return null;
            JSONObject q = json.optJSONObject("qualities");
            JSONArray auto = q == null ? null : q.optJSONArray("auto");
            if (auto == null || auto.length() == 0) return null;
            String url = auto.optJSONObject(0).optString("url", null);
            if (url == null || url.isEmpty()) return null;
            synchronized (CACHE) {
                CACHE.put(videoId, new String[]{ url, String.valueOf(System.currentTimeMillis()) });
            }
            return url;
        } catch (Exception ignore) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
