/*
 * Blocking HTTP client for the panel API that exchanges JSON objects. Every public method goes
 * through the six-argument request: it builds the URL from BASE plus the path, sets the auth and
 * profile headers, writes an optional JSON body, and reads the response with readAll. A non-2xx
 * status passes its body to DeviceLimit on 401, then throws ApiException. A 2xx body is parsed and
 * handed to Lang.remember. The Short variants only lower the timeouts, and calls must run off
 * Android's main thread.
 */
package net.beldario.tv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Cliente HTTP minimalista contra la API del panel.
 * Usa HttpURLConnection + org.json.
 */
public final class Api {

    public static final String PRODUCTION = "https://api.streaming.example";
    /**
     * Timeouts in milliseconds: 15 s connect and 20 s read by default; 5 s and 8 s for getShort
     * and postShort.
     */
    private static final int CONNECT_MS = 15_000;
    private static final int READ_MS = 20_000;
    private static final int CONNECT_MS_SHORT = 5_000;
    private static final int READ_MS_SHORT = 8_000;
    /**
     * Prefix joined to every path by plain string concatenation, so paths are passed starting with
     * "/", e.g. "/api/auth/me".
     */
    public static String BASE = PRODUCTION;

    private Api() {}

    /** Sin efecto: BASE no cambia. */
    public static void useDebugServer(Context context, String debugUrl) {
    }

    public static JSONObject get(String path, String token, String profileId) throws Exception {
        return request("GET", path, null, token, profileId, false);
    }

    public static JSONObject post(String path, JSONObject body, String token, String profileId) throws Exception {
        return request("POST", path, body, token, profileId, false);
    }

    public static JSONObject delete(String path, String token, String profileId) throws Exception {
        return request("DELETE", path, null, token, profileId, false);
    }

    public static JSONObject getShort(String path, String token, String profileId) throws Exception {
        return request("GET", path, null, token, profileId, true);
    }

    public static JSONObject postShort(String path, JSONObject body, String token, String profileId) throws Exception {
        return request("POST", path, body, token, profileId, true);
    }

    private static JSONObject request(String method, String path, JSONObject body, String token, String profileId) throws Exception {
        return request(method, path, body, token, profileId, false);
    }

    private static JSONObject request(String method, String path, JSONObject body,
            String token, String profileId, boolean shortTimeout) throws Exception {
        URL url = new URL(BASE + path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(shortTimeout ? CONNECT_MS_SHORT : CONNECT_MS);
        con.setReadTimeout(shortTimeout ? READ_MS_SHORT : READ_MS);
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("Accept-Encoding", "gzip");
        // A null token or profileId leaves its header out entirely.
        if (token != null) con.setRequestProperty("Authorization", "Bearer " + token);
        if (profileId != null) con.setRequestProperty("x-profile-id", profileId);
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            // The body is encoded as UTF-8 and its byte length is fixed beforehand, so the request
            // is sent with a known length instead of in chunks.
            byte[] bytes = body.toString().getBytes("UTF-8");
            con.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = con.getOutputStream();
            os.write(bytes);
            os.close();
        }
        int status = con.getResponseCode();
        // A 4xx or 5xx body comes from getErrorStream, which can be null; readAll turns null into
        // "".
        InputStream stream = (status >= 200 && status < 300)
                ? con.getInputStream() : con.getErrorStream();
        String text = readAll(stream, con.getContentEncoding());
        con.disconnect();
        if (status < 200 || status >= 300) {
            // Un 401 por límite de dispositivos cierra la sesión y avisa (DeviceLimit).
            if (status == 401) DeviceLimit.onUnauthorized(text);
            // The exception carries the status and the raw body, e.g. message "HTTP 404: {...}".
            throw new ApiException(status, text);
        }
        // An empty 2xx body, such as a 204, gives an empty JSONObject; a body that is not a JSON
        // object makes the constructor throw.
        if (text == null || text.isEmpty()) return new JSONObject();
        JSONObject obj = new JSONObject(text);
        Lang.remember(obj);
        return obj;
    }

    /**
     * Decompresses according to the response's Content-Encoding, because Accept-Encoding is set by
     * hand above.
     */
    private static String readAll(InputStream stream, String contentEncoding) throws IOException {
        if (stream == null) return "";
        // Si el servidor respondió con Content-Encoding: gzip, hay que descomprimir.
        if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
            stream = new GZIPInputStream(stream);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = stream.read(chunk)) > 0) buffer.write(chunk, 0, n);
        // The loop stops when read returns -1 at end of stream, and the closed stream is never
        // reused.
        stream.close();
        // Decoded as UTF-8 whatever charset the response declares.
        return new String(buffer.toByteArray(), "UTF-8");
    }

    /**
     * Subclassing IOException means callers that catch IOException or Exception also catch HTTP
     * errors.
     */
    public static class ApiException extends IOException {
        public final int status;
        public final String body;
        public ApiException(int status, String body) {
            super("HTTP " + status + ": " + body);
            this.status = status;
            this.body = body;
        }
    }
}
