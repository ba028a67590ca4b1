// Stand-in for Minecraft 26.1's AbstractWidget: a placed, focusable element of a screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean visible = true;
    public boolean active = true;
    protected int x, y, width, height;
    protected Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        if (visible) renderWidget(g, mouseX, mouseY, delta);
    }

    protected abstract void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta);

    public int getWidth() { return width; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public void setWidth(int width) { this.width = width; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mx, double my) {
        return visible && active && mx >= x && mx < x + width && my >= y && my < y + height;
    }

    /**
     * Any mouse button counts here, and nothing is run, whereas the game by default takes only the
     * left button and then runs the widget's click action with a sound.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return isMouseOver(event.x(), event.y()); }

    public boolean keyPressed(KeyEvent event) { return false; }

    public boolean charTyped(CharacterEvent event) { return false; }
}
