package dev.musicplayer.lunify;

import static dev.musicplayer.lunify.RadioProtocolTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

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

    @Test
    void aTrackReportedFarPastTheSizeLimitStillEndsItsLoading() throws IOException {
        listenTo("mira");
        try (ServerSocket s = serve("Content-Length: 2147483647", new byte[16], new AtomicInteger())) {
            rc.onPacket(packet("{t:'hpStream', d:'mira', url:'" + url(s) + "', key:'big'}"));
            until(() -> !hp.loading());
        }
    }

    @Test
    void aLiveStreamThatDropsAfterPlayingKeepsReconnecting() throws IOException {
        listenTo("mira");
        byte[] mp3;
        try (InputStream in = Main.class.getResourceAsStream("/standin/server/tracks/song1.mp3")) {
            mp3 = in.readNBytes(1500); // about 0.3 s, then the connection drops
        }
        AtomicInteger connections = new AtomicInteger();
        try (ServerSocket s = serve("Content-Type: audio/mpeg", mp3, connections)) {
            rc.onPacket(packet("{t:'hpStream', d:'mira', url:'" + url(s) + "', live:true, key:'drops'}"));
            // Four drops in all, each after good playback, are no four failures in a row.
            for (int i = 0; i < 300 && connections.get() < 5; i++) Main.tick();
            assertEquals(5, connections.get());
            assertTrue(hp.active());
        }
    }

    /** Headphones on the radio, with the server's own stream playing, so its state names the device. */
    private void listenTo(String radio) {
        rc.headphones(radio);
        until(() -> !hp.icyTitle.isEmpty());
    }

    /** Answers each request with the header line and body, then closes the connection. */
    private static ServerSocket serve(String header, byte[] body, AtomicInteger requests) throws IOException {
        ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket c = s.accept()) {
                    requests.incrementAndGet();
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
                    for (String l = r.readLine(); l != null && !l.isEmpty(); l = r.readLine()) { }
                    OutputStream out = c.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + header + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                } catch (IOException e) {
                    if (s.isClosed()) return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return s;
    }

    private static String url(ServerSocket s) { return "http://127.0.0.1:" + s.getLocalPort() + "/"; }

    private static JsonObject packet(String json) { return JsonParser.parseString(json).getAsJsonObject(); }
}
