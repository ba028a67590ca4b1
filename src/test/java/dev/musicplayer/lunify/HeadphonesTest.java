package dev.musicplayer.lunify;

import static dev.musicplayer.lunify.RadioProtocolTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 7: hpStream packets played against the server stand-in's HTTP side and the sound device stand-in. */
class HeadphonesTest {
    private final RadioClient rc = RadioClient.I;
    private final Headphones hp = Headphones.I;

    @BeforeEach
    void join() {
        Main.start();
        Main.command("join");
        until(() -> rc.byId("own") != null);
    }

    @AfterEach
    void leave() { Main.command("leave"); }

    @Test
    void aTrackPlaysFromTheRadiosPositionAndFollowsItsSeek() {
        rc.headphones("own");
        until(() -> hp.positionMs() > 0);
        assertEquals(rc.byId("own").posNow(), hp.positionMs(), 1500);
        rc.act("own", "seek", "15000");
        until(() -> Math.abs(hp.positionMs() - 15000) < 1500);
        rc.headphones(null);
        assertFalse(hp.active());
    }

    @Test
    void aLiveStreamPlaysWithItsIcyTitle() {
        rc.headphones("mira");
        // The station's song changes every 20 s, so the state and the stream may name different songs for a moment.
        until(() -> hp.icyTitle.equals(rc.byId("mira").artist() + " - " + rc.byId("mira").title()));
        assertEquals(-1, hp.positionMs());
    }

    @Test
    void errorsStopsAndOtherDevicesEndPlayback() {
        rc.headphones("steve"); // its source plays only in the world: the server answers err
        until(() -> rc.notice.length() > 0);
        assertFalse(hp.active());

        String before = rc.notice;
        rc.onPacket(packet("{t:'hpStream', d:'own', url:'" + Main.server().httpBase() + "/cover/0.png', key:'x'}"));
        until(() -> !rc.notice.equals(before)); // not an MP3
        assertFalse(hp.active());

        rc.onPacket(packet("{t:'hpStream', d:'mira', url:'" + Main.server().httpBase() + "/live/lofi', live:true, key:'y'}"));
        assertTrue(hp.active());
        rc.onPacket(packet("{t:'hpStream', d:'mira', stop:true}"));
        assertFalse(hp.active());

        // The server's state names no headphones device, so playback started behind its back stops.
        rc.onPacket(packet("{t:'hpStream', d:'mira', url:'" + Main.server().httpBase() + "/live/lofi', live:true, key:'y'}"));
        until(() -> !hp.active());
    }

    private static JsonObject packet(String json) { return JsonParser.parseString(json).getAsJsonObject(); }
}
