/*
 * Wires the mod into the client at startup: registers the radio channel, creates the hotkeys, then
 * hooks one end-of-tick update and four HUD layers. On each client tick the hotkeys are polled
 * before the radio ticks. The HUD layers are appended in order, so the cinema overlay draws last,
 * over the now-playing card, world lyrics and volume pill.
 */
package dev.musicplayer;

import dev.musicplayer.cinema.Cinematic;
import dev.musicplayer.hud.NowPlayingRenderer;
import dev.musicplayer.hud.VolumeRenderer;
import dev.musicplayer.hud.WorldLyricsRenderer;
import dev.musicplayer.input.Hotkeys;
import dev.musicplayer.lunify.RadioClient;
import dev.musicplayer.lunify.RadioNet;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client entrypoint: the radio channel, the hotkeys, the tick and the HUD. */
public final class MusicPlayerMod implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("lunifymusic");

    @Override
    public void onInitializeClient() {
        RadioNet.register();
        Hotkeys.create();
        // Hotkeys are created during init, but this part waits until the client has fully started.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> Hotkeys.onClientStarted());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            Hotkeys.tick();
            RadioClient.I.tick();
        });
        HudElementRegistry.addLast(id("now_playing"), NowPlayingRenderer::render);
        HudElementRegistry.addLast(id("world_lyrics"), WorldLyricsRenderer::render);
        HudElementRegistry.addLast(id("volume"), VolumeRenderer::render);
        HudElementRegistry.addLast(id("cinema"), Cinematic::render);
    }

    /**
     * Every HUD layer id shares the lunifymusic namespace.
     */
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("lunifymusic", path); }
}
