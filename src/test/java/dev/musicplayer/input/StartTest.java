/*
 * Starts the game through Main.start and checks the loaded mod's version, that RadioNet.TYPE has a
 * payload codec both clientbound and serverbound, that there is one key mapping per
 * Hotkeys.Action, and OPEN_RADIO's default key. The second test fills PlayerConfig.keys with old
 * per-action key codes under a given keysVersion and checks what Hotkeys.onClientStarted does with
 * them: the map is emptied, the version becomes 3 and is written to musicplayer.json, and the
 * bindings reach options.txt after enough Hotkeys.tick calls.
 */
package dev.musicplayer.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.lunify.RadioNet;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Job 1: the game loads the mod, which registers its channel and keys and migrates old key settings. */
class StartTest {
    /**
     * Indexes Hotkeys.mappings() by ordinal, so the array must follow the order of Hotkeys.Action.
     */
    private static KeyMapping mapping(Hotkeys.Action a) { return Hotkeys.mappings()[a.ordinal()]; }

    @Test
    void loadsTheModFromItsFabricModJson() {
        Minecraft mc = Main.start();
        assertEquals("1.0.0", FabricLoader.getInstance().getModContainer("lunifymusic").orElseThrow()
                .getMetadata().getVersion().getFriendlyString());
        assertNotNull(PayloadTypeRegistry.clientboundPlay().codec(RadioNet.TYPE.id()));
        assertNotNull(PayloadTypeRegistry.serverboundPlay().codec(RadioNet.TYPE.id()));
        // The options' key list must hold exactly one mapping per action.
        assertEquals(Hotkeys.Action.values().length, mc.options.keyMappings.length);
        assertEquals("key.keyboard.n", mapping(Hotkeys.Action.OPEN_RADIO).saveString());
    }

    @Test
    void migratesLegacyKeysThenResetsByVersion() throws Exception {
        Main.start();
        PlayerConfig pc = PlayerConfig.get();
        // From version 2 only TOGGLE_HUD is reset, so the migrated keys stay.
        pc.keys = new HashMap<>(Map.of("NEXT", 80, "PAUSE", -1, "GONE", 70));
        pc.keysVersion = 2;
        // TOGGLE_HUD is bound to H first, so its unbound state below shows that the version-2
        // reset happened.
        mapping(Hotkeys.Action.TOGGLE_HUD).setKey(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(72));
        Hotkeys.onClientStarted();
        // Code 80 became P; PAUSE at -1 ends up unbound, and GONE names no action yet is dropped
        // with the rest, leaving the map empty.
        assertEquals("key.keyboard.p", mapping(Hotkeys.Action.NEXT).saveString());
        assertTrue(mapping(Hotkeys.Action.PAUSE).isUnbound());
        assertTrue(mapping(Hotkeys.Action.TOGGLE_HUD).isUnbound());
        assertTrue(pc.keys.isEmpty());
        assertEquals(3, pc.keysVersion);
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("musicplayer.json"))
                .contains("\"keysVersion\": 3"));
        // The options are saved about 20 s (400 ticks) later.
        for (int i = 0; i <= 400; i++) Hotkeys.tick();
        // After 401 ticks the migrated NEXT binding must be in options.txt under its mapping name.
        assertTrue(Files.readString(FabricLoader.getInstance().getGameDir().resolve("options.txt"))
                .contains("key_key.musicplayer.next:key.keyboard.p"));

        // Below version 2 every action goes back to its default, migrated or not.
        pc.keys = new HashMap<>(Map.of("NEXT", 80));
        // Version 1 is below 2, so the full reset applies.
        pc.keysVersion = 1;
        Hotkeys.onClientStarted();
        // NEXT gets its default right bracket although the map still asked for code 80.
        assertEquals("key.keyboard.right.bracket", mapping(Hotkeys.Action.NEXT).saveString());
        assertTrue(mapping(Hotkeys.Action.PAUSE).isDefault());
        // Restores the default keys for later tests.
        Hotkeys.resetAll();
    }
}
