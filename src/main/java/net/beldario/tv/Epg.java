package net.beldario.tv;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Programa actual (y siguiente) de cada canal, desde /api/guide. */
public final class Epg {

    /** The guide endpoint takes at most this many ids per call, as GuideSection does. */
    private static final int MAX_IDS = 60;

    private Epg() {}

    public static final class Now {
        public final String title;
        public final long start;
        public final long end;
        /** "HH:mm" in Santo Domingo time, as the guide shows it. */
        public final String startLocal;
        public final String endLocal;
        /** Title of the next programme, or null. */
        public final String nextTitle;
        public final long nextStart;

        Now(String title, long start, long end, String nextTitle, long nextStart) {
            this.title = title;
            this.start = start;
            this.end = end;
            this.startLocal = Iso.hhmmDo(start);
            this.endLocal = Iso.hhmmDo(end);
            this.nextTitle = nextTitle;
            this.nextStart = nextStart;
        }

        public long minutesLeft() {
            return Math.max(0, (end - System.currentTimeMillis()) / 60000L);
        }

        /** Elapsed share of the programme, 0..100. */
        public int percent() {
            long len = end - start;
            if (len <= 0) return 0;
            long done = System.currentTimeMillis() - start;
            return (int) Math.max(0, Math.min(100, done * 100 / len));
        }
    }

    /**
     * Synchronous; call off the main thread. Only channels with a current programme are in the
     * map. Never throws and never returns null: a failure gives an empty map.
     */
    public static Map<String, Now> nowFor(List<Channel> chs, Session s) {
        Map<String, Now> out = new HashMap<>();
        if (chs == null || chs.isEmpty()) return out;
        StringBuilder ids = new StringBuilder();
        int n = 0;
        for (Channel c : chs) {
            if (c == null || c.id == null) continue;
            if (n > 0) ids.append(',');
            ids.append(c.id);
            if (++n >= MAX_IDS) break;
        }
        if (n == 0) return out;
        try {
            JSONObject map = Api.get("/api/guide?ids=" + ids, s.token(), s.profileId()).optJSONObject("map");
            if (map == null) return out;
            for (java.util.Iterator<String> it = map.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject entry = map.optJSONObject(id);
                JSONObject cur = entry == null ? null : entry.optJSONObject("current");
                if (cur == null) continue;
                long st = Iso.parse(cur.optString("start_time", null));
                long en = Iso.parse(cur.optString("stop_time", null));
                if (st <= 0 || en <= st) continue;
                JSONObject next = entry.optJSONObject("next");
                out.put(id, new Now(cur.optString("title", ""), st, en,
                        next == null ? null : next.optString("title", null),
                        next == null ? 0 : Iso.parse(next.optString("start_time", null))));
            }
        } catch (Exception ignored) {
            // Sin guía: el mapa vacío deja cada canal sin "ahora".
        }
        return out;
    }

    /** "2 h 5 min" / "45 min". */
    public static String duration(long minutes) {
        if (minutes < 60) return minutes + " min";
        return (minutes / 60) + " h " + (minutes % 60) + " min";
    }
}
