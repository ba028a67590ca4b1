// Stand-in for Minecraft 26.1's Window: a fixed-size window whose GUI scale can be set.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width, height;
    private int guiScale;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        this.guiScale = calculateScale(0, false);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getGuiScale() { return guiScale; }

    public void setGuiScale(int scale) { guiScale = scale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }

    /** The largest scale up to guiScale (0 = no limit) that leaves at least 320x240 GUI pixels. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int s = 1;
        while (s != guiScale && s < width && s < height && width / (s + 1) >= 320 && height / (s + 1) >= 240) s++;
        return s;
    }
}
