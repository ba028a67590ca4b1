package dev.musicplayer.ui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Lowers the GUI scale while a window doesn't fit, and puts it back when that window closes. */
public final class GuiFit {
    /** The scale before the first change, 0 while nothing is changed. */
    private static int saved;

    private GuiFit() {}

    public static void fit(Screen screen, int needW, int needH) {
        Window win = Minecraft.getInstance().getWindow();
        while ((win.getGuiScaledWidth() < needW || win.getGuiScaledHeight() < needH) && win.getGuiScale() > 1) {
            if (saved == 0) saved = win.getGuiScale();
            win.setGuiScale(win.getGuiScale() - 1);
            screen.width = win.getGuiScaledWidth();
            screen.height = win.getGuiScaledHeight();
        }
    }

    public static void restore() {
        if (saved == 0) return;
        Minecraft.getInstance().getWindow().setGuiScale(saved);
        saved = 0;
    }
}
