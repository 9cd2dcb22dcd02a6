package net.beldario.tv;

/** Bloqueo de pop-ups y pop-unders para el navegador interno. Las listas
 *  ({@link #tlds} / {@link #hosts} / {@link #allow}) se pueden sobrescribir en
 *  caliente con {@link #update(org.json.JSONObject)}. Filtra por host/TLD (no
 *  por ruta) y nunca bloquea recursos de medios (HLS/DASH/vídeo/imágenes). */
public final class AdBlock {
    private AdBlock() {}

    /** TLDs de bajo coste casi siempre ligados a pop-ups / pop-unders. */
    private static final String[] DEFAULT_TLDS = {
        "cfd","qpon","rest","sbs","icu","cyou","click","quest","autos","lol",
        "monster","bond","buzz","boats","hair","beauty","makeup","skin","mom",
    };

    /** Redes y dominios típicos de anuncios/tracking/pop (cazan subdominios). */
    private static final String[] DEFAULT_HOSTS = {
        "doubleclick.net","googlesyndication.com","googleadservices.com","adnxs.com",
        "popads.net","popcash.net","propellerads.com","propellerclick.com",
        "onclickads.net","onclicka.com","adsterra.com","highperformanceformat.com",
        "profitableratecpm.com","effectivegatecpm.com","exoclick.com","exosrv.com",
        "juicyads.com","trafficjunky.com","hilltopads.net","clickadu.com",
        "monetag.com","adskeeper.com","mgid.com","taboola.com","outbrain.com",
        "adform.net","smartadserver.com","criteo.com","pubmatic.com",
        "rubiconproject.com","casalemedia.com","yieldmo.com","media.net",
        "adsafeprotected.com","quantserve.com","scorecardresearch.com",
        "bidvertiser.com","adcash.com","richads.com","trafficstars.com",
        "tsyndicate.com","a-ads.com","ad-maven.com","admaven.com","adtng.com",
        "adtelligent.com","pushame.com","pushwoosh.com","roadster24.com",
    };

    /** Excepciones: dominios que JAMÁS se bloquean. */
    private static final String[] DEFAULT_ALLOW = {
        "beldario.net",
    };

    /**
     * Case-insensitive match on the path's extension. A listed host still loads media, images and
     * fonts, so "/x/live.M3U8" passes.
     */
    private static final java.util.regex.Pattern MEDIA_RE = java.util.regex.Pattern.compile(
        "\\.(m3u8|m3u|mpd|mp4|m4s|m4v|ts|webm|mkv|mp3|aac|vtt|srt|jpe?g|png|webp|gif|svg|ico|woff2?|ttf)(\\?.*)?$",
        java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * The sets are unmodifiable and are only replaced whole, never changed in place. volatile lets
     * a swap made by update() be seen by reader threads.
     */
    private static volatile java.util.Set<String> tlds = toSet(DEFAULT_TLDS);
    private static volatile java.util.Set<String> hosts = toSet(DEFAULT_HOSTS);
    private static volatile java.util.Set<String> allow = toSet(DEFAULT_ALLOW);

    private static java.util.Set<String> toSet(String[] values) {
        java.util.Set<String> s = new java.util.HashSet<>();
        // Lowercased with Locale.US so entries compare against the lowercased host whatever the
        // device locale. Null and empty entries are dropped.
        for (String v : values) if (v != null && !v.isEmpty()) s.add(v.toLowerCase(java.util.Locale.US));
        return java.util.Collections.unmodifiableSet(s);
    }

    private static java.util.Set<String> fromJson(org.json.JSONArray a) {
        if (a == null) return null;
        java.util.Set<String> s = new java.util.HashSet<>();
        for (int i = 0; i < a.length(); i++) {
            // A leading dot is stripped, so ".sbs" and "sbs" are the same entry. Entries that end
            // up empty are skipped. The method returns null only when the key is absent.
            String v = a.optString(i, "").trim().toLowerCase(java.util.Locale.US);
            if (v.startsWith(".")) v = v.substring(1);
            if (!v.isEmpty()) s.add(v);
        }
        return java.util.Collections.unmodifiableSet(s);
    }

    /** Reemplaza las listas con las de la config recibida. Las claves ausentes
     *  (y, para tlds/hosts, las vacías) conservan el valor actual; el dominio
     *  propio se fuerza siempre en la lista de excepción. */
    public static void update(org.json.JSONObject config) {
        if (config == null) return;
        java.util.Set<String> t = fromJson(config.optJSONArray("tlds"));
        java.util.Set<String> h = fromJson(config.optJSONArray("hosts"));
        java.util.Set<String> a = fromJson(config.optJSONArray("allow"));
        // An empty tlds or hosts list is ignored. An empty allow list is not ignored: it leaves
        // only the own domain.
        if (t != null && !t.isEmpty()) tlds = t;
        if (h != null && !h.isEmpty()) hosts = h;
        if (a != null) {
            java.util.Set<String> merged = new java.util.HashSet<>(a);
            merged.add("beldario.net");
            allow = java.util.Collections.unmodifiableSet(merged);
        }
    }

    private static boolean endsWithAny(String host, java.util.Set<String> domains) {
        for (String d : domains) {
            // Matches only at a label boundary: "ads.doubleclick.net" matches "doubleclick.net",
            // but "xdoubleclick.net" does not.
            if (host.equals(d) || host.endsWith("." + d)) return true;
        }
        return false;
    }

    /** Motivo del bloqueo ("host" o "tld") o {@code null} si debe cargarse. */
    public static String reason(android.net.Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (scheme == null) return null;
        scheme = scheme.toLowerCase(java.util.Locale.US);
        if (!"http".equals(scheme) && !"https".equals(scheme)) return null;
        String host = uri.getHost();
        if (host == null || host.isEmpty()) return null;
        host = host.toLowerCase(java.util.Locale.US);

        // The order matters: allow list first, then media paths, then hosts, then TLD. Allowed
        // domains and media files load even when a host or TLD rule would match.
        if (endsWithAny(host, allow)) return null;     // nunca bloquear
        String path = uri.getPath();
        if (path != null && MEDIA_RE.matcher(path).find()) return null;  // no tocar medios

        if (endsWithAny(host, hosts)) return "host";
        int dot = host.lastIndexOf('.');
        // The TLD is the text after the last dot. The bounds skip hosts that start or end with a
        // dot. For example, "a.example.sbs" gives "sbs" and returns "tld".
        if (dot > 0 && dot < host.length() - 1 && tlds.contains(host.substring(dot + 1))) return "tld";
        return null;
    }

    /** ¿Este URI es un pop-up / script a bloquear? */
    public static boolean shouldBlock(android.net.Uri uri) {
        return reason(uri) != null;
    }

    /** Respuesta vacía para devolver al WebView cuando bloqueamos. */
    public static android.webkit.WebResourceResponse empty() {
        // A zero-length body ends the request at once, with no network access.
        return new android.webkit.WebResourceResponse(
            "text/plain", "utf-8", new java.io.ByteArrayInputStream(new byte[0]));
    }
}
