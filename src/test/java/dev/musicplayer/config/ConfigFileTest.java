/*
 * Checks that PlayerConfig and HudConfig values written by save come back unchanged through load,
 * and that a malformed JSON file read through ConfigFile.load gives a config holding default
 * values instead of failing. The first test builds fresh instances and saves them, then saves the
 * live shared instances again in finally, so the files hold the live settings once more after the
 * test.
 */
package dev.musicplayer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class ConfigFileTest {

    @Test
    void settingsSurviveReload() {
        // Fresh instances, so the shared ones other tests use stay as they are.
        PlayerConfig livePc = PlayerConfig.get();
        HudConfig liveHc = HudConfig.get();
        try {
            PlayerConfig pc = new PlayerConfig();
            pc.keys = new HashMap<>(Map.of("NEXT", 93));
            pc.keysVersion = 3;
            pc.windowScale = 125;
            pc.volume = 0.35f;
            pc.lyricsUrl = "http://localhost:1";
            pc.save();
            HudConfig hc = new HudConfig();
            hc.master = false;
            hc.worldLyrics = true;
            hc.save();

            // Each field set above is compared after the reload; volume is compared exactly, so
            // the saved float must come back as the same value.
            PlayerConfig p = PlayerConfig.load();
            assertEquals(Map.of("NEXT", 93), p.keys);
            assertEquals(3, p.keysVersion);
            assertEquals(125, p.windowScale);
            assertEquals(0.35f, p.volume);
            assertEquals("http://localhost:1", p.lyricsUrl);
            HudConfig h = HudConfig.load();
            assertEquals(false, h.master);
            assertEquals(true, h.worldLyrics);
        } finally {
            livePc.save();
            liveHc.save();
        }
    }

    @Test
    void brokenFileGivesDefaults() throws Exception {
        Path p = FabricLoader.getInstance().getConfigDir().resolve("broken.json");
        Files.createDirectories(p.getParent());
        // The JSON is cut off and gives volume as a string, so the assertions expect every field
        // at its default: volume 0.8 and windowScale 100.
        Files.writeString(p, "{\"volume\": \"loud\", ");
        PlayerConfig c = ConfigFile.load("broken.json", PlayerConfig.class);
        assertEquals(0.8f, c.volume);
        assertEquals(100, c.windowScale);
        // A default keys map may come back either null or empty, so both pass.
        assertTrue(c.keys == null || c.keys.isEmpty());
    }
}
