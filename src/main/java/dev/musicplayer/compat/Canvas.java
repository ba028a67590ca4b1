package dev.musicplayer.compat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderPipelines;

/** The drawing calls the mod's screens and HUD use, over the game's GuiGraphics. */
public final class Canvas {
    private final GuiGraphics g;

    public Canvas(GuiGraphics g) { this.g = g; }

    public GuiGraphics graphics() { return g; }

    public void fill(int x0, int y0, int x1, int y1, int argb) { g.fill(x0, y0, x1, y1, argb); }

    /** With the shadow. */
    public void text(Font font, String s, int x, int y, int argb) { g.drawString(font, s, x, y, argb); }

    public void text(Font font, String s, int x, int y, int argb, boolean shadow) {
        g.drawString(font, s, x, y, argb, shadow);
    }

    public void pushMatrix() { g.pose().pushMatrix(); }

    public void popMatrix() { g.pose().popMatrix(); }

    public void translate(float x, float y) { g.pose().translate(x, y); }

    public void scale(float x, float y) { g.pose().scale(x, y); }

    /** The whole square texture of texSize pixels drawn into w x h, at alpha 0..1. */
    public void texture(Tex tex, int x, int y, int w, int h, int texSize, float alpha) {
        g.blit(RenderPipelines.GUI_TEXTURED, tex.id(), x, y, 0, 0, w, h, texSize, texSize, texSize, texSize,
                (Math.round(alpha * 255) << 24) | 0xFFFFFF);
    }
}
