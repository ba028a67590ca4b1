package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;

/** Rounded shapes from one-row fills; the left and right ends of each row are anti-aliased by alpha. */
public final class Shapes {
    private Shapes() {}

    /** A filled rounded rect; r is capped at half the shorter side, so r >= w/2 on a square gives a circle. */
    public static void fill(Canvas g, int x, int y, int w, int h, int r, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        float rad = Math.max(0, Math.min(r, Math.min(w, h) / 2f));
        int band = (int) Math.ceil(rad);
        for (int j = 0; j < h; j++) {
            if (j >= band && j < h - band) {
                // The straight middle is one fill.
                g.fill(x, y + j, x + w, y + h - band, argb);
                j = h - band - 1;
                continue;
            }
            float in = inset(rad, h, j);
            span(g, y + j, x + in, x + w - in, argb);
        }
    }

    /** How far row j of a rounded rect of height h and radius rad starts in from the side, sampled at the row's centre. */
    static float inset(float rad, int h, int j) {
        float yc = j + 0.5f, dy = Math.max(0, Math.max(rad - yc, yc - (h - rad)));
        return rad - (float) Math.sqrt(Math.max(0, rad * rad - dy * dy));
    }

    /** One row from xa to xb; a partly covered end pixel gets its coverage as alpha. */
    static void span(Canvas g, int y, float xa, float xb, int argb) {
        if (xb <= xa) return;
        int ia = (int) Math.ceil(xa), ib = (int) Math.floor(xb);
        if (ia > ib) { // both ends inside one pixel
            edge(g, ib, y, xb - xa, argb);
            return;
        }
        if (ib > ia) g.fill(ia, y, ib, y + 1, argb);
        edge(g, ia - 1, y, ia - xa, argb);
        edge(g, ib, y, xb - ib, argb);
    }

    private static void edge(Canvas g, int x, int y, float cover, int argb) {
        int a = Math.round((argb >>> 24) * cover);
        if (a > 0) g.fill(x, y, x + 1, y + 1, (a << 24) | (argb & 0xFFFFFF));
    }
}
