/*
 * HUD layer that draws a rounded card in the top-left corner with a note glyph and the current
 * track's title and artist. When the duration is known, it adds a thin progress bar from the
 * engine's position. shown() gates this card and the volume pill: both hide when the HUD master
 * switch is off or cinema mode is on. The card width follows the longer of title and artist.
 */
package dev.musicplayer.hud;

import dev.musicplayer.cinema.Cinematic;
import dev.musicplayer.compat.Canvas;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.Track;
import dev.musicplayer.ui.PlayerTheme;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** A small card in the top-left corner with the current track. */
public final class NowPlayingRenderer {
    private NowPlayingRenderer() {}

    /** The mod's HUD draws only while it is switched on and cinema mode (which draws its own) is off. */
    static boolean shown() { return HudConfig.get().master && !Cinematic.on(); }

    public static void render(GuiGraphics graphics, DeltaTracker t) {
        Track tr = PlayerController.I.current;
        if (tr == null || !shown()) return;
        Canvas g = new Canvas(graphics);
        Font font = Minecraft.getInstance().font;
        PlayerTheme th = PlayerTheme.current();
        int x = 6, y = 6;
        // The text column is capped at 160 px; longer strings are cut by plainSubstrByWidth below.
        int tw = Math.min(160, Math.max(font.width(tr.title()), font.width(tr.artist())));
        // The card is 3 px taller when there is a progress bar to fit.
        int w = tw + 26, h = tr.durationMs() > 0 ? 28 : 25;
        PlayerTheme.rrect(g, x, y, w, h, th.radius, PlayerTheme.argb(0x100A1E, 170));
        g.text(font, "♪", x + 6, y + 8, th.accent, false);
        g.text(font, font.plainSubstrByWidth(tr.title(), tw), x + 18, y + 4, 0xFFFFFFFF, false);
        g.text(font, font.plainSubstrByWidth(tr.artist(), tw), x + 18, y + 14, 0xFFB4B4C0, false);
        if (tr.durationMs() > 0) {
            // The fraction is clamped to 0..1, so a position past the end still stays inside the
            // bar; 90 s into a 180 s track gives 0.5.
            double f = Math.max(0, Math.min(1, PlayerController.I.engine().positionMs() / (double) tr.durationMs()));
            g.fill(x + 18, y + h - 3, x + 18 + tw, y + h - 2, th.trackBg);
            // At tw=160 and f=0.5 the filled part is 80 px wide.
            g.fill(x + 18, y + h - 3, x + 18 + (int) (tw * f), y + h - 2, th.accent);
        }
    }
}
