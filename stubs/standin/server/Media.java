// Stand-in for the Lunify game server's radio plugin, written from the mod's side of the protocol
// for this project's runs and tests. This part holds its small music world (catalogue, live
// stations) and its HTTP side: track MP3s, live MP3 streams with ICY titles, covers, lyrics.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Media {

    record Song(String title, String artist, int file) {}
    record Station(String id, String name, int file, int[] songs) {}

    static final Song[] SONGS = {
            new Song("Лунная дорога", "Сова и Ёж", 0), new Song("Night Signal", "Neon Harbor", 1),
            new Song("Северный ветер", "Туман", 2), new Song("Paper Moon Radio", "Kite Theory", 3),
            new Song("Тёплый дождь", "Марина Лето", 0), new Song("Slow Orbit", "Neon Harbor", 1),
            new Song("Колыбельная для робота", "Туман", 2), new Song("Last Train Home", "Kite Theory", 3)};
    /** This one has plain lyrics only. */
    static final int PLAIN_ONLY = 6;
    static final Station[] STATIONS = {
            new Station("lofi", "Lo-Fi Moon", 1, new int[] {1, 5, 3}),
            new Station("rock", "Ночной рок", 2, new int[] {2, 6, 7}),
            new Station("jazz", "Лунный джаз", 0, new int[] {0, 4, 5}),
            new Station("chill", "Chillout", 3, new int[] {3, 7, 1}),
            new Station("retro", "Ретро-волна", 0, new int[] {4, 0, 2})};
    private static final String[] LINES = {"Тихо играет радио", "Signal in the static", "Мы едем до утра",
            "Stay on this frequency", "Луна над крышами", "Echoes over water", "Не выключай свет", "Turn it up again"};
    private static final int META_INT = 8192;
    private static final long STATION_SONG_MS = 20_000, LEAD_MS = 2_000;

    /**
     * The tracks under tracks/ are tagless CBR 40 kbps mono MP3s (lame -t -m m -b 40 --resample
     * 22050), so a file's length in ms is bytes * 8 / 40 and a live stream is paced by byte count.
     */
    private static final int KBPS = 40;
    private final byte[][] files = new byte[4][];
    private final Map<String, byte[]> covers = new HashMap<>();

    Media() {
        for (int i = 0; i < files.length; i++) files[i] = load("tracks/song" + (i + 1) + ".mp3");
        for (int i = 0; i < SONGS.length; i++) covers.put(String.valueOf(i), cover(i * 0.125f));
        for (int i = 0; i < STATIONS.length; i++) covers.put(STATIONS[i].id(), cover(i * 0.2f + 0.06f));
    }

    long dur(int song) { return files[SONGS[song].file()].length * 8L / KBPS; }

    static int station(String id) {
        for (int i = 0; i < STATIONS.length; i++) if (STATIONS[i].id().equals(id)) return i;
        return -1;
    }

    /** The catalogue song a station is on air with now; it changes every 20 s. */
    static Song onAir(int st) {
        int[] s = STATIONS[st].songs();
        return SONGS[s[(int) ((System.currentTimeMillis() / STATION_SONG_MS + st) % s.length)]];
    }

    private static byte[] load(String res) {
        try (InputStream in = Media.class.getResourceAsStream(res)) {
            if (in == null) throw new IOException("missing resource " + res);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] cover(float hue) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int bg = Color.HSBtoRGB(hue, 0.6f, 0.75f), moon = Color.HSBtoRGB(hue, 0.15f, 1f);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++) {
                int dx = x - 38, dy = y - 26;
                img.setRGB(x, y, dx * dx + dy * dy < 196 ? moon : y > 48 ? Color.HSBtoRGB(hue, 0.7f, 0.45f) : bg);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // --- HTTP ---

    void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            String[] p = path.split("/");
            if (p.length == 3 && p[1].equals("track") && p[2].matches("\\d{1,3}\\.mp3")) {
                int n = Integer.parseInt(p[2].substring(0, p[2].length() - 4));
                if (n < SONGS.length) { send(x, 200, "audio/mpeg", files[SONGS[n].file()]); return; }
            } else if (p.length == 3 && p[1].equals("cover") && p[2].endsWith(".png")) {
                byte[] png = covers.get(p[2].substring(0, p[2].length() - 4));
                if (png != null) { send(x, 200, "image/png", png); return; }
            } else if (p.length == 3 && p[1].equals("live") && station(p[2]) >= 0) {
                live(x, station(p[2]));
                return;
            } else if (path.equals("/api/get")) {
                lyrics(x);
                return;
            }
            send(x, 404, "text/plain", "not found".getBytes(UTF_8));
        } catch (IOException | RuntimeException ignored) {
            // the client went away
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
    }

    /** Loops the station's file at real-time pace, with ICY StreamTitle blocks when asked. */
    private void live(HttpExchange x, int st) throws IOException {
        boolean icy = "1".equals(x.getRequestHeaders().getFirst("Icy-MetaData"));
        x.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (icy) x.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        x.sendResponseHeaders(200, 0);
        byte[] a = files[STATIONS[st].file()];
        OutputStream out = x.getResponseBody();
        long t0 = System.nanoTime(), sent = 0;
        int o = 0, left = META_INT;
        try {
            while (true) {
                if (icy && left == 0) { out.write(meta(st)); left = META_INT; }
                int n = Math.min(Math.min(1000, a.length - o), icy ? left : 1000);
                out.write(a, o, n);
                o = (o + n) % a.length;
                left -= n;
                sent += n;
                long ahead = sent * 8 / KBPS - (System.nanoTime() - t0) / 1_000_000 - LEAD_MS;
                if (ahead > 0) { out.flush(); Thread.sleep(ahead); }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] meta(int st) {
        Song s = onAir(st);
        String text = ("StreamTitle='" + s.artist() + " - " + s.title()).replace("';", "") + "';";
        byte[] t = text.getBytes(UTF_8);
        int blocks = Math.min(255, (t.length + 15) / 16);
        byte[] m = new byte[1 + blocks * 16];
        m[0] = (byte) blocks;
        System.arraycopy(t, 0, m, 1, Math.min(t.length, blocks * 16));
        return m;
    }

    /** An LRCLIB-style lyrics lookup by exact title (and artist when given). */
    private void lyrics(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        String title = q.getOrDefault("track_name", "").trim(), artist = q.getOrDefault("artist_name", "").trim();
        for (int n = 0; n < SONGS.length; n++) {
            Song s = SONGS[n];
            if (!s.title().equalsIgnoreCase(title) || !(artist.isEmpty() || s.artist().equalsIgnoreCase(artist))) continue;
            StringBuilder synced = new StringBuilder(), plain = new StringBuilder();
            long dur = dur(n);
            // Rather than real lyrics, this stub makes one line every 4 s from 1 s up to 2 s
            // before the end, with the song title as the first line; a 30 000 ms file gives lines
            // at 1 s, 5 s, … 25 s.
            for (long t = 1000, k = 0; t < dur - 2000; t += 4000, k++) {
                String line = k == 0 ? s.title() : LINES[(int) ((n + k) % LINES.length)];
                synced.append(String.format("[%02d:%02d.%02d] %s\n", t / 60000, t / 1000 % 60, t % 1000 / 10, line));
                plain.append(line).append('\n');
            }
            // Only trackName, artistName, duration, plainLyrics and syncedLyrics go into this
            // JSON, while LRCLIB's own /api/get answer also carries id, albumName and
            // instrumental; any album_name or duration in the query is ignored here, and the match
            // is on title alone, or title and artist.
            send(x, 200, "application/json", LunifyServer.obj("trackName", s.title(),
                    "artistName", s.artist(), "duration", dur / 1000.0,
                    "plainLyrics", plain.toString(), "syncedLyrics", n == PLAIN_ONLY ? null : synced.toString())
                    .toString().getBytes(UTF_8));
            return;
        }
        send(x, 404, "application/json", "{\"code\":404,\"name\":\"TrackNotFound\",\"message\":\"Failed to find specified track\"}"
                .getBytes(UTF_8));
    }
}
