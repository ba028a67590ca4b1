package dev.musicplayer.compat;

import dev.musicplayer.ui.PlayerTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/**
 * The mod's screen base: subclasses draw on a {@link Canvas} and take input through onClick,
 * onDrag, onRelease and onKey, whose defaults hand the event to the game's widgets. An
 * {@link #animated()} screen zooms in when it opens and out before it closes; input is ignored
 * while it closes.
 */
public abstract class ModScreen extends Screen {
    private static final float OPEN_MS = 180f, CLOSE_MS = 140f;
    private long openedAt, closingAt;
    private Runnable afterClose;

    protected ModScreen(Component title) { super(title); }

    protected abstract void draw(Canvas g, int mouseX, int mouseY, float delta);

    protected boolean animated() { return false; }

    /** Dims the world behind the window by the theme's dim; visible runs 0..1 with the animation. */
    protected void backdrop(Canvas g, float visible) {
        int dim = PlayerTheme.current().dim;
        g.fill(0, 0, width, height, (Math.round((dim >>> 24) * visible) << 24) | (dim & 0xFFFFFF));
    }

    /** How open the window is, 0..1, eased. */
    private float visible() {
        if (!animated()) return 1f;
        long now = System.currentTimeMillis();
        if (closingAt != 0) return Math.max(0f, 1f - (now - closingAt) / CLOSE_MS);
        float t = Math.min(1f, (now - openedAt) / OPEN_MS);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /** True while the open or close animation runs. */
    protected boolean transitioning() { return animated() && (closingAt != 0 || visible() < 1f); }

    /** Runs after once the close animation has played, or at once for a screen that isn't animated. */
    protected void closeAnimated(Runnable after) {
        if (!animated()) {
            after.run();
            return;
        }
        if (closingAt == 0) closingAt = System.currentTimeMillis();
        afterClose = after;
    }

    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        if (openedAt == 0) openedAt = System.currentTimeMillis();
        Canvas g = new Canvas(graphics);
        float v = visible();
        if (closingAt != 0 && v <= 0f && afterClose != null) {
            Runnable r = afterClose;
            afterClose = null;
            r.run();
            return;
        }
        backdrop(g, v);
        g.pushMatrix();
        float s = 0.9f + 0.1f * v;
        g.translate(width * (1 - s) / 2f, height * (1 - s) / 2f);
        g.scale(s, s);
        draw(g, mouseX, mouseY, delta);
        g.popMatrix();
    }

    /** The game's widgets (text fields) of this screen. */
    protected void drawWidgets(Canvas g, int mouseX, int mouseY, float delta) {
        super.render(g.graphics(), mouseX, mouseY, delta);
    }

    @Override
    public final boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        return closingAt != 0 || onClick(e.x(), e.y(), e.button(), doubleClick);
    }

    @Override
    public final boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        return closingAt != 0 || onDrag(e.x(), e.y(), e.button(), dx, dy);
    }

    @Override
    public final boolean mouseReleased(MouseButtonEvent e) {
        return closingAt != 0 || onRelease(e.x(), e.y(), e.button());
    }

    @Override
    public final boolean keyPressed(KeyEvent e) { return closingAt != 0 || onKey(new KeyInput(e)); }

    protected boolean onClick(double x, double y, int button, boolean doubleClick) {
        return super.mouseClicked(event(x, y, button), doubleClick);
    }

    protected boolean onDrag(double x, double y, int button, double dx, double dy) {
        return super.mouseDragged(event(x, y, button), dx, dy);
    }

    protected boolean onRelease(double x, double y, int button) { return super.mouseReleased(event(x, y, button)); }

    protected boolean onKey(KeyInput event) { return super.keyPressed(event.event()); }

    private static MouseButtonEvent event(double x, double y, int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
    }
}
