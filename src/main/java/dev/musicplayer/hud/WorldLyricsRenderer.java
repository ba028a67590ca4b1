package dev.musicplayer.hud;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.lyrics.LrcParser;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.ui.PlayerTheme;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** A short toast over the world, and with world lyrics on the line being sung, low on the screen. */
public final class WorldLyricsRenderer {
    private WorldLyricsRenderer() {}

    private static final long TOAST_MS = 3000;
    private static volatile String toast = "";
    private static volatile long toastAt;

    public static void toast(String text) {
        toast = text == null ? "" : text;
        toastAt = System.currentTimeMillis();
    }

    /** The synced lyric line of the current track at the engine's position; "" when none. */
    public static String line() {
        PlayerController c = PlayerController.I;
        List<LyricLine> lines = c.lyrics;
        // Unsynced lyrics have no line "now", so nothing is shown for them.
        if (c.current == null || lines.isEmpty() || lines.get(0).timeMs() == Long.MAX_VALUE) return "";
        int i = LrcParser.currentIndex(lines, c.engine().positionMs());
        return i < 0 ? "" : lines.get(i).text();
    }

    public static void render(GuiGraphics graphics, DeltaTracker t) {
        if (!NowPlayingRenderer.shown()) return;
        Canvas g = new Canvas(graphics);
        Font font = Minecraft.getInstance().font;
        PlayerTheme th = PlayerTheme.current();
        int w = graphics.guiWidth(), h = graphics.guiHeight();

        long age = System.currentTimeMillis() - toastAt;
        if (!toast.isBlank() && age < TOAST_MS) {
            // Fades out over the last half second.
            float a = age > TOAST_MS - 500 ? (TOAST_MS - age) / 500f : 1f;
            String s = font.plainSubstrByWidth(toast, w - 40);
            int tw = font.width(s) + 20, x = (w - tw) / 2, y = h / 4;
            PlayerTheme.rrect(g, x, y, tw, 16, 8, PlayerTheme.argb(0x1A1033, (int) (220 * a)));
            PlayerTheme.ring(g, x, y, tw, 16, 8, PlayerTheme.argb(th.accentRgb, (int) (160 * a)));
            g.text(font, s, x + 10, y + 4, PlayerTheme.argb(0xFFFFFF, Math.max(8, (int) (255 * a))), false);
        }

        if (!HudConfig.get().worldLyrics) return;
        String line = font.plainSubstrByWidth(line(), w - 40);
        if (line.isBlank()) return;
        int lw = font.width(line);
        PlayerTheme.rrect(g, (w - lw) / 2 - 8, h - 62, lw + 16, 15, 7, PlayerTheme.argb(0, 110));
        g.text(font, line, (w - lw) / 2, h - 58, 0xFF000000 | PlayerTheme.mix(th.accentRgb, 0xFFFFFF, 0.6f));
    }
}
