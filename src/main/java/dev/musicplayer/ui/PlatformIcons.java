package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;

/** Brand icons drawn from fills. */
public final class PlatformIcons {
    private PlatformIcons() {}

    /** A crescent moon in a size x size box: a disc less a smaller disc shifted up and right, pale at the top. */
    public static void moon(Canvas g, int x, int y, int size) {
        float c = size / 2f, r = size * 0.42f;
        float r2 = r * 0.82f, icx = c + r * 0.48f, icy = c - r * 0.28f;
        for (int j = 0; j < size; j++) {
            float yc = j + 0.5f, dy = yc - c;
            if (Math.abs(dy) >= r) continue;
            float a = (float) Math.sqrt(r * r - dy * dy), l = c - a, rt = c + a;
            int col = PlayerTheme.argb(PlayerTheme.mix(0xF6F2FF, 0xB8A1FF, j / (float) size), 255);
            float dy2 = yc - icy;
            if (Math.abs(dy2) >= r2) {
                Shapes.span(g, y + j, x + l, x + rt, col);
                continue;
            }
            float b = (float) Math.sqrt(r2 * r2 - dy2 * dy2);
            Shapes.span(g, y + j, x + l, x + Math.min(rt, icx - b), col);
            Shapes.span(g, y + j, x + Math.max(l, icx + b), x + rt, col);
        }
    }
}
