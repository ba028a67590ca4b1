// Stand-in for Minecraft 26.1's Screenshot: writes the current frame to screenshots/<time>.png.
package net.minecraft.client;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Screenshot {
    private Screenshot() {}

    public static File grab(Minecraft mc, boolean announce) {
        File dir = mc.gameDirectory.toPath().resolve("screenshots").toFile();
        // Shots within one second overwrite each other, while the game adds a number suffix.
        File f = new File(dir, new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png");
        mc.writeFrame(f);
        System.out.println("Saved screenshot as " + f.getPath());
        return f;
    }
}
