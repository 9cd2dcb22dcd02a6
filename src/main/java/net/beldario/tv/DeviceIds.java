/*
 * Builds the JSON identity sent at login from the Android ID and a MAC address, adding each only
 * when it passes a format check. forLogin calls androidId and then mac. mac tries eth0 before
 * wlan0, reading the address first through NetworkInterface and then from the sysfs address file,
 * and returns the first one that valid accepts. Errors are swallowed throughout, so callers get a
 * possibly partial object or null rather than an exception.
 */
package net.beldario.tv;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * IDs de hardware do aparelho enviados no login: Android ID e MAC, quando disponíveis.
 */
final class DeviceIds {
    private DeviceIds() {
    }

    static JSONObject forLogin(Context ctx) {
        JSONObject o = new JSONObject();
        // If a put throws, the fields added so far are kept and the object is still returned,
        // possibly without "platform".
        try {
            String aid = androidId(ctx);
            if (aid != null) {
                o.put("android_id", aid);
            }
            String mac = mac();
            if (mac != null) {
                o.put("mac", mac);
            }
            o.put("platform", "androidtv");
        } catch (Exception ignored) {
        }
        return o;
    }

    /** Android ID em dígitos hex minúsculos, ou null. Ignora um ID inválido conhecido. */
    static String androidId(Context ctx) {
        try {
            String a = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (a == null) return null;
            a = a.trim().toLowerCase(Locale.US);
            // After trimming and lowercasing, 8 to 32 hex characters pass. For example, " ABCDEF12
            // " becomes "abcdef12" and is accepted.
            if (a.matches("[0-9a-f]{8,32}") && !"9774d56d682e549c".equals(a)) return a; // ID repetido em vários aparelhos
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Endereço MAC (minúsculo, formato aa:bb:cc:dd:ee:ff) de eth0 ou wlan0, ou null se o sistema mascarar. */
    static String mac() {
        // eth0 is tried first, so a wired address wins over Wi-Fi when both are valid.
        for (String iface : new String[]{"eth0", "wlan0"}) {
            String m = null;
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // The loop stops at the first interface with this name even if it has no
                    // 6-byte address; m then stays null and the sysfs file is tried.
                    if (iface.equalsIgnoreCase(ni.getName())) {
                        byte[] b = ni.getHardwareAddress();
                        if (b != null && b.length == 6) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < b.length; i++) {
                                // %02x on a byte prints two unsigned hex digits, so a byte of -1
                                // prints as "ff" and the result reads like "0a:ff:…".
                                sb.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02x", b[i]));
                            }
                            m = sb.toString();
                        }
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            if (m == null) m = macFromSys(iface);
            if (valid(m)) return m;
        }
        return null;
    }

    /**
     * Returns the first line of the kernel's address file, trimmed and lowercased, or null if the
     * file is missing or unreadable.
     */
    private static String macFromSys(String iface) {
        try (BufferedReader r = new BufferedReader(
                new FileReader("/sys/class/net/" + iface + "/address"))) {
            String l = r.readLine();
            return l == null ? null : l.trim().toLowerCase(Locale.US);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Requires exactly six lowercase hex pairs joined by colons and rejects the two fixed
     * addresses listed. Uppercase input never reaches here, because both sources lowercase it.
     */
    private static boolean valid(String m) {
        return m != null && m.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}")
                && !"02:00:00:00:00:00".equals(m) && !"00:00:00:00:00:00".equals(m);
    }
}
