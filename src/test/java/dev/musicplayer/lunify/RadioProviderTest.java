package dev.musicplayer.lunify;

import static dev.musicplayer.lunify.RadioProtocolTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.Track;
import dev.musicplayer.provider.MusicProvider;

import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Job 9: the followed radio as the player's source. */
class RadioProviderTest {
    private final RadioClient rc = RadioClient.I;

    @Test
    void theFollowedRadioIsPlayedThroughTheEngine() throws Exception {
        Main.start();
        Main.command("join");
        until(() -> rc.byId("own") != null);
        MusicProvider e = PlayerController.I.engine();
        assertEquals("Ваших радио: 3", e.accountName());
        List<Track> found = e.search("РОК").get();
        assertEquals(List.of("station:rock"), found.stream().map(Track::id).toList());

        // A station goes only onto a radio we control.
        rc.pin("mira");
        e.play(found.get(0));
        rc.pin("own");
        e.play(found.get(0));
        until(() -> "rock".equals(rc.byId("own").station()));
        assertEquals("lofi", rc.byId("mira").station());

        // Resume sends the same toggle as pause, so it stops a playing radio, which is then let go.
        e.resume();
        until(() -> !rc.byId("own").on() && rc.followedId == null);
        rc.act("own", "toggle", rc.byId("own").resume());
        until(() -> rc.byId("own").on() && "own".equals(rc.followedId));
        // A live radio is not sought (the server would refuse with a toast).
        String notice = rc.notice;
        e.seek(5000);
        Main.command("wait 10");
        assertEquals(notice, rc.notice);

        rc.wave("own");
        until(() -> !rc.byId("own").live());
        e.seek(10000);
        until(() -> Math.abs(e.positionMs() - 10000) < 1500);
        rc.headphones("own");
        until(() -> Headphones.I.positionMs() > 0);
        assertEquals(Headphones.I.positionMs(), e.positionMs(), 100);
        e.stop();
        assertFalse(Headphones.I.active());
        Main.command("leave");
    }
}
