/*
 * Converts ISO-8601 timestamps to epoch milliseconds and formats them as hours and minutes.
 * parse() strips a trailing Z or a numeric offset, trims or pads the fraction to three digits,
 * reads the rest as UTC and then subtracts the offset. Null, empty or unparseable input gives 0,
 * and both formatters return "" for any value of 0 or less.
 */
package net.beldario.tv;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Parses ISO-8601 guide timestamps ("…Z" or "…±HH:mm") to epoch millis; handles fractional seconds. */
public final class Iso {
    private Iso() {}

    public static long parse(String s) {
        if (s == null || s.isEmpty()) return 0;
        s = s.trim();
        long offsetMs = 0;
        if (s.endsWith("Z") || s.endsWith("z")) {
            s = s.substring(0, s.length() - 1);
        } else {
            // Stops above index 10, so the hyphens in the yyyy-MM-dd date part are never read as
            // an offset sign.
            for (int i = s.length() - 1; i > 10; i--) {
                char c = s.charAt(i);
                if (c == '+' || c == '-') {
                    // For "…T20:00:00-04:00" the offset is -14,400,000 ms; subtracting it adds
                    // four hours, giving 00:00 UTC on the next day.
                    offsetMs = offset(s.substring(i));
                    s = s.substring(0, i);
                    break;
                }
            }
        }
        boolean hasMs = s.contains(".");
        // The fraction is cut or padded to milliseconds: ".123456" reads as 123 ms, ".5" as 500.
        if (hasMs) s = (s + "00").substring(0, s.indexOf('.') + 4);
        SimpleDateFormat f = new SimpleDateFormat(
                hasMs ? "yyyy-MM-dd'T'HH:mm:ss.SSS" : "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(s).getTime() - offsetMs;
        } catch (Exception e) {
            return 0;
        }
    }

    private static long offset(String tz) {
        try {
            int sign = tz.charAt(0) == '-' ? -1 : 1;
            String[] hm = tz.substring(1).split(":");
            int h = Integer.parseInt(hm[0]);
            // Minutes are optional, so "+05" means five hours; a malformed offset falls back to 0.
            int m = hm.length > 1 ? Integer.parseInt(hm[1]) : 0;
            return sign * (h * 3_600_000L + m * 60_000L);
        } catch (Exception e) { return 0; }
    }

    public static String hhmm(long millis) {
        // Values of 0 or less, including parse failures, mean no known time.
        if (millis <= 0) return "";
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /** Guide times shown in the Santo Domingo time zone regardless of the device's zone. */
    public static String hhmmDo(long millis) {
        if (millis <= 0) return "";
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", new Locale("es", "DO"));
        f.setTimeZone(TimeZone.getTimeZone("America/Santo_Domingo"));
        return f.format(new Date(millis));
    }
}
