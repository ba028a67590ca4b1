package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;

/** The window colours (a moon-night purple on dark navy) and the small drawing helpers the screens share. */
public final class PlayerTheme {
    private static final PlayerTheme MOON = new PlayerTheme();

    public final int accentRgb = 0x8B5CF6;
    public final int accent = 0xFF000000 | accentRgb;
    private final int panel = 0xF4111329;
    public final int panel2 = 0x700A0B1E;
    public final int trackBg = 0xFF23264A;
    public final int hover = 0xFF302C5C;
    public final int fieldBg = 0xFF0B0D21;
    /** The backdrop behind the window; its alpha is the dim strength. */
    public final int dim = 0x98050716;
    public final int radius = 8;

    private PlayerTheme() {}

    public static PlayerTheme current() { return MOON; }

    /** The window: a soft shadow, the rounded body, an accent border and a faint top highlight. */
    public void window(Canvas g, int x, int y, int w, int h) {
        // Stacked outsets darken toward the body, which then covers their middle.
        for (int i = 5; i >= 1; i--) rrect(g, x - i, y - i + 2, w + 2 * i, h + 2 * i, radius + i, argb(0, 20));
        rrect(g, x, y, w, h, radius, panel);
        ring(g, x, y, w, h, radius, argb(accentRgb, 70));
        g.fill(x + radius, y + 1, x + w - radius, y + 2, argb(0xFFFFFF, 18));
    }

    public static int argb(int rgb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    /** t 0 gives a, 1 gives b. */
    public static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int out = 0;
        for (int s = 0; s <= 16; s += 8) {
            int ca = (a >> s) & 0xFF, cb = (b >> s) & 0xFF;
            out |= Math.round(ca + (cb - ca) * t) << s;
        }
        return out;
    }

    public static void rrect(Canvas g, int x, int y, int w, int h, int r, int argb) { Shapes.fill(g, x, y, w, h, r, argb); }

    public static void circle(Canvas g, int cx, int cy, int r, int argb) { Shapes.fill(g, cx - r, cy - r, r * 2, r * 2, r, argb); }

    /** A 1 px rounded outline: per row, the span between the outer shape and the shape inset by 1. */
    public static void ring(Canvas g, int x, int y, int w, int h, int r, int argb) {
        if (w < 2 || h < 2 || (argb >>> 24) == 0) return;
        float rad = Math.max(0, Math.min(r, Math.min(w, h) / 2f)), inner = Math.max(0, rad - 1);
        Shapes.span(g, y, x + Shapes.inset(rad, h, 0), x + w - Shapes.inset(rad, h, 0), argb);
        Shapes.span(g, y + h - 1, x + Shapes.inset(rad, h, h - 1), x + w - Shapes.inset(rad, h, h - 1), argb);
        int band = (int) Math.ceil(rad);
        for (int j = 1; j < h - 1; j++) {
            if (j >= band && j < h - band) {
                g.fill(x, y + j, x + 1, y + h - band, argb);
                g.fill(x + w - 1, y + j, x + w, y + h - band, argb);
                j = h - band - 1;
                continue;
            }
            float o = Shapes.inset(rad, h, j), i = Math.min(w / 2f, 1 + Shapes.inset(inner, h - 2, j - 1));
            Shapes.span(g, y + j, x + o, x + i, argb);
            Shapes.span(g, y + j, x + w - i, x + w - o, argb);
        }
    }

    /** A triangle size high, its tip toward forward, and a 2 px bar at the tip; centred on cx, cy. */
    public static void iconSkip(Canvas g, int cx, int cy, int size, int argb, boolean forward) {
        int h = size / 2, bx = forward ? cx + h - 2 : cx - h;
        triangle(g, forward ? cx - h : cx + h, cy, size * 0.75f, h, forward, argb);
        g.fill(bx, cy - h, bx + 2, cy + h, argb);
    }

    /** A right-pointing triangle size high, set so its centroid sits a little left of cx. */
    public static void iconPlay(Canvas g, int cx, int cy, int size, int argb) {
        float tw = size * 0.9f;
        triangle(g, cx - tw * 0.4f, cy, tw, size / 2f, true, argb);
    }

    /** A speaker whose left edge is x and middle y: level 0 adds a cross, 1 one wave, 2 two waves. */
    public static void iconVolume(Canvas g, int x, int y, int level, int argb) {
        g.fill(x, y - 1, x + 2, y + 2, argb);
        g.fill(x + 2, y - 2, x + 3, y + 3, argb);
        g.fill(x + 3, y - 3, x + 4, y + 4, argb);
        if (level <= 0) {
            for (int i = 0; i < 3; i++) {
                g.fill(x + 6 + i, y - 1 + i, x + 7 + i, y + i, argb);
                if (i != 1) g.fill(x + 8 - i, y - 1 + i, x + 9 - i, y + i, argb);
            }
            return;
        }
        g.fill(x + 5, y - 1, x + 6, y + 2, argb);
        if (level >= 2) {
            g.fill(x + 6, y - 3, x + 7, y - 2, argb);
            g.fill(x + 6, y + 3, x + 7, y + 4, argb);
            g.fill(x + 7, y - 2, x + 8, y + 3, argb);
        }
    }

    /** Rows of a triangle with its base at bx, width tw, half height hh, around cy. */
    private static void triangle(Canvas g, float bx, int cy, float tw, float hh, boolean right, int argb) {
        for (int row = (int) Math.floor(cy - hh); row < Math.ceil(cy + hh); row++) {
            float t = 1 - Math.abs(row + 0.5f - cy) / hh;
            if (t <= 0) continue;
            if (right) Shapes.span(g, row, bx, bx + tw * t, argb);
            else Shapes.span(g, row, bx - tw * t, bx, argb);
        }
    }
}
