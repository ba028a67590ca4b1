package dev.musicplayer.lyrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.musicplayer.model.LyricLine;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** LRC parsing and lookup on an LRCLIB-style service. */
public final class LrcParser {
    private LrcParser() {}

    /** [mm:ss], [mm:ss.x…] or [mm:ss:xx]. */
    private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?]");
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NORMAL).build();

    /** Timed lines sorted by time; a line may carry several timestamps. Tags and untimed text are skipped. */
    public static List<LyricLine> parse(String lrc) {
        List<LyricLine> out = new ArrayList<>();
        if (lrc == null) return out;
        for (String raw : lrc.split("\\R")) {
            String line = raw.trim();
            Matcher m = TIME.matcher(line);
            List<Long> times = new ArrayList<>();
            int end = 0;
            // Only the run of timestamps at the start counts; [ar:…] and the like never match.
            while (m.region(end, line.length()).lookingAt()) {
                String f = m.group(3) == null ? "0" : m.group(3);
                // The fraction is decimal: .5 = 500 ms, .50 = 500 ms, .123 = 123 ms.
                long frac = Math.round(Double.parseDouble("0." + f) * 1000);
                times.add(Long.parseLong(m.group(1)) * 60_000 + Long.parseLong(m.group(2)) * 1000 + frac);
                end = m.end();
            }
            String text = line.substring(end).trim();
            for (long t : times) out.add(new LyricLine(t, text));
        }
        out.sort(Comparator.comparingLong(LyricLine::timeMs)); // stable: equal times keep file order
        return out;
    }

    /** Index of the last line with time ≤ posMs; -1 before the first line. */
    public static int currentIndex(List<LyricLine> lines, long posMs) {
        int lo = 0, hi = lines.size() - 1, found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (lines.get(mid).timeMs() <= posMs) { found = mid; lo = mid + 1; } else hi = mid - 1;
        }
        return found;
    }

    /**
     * GET base/api/get for the track: synced lyrics parsed, else plain ones as one unsynced line
     * (newlines folded to " / "), else empty (also on HTTP or network errors). Blocking.
     */
    public static List<LyricLine> fetch(String base, String title, String artist) {
        try {
            String url = base.replaceAll("/+$", "") + "/api/get?track_name=" + enc(title)
                    + "&artist_name=" + enc(artist);
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10)).header("User-Agent", "lunifymusic").GET().build();
            HttpResponse<String> r = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() / 100 != 2) return List.of();
            JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
            List<LyricLine> synced = parse(str(o, "syncedLyrics"));
            if (!synced.isEmpty()) return synced;
            String plain = str(o, "plainLyrics").trim();
            return plain.isEmpty() ? List.of()
                    : List.of(new LyricLine(Long.MAX_VALUE, plain.replaceAll("\\s*\\R\\s*", " / ")));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        } catch (Exception e) {
            return List.of();
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
