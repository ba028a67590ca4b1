/*
 * Joins a world, moves the volume by hotkey and raises a toast, then checks by screenshot that
 * pressing the TOGGLE_HUD key clears every drawn pixel from the upper part of the frame and flips
 * HudConfig.master off and on again. join ticks up to 100 times until PlayerController has a
 * current track, and leave restores autoFollow and resets all hotkeys afterwards. Screenshots go
 * through the "shot" command into a temporary PNG that ImageIO reads back.
 */
package dev.musicplayer.hud;

import static org.junit.jupiter.api.Assertions.*;

import dev.musicplayer.config.HudConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.input.Hotkeys;
import dev.musicplayer.lunify.LunifyConfig;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 12: the HUD switch, in a world on the Lunify server stand-in. */
class HudSwitchTest {
    /**
     * RGB of the bare sky in a screenshot; pixels are compared with alpha masked off.
     */
    private static final int SKY = 0x7EA6E0;
    private static boolean autoFollow;

    @BeforeAll
    static void join() {
        Main.start();
        autoFollow = LunifyConfig.get().autoFollow;
        LunifyConfig.get().autoFollow = true;          // so that the nearest radio's track is current
        Main.command("join");
        for (int i = 0; i < 100 && PlayerController.I.current == null; i++) Main.tick();
        assertNotNull(PlayerController.I.current);
    }

    @AfterAll
    static void leave() {
        Main.command("leave");
        LunifyConfig.get().autoFollow = autoFollow;
        Hotkeys.resetAll();
    }

    private static BufferedImage shot() throws Exception {
        File f = File.createTempFile("hud", ".png");
        Main.command("shot " + f);
        return ImageIO.read(f);
    }

    /** Pixels of the upper 40 % of the frame (card, volume, toast) that are not the bare sky. */
    private static int drawnOverSky(BufferedImage img) {
        int n = 0;
        // Rows 0 up to height * 2 / 5, exclusive: a 720-pixel-high shot checks rows 0 to 287.
        for (int y = 0; y < img.getHeight() * 2 / 5; y++)
            for (int x = 0; x < img.getWidth(); x++) if ((img.getRGB(x, y) & 0xFFFFFF) != SKY) n++;
        return n;
    }

    @Test
    void toggleHudHidesEveryRenderer() throws Exception {
        HudConfig c = HudConfig.get();
        boolean lyrics = c.worldLyrics;
        float volume = PlayerController.I.volume;
        // Key code 72 is H, so the "key H" commands below press TOGGLE_HUD.
        Hotkeys.setKey(Hotkeys.Action.TOGGLE_HUD, 72); // H
        try {
            c.master = true;
            PlayerController.I.setVolume(0.5f);
            Main.command("key EQUAL");                 // logged in: the volume moves and shows
            Main.command("key J");                     // a toast
            Main.command("wait 1");
            // A single EQUAL press raises the volume from 0.5 by exactly one VOLUME_STEP.
            assertEquals(0.5f + Hotkeys.VOLUME_STEP, PlayerController.I.volume, 1e-4);
            BufferedImage on = shot();
            assertTrue(drawnOverSky(on) > 0);
            int scale = Minecraft.getInstance().getWindow().getGuiScale();
            // Screenshot pixels are GUI coordinates times the GUI scale: at scale 2 a 1280x720
            // shot gives w = 640, h = 360, and the toast pixel below is (640, (90 + 8) * 2) =
            // (640, 196).
            int w = on.getWidth() / scale, h = on.getHeight() / scale;
            assertNotEquals(SKY, on.getRGB(w / 2 * scale, (h / 4 + 8) * scale) & 0xFFFFFF, "toast");

            Main.command("key H");
            Main.command("wait 1");
            assertFalse(c.master);
            // With master off, not one pixel of the upper 40 % may differ from the sky.
            assertEquals(0, drawnOverSky(shot()));
            Main.command("key H");
            Main.command("wait 1");
            assertTrue(c.master);
        } finally {
            c.master = true;
            c.worldLyrics = lyrics;
            c.save();
            PlayerController.I.setVolume(volume);
        }
    }
}
