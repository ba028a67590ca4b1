package dev.musicplayer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.lunify.Radio;
import dev.musicplayer.lunify.RadioClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Jobs 4 to 6 and 13: the radio screen driven by keys, clicks, drags and typing, and the dev demo. */
class RadioScreenTest {
    // The window is 540 x 320 GUI px at (50, 20) on the 640 x 360 GUI of the stand-in's window; the
    // detail column starts at x 266 and is 310 wide.
    private static final int RX = 266;
    private final RadioClient rc = RadioClient.I;

    private static void until(BooleanSupplier c) {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Main.tick();
        assertTrue(c.getAsBoolean());
    }

    private static void run(String... commands) {
        for (String c : commands) Main.command(c);
    }

    private Radio own() { return rc.byId("own"); }

    @Test
    void aPlayerDrivesTheRadioScreen() {
        Main.start();
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        run("join");
        until(() -> own() != null);
        run("key N", "wait 10");
        assertInstanceOf(RadioScreen.class, mc.screen);

        // Select the own radio's card, then stop and start it.
        run("click 150 138", "click 439 220");
        until(() -> !own().on());
        run("wait 2", "click 439 220");
        until(() -> own().on());

        // A drag on the bar seeks once, on release, to where it ends.
        run("wait 2", "click 300 192", "drag 498 192", "wait 4"); // 3/4 of the bar
        assertTrue(own().posNow() < own().dur() * 3 / 4 - 2500);
        run("release 498 192");
        until(() -> Math.abs(own().posNow() - own().dur() * 3 / 4) < 2500);

        // A station chip tunes the radio.
        run("wait 2", "click 70 312");
        until(() -> "lofi".equals(own().station()) && own().live());

        // Music on the radio: link Yandex, search, pick a result.
        int musicTab = RX + font.width("Сейчас играет") + 21 + 5;
        run("wait 2", "click " + musicTab + " 66");
        until(() -> rc.musicKnown);
        run("wait 2", "click " + (RX + 10) + " 160");
        until(() -> rc.yxLinked);
        run("wait 2", "click " + (RX + 20) + " 146", "type туман", "key ENTER");
        until(() -> rc.results.size() == 2);
        String picked = rc.results.get(0).title();
        run("wait 2", "click " + (RX + 50) + " 170");
        until(() -> picked.equals(own().title()));

        // A link typed into the link field, sent with Enter.
        int linkChip = RX + font.width("Яндекс") + 19 + font.width("SoundCloud") + 19 + 5;
        run("click " + musicTab + " 66", "wait 2", "click " + linkChip + " 100", "wait 2",
                "click " + (RX + 20) + " 124", "type http://127.0.0.1:1/My%20Song.mp3", "key ENTER");
        until(() -> "My Song".equals(own().title()));

        // N closes back to the parent: the world, with no screen.
        run("key N", "wait 6");
        assertNull(mc.screen);
        run("server open mira", "wait 2");
        assertInstanceOf(RadioScreen.class, mc.screen);
        assertEquals("mira", rc.pinnedId);
        run("key ESCAPE", "wait 6", "leave");
        mc.setScreen(null);
    }

    @Test
    void theDevDemoSavesAScreenshotAndStops(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Dgame.dir=" + dir,
                "-Dlunify.demo=true", "-Dlunify.demo.music=true", "-Dlunify.demo.shot=true",
                "net.minecraft.client.main.Main").redirectErrorStream(true).redirectOutput(new File(dir + "/log.txt")).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        try (var shots = Files.list(dir.resolve("screenshots"))) {
            assertEquals(1, shots.filter(f -> f.toString().endsWith(".png")).count());
        }
    }
}
