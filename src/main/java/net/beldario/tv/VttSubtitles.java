/*
 * Downloads a WebVTT file, turns its cues into parallel arrays of start time, end time and text,
 * and answers which text is showing at a playback position. fetch reads the body under a size cap
 * and passes it to parse, which converts cue times with toMs; at then searches the arrays. Any
 * exception while downloading or parsing, and a file with no usable cue, gives null instead of an
 * object.
 */
package net.beldario.tv;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VttSubtitles — subtítulos WebVTT sin dependencias: baja el .vtt, lo
 * parsea y mapea posición -> línea por búsqueda binaria.
 */
public final class VttSubtitles {

    private static final String TAG = "APP-SUBS";
    /**
     * The cap is checked after each chunk, so up to one 16 KiB chunk past it is buffered before
     * the download is abandoned.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024; // tope de seguridad

    /** "00:01:23.450" / "01:23.450" -> el cue time ("." o "," de milisegundos). */
    private static final Pattern TIMING = Pattern.compile(
            "((?:\\d+:)?\\d{1,2}:\\d{2}[.,]\\d{1,3})\\s*-->\\s*"
                    + "((?:\\d+:)?\\d{1,2}:\\d{2}[.,]\\d{1,3})");

    /**
     * Indexed by cue in file order; the binary search in at needs starts in ascending order, which
     * holds when the file lists cues that way.
     */
    private final long[] starts;
    private final long[] ends;
    private final String[] texts;

    private VttSubtitles(List<long[]> times, List<String> lines) {
        starts = new long[times.size()];
        ends = new long[times.size()];
        texts = new String[times.size()];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = times.get(i)[0];
            ends[i] = times.get(i)[1];
            texts[i] = lines.get(i);
        }
    }

    public int size() {
        return texts.length;
    }

    /** Línea vigente para posMs, o null (fuera de cue). */
    public String at(long posMs) {
        // último cue que arranca <= posMs; desde ahí se retrocede unos pocos
        // por si el último ya venció y uno anterior sigue vigente.
        int lo = 0;
        // Example: cues [0,2000), [1000,5000) and [3000,4000) at 4500 ms: the search lands on the
        // third cue, which has ended, and the backward scan finds the second one still running and
        // returns its text.
        int hi = starts.length - 1;
        int idx = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (starts[mid] <= posMs) {
                idx = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        // Looks back over at most four cues ending at idx; an idx of -1, when posMs is before
        // every start, skips the loop.
        for (int i = idx; i >= 0 && i > idx - 4; i--) {
            if (posMs >= starts[i] && posMs < ends[i]) {
                return texts[i];
            }
        }
        return null;
    }

    /**
     * Baja y parsea el .vtt. null ante cualquier falla (red, tamaño,
     * vacío): un error acá no puede tumbar el playback.
     */
    public static VttSubtitles fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8_000);
            conn.setReadTimeout(15_000);
            // Any status other than 200, redirects included, gives null.
            if (conn.getResponseCode() != 200) {
                Log.w(TAG, "HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
                if (buf.size() > MAX_BYTES) {
                    return null;
                }
            }
            VttSubtitles subs = parse(buf.toString("UTF-8"));
            return subs.size() > 0 ? subs : null;
        } catch (Exception e) {
            Log.w(TAG, "no se pudo bajar: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static VttSubtitles parse(String body) {
        List<long[]> times = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        String normalized = body.replace("\r\n", "\n").replace('\r', '\n');
        // Blocks are separated by one or more blank lines once all line endings have become "\n".
        for (String block : normalized.split("\n{2,}")) {
            String[] bl = block.split("\n");
            Matcher timing = null;
            int offset = -1;
            // The first line holding a timing is used, so a cue identifier above it is ignored and
            // only the lines after it become text.
            for (int i = 0; i < bl.length; i++) {
                Matcher m = TIMING.matcher(bl[i]);
                if (m.find()) {
                    timing = m;
                    offset = i;
                    break;
                }
            }
            if (offset < 0) {
                continue; // cabecera WEBVTT, NOTE/STYLE o cue sin tiempos
            }
            StringBuilder sb = new StringBuilder();
            for (int i = offset + 1; i < bl.length; i++) {
                // los tags de estilo (<i>, <c.colorX>…) no se pintan.
                String texto = bl[i].replaceAll("<[^>]+>", "").trim();
                if (texto.isEmpty()) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append(texto);
            }
            // A timed block whose text is all empty or tags is skipped, which keeps the time and
            // text lists the same length.
            if (sb.length() == 0) continue;
            times.add(new long[]{toMs(timing.group(1)), toMs(timing.group(2))});
            lines.add(sb.toString());
        }
        return new VttSubtitles(times, lines);
    }

    /**
     * Example: "01:23.45" splits into ["01", "23.45"], so h is 0, m 1, whole seconds 23 and the
     * fraction "4500" cut to 450, giving 23450 ms plus 60000 for the minute, 83450 ms in all.
     */
    static long toMs(String t) {
        String[] hms = t.replace(',', '.').split(":");
        long h = 0, m, sMs;
        String[] sp;
        if (hms.length == 3) {
            h = Long.parseLong(hms[0]);
            m = Long.parseLong(hms[1]);
            sp = hms[2].split("\\.");
        } else {
            m = Long.parseLong(hms[0]);
            sp = hms[1].split("\\.");
        }
        long ent = Long.parseLong(sp[0]);
        // fracción a milisegundos: "45" -> 450, "450" -> 450, "4456" -> 445.
        String frac = sp.length > 1 ? sp[1] + "00" : "000";
        sMs = ent * 1000 + Long.parseLong(frac.substring(0, 3));
        return ((h * 60 + m) * 60) * 1000 + sMs;
    }
}
