/*
 * Checks LrcParser's three entry points: parse turns LRC text into LyricLine entries sorted by
 * time, currentIndex picks the line for a playback position, and fetch asks an HTTP lyrics
 * endpoint. The fetch test starts a local HttpServer that answers /api/get only for the artist "Ä
 * & B" and two known track names. That proves fetch encodes its query parameters, and it checks
 * the fallback order: synced lyrics first, then plain, then an empty list.
 */
package dev.musicplayer.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.musicplayer.model.LyricLine;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LrcParserTest {

    @Test
    void parsesRepeatedAndUnsortedLinesAndSkipsTags() {
        // The [ar:] and [ti:] tags and the untimed line give no entries, and a line with two
        // stamps gives one entry per stamp. Fractions are read as parts of a second, so
        // "[01:02.3]" is 62_300 ms, "[00:20.50]" is 20_500 ms and "[00:10.123]" is 10_123 ms.
        String lrc = "[ar:Someone]\n[ti:Song]\n"
                + "[00:20.50]second\n"
                + "[00:05.00][01:02.3]chorus\n"
                + "untimed text\n"
                + "[00:10.123]first";
        // The result is sorted by time, so the second "chorus" comes last even though it shares a
        // line with the first.
        assertEquals(List.of(
                new LyricLine(5_000, "chorus"),
                new LyricLine(10_123, "first"),
                new LyricLine(20_500, "second"),
                new LyricLine(62_300, "chorus")), LrcParser.parse(lrc));
    }

    @Test
    void currentIndexIsLastLineAtOrBeforePosition() {
        // Because parse sorts its input, the indices refer to a (1 000 ms), b (3 000 ms) and c (5
        // 000 ms).
        List<LyricLine> lines = LrcParser.parse("[00:03.00]b\n[00:01.00]a\n[00:05.00]c");
        // 999 ms is before the first line, so there is no current line and the result is -1.
        assertEquals(-1, LrcParser.currentIndex(lines, 999));
        assertEquals(0, LrcParser.currentIndex(lines, 1_000));
        // 4 999 ms has passed b but not c, so the index stays on b.
        assertEquals(1, LrcParser.currentIndex(lines, 4_999));
        // Any position past the last stamp keeps the last line.
        assertEquals(2, LrcParser.currentIndex(lines, 60_000));
    }

    @Test
    void fetchPrefersSyncedThenPlainElseNothing() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/api/get", ex -> {
            Map<String, String> q = new HashMap<>();
            // getRawQuery keeps the percent-encoding, so splitting on "&" is only right if fetch
            // encoded the "&" inside the artist name.
            for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                String[] a = kv.split("=", 2);
                q.put(a[0], URLDecoder.decode(a[1], StandardCharsets.UTF_8));
            }
            // Any other artist or track gets a null body, which becomes a 404 with no content.
            String body = !"Ä & B".equals(q.get("artist_name")) ? null
                    : switch (q.get("track_name")) {
                        case "Synced one" -> "{\"syncedLyrics\":\"[00:01.00]hi\",\"plainLyrics\":\"hi\"}";
                        case "Plain" -> "{\"syncedLyrics\":null,\"plainLyrics\":\"la la\\n\\nna\\n\"}";
                        default -> null;
                    };
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no response body follows.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        try {
            String base = "http://127.0.0.1:" + s.getAddress().getPort();
            assertEquals(List.of(new LyricLine(1_000, "hi")), LrcParser.fetch(base, "Synced one", "Ä & B"));
            // Plain lyrics become a single entry at Long.MAX_VALUE, with the non-blank lines
            // joined by " / ". For example, "la la\n\nna\n" becomes "la la / na".
            assertEquals(List.of(new LyricLine(Long.MAX_VALUE, "la la / na")), LrcParser.fetch(base, "Plain", "Ä & B"));
            // The 404 yields an empty list, not an exception.
            assertEquals(List.of(), LrcParser.fetch(base, "Unknown", "Ä & B"));
        } finally {
            // The server is stopped in finally, so its port is freed even when an assertion fails.
            s.stop(0);
        }
    }
}
