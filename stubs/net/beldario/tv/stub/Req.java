/*
 * Part of the stand-in for the app's own backend (StubServer): one parsed request (method, decoded
 * path segments, query, JSON body, headers) and the path matching the route classes use.
 */
package net.beldario.tv.stub;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Req {
    final String method, path, line;
    final String[] seg;
    final Map<String, String> q = new HashMap<>();
    /** The JSON body, {} when empty, null when it is not a JSON object. */
    final JSONObject body;
    private final HttpExchange ex;
    private final List<String> args = new ArrayList<>();

    Req(HttpExchange ex, byte[] raw) {
        this.ex = ex;
        method = ex.getRequestMethod().toUpperCase();
        path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        line = method + " " + path + (query == null ? "" : "?" + query);
        seg = path.split("/", -1);
        // Form decoding: percent escapes, and "+" as space (logo paths are form-encoded).
        for (int i = 0; i < seg.length; i++) seg[i] = dec(seg[i]);
        if (query != null) for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        JSONObject b;
        try { b = text.isEmpty() ? new JSONObject() : new JSONObject(text); } catch (Exception e) { b = null; }
        body = b;
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    String header(String name) { return ex.getRequestHeaders().getFirst(name); }

    /** Matches method and path; each "*" segment is captured for arg(i). */
    boolean on(String m, String pattern) {
        String[] p = pattern.split("/", -1);
        if (!method.equals(m) || p.length != seg.length) return false;
        List<String> caps = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("*")) caps.add(seg[i]);
            else if (!p[i].equals(seg[i])) return false;
        }
        args.clear();
        args.addAll(caps);
        return true;
    }

    String arg(int i) { return args.get(i); }

    long argLong(int i) {
        try { return Long.parseLong(arg(i)); } catch (NumberFormatException e) { throw Area.notFound(); }
    }

    /** A numeric query parameter; 400 when it is not a number. */
    int num(String key, int def) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) return def;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw Area.fail(400, "error", "bad " + key); }
    }
}
