// Stand-in for Minecraft 26.1's EditBox: a one-line text field with a cursor at its end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setHint(Component hint) { this.hint = hint; }

    public String getValue() { return value; }

    public void setValue(String v) {
        value = v.length() > maxLength ? v.substring(0, maxLength) : v;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Any non-control character is appended here, while the game's field inserts at the
        // cursor, replaces a selection and also rejects the section sign.
        if (!isFocused() || !visible || Character.isISOControl(event.codepoint())) return false;
        if (value.length() < maxLength) setValue(value + Character.toString(event.codepoint()));
        return true;
    }

    /** Backspace (259) deletes the last character. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace at the end is handled, whereas the game's field also moves the cursor,
        // selects, deletes forward and uses the clipboard.
        if (!isFocused() || !visible || event.key() != 259) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta) {
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.drawString(font, font.plainSubstrByWidth(hint.getString(), width), x, y, 0xFF707070, false);
            return;
        }
        String shown = value;
        while (font.width(shown) > width - 4 && !shown.isEmpty()) shown = shown.substring(1);
        g.drawString(font, shown, x, y, 0xFFE0E0E0, false);
        if (isFocused() && Minecraft.getInstance().tickCount() / 6 % 2 == 0) {
            int cx = x + font.width(shown);
            g.fill(cx, y - 1, cx + 1, y + 9, 0xFFD0D0D0);
        }
    }
}
