/*
 * Drives RadioClient through game commands and ticks: the handshake and the reset on leaving, the
 * timing of hello retries seen through a recording ClientPacketListener, the order of radios and
 * which radio is followed among pin, headphones, Auto and Radio Mode, and server toasts drawn over
 * the world. Each test starts with radioMode and autoFollow off and ends by leaving and closing
 * any screen. until is static and package-visible, and HeadphonesTest imports it.
 */
package dev.musicplayer.lunify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.Track;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2, 3 and 8 through the lunify:radio channel, against the Lunify server stand-in. */
class RadioProtocolTest {
    private final RadioClient rc = RadioClient.I;

    /**
     * Ticks at most 100 times, stopping as soon as the condition holds, then asserts it, so a
     * condition still false after 100 ticks fails the test.
     */
    static void until(BooleanSupplier c) {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Main.tick();
        assertTrue(c.getAsBoolean());
    }

    @BeforeEach
    void start() {
        Main.start();
        LunifyConfig cfg = LunifyConfig.get();
        cfg.radioMode = false;
        cfg.autoFollow = false;
    }

    @AfterEach
    void leave() {
        Main.command("leave");
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Waits for both the handshake and at least one radio, since most tests need radios to pin or
     * follow.
     */
    private void join() {
        Main.command("join");
        until(() -> rc.connected && !rc.radios.isEmpty());
    }

    @Test
    void handshakeThenLeavingResetsEverything() {
        join();
        assertEquals("Lunify", rc.serverName);
        // Station ids must arrive in the server's order.
        assertEquals(List.of("lofi", "rock", "jazz", "chill", "retro"),
                rc.stations.stream().map(RadioClient.Station::id).toList());
        // Both a pin and headphones are set, so the checks below show that leaving clears each of
        // them.
        rc.pin("own");
        rc.headphones("own");
        until(() -> Headphones.I.active());
        Main.command("leave");
        assertFalse(rc.connected);
        assertTrue(rc.radios.isEmpty() && rc.stations.isEmpty());
        assertNull(rc.pinnedId);
        assertNull(rc.followedId);
        assertNull(PlayerController.I.current);
        assertFalse(Headphones.I.active());
    }

    @Test
    void helloIsRetriedFiveSecondsApartWhileUnanswered() {
        Minecraft mc = Minecraft.getInstance();
        List<String> sent = new CopyOnWriteArrayList<>();
        // Instead of sending, the listener records each payload decoded as UTF-8.
        ClientPacketListener c = new ClientPacketListener((id, d) -> sent.add(new String(d, StandardCharsets.UTF_8)));
        mc.setConnection(c);
        c.serverChannels().add(RadioNet.TYPE.id());
        // Registering the channel sends the first hello at once, before any tick.
        ServerboundPlayChannelEvents.REGISTER.fire(l -> l.onChannelRegister(c, null, mc, List.of(RadioNet.TYPE.id())));
        assertEquals(List.of("{\"t\":\"hello\",\"v\":1,\"mod\":\"1.0.0\"}"), sent);
        // Ticks until a second hello or 8 s; the second must come at least 4900 ms after the
        // first, which leaves a small margin under 5 s.
        long t0 = System.currentTimeMillis();
        while (sent.size() < 2 && System.currentTimeMillis() - t0 < 8000) Main.tick();
        assertEquals(2, sent.size());
        assertTrue(System.currentTimeMillis() - t0 >= 4900);
        // Disconnects so the client stops retrying, then removes the connection from the game.
        ClientPlayConnectionEvents.DISCONNECT.fire(l -> l.onPlayDisconnect(c, mc));
        mc.setConnection(null);
    }

    @Test
    void radiosSortAndTheFollowedRadioGoesPinThenHeadphonesThenNearest() {
        // During join the lyrics URL points at port 1; afterwards it points at the server's HTTP
        // base, which the lyrics wait below uses.
        PlayerConfig.get().lyricsUrl = "http://127.0.0.1:1";
        join();
        PlayerConfig.get().lyricsUrl = Main.server().httpBase();
        // Own radios first by distance, another world last; then the others by distance.
        assertEquals(List.of("pet", "own", "nether", "mira", "steve"), rc.radios.stream().map(Radio::id).toList());
        // 25 more with both modes off; nothing may be followed.
        Main.command("wait 25");
        assertNull(rc.followedId); // neither Radio Mode nor Auto

        LunifyConfig.get().autoFollow = true;
        until(() -> "own".equals(rc.followedId));
        Track t = PlayerController.I.current;
        assertEquals(rc.byId("own").title(), t.title());
        until(() -> !PlayerController.I.lyrics.isEmpty());

        // A pin is followed at once, with no ticks between.
        rc.pin("mira");
        assertEquals("mira", rc.followedId);
        rc.pin(null);
        rc.headphones("mira");
        until(() -> "mira".equals(rc.hpId) && "mira".equals(rc.followedId));
        rc.headphones(null);
        // Once the headphones are cleared, Auto goes back to the nearest own radio.
        until(() -> rc.hpId == null && "own".equals(rc.followedId));

        // Auto follows only while our own music is idle; Radio Mode always does.
        PlayerController.I.current = new Track("x", "Own song", "Me", "", 1000, null, "local");
        // A local track that is not idle, so Auto must drop the radio and leave this track
        // current.
        PlayerController.I.idle = false;
        until(() -> rc.followedId == null);
        assertEquals("Own song", PlayerController.I.current.title());
        rc.setRadioMode(true);
        assertEquals("own", rc.followedId);
        assertNotEquals("Own song", PlayerController.I.current.title());
        PlayerController.I.idle = true;
        rc.setRadioMode(false);

        // A state older than 6 s lets the radio go.
        LunifyConfig.get().radioMode = true;
        // The last state is 7000 ms old, past the 6 s limit, so five ticks must let the followed
        // radio go even in Radio Mode.
        rc.stateAt = System.currentTimeMillis() - 7000;
        for (int i = 0; i < 5; i++) rc.tick();
        assertNull(rc.followedId);
        assertNull(PlayerController.I.current);
        LunifyConfig.get().radioMode = false;
    }

    @Test
    void serverToastIsANoticeAndOverTheWorldOnlyWithoutAScreen() {
        join();
        Minecraft mc = Minecraft.getInstance();
        // GUI-scaled width and height and the scale, for turning GUI coordinates into frame
        // pixels.
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight(), s = mc.getWindow().getGuiScale();
        // The pixel before any toast, as the sky reference.
        int sky = toastPixel(mc, w, h, s);
        Main.command("server toast Привет");
        until(() -> "Привет".equals(rc.notice));
        assertNotEquals(sky, toastPixel(mc, w, h, s));
        Main.command("wait 70"); // the world toast is gone after 3 s

        // N is OPEN_RADIO's default key, so a screen is open when the second toast arrives; after
        // the screen closes, the toast pixel must still be sky.
        Main.command("key N");
        Main.command("wait 2");
        Main.command("server toast Второй");
        until(() -> "Второй".equals(rc.notice));
        mc.setScreen(null);
        assertEquals(sky, toastPixel(mc, w, h, s));
    }

    /** A pixel inside the world toast's box, centred a quarter down the screen. */
    private static int toastPixel(Minecraft mc, int w, int h, int s) {
        // Renders first so the frame holds the current state; the pixel is (w / 2, h / 4 + 1) in
        // GUI units, times the scale.
        mc.render();
        return mc.frame().getRGB(w / 2 * s, (h / 4 + 1) * s);
    }
}
