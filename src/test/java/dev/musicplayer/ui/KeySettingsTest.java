package dev.musicplayer.ui;

import static org.junit.jupiter.api.Assertions.*;

import dev.musicplayer.input.Hotkeys;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 11: rebinding in the HUD settings, saved to options.txt. */
class KeySettingsTest {
    /**
     * Left edge, top edge and width of the panel, set once the screen is open; clickRow needs all
     * three.
     */
    private int px, py, pw;

    private void run(String... commands) { for (String c : commands) Main.command(c); }

    /** Clicks the key chip (or with reset, the reset button) of the row of action a. */
    private void clickRow(Hotkeys.Action a, boolean reset) {
        // Rows start 94 px below the panel top and are 18 px apart, and +8 aims at a row's middle.
        // For example, ordinal 2 with py 68 gives 68 + 94 + 36 + 8 = 206.
        int y = py + 94 + a.ordinal() * 18 + 8;
        // The reset button sits 21 px and the key chip 80 px left of the panel's right edge. "wait
        // 1" gives the screen a tick to handle the click.
        run("click " + (reset ? px + pw - 21 : px + pw - 80) + " " + y, "wait 1");
    }

    private static String options() throws Exception {
        // Reads the game.dir property and falls back to "run" when it is not set.
        return Files.readString(Path.of(System.getProperty("game.dir", "run"), "options.txt"));
    }

    private static void assertSaved(String action, String key) throws Exception {
        // A saved line looks like "key_key.musicplayer.radio:key.keyboard.m".
        assertTrue(options().contains("key_key.musicplayer." + action + ":key.keyboard." + key), action + " " + key);
    }

    @AfterEach
    void restore() {
        Hotkeys.resetAll();
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void clickAndKeyRebindsResetsAndSaves() throws Exception {
        Main.start();
        // The title screen is closed first, so that K reaches the in-world hotkey.
        if (Minecraft.getInstance().screen instanceof TitleScreen) run("key ESCAPE");
        run("key K", "wait 6");
        Screen s = Minecraft.getInstance().screen;
        assertInstanceOf(HudConfigScreen.class, s);
        // The panel is at most 300 wide and 224 high, with 8 px kept free on each side. On a
        // 640-wide screen pw is 300 and px is 170.
        pw = Math.min(s.width - 16, 300);
        px = (s.width - pw) / 2;
        py = (s.height - Math.min(s.height - 16, 224)) / 2;

        clickRow(Hotkeys.Action.OPEN_RADIO, false);
        run("key M");                                  // taken from the player, which is freed
        assertSaved("radio", "m");
        assertSaved("open", "unknown");
        // The player action now has "unknown" saved, so it no longer counts as default.
        assertFalse(Hotkeys.isDefault(Hotkeys.Action.OPEN_PLAYER));

        clickRow(Hotkeys.Action.OPEN_PLAYER, true);    // its default M comes back, the radio loses it
        assertSaved("open", "m");
        assertSaved("radio", "unknown");

        clickRow(Hotkeys.Action.HUD_SETTINGS, false);
        run("key ESCAPE");                             // unbinds, the window stays
        assertSaved("hud_settings", "unknown");
        assertSame(s, Minecraft.getInstance().screen);

        // The reset-all button is 20 px left of the right edge and 85 px below the panel top.
        run("click " + (px + pw - 20) + " " + (py + 85), "wait 1"); // reset all
        assertSaved("radio", "n");
        assertSaved("hud_settings", "k");
        assertTrue(Hotkeys.isDefault(Hotkeys.Action.OPEN_PLAYER));

        // With no row waiting for a key, ESCAPE closes the screen.
        run("key ESCAPE", "wait 5");
        assertNull(Minecraft.getInstance().screen);
    }
}
