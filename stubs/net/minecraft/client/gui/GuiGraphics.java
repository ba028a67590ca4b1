// Stand-in for Minecraft 26.1's GuiGraphics: draws fills, text and textures through its pose
// stack into the stand-in game's frame (a Java2D image), at the window's GUI scale.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public class GuiGraphics {
    private final Graphics2D g;
    private final int scale;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphics(Graphics2D g, int guiScale) {
        this.g = g;
        this.scale = guiScale;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    public Matrix3x2fStack pose() { return pose; }

    public int guiWidth() { return Minecraft.getInstance().getWindow().getGuiScaledWidth(); }

    public int guiHeight() { return Minecraft.getInstance().getWindow().getGuiScaledHeight(); }

    private void apply() {
        Matrix3x2f m = pose;
        AffineTransform t = AffineTransform.getScaleInstance(scale, scale);
        t.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m20(), m.m21()));
        g.setTransform(t);
    }

    /** Corners in either order, as the game takes them; colours are ARGB. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        if ((argb >>> 24) == 0) return;
        apply();
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void drawString(Font font, String text, int x, int y, int color) { drawString(font, text, x, y, color, true); }

    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0 || text.isEmpty()) return;
        apply();
        g.setFont(font.awt);
        float base = y + 7.5f;
        if (shadow) {
            int c = color & 0xFCFCFC;
            g.setColor(new Color((color & 0xFF000000) | (c >> 2), true));
            g.drawString(text, x + 1, base + 1);
        }
        g.setColor(new Color(color, true));
        g.drawString(text, (float) x, base);
    }

    /** Draws the region u,v (uWidth x vHeight) of a registered texture into x,y (width x height), tinted by color's alpha. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        // Anything but a DynamicTexture draws nothing here, and pipeline is ignored, whereas the
        // game draws any registered texture through the given pipeline.
        if (!(Minecraft.getInstance().getTextureManager().getTexture(texture) instanceof DynamicTexture t)) return;
        var img = t.getPixels().image;
        float sx = img.getWidth() / (float) textureWidth, sy = img.getHeight() / (float) textureHeight;
        apply();
        var old = g.getComposite();
        // Only the alpha of color tints the image here, while the game multiplies the texture by
        // all four channels of color.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (color >>> 24) / 255f));
        g.drawImage(img, x, y, x + width, y + height, (int) (u * sx), (int) (v * sy),
                (int) ((u + uWidth) * sx), (int) ((v + vHeight) * sy), null);
        g.setComposite(old);
    }
}
