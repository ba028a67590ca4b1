package dev.musicplayer.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The game's current screen, behind one seam. */
public final class Game {
    private Game() {}

    public static Screen screen() { return Minecraft.getInstance().screen; }

    /** Null closes the current screen. */
    public static void open(Screen screen) { Minecraft.getInstance().setScreen(screen); }
}
