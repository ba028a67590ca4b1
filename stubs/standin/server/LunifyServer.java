// Stand-in for the Lunify game server's radio plugin, written from the mod's side of the protocol
// for this project's runs and tests. It answers the "lunify:radio" packets (one UTF-8 JSON object
// each) from a small world of radios; Media serves the audio, covers and lyrics over HTTP.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class LunifyServer {

    private static final String ME = "Player";

    /** One radio block. Sources: none, station (live), yandex/soundcloud (a queue), link (a file), live (a stream url). */
    private static final class R {
        final String id, name, owner, skin;
        final boolean mine;
        final double dist;
        boolean on, shuffle;
        String src = "none", station = "", url = "", label = "", repeat = "all";
        List<Integer> queue = List.of();
        int qi, seq;            // seq changes with every track change; it makes the headphones key
        long pos, since;        // position at `since` (ms); it advances while on

        R(String id, String name, String owner, String skin, double dist) {
            this.id = id; this.name = name; this.owner = owner; this.skin = skin; this.dist = dist;
            mine = owner.equals(ME);
        }
        boolean queued() { return src.equals("yandex") || src.equals("soundcloud"); }
        boolean linked() { return src.equals("link") || src.equals("live"); }
        int song() { return queue.get(qi); }
        boolean hpOk() { return on && !src.equals("soundcloud") && !src.equals("none"); }
    }

    private final Consumer<byte[]> toClient;
    private final Media media = new Media();
    private final List<R> radios = new ArrayList<>();
    private final Random rnd = new Random();
    private HttpServer http;
    private ExecutorService pool;
    private ScheduledExecutorService timer;
    private boolean greeted, yxLinked;
    private String hpId, hpSent = "";
    private List<Integer> results = List.of();
    private String resultsSrc = "", resultsLabel = "";

    public LunifyServer(Consumer<byte[]> toClient) {
        this.toClient = toClient;
        R own = add(new R("own", "Радио", ME, "classic", 4.2));
        playQueue(own, "yandex", List.of(0, 1, 2, 3, 4), 0, "Мне нравится");
        add(new R("pet", "Радио-питомец", ME, "pet", 2.0));
        playStation(add(new R("mira", "Ретро-приёмник", "Mira", "retro", 18.5)), "lofi");
        playQueue(add(new R("steve", "Радио", "Steve", "classic", 61)), "soundcloud", List.of(5, 6, 7), 0, "SoundCloud");
        playStation(add(new R("nether", "Радио в Незере", ME, "nether", -1)), "rock");
    }

    private R add(R r) { radios.add(r); return r; }

    public void start() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.getInteger("lunify.http.port", 0)), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(daemon("lunify-http"));
        http.setExecutor(pool);
        http.createContext("/", media::handle);
        http.start();
        timer = Executors.newSingleThreadScheduledExecutor(daemon("lunify-timer"));
        timer.scheduleAtFixedRate(this::second, 1, 1, TimeUnit.SECONDS);
    }

    private static ThreadFactory daemon(String name) {
        return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
    }

    public String httpBase() { return "http://127.0.0.1:" + (http == null ? 0 : http.getAddress().getPort()); }

    public void close() {
        if (timer != null) timer.shutdownNow();
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public synchronized void toast(String text) { send(obj("t", "toast", "text", text)); }

    public synchronized void open(String radioId) {
        send(radioId == null || radioId.isBlank() ? obj("t", "open") : obj("t", "open", "d", radioId));
    }

    private synchronized void second() {
        try {
            if (!greeted) return;
            for (R r : radios) advance(r);
            syncHp(false);
            sendState();
        } catch (RuntimeException e) {
            e.printStackTrace();   // keep the timer alive
        }
    }

    // --- packets in ---

    public synchronized void receive(byte[] json) {
        try {
            handle(JsonParser.parseString(new String(json, UTF_8)).getAsJsonObject());
        } catch (RuntimeException e) {
            System.err.println("lunify stand-in: bad packet: " + e);
        }
    }

    private void handle(JsonObject o) {
        String t = str(o, "t");
        if (!greeted && !t.equals("hello")) return;
        switch (t) {
            case "hello" -> { greeted = true; welcome(); }
            case "act" -> act(str(o, "d"), str(o, "a"), str(o, "v"));
            case "hp" -> hp(str(o, "d"));
            case "music" -> sendMusic();
            case "yxLink" -> {
                String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code = "";
                for (int i = 0; i < 6; i++) code += abc.charAt(rnd.nextInt(abc.length()));
                yxLinked = true;
                toast("Яндекс Музыка: чтобы привязать аккаунт, напишите в чат /radio link " + code);
                sendMusic();
                return;
            }
            case "find" -> find(str(o, "src"), str(o, "q"));
            case "likes" -> showResults("yandex", "likes", List.of(0, 2, 3, 5, 7), "Мне нравится");
            case "pick" -> {
                R r = controlled(str(o, "d"));
                int i = o.has("i") ? o.get("i").getAsInt() : -1;
                if (r == null) return;
                if (!str(o, "src").equals(resultsSrc) || i < 0 || i >= results.size()) { toast("Такого трека в результатах нет"); return; }
                playQueue(r, resultsSrc, results, i, resultsSrc.equals("yandex") ? resultsLabel : "SoundCloud");
            }
            case "wave" -> {
                R r = controlled(str(o, "d"));
                if (r == null) return;
                List<Integer> q = new ArrayList<>();
                for (int i = 0; i < Media.SONGS.length; i++) q.add(i);
                Collections.shuffle(q, rnd);
                playQueue(r, "yandex", q, 0, "Моя волна");
            }
            case "link" -> {
                R r = controlled(str(o, "d"));
                String url = str(o, "url").trim();
                if (r == null) return;
                if (url.isEmpty()) { toast("Пустая ссылка"); return; }
                r.url = url;
                // A link with no file extension is a radio stream: its title comes only in-band (ICY).
                play(r, url.replaceAll("[?#].*", "").matches(".*/[^/]*\\.\\w+") ? "link" : "live", "", "");
            }
            default -> { return; }
        }
        syncHp(false);
        sendState();
    }

    private void welcome() {
        JsonArray st = new JsonArray();
        for (Media.Station s : Media.STATIONS) st.add(obj("id", s.id(), "name", s.name()));
        send(obj("t", "welcome", "server", "Lunify", "stations", st));
    }

    private R radio(String id) {
        for (R r : radios) if (r.id.equals(id)) return r;
        return null;
    }

    /** The radio, if it exists and the player may control it (else a toast). */
    private R controlled(String id) {
        R r = radio(id);
        if (r == null) toast("Радио «" + id + "» не найдено");
        else if (!r.mine) { toast("Радио «" + r.name + "» управляет только " + r.owner); return null; }
        return r;
    }

    private void act(String d, String a, String v) {
        R r = controlled(d);
        if (r == null) return;
        switch (a) {
            case "toggle", "power" -> {
                if (r.on) { r.pos = pos(r); r.on = false; } else resume(r, a.equals("toggle") ? v : "");
            }
            case "next", "prev" -> {
                if (!r.queued()) { toast("Здесь нечего переключать"); return; }
                if (a.equals("prev") && pos(r) > 3000) { r.pos = 0; r.since = now(); syncHp(true); return; }
                int n = r.queue.size();
                r.qi = r.shuffle && n > 1 ? (r.qi + 1 + rnd.nextInt(n - 1)) % n : (r.qi + (a.equals("next") ? 1 : n - 1)) % n;
                play(r, r.src, "", r.label);
            }
            case "seek" -> {
                if (!r.on || !r.queued()) { toast("Перемотка здесь недоступна"); return; }
                long ms;
                try { ms = (long) Double.parseDouble(v); } catch (RuntimeException e) { toast("Неверная позиция"); return; }
                r.pos = Math.max(0, Math.min(media.dur(r.song()) - 1, ms));
                r.since = now();
                syncHp(true);
            }
            case "station" -> {
                if (Media.station(v) < 0) { toast("Станции «" + v + "» нет"); return; }
                playStation(r, v);
            }
            case "shuffle" -> r.shuffle = !r.shuffle;
            case "repeat" -> r.repeat = switch (r.repeat) { case "off" -> "all"; case "all" -> "one"; default -> "off"; };
            case "menu" -> { toast("Меню радио «" + r.name + "» открыто в мире"); return; }
            default -> { toast("Радио не знает действия «" + a + "»"); return; }
        }
    }

    /** Turns a radio on, with the resume value v (a station id or "track:N"), else as it was. */
    private void resume(R r, String v) {
        String want = v.isBlank() ? resumeValue(r) : v;
        int n = want.matches("track:\\d{1,2}") ? Integer.parseInt(want.substring(6)) : -1;
        if (!r.src.equals("none") && (want.isEmpty() || want.equals(resumeValue(r)))) { r.on = true; r.since = now(); }
        else if (Media.station(want) >= 0) playStation(r, want);
        else if (n >= 0 && n < Media.SONGS.length) playQueue(r, "yandex", List.of(n), 0, "Яндекс Музыка");
        else toast("Радио не знает, что включить: «" + want + "»");
    }

    private static String resumeValue(R r) {
        return switch (r.src) {
            case "none" -> "lofi";
            case "station" -> r.station;
            case "link", "live" -> "";
            default -> "track:" + r.song();
        };
    }

    private void playStation(R r, String id) { play(r, "station", id, ""); }

    private void playQueue(R r, String src, List<Integer> queue, int at, String label) {
        r.queue = List.copyOf(queue);
        r.qi = at;
        play(r, src, "", label);
    }

    /** A new source or track, from 0, playing. */
    private void play(R r, String src, String station, String label) {
        r.src = src; r.station = station; r.label = label;
        r.on = true; r.pos = 0; r.since = now(); r.seq++;
    }

    private static long now() { return System.currentTimeMillis(); }

    private long pos(R r) {
        if (r.src.equals("station")) return 0;
        return r.on ? r.pos + now() - r.since : r.pos;
    }

    /** Moves past finished tracks per repeat/shuffle; repeat off stops after the last one. */
    private void advance(R r) {
        while (r.on && r.queued() && pos(r) >= media.dur(r.song())) {
            long over = pos(r) - media.dur(r.song());
            int n = r.queue.size();
            if (r.repeat.equals("one")) { /* same track again */ }
            else if (r.shuffle && n > 1) r.qi = (r.qi + 1 + rnd.nextInt(n - 1)) % n;
            else if (r.qi + 1 < n || r.repeat.equals("all")) r.qi = (r.qi + 1) % n;
            else { r.qi = 0; r.on = false; r.pos = 0; r.seq++; return; }
            play(r, r.src, "", r.label);
            r.pos = over;
        }
    }

    // --- headphones ---

    private void hp(String d) {
        if (d.isEmpty()) {
            hpId = null;
            send(obj("t", "hpStream", "d", "", "stop", true));
            return;
        }
        hpId = d;
        syncHp(true);
    }

    /**
     * Sends the headphones radio's stream when its track changed, or when forced (a request, a
     * seek). A radio switched off stops the headphones; one that can't play there gets an err.
     */
    private void syncHp(boolean force) {
        if (hpId == null) return;
        R r = radio(hpId);
        String key = r == null ? "" : r.id + "#" + r.seq + (r.on ? "" : "off");
        if (!force && key.equals(hpSent)) return;
        hpSent = key;
        if (r != null && !r.on && !force) {
            send(obj("t", "hpStream", "d", hpId, "stop", true));
            hpId = null;
            return;
        }
        String err = r == null ? "Радио «" + hpId + "» не найдено"
                : !r.on ? "Радио выключено"
                : !r.hpOk() ? "Этот источник играет только в мире"
                : r.linked() && !r.url.matches("(?i)https?://.+") ? "Эта ссылка не играет в наушниках" : null;
        if (err != null) {
            send(obj("t", "hpStream", "d", hpId, "err", err));
            hpId = null;
            return;
        }
        boolean live = !r.src.equals("link") && !r.queued();
        send(obj("t", "hpStream", "d", hpId, "url", r.src.equals("station") ? httpBase() + "/live/" + r.station
                        : r.linked() ? r.url : httpBase() + "/track/" + r.song() + ".mp3",
                "pos", pos(r), "live", live, "key", r.id + "#" + r.seq));
    }

    // --- search ---

    private void find(String src, String q) {
        if (!src.equals("yandex") && !src.equals("soundcloud")) {
            send(obj("t", "results", "src", src, "kind", "search", "err", "Поиск в «" + src + "» недоступен"));
            return;
        }
        String l = q.trim().toLowerCase(Locale.ROOT);
        List<Integer> hits = new ArrayList<>();
        for (int i = 0; i < Media.SONGS.length; i++) {
            Media.Song s = Media.SONGS[i];
            if (s.title().toLowerCase(Locale.ROOT).contains(l) || s.artist().toLowerCase(Locale.ROOT).contains(l)) hits.add(i);
        }
        showResults(src, "search", hits, "Поиск: " + q.trim());
    }

    private void showResults(String src, String kind, List<Integer> list, String label) {
        results = list; resultsSrc = src; resultsLabel = label;
        JsonArray items = new JsonArray();
        for (int n : list) items.add(obj("title", Media.SONGS[n].title(), "artist", Media.SONGS[n].artist(),
                "dur", media.dur(n), "cover", httpBase() + "/cover/" + n + ".png"));
        send(obj("t", "results", "src", src, "kind", kind, "items", items));
    }

    private void sendMusic() {
        send(obj("t", "music", "yandex", obj("allowed", true, "ready", true, "linked", yxLinked),
                "soundcloud", obj("allowed", true), "link", obj("allowed", true)));
    }

    // --- state out ---

    private void sendState() {
        JsonArray list = new JsonArray();
        for (R r : radios) list.add(json(r));
        send(obj("t", "state", "radios", list, "hp", hpId));
    }

    private JsonObject json(R r) {
        String stationName = r.label, title = "", artist = "", cover = "";
        long dur = 0;
        boolean live = r.src.equals("station") || r.src.equals("live");
        if (r.src.equals("station")) {
            int st = Media.station(r.station);
            Media.Song s = Media.onAir(st);
            stationName = Media.STATIONS[st].name(); title = s.title(); artist = s.artist();
            cover = httpBase() + "/cover/" + r.station + ".png";
        } else if (r.queued()) {
            Media.Song s = Media.SONGS[r.song()];
            title = s.title(); artist = s.artist(); dur = media.dur(r.song());
            cover = httpBase() + "/cover/" + r.song() + ".png";
        } else if (r.src.equals("link")) {
            title = linkTitle(r.url);
        }
        long pos = dur > 0 ? Math.min(dur, pos(r)) : pos(r);
        return obj("id", r.id, "name", r.name, "owner", r.owner, "skin", r.skin, "mine", r.mine, "ctl", r.mine,
                "dist", r.dist, "hear", r.on && r.dist >= 0 && r.dist <= 48, "on", r.on, "src", r.src,
                "station", r.station, "stationName", stationName, "title", title, "artist", artist, "cover", cover,
                "dur", dur, "pos", pos, "live", live, "seek", r.on && r.queued(), "skip", r.queued(),
                "shuffle", r.shuffle, "repeat", r.repeat, "hpOk", r.hpOk(), "resume", resumeValue(r));
    }

    /** The url's last path segment without its extension, else the whole url. */
    private static String linkTitle(String url) {
        String seg = url.replaceAll("[?#].*", "").replaceAll(".*/", "").replaceAll("(.)\\.\\w+$", "$1");
        try { seg = URLDecoder.decode(seg, UTF_8); } catch (RuntimeException ignored) { }
        return seg.isBlank() ? url : seg;
    }

    /** A JSON object from key, value pairs (String, Number, Boolean, JsonElement or null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else o.addProperty(k, (String) v);
        }
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private void send(JsonObject o) {
        toClient.accept(o.toString().getBytes(UTF_8));
    }
}
