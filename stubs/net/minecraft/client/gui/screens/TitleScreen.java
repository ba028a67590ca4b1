// Stand-in for Minecraft 26.1's title screen: a plain backdrop with the game's name; Escape
// closes it to the empty menu background, where hotkeys act.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Minecraft")); }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        g.fill(0, 0, width, height, 0xFF1B2433);
        String t = "MINECRAFT 26.1 (stand-in)";
        g.drawString(font, t, (width - font.width(t)) / 2, height / 3, 0xFFFFFFFF);
        String h = "type: join, key NAME, click X Y, shot FILE.png, quit";
        g.drawString(font, h, (width - font.width(h)) / 2, height / 3 + 20, 0xFFA0A0A0);
        super.render(g, mouseX, mouseY, delta);
    }
}
