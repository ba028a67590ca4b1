/*
 * Runs a development demo that, when the lunify.demo system property is set, pushes hand-built
 * JSON packets through RadioClient.I.onPacket as if a server had sent them. Each tick call counts
 * ticks once a screen or level exists. At fixed counts it sends welcome once at tick 20, state
 * every 20 ticks from then on, and music plus results once at tick 40 when the music flag is set.
 * It opens the radio screen at tick 60. The packet builders share only the ticks counter, which
 * state reads to move the playback position forward.
 */
package dev.musicplayer.lunify;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.musicplayer.compat.Game;
import dev.musicplayer.ui.RadioScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * DEV-ONLY demo (`-Dlunify.demo=true`): feeds synthetic welcome/state
 * packets — and (with `-Dlunify.demo.music=true`) `music`/`results` — through
 * the normal packet handler once a screen or level is present, then opens the
 * radio UI.
 */
final class DevDemo {
    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case; each
     * flag is read once, when the class loads.
     */
    static final boolean ENABLED = Boolean.getBoolean("lunify.demo");
    private static final boolean SHOT = Boolean.getBoolean("lunify.demo.shot");
    /** Also feeds the `music` and `results` packets and opens the radio screen
     *  with music enabled: -Dlunify.demo.music=true. */
    private static final boolean MUSIC = Boolean.getBoolean("lunify.demo.music");

    private DevDemo() {}

    /**
     * Never reset, so each step tied to a single count (20, 40, 60, 160, 200) fires at most once
     * per client run, while the state packet keeps repeating.
     */
    private static int ticks;

    static void tick() {
        if (!ENABLED) return;
        Minecraft mc = Minecraft.getInstance();
        // The counter does not advance until a screen is open or a level is loaded, so the whole
        // schedule is measured from that point.
        if (Game.screen() == null && mc.level == null) return;
        ticks++;
        if (ticks == 20) RadioClient.I.onPacket(welcome());
        // Fires at ticks 20, 40, 60 and so on; at tick 20 it runs after welcome, so the station
        // list already exists when the first radio list arrives.
        if (ticks >= 20 && ticks % 20 == 0) RadioClient.I.onPacket(state());
        if (ticks == 40 && MUSIC) {
            RadioClient.I.onPacket(music());
            RadioClient.I.onPacket(results());
        }
        // The currently open screen becomes the parent, and MUSIC decides whether the radio screen
        // opens with music enabled.
        if (ticks == 60) Game.open(new RadioScreen(Game.screen(), MUSIC));
        // dev auto-capture: `-Dlunify.demo.shot=true` saves a screenshot
        // a few seconds in, then exits the client.
        if (SHOT && ticks == 160) Screenshot.grab(mc, false);
        // Stops the client 40 ticks after the screenshot, which leaves time for the capture to
        // finish.
        if (SHOT && ticks == 200) mc.stop();
    }

    private static JsonObject welcome() {
        JsonObject o = new JsonObject();
        o.addProperty("t", "welcome");
        o.addProperty("server", "Lunify");
        JsonArray st = new JsonArray();
        // Each pair is a station id followed by its display name, written into the stations array
        // in this order.
        for (String[] x : new String[][] {
                {"europa", "Европа Плюс"}, {"lofi", "Lo-Fi Moon"},
                {"rock", "Ночной рок"}, {"jazz", "Лунный джаз"},
                {"phonk", "Phonk FM"}, {"chill", "Chillout"}, {"retro", "Ретро FM"}}) {
            JsonObject s = new JsonObject();
            s.addProperty("id", x[0]);
            s.addProperty("name", x[1]);
            st.add(s);
        }
        o.add("stations", st);
        return o;
    }

    /** Both services allowed, Yandex linked; {@link #results()} adds a liked-songs
     *  result list. */
    private static JsonObject music() {
        JsonObject o = new JsonObject();
        o.addProperty("t", "music");
        JsonObject yx = new JsonObject();
        yx.addProperty("allowed", true);
        yx.addProperty("ready", true);
        yx.addProperty("linked", true);
        o.add("yandex", yx);
        JsonObject on = new JsonObject();
        on.addProperty("allowed", true);
        o.add("soundcloud", on);
        // One shared object serves as both the soundcloud and link entries, so each carries only
        // allowed set to true.
        o.add("link", on);
        return o;
    }

    private static JsonObject results() {
        JsonObject o = new JsonObject();
        o.addProperty("t", "results");
        o.addProperty("src", "yandex");
        o.addProperty("kind", "likes");
        JsonArray items = new JsonArray();
        for (String[] x : new String[][] {
                {"Опять метель", "Сплин"}, {"Звезда по имени Солнце", "Кино"},
                {"Луна", "Земфира"}, {"Night Drive", "Kavinsky"},
                {"Midnight City", "M83"}, {"Лунная соната", "Бетховен"},
                {"Танцы", "Земфира"}, {"Moon", "Björk"}}) {
            JsonObject i = new JsonObject();
            i.addProperty("title", x[0]);
            i.addProperty("artist", x[1]);
            // The duration grows with the title length, for example "Moon" has 4 characters,
            // giving 180000 + 4 * 3000 = 192000 ms.
            i.addProperty("dur", 180000 + x[0].length() * 3000);
            items.add(i);
        }
        o.add("items", items);
        return o;
    }

    private static JsonObject state() {
        JsonObject o = new JsonObject();
        o.addProperty("t", "state");
        JsonArray list = new JsonArray();
        // [0] your own controllable radio playing from Yandex, [1] your own radio
        // that is off, [2] another player's live station radio, [3] another
        // player's SoundCloud radio.
        long pos = ticks * 50L % 200000 + 40_000;
        list.add(radio("11111111-1111-1111-1111-111111111111", "Радио", "Jack",
                true, true, 4.2, true, true, "yandex", "yandex:1",
                "Яндекс Музыка", "Опять метель", "Сплин", 212_000, pos, false));
        list.add(radio("22222222-2222-2222-2222-222222222222", "Радио-питомец", "Jack",
                true, true, -1, false, false, "none", "none", "", "", "", 0, 0, false));
        list.add(radio("33333333-3333-3333-3333-333333333333", "Ретро-приёмник", "Mira",
                false, false, 18.5, true, true, "station", "lofi", "Lo-Fi Moon", "Night Drive", "Kavinsky", 0, 0, true));
        list.add(radio("44444444-4444-4444-4444-444444444444", "Радио", "Steve",
                false, false, 61, false, true, "soundcloud", "soundcloud:1", "SoundCloud", "Midnight City", "M83", 243_000, 100_000, false));
        o.add("radios", list);
        return o;
    }

    private static JsonObject radio(String id, String name, String owner,
                                    boolean mine, boolean ctl, double dist, boolean hear, boolean on,
                                    String src, String station, String stationName,
                                    String title, String artist, long dur, long pos, boolean live) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("name", name);
        r.addProperty("owner", owner);
        r.addProperty("mine", mine);
        r.addProperty("ctl", ctl);
        r.addProperty("dist", dist);
        r.addProperty("hear", hear);
        r.addProperty("on", on);
        r.addProperty("src", src);
        r.addProperty("station", station);
        r.addProperty("stationName", stationName);
        r.addProperty("title", title);
        r.addProperty("artist", artist);
        r.addProperty("dur", dur);
        r.addProperty("pos", pos);
        r.addProperty("live", live);
        // The last flags are computed from the arguments: radio [2] (on, live station) gets seek
        // false, skip false and hpOk true, while radio [3] (on, soundcloud) gets seek true, skip
        // true and hpOk false.
        r.addProperty("seek", on && !live);
        r.addProperty("skip", src.equals("yandex") || src.equals("soundcloud"));
        r.addProperty("shuffle", true);
        r.addProperty("repeat", "all");
        r.addProperty("hpOk", on && !src.equals("soundcloud"));
        return r;
    }
}
