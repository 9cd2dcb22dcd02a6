package net.beldario.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Lista de canales que recibe PlayerActivity (no lleva extras en el Intent). */
public final class Playlist {

    /** Score endpoint of the game being watched, or null for no score overlay. */
    public static String scorePath;

    private static List<Channel> channels = Collections.emptyList();
    private static int index;

    private Playlist() {}

    /** Copies the list; callers may hand their adapter's live list. Resets scorePath. */
    public static synchronized void set(List<Channel> list, int idx) {
        channels = list == null ? Collections.emptyList() : new ArrayList<>(list);
        index = channels.isEmpty() ? 0 : Math.max(0, Math.min(idx, channels.size() - 1));
        scorePath = null;
    }

    public static synchronized List<Channel> channels() { return channels; }
    public static synchronized int index() { return index; }

    public static synchronized Channel current() {
        return channels.isEmpty() ? null : channels.get(index);
    }

    /** Steps by delta with wrap-around and returns the new current channel. */
    public static synchronized Channel step(int delta) {
        if (channels.isEmpty()) return null;
        int n = channels.size();
        index = ((index + delta) % n + n) % n;
        return channels.get(index);
    }

    public static synchronized Channel select(int idx) {
        if (idx < 0 || idx >= channels.size()) return current();
        index = idx;
        return channels.get(index);
    }
}
