/*
 * Checks the mod's hotkeys with no server joined. M, N and K open the player, radio and HUD
 * settings screens, a screen's own key closes it, and ESCAPE returns to the screen's parent.
 * menu() leaves the title screen so every test starts in the world with no screen, and close()
 * drops any screen that is left open. The second test shows that J (world lyrics) and O (hideGui)
 * act only when no screen is open, and that the transport keys leave the volume alone without a
 * server.
 */
package dev.musicplayer.ui;

import static org.junit.jupiter.api.Assertions.*;

import dev.musicplayer.config.HudConfig;
import dev.musicplayer.controller.PlayerController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 10: the hotkeys with no screen open, and inside the mod's screens. No server is joined. */
class MenuKeysTest {
    static void run(String... commands) { for (String c : commands) Main.command(c); }

    static Object screen() { return Minecraft.getInstance().screen; }

    @BeforeEach
    void menu() {
        Main.start();
        // Hotkeys are read in the world, so the title screen has to go first.
        if (screen() instanceof TitleScreen) run("key ESCAPE");
        assertNull(screen());
    }

    @AfterEach
    void close() { Minecraft.getInstance().setScreen(null); }

    @Test
    void menuKeysOpenTheirScreensAndTheOwnKeyClosesThem() {
        // Each "wait 5" lets the screen open or close before the next key arrives.
        run("key M", "wait 5");
        assertInstanceOf(PlayerScreen.class, screen());
        run("key K", "wait 5");                      // handed on by the player screen
        assertInstanceOf(HudConfigScreen.class, screen());
        run("key ESCAPE", "wait 5");                 // back to its parent, the player
        assertInstanceOf(PlayerScreen.class, screen());
        run("key M", "wait 5");
        assertNull(screen());
        run("key N", "wait 5");
        assertInstanceOf(RadioScreen.class, screen());
        // ESCAPE takes the radio screen back to the world, where K opens the settings with no
        // parent, so the next ESCAPE leaves no screen.
        run("key ESCAPE", "wait 5", "key K", "wait 5");
        assertInstanceOf(HudConfigScreen.class, screen());
        run("key ESCAPE", "wait 5");
        assertNull(screen());
    }

    @Test
    void worldTogglesActOnlyWithNoScreenAndTransportNeedsAServer() {
        HudConfig c = HudConfig.get();
        // HudConfig is shared, so the test compares against the starting value instead of a fixed
        // one.
        boolean lyrics = c.worldLyrics;
        var options = Minecraft.getInstance().options;
        // Starting from false means the two O presses must give true, then false.
        options.hideGui = false;
        run("key J", "wait 1");
        assertEquals(!lyrics, c.worldLyrics);
        run("key O", "wait 1");
        assertTrue(options.hideGui);
        run("key O", "wait 1");
        assertFalse(options.hideGui);

        // A key the player screen does not use is dropped, not acted on after it closes.
        run("key M", "wait 5", "key J", "wait 1", "key ESCAPE", "wait 5");
        assertNull(screen());
        // A J held back while the player screen was open would land here, so the value must still
        // be the one set at the first J.
        run("wait 2");
        assertEquals(!lyrics, c.worldLyrics);

        float volume = PlayerController.I.volume;
        // With no server joined, these keys must not change the volume.
        run("key EQUAL", "key SEMICOLON", "wait 1");
        assertEquals(volume, PlayerController.I.volume);
        run("key J", "wait 1");
        // The second J in the world flips the setting back to its starting value.
        assertEquals(lyrics, c.worldLyrics);
    }
}
