// Stand-in for Minecraft 26.1's NativeImage: a decoded image in memory.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public final BufferedImage image;

    public NativeImage(int width, int height, boolean clear) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private NativeImage(BufferedImage image) { this.image = image; }

    public static NativeImage read(byte[] data) throws IOException {
        BufferedImage b = ImageIO.read(new ByteArrayInputStream(data));
        if (b == null) throw new IOException("not an image");
        return new NativeImage(b);
    }

    public int getWidth() { return image.getWidth(); }

    public int getHeight() { return image.getHeight(); }

    public int getPixel(int x, int y) { return image.getRGB(x, y); }

    public void setPixel(int x, int y, int argb) { image.setRGB(x, y, argb); }

    /**
     * This does nothing here, while Minecraft's NativeImage frees its native pixel memory on
     * close.
     */
    @Override public void close() {}
}
