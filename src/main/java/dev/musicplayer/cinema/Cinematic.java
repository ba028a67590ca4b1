/*
 * Cinema mode: toggle() flips a static flag, hides the game's HUD through the hideGui option and
 * stamps the start time. render(), added as a HUD layer, draws only while the flag is set. Black
 * bars slide in from top and bottom, and once they are fully in, the current track's title (at
 * 1.5x), its artist and the current lyric line are drawn around the bottom bar. Turning the mode
 * off puts back the saved hideGui, so a HUD the player had already hidden stays hidden.
 */
package dev.musicplayer.cinema;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.hud.WorldLyricsRenderer;
import dev.musicplayer.model.Track;
import dev.musicplayer.ui.PlayerTheme;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Cinema mode: the game's HUD hidden, letterbox bars and the current track in large type. */
public final class Cinematic {
    private Cinematic() {}

    private static boolean on;
    /** The game's hideGui from before cinema mode, put back when it ends. */
    private static boolean savedHideGui;
    /**
     * Wall-clock ms when cinema mode last turned on; drives the bar animation.
     */
    private static long since;

    public static boolean on() { return on; }

    public static void toggle() {
        var options = Minecraft.getInstance().options;
        on = !on;
        if (on) {
            savedHideGui = options.hideGui;
            options.hideGui = true;
            since = System.currentTimeMillis();
        } else {
            options.hideGui = savedHideGui;
        }
    }

    public static void render(GuiGraphics graphics, DeltaTracker t) {
        if (!on) return;
        Canvas g = new Canvas(graphics);
        Font font = Minecraft.getInstance().font;
        int w = graphics.guiWidth(), h = graphics.guiHeight();
        // The bars slide in over 0.4 s, eased.
        float k = Math.min(1f, (System.currentTimeMillis() - since) / 400f);
        // Ease-out: halfway through the time (k=0.5) the bars stand at 0.75 of their height.
        k = 1f - (1f - k) * (1f - k);
        // Each bar grows to a seventh of the GUI height: at h=240 that is 34 px.
        int bar = Math.round(h / 7f * k);
        g.fill(0, 0, w, bar, 0xFF000000);
        g.fill(0, h - bar, w, h, 0xFF000000);

        Track tr = PlayerController.I.current;
        // Text waits until the bars have finished sliding, so it never sits over a half-grown bar.
        if (tr == null || k < 1f) return;
        int x = 14, top = h - bar + 5;
        g.pushMatrix();
        g.translate(x, top);
        g.scale(1.5f, 1.5f);
        // The width is divided by the scale so the enlarged title still fits the margins: at w=400
        // it is trimmed to 248 unscaled px.
        g.text(font, font.plainSubstrByWidth(tr.title(), (int) ((w - 2 * x) / 1.5f)), 0, 0, 0xFFFFFFFF);
        g.popMatrix();
        g.text(font, font.plainSubstrByWidth(tr.artist(), w - 2 * x), x, top + 16, 0xFFB4B4C0, false);

        String line = font.plainSubstrByWidth(WorldLyricsRenderer.line(), w - 20);
        if (!line.isBlank()) {
            int lw = font.width(line);
            // The theme accent blended with white by mix at 0.6, with full alpha OR'd on.
            g.text(font, line, (w - lw) / 2, h - bar - 16, 0xFF000000 | PlayerTheme.mix(PlayerTheme.current().accentRgb, 0xFFFFFF, 0.6f));
        }
    }
}
