package dev.musicplayer.lunify;

import com.google.gson.JsonObject;

import dev.musicplayer.model.Track;

/**
 * A snapshot of a radio's state as received from the server.
 *
 * @param pos      playback position in ms at the time the snapshot was received
 * @param recvAt   local clock when the snapshot was received, used to extrapolate {@code pos}
 */
public record Radio(String id, String name, String owner, String skin, boolean mine, boolean ctl, double dist,
                    boolean hear, boolean on, String src, String station, String stationName,
                    String title, String artist, String cover, long dur, long pos, boolean live,
                    boolean seek, boolean skip, boolean shuffle, String repeat, boolean hpOk, String resume, long recvAt) {

    /**
     * Missing or null fields become "", false or 0, and dist becomes -1; now is stored as recvAt.
     */
    static Radio parse(JsonObject o, long now) {
        return new Radio(s(o, "id"), s(o, "name"), s(o, "owner"), s(o, "skin"),
                b(o, "mine"), b(o, "ctl"), d(o, "dist"), b(o, "hear"), b(o, "on"),
                s(o, "src"), s(o, "station"), s(o, "stationName"), s(o, "title"), s(o, "artist"),
                s(o, "cover"), l(o, "dur"), l(o, "pos"), b(o, "live"), b(o, "seek"), b(o, "skip"),
                b(o, "shuffle"), s(o, "repeat"), b(o, "hpOk"), s(o, "resume"), now);
    }

    /** Current position, extrapolated from the snapshot; live or stopped radios keep the received position. */
    public long posNow() {
        if (!on || live) return pos;
        long p = pos + (System.currentTimeMillis() - recvAt);
        // Clamped to a known duration, e.g. pos 170000 after 15000 ms with dur 180000 gives
        // 180000, not 185000.
        return dur > 0 ? Math.min(dur, p) : p;
    }

    /** A negative (or missing) distance marks a radio outside the viewer's world. */
    public boolean otherWorld() {
        return dist < 0;
    }

    /** The title, else the station name, else "". */
    public String headline() {
        if (!title.isBlank()) return title;
        if (!stationName.isBlank()) return stationName;
        return "";
    }

    /** Changes whenever the source, station, title or artist changes. */
    public String trackKey() {
        // The '|' separators keep src "ab" with station "c" distinct from src "a" with station
        // "bc".
        return Integer.toHexString((src + "|" + station + "|" + title + "|" + artist).hashCode());
    }

    public Track toTrack() {
        String t = title.isBlank() ? (stationName.isBlank() ? name : stationName) : title;
        // With no title, the station name is already used as the title, so a fixed label stands in
        // as artist.
        String a = artist.isBlank() ? (title.isBlank() ? "Lunify Радио" : stationName) : artist;
        // Live tracks report duration 0, and a blank cover becomes null.
        return new Track("lunify:" + id + ":" + trackKey(), t, a, stationName,
                live ? 0 : dur, cover.isBlank() ? null : cover, "lunify");
    }

    private static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static boolean b(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    private static long l(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0;
    }

    private static double d(JsonObject o, String k) {
        // The -1 default makes a missing distance count as another world.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : -1;
    }
}
