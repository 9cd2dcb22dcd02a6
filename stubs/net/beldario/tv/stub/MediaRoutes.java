/*
 * Part of the stand-in for the app's own backend (StubServer): the media it hands out. One plain
 * placeholder PNG for every image and channel logo, live streams and VOD files (30 s of silence; one
 * seeded channel's stream fails), an embed page, the WebVTT subtitles and the payment page (billing
 * stand-in: it never confirms).
 */
package net.beldario.tv.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaRoutes extends Area {
    private static final byte[] PNG = png(160, 90, 0x3A, 0x5A, 0x8C), WAV = wav(30);
    private static final String VTT = "WEBVTT\n\n1\n00:00:01.000 --> 00:00:04.000\nHola, bienvenidos.\n\n"
            + "2\n00:00:05.000 --> 00:00:08.000\nEsta noche vamos al cine.\n\n3\n00:00:09.000 --> 00:00:12.500\n¡Qué buena película!\n";

    MediaRoutes(StubServer s) { super(s); }

    /** A channel id as one path segment. */
    static String enc(String id) {
        try { return URLEncoder.encode(id, "UTF-8").replace("+", "%20"); } catch (Exception e) { return id; }
    }

    @Override Object handle(Req r) {
        if (!r.method.equals("GET")) return null;
        if (r.seg.length > 2 && r.seg[1].equals("img")) return new Raw(200, "image/png", PNG);
        if (r.on("GET", "/channels/*/logo")) {
            if (st().channel(r.arg(0)) == null) throw notFound();
            return new Raw(200, "image/png", PNG);
        }
        // Live streams are served as plain audio files, which media3-exoplayer plays without its
        // HLS module.
        if (r.on("GET", "/streams/*") && r.arg(0).endsWith(".wav")) {
            JSONObject c = st().channel(r.arg(0).substring(0, r.arg(0).length() - 4));
            if (c == null || !c.optBoolean("stream", true)) throw notFound();
            if (c.optBoolean("fail")) throw fail(500, "error", "stream unavailable");
            return new Raw(200, "audio/wav", WAV);
        }
        if (r.on("GET", "/media/*/*/*") || r.on("GET", "/embed/*/*/*")) {
            JSONObject x = st().playable(r.arg(0), r.argLong(1));
            if (x == null) throw notFound();
            String n = r.arg(2).replace(".wav", "");
            JSONArray sources = x.optJSONArray("sources");
            JSONObject src;
            try { src = sources == null && n.equals("0") ? new JSONObject() : sources.getJSONObject(Integer.parseInt(n)); }
            catch (Exception e) { throw notFound(); }
            if (src.optBoolean("fail")) throw notFound();
            if (r.seg[1].equals("media")) return new Raw(200, "audio/wav", WAV);
            String page = "<!DOCTYPE html><html><body style=\"margin:0;background:#000\"><video autoplay controls src=\""
                    + s.url() + "/media/" + r.arg(0) + "/" + r.arg(1) + "/" + n + ".wav\"></video></body></html>";
            return new Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        if (r.on("GET", "/subs/es.vtt")) return new Raw(200, "text/vtt; charset=utf-8", VTT.getBytes(StandardCharsets.UTF_8));
        if (r.on("GET", "/pay/*")) {
            if (!st().orders.containsKey(r.arg(0))) throw notFound();
            String page = "<!DOCTYPE html><html><body><h1>Pago de prueba</h1><p>Orden " + r.arg(0)
                    + ": este servidor de prueba no cobra ni confirma pagos.</p></body></html>";
            return new Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    /** A solid-colour RGB PNG. */
    private static byte[] png(int w, int h, int red, int green, int blue) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < h; y++) {
                    z.write(0); // filter: none
                    for (int x = 0; x < w; x++) z.write(new byte[]{(byte) red, (byte) green, (byte) blue});
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** A file the player can open: seconds of silence as 8 kHz mono G.711 mu-law WAV. */
    private static byte[] wav(int seconds) {
        int data = 8000 * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 7).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        while (b.hasRemaining()) b.put((byte) 0xFF); // mu-law silence
        return b.array();
    }
}
