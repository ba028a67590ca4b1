// Stand-in for Minecraft 26.1's Font: DejaVu Sans through Java2D, sized like the game's 9 px line.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

public class Font {
    public final int lineHeight = 9;
    final java.awt.Font awt = new java.awt.Font("DejaVu Sans", java.awt.Font.PLAIN, 8);
    private final FontRenderContext frc = new FontRenderContext(null, true, true);

    public int width(String s) {
        return s.isEmpty() ? 0 : (int) Math.ceil(awt.getStringBounds(s, frc).getWidth());
    }

    /** The longest prefix of s that fits in maxWidth. */
    public String plainSubstrByWidth(String s, int maxWidth) {
        int n = s.length();
        while (n > 0 && width(s.substring(0, n)) > maxWidth) n--;
        return s.substring(0, n);
    }
}
