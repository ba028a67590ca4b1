package dev.musicplayer.lunify;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.compat.Game;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.hud.WorldLyricsRenderer;
import dev.musicplayer.model.Track;
import dev.musicplayer.ui.RadioScreen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Live state of the Lunify radio server: which stations exist, which ones this client can
 * hear, music-module capabilities and search results. Filled in by {@link RadioNet#CHANNEL}
 * ("lunify:radio") packets.
 *
 * <p>Absent packets mean the server has no Lunify plugin: {@link #connected} stays false and
 * the mod behaves exactly as before.
 */
public final class RadioClient {

    /**
     * Single shared instance. Packets and the hello and disconnect callbacks reach it through
     * client.execute, so its state changes on the client thread.
     */
    public static final RadioClient I = new RadioClient();

    private RadioClient() {}

    // ── server hello ────────────────────────────────────────────────────────

    /** Connected to a server that speaks the protocol. */
    public volatile boolean connected;
    private boolean helloSent;
    private int helloAttempts;   // limits re-hello
    private long helloAt;
    public volatile String serverName = "";
    public volatile List<Station> stations = List.of();

    public record Station(String id, String name) {}

    /**
     * Does nothing once connected or without a game connection, and such calls do not count as
     * attempts. Each sent hello counts toward the limit of six in tick and restarts its 5-second
     * wait.
     */
    void hello() {
        if (connected || Minecraft.getInstance().getConnection() == null) return;
        helloSent = true;
        helloAttempts++;
        helloAt = System.currentTimeMillis();
        MusicPlayerMod.LOGGER.info("Lunify radio: hello #{}", helloAttempts);
        JsonObject o = new JsonObject();
        o.addProperty("t", "hello");
        o.addProperty("v", RadioNet.PROTOCOL);
        // Reports "?" when no mod container with id "lunifymusic" is found.
        o.addProperty("mod", FabricLoader.getInstance().getModContainer("lunifymusic")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?"));
        RadioNet.send(o);
    }

    /**
     * Resets everything a server told us, so the next server starts fresh. Zeroing helloAttempts
     * allows the next server a full six retries.
     */
    void disconnected() {
        helloSent = false;
        helloAttempts = 0;
        connected = false;
        radios = List.of();
        stations = List.of();
        musicKnown = false;
        results = List.of();
        hpId = null;
        pinnedId = null;
        Headphones.I.stop();
        unfollow();
    }

    // ── what the loaded bridges can do ──────────────────────────────────────

    public volatile boolean yxAllowed;   // server permits Yandex
    public volatile boolean scAllowed;
    public volatile boolean linkAllowed; // direct links are allowed
    public volatile boolean yxReady;     // Yandex is ready on the server
    public volatile boolean yxLinked;    // a Yandex account is linked
    public volatile boolean musicKnown;  // we have heard the server say what it can do

    // ── search results (latest) ─────────────────────────────────────────────

    public record Pick(String title, String artist, long dur, String cover) {}
    public volatile String resultsSrc = "";
    public volatile String resultsKind = "";
    public volatile String resultsErr = "";
    public volatile List<Pick> results = List.of();
    public volatile boolean resultsLoading;

    // ── radios ──────────────────────────────────────────────────────────────

    public volatile List<Radio> radios = List.of();
    public volatile String hpId;                 // radio we are listening to in headphones
    public volatile String notice = "";          // transient server message (errors, toasts)
    public volatile long noticeAt;
    /** Radio the user picked; it is followed ahead of anything else. */
    public volatile String pinnedId;
    /** The radio our playlist currently follows. */
    public volatile String followedId;

    public volatile long stateAt;   // when the last full state arrived (heartbeat)
    private int tick;

    // ── packet in ───────────────────────────────────────────────────────────

    void onPacket(JsonObject o) {
        // A packet without "t", or with an unknown type, falls through to default and is ignored.
        String t = o.has("t") ? o.get("t").getAsString() : "";
        switch (t) {
            case "welcome" -> {
                connected = true;
                serverName = o.has("server") ? o.get("server").getAsString() : "Lunify";
                List<Station> list = new ArrayList<>();
                JsonArray arr = o.has("stations") ? o.getAsJsonArray("stations") : new JsonArray();
                for (JsonElement e : arr) {
                    JsonObject s = e.getAsJsonObject();
                    list.add(new Station(s.get("id").getAsString(), s.get("name").getAsString()));
                }
                stations = List.copyOf(list);
                MusicPlayerMod.LOGGER.info("Lunify radio: connected, {} stations", list.size());
            }
            case "state" -> {
                long now = System.currentTimeMillis();
                List<Radio> list = new ArrayList<>();
                JsonArray arr = o.has("radios") ? o.getAsJsonArray("radios") : new JsonArray();
                for (JsonElement e : arr) list.add(Radio.parse(e.getAsJsonObject(), now));
                // Own radios come first, then the rest by distance. A negative distance sorts last
                // within its group: mine at 50, other at 10, other at -1 gives that order.
                list.sort(Comparator.comparing((Radio r) -> !r.mine())
                        .thenComparingDouble(r -> r.dist() < 0 ? Double.MAX_VALUE : r.dist()));
                // The list is swapped whole for an immutable copy, so readers never see it
                // half-built.
                radios = List.copyOf(list);
                // An absent or JSON-null "hp" means no headphones.
                hpId = (o.has("hp") && !o.get("hp").isJsonNull()) ? o.get("hp").getAsString() : null;
                stateAt = now;
                // Runs after hpId and stateAt are updated, because follow reads both.
                follow(); // the state may have changed which radio to follow
            }
            case "hpStream" -> {
                String d = str(o, "d");
                // An empty device or a "stop" flag wins over "err", so such a packet stops
                // playback without a notice.
                if (d.isEmpty() || o.has("stop")) {
                    Headphones.I.stop();
                } else if (o.has("err")) {
                    notice(str(o, "err"));
                    Headphones.I.stop();
                } else {
                    // Defaults: position 0, not live, and "" for a missing url or key.
                    Headphones.I.start(d, str(o, "url"),
                            o.has("pos") ? o.get("pos").getAsLong() : 0,
                            o.has("live") && o.get("live").getAsBoolean(),
                            str(o, "key"));
                }
            }
            case "music" -> {
                JsonObject yx = o.has("yandex") ? o.getAsJsonObject("yandex") : new JsonObject();
                yxAllowed = bool(yx, "allowed");
                yxReady = bool(yx, "ready");
                yxLinked = bool(yx, "linked");
                // SoundCloud and links count as disallowed when their object is absent.
                scAllowed = o.has("soundcloud") && bool(o.getAsJsonObject("soundcloud"), "allowed");
                linkAllowed = o.has("link") && bool(o.getAsJsonObject("link"), "allowed");
                musicKnown = true;
            }
            case "results" -> {
                List<Pick> list = new ArrayList<>();
                JsonArray arr = o.has("items") ? o.getAsJsonArray("items") : new JsonArray();
                for (JsonElement e : arr) {
                    JsonObject p = e.getAsJsonObject();
                    list.add(new Pick(str(p, "title"), str(p, "artist"),
                            p.has("dur") ? p.get("dur").getAsLong() : 0, str(p, "cover")));
                }
                resultsSrc = str(o, "src");
                resultsKind = str(o, "kind");
                resultsErr = str(o, "err");
                results = List.copyOf(list);
                // Cleared on every reply, including one that carries only an error.
                resultsLoading = false;
            }
            case "toast" -> {
                // Without an open screen the message is shown as a game toast as well.
                String text = str(o, "text");
                notice(text);
                if (Game.screen() == null) {
                    WorldLyricsRenderer.toast(text);
                }
            }
            // The server asks to open the radio screen, pinned to the given radio if any.
            case "open" -> {
                String d = str(o, "d");
                // An empty id keeps the current pin.
                if (!d.isEmpty()) pinnedId = d;
                // The current screen becomes the parent of the radio screen.
                Game.open(new RadioScreen(Game.screen()));
            }
            default -> {}
        }
    }

    private static boolean bool(JsonObject o, String k) {
        // An absent or JSON-null key reads as false.
        return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    public void notice(String text) {
        // Null is stored as "" so readers never see null. noticeAt records when the message
        // arrived.
        notice = text == null ? "" : text;
        noticeAt = System.currentTimeMillis();
    }

    private static String str(JsonObject o, String k) {
        // An absent or JSON-null key reads as "", never null.
        return (o.has(k) && !o.get(k).isJsonNull()) ? o.get(k).getAsString() : "";
    }

    // ── periodic upkeep ─────────────────────────────────────────────────────

    public void tick() {
        DevDemo.tick();
        // The rest runs on every fifth call only. The timeouts below use wall-clock time, so they
        // do not depend on the tick rate.
        if (++tick % 5 != 0) return;
        // At most six hellos, at least 5 s apart. helloAt starts at 0, so the first check passes
        // at once.
        if (!connected && helloAttempts < 6 && System.currentTimeMillis() - helloAt > 5000) {
            hello(); // server has not answered yet
        }
        // After 6 s without a state, follow sees the same 6000 ms limit and unfollows. Keep the
        // two limits equal.
        if (connected && System.currentTimeMillis() - stateAt > 6000) {
            follow(); // state went stale
        }
        Headphones.I.tick();
    }

    // ── queries ─────────────────────────────────────────────────────────────

    public Radio byId(String id) {
        if (id == null) return null;
        // A null id matches nothing. The first radio with that id wins.
        for (Radio r : radios) if (r.id().equals(id)) return r;
        return null;
    }

    /** Nearest radio we can actually listen to, or null. */
    public Radio nearestAudible() {
        Radio best = null;
        for (Radio r : radios) {
            // Skips radios that are off, that we cannot hear, or that are in another world.
            if (!r.on() || !r.hear() || r.otherWorld()) continue;
            if (best == null || r.dist() < best.dist()) best = r;
        }
        return best;
    }

    /**
     * The radio the user should currently be following, by priority:
     * pinned radio → headphones source → nearest audible radio,
     * but only when auto-follow is on or Radio Mode has been entered.
     */
    public Radio target() {
        Radio r = byId(pinnedId);
        if (r != null) return r;
        r = byId(hpId);
        if (r != null) return r;
        LunifyConfig cfg = LunifyConfig.get();
        // A pin or headphones skip this check. Otherwise the nearest radio is used only in Radio
        // Mode, or with auto-follow while our own player is idle.
        if (!cfg.radioMode && !(cfg.autoFollow && ownMusicIdle())) return null;
        return nearestAudible();
    }

    /** Our own player is idle, has nothing, or is only playing a radio. */
    private static boolean ownMusicIdle() {
        PlayerController c = PlayerController.I;
        Track cur = c.current;
        // A radio track counts as idle, so auto-follow can move on to a nearer radio.
        return cur == null || c.idle || RadioProvider.isRadio(cur);
    }

    // ── following ───────────────────────────────────────────────────────────

    /** (Re)point the playlist at the radio the user should follow right now. */
    private void follow() {
        // With no connection or a stale state there is no target, and the playlist is let go.
        Radio r = (connected && System.currentTimeMillis() - stateAt <= 6000) ? target() : null;
        // A target that is off is let go as well.
        if (r == null || !r.on()) { unfollow(); return; }
        followedId = r.id();
        // Radio Mode, a pin or headphones let the radio take over our own player.
        PlayerController.I.followRadio(r.toTrack(),
                LunifyConfig.get().radioMode || pinnedId != null || hpId != null);
    }

    private void unfollow() {
        followedId = null;
        PlayerController.I.unfollowRadio();
    }

    /** The followed radio as a full state, or null. */
    public Radio followed() { return byId(followedId); }

    // ── commands out ────────────────────────────────────────────────────────

    public void act(String radioId, String action, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "act");
        o.addProperty("d", radioId);
        o.addProperty("a", action);
        // "v" is omitted when value is null.
        if (value != null) o.addProperty("v", value);
        RadioNet.send(o);
    }

    /** Pin a radio and follow it right away. */
    public void pin(String radioId) {
        pinnedId = radioId;
        follow();
    }

    public void headphones(String radioId) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "hp");
        // A null id is sent as "". Local playback then stops at once, without waiting for the
        // server's reply.
        o.addProperty("d", radioId == null ? "" : radioId);
        RadioNet.send(o);
        if (radioId == null) Headphones.I.stop();
    }

    /** Turns Radio Mode on or off; leaving it drops the pin and the headphones. */
    public void setRadioMode(boolean on) {
        LunifyConfig cfg = LunifyConfig.get();
        // No change means no save and no re-follow.
        if (cfg.radioMode == on) return;
        cfg.radioMode = on;
        cfg.save();
        if (!on) {
            pinnedId = null;
            if (hpId != null) headphones(null);
            hpId = null;
        }
        // Runs after the pin and the headphones are cleared, so the target is picked again without
        // them.
        follow();
    }

    /**
     * The user is doing something with their own music: leave Radio Mode, drop the pin and
     * the headphones, and stop following if any of those was active.
     */
    public void onOwnPlayback() {
        LunifyConfig cfg = LunifyConfig.get();
        // Computed before the clearing below, which would otherwise hide what was active.
        boolean changed = cfg.radioMode || pinnedId != null || hpId != null;
        pinnedId = null;
        // hpId itself stays set until the next state packet replaces it.
        if (hpId != null) headphones(null);
        if (cfg.radioMode) { cfg.radioMode = false; cfg.save(); }
        if (changed) followedId = null;
    }

    // ── search ──────────────────────────────────────────────────────────────

    public void requestMusic() { RadioNet.send(msg("music")); }

    public void find(String src, String query) {
        JsonObject o = msg("find");
        o.addProperty("src", src);
        o.addProperty("q", query);
        // Old results are cleared and loading is marked before the request goes out.
        startLoading(src);
        RadioNet.send(o);
    }

    public void likes() {
        // Likes are always filed under source "yandex".
        startLoading("yandex");
        RadioNet.send(msg("likes"));
    }

    private void startLoading(String src) {
        resultsLoading = true;
        resultsSrc = src;
        resultsErr = "";
        results = List.of();
    }

    public void pick(String radioId, String src, int index) {
        JsonObject o = msg("pick");
        o.addProperty("d", radioId);
        o.addProperty("src", src);
        o.addProperty("i", index);
        RadioNet.send(o);
    }

    public void wave(String radioId) {
        JsonObject o = msg("wave");
        o.addProperty("d", radioId);
        RadioNet.send(o);
    }

    public void link(String radioId, String url) {
        JsonObject o = msg("link");
        o.addProperty("d", radioId);
        o.addProperty("url", url);
        RadioNet.send(o);
    }

    public void linkYandex() { RadioNet.send(msg("yxLink")); }

    private static JsonObject msg(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        return o;
    }
}
