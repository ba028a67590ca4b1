/*
 * Flashes a volume pill at the top centre after poke() stamps the time: it stays solid for 1.1 s,
 * fades over the next 0.4 s and is gone after 1.5 s. The controller's volume is read on each draw,
 * so the bar follows changes made while it is showing. It hides together with the rest of the
 * mod's HUD.
 */
package dev.musicplayer.hud;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.ui.PlayerTheme;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** The volume, shown at the top centre for a moment after it changes. */
public final class VolumeRenderer {
    private VolumeRenderer() {}

    private static final long SHOW_MS = 1500, FADE_MS = 400;
    private static volatile long pokedAt;

    public static void poke() { pokedAt = System.currentTimeMillis(); }

    public static void render(GuiGraphics graphics, DeltaTracker t) {
        long age = System.currentTimeMillis() - pokedAt;
        // pokedAt==0 means it has not been poked since start.
        if (pokedAt == 0 || age > SHOW_MS || !NowPlayingRenderer.shown()) return;
        // At age 1300 ms, a = (1500-1300)/400 = 0.5.
        float a = age > SHOW_MS - FADE_MS ? (SHOW_MS - age) / (float) FADE_MS : 1f;
        Canvas g = new Canvas(graphics);
        Font font = Minecraft.getInstance().font;
        PlayerTheme th = PlayerTheme.current();
        float v = PlayerController.I.volume;
        String pct = Math.round(v * 100) + "%";
        int bw = 80, w = bw + 44, x = (graphics.guiWidth() - w) / 2, y = 8;
        PlayerTheme.rrect(g, x, y, w, 16, 8, PlayerTheme.argb(0x100A1E, (int) (190 * a)));
        // Text and icon alpha never drop below 8.
        int fg = PlayerTheme.argb(0xFFFFFF, Math.max(8, (int) (230 * a)));
        // Icon level: 0 when muted, 1 below half, 2 from half up.
        PlayerTheme.iconVolume(g, x + 6, y + 8, v <= 0 ? 0 : v < 0.5f ? 1 : 2, fg);
        PlayerTheme.rrect(g, x + 18, y + 7, bw, 3, 1, PlayerTheme.argb(th.trackBg & 0xFFFFFF, (int) (255 * a)));
        // The fill is at least 2 px, so at volume 0 a stub remains; at 0.8 it is 64 of 80 px.
        PlayerTheme.rrect(g, x + 18, y + 7, Math.max(2, (int) (bw * v)), 3, 1, PlayerTheme.argb(th.accentRgb, (int) (255 * a)));
        g.text(font, pct, x + w - 6 - font.width(pct), y + 4, fg, false);
    }
}
