// Stand-in for Minecraft 26.1's client: one instance made by the stand-in game's Main, with
// its client thread, task queue, options, screen, world flag, connection and frame. Input from
// the typed commands is routed as the game routes the keyboard and mouse.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;
    public Options options;
    public final Font font = new Font();
    public final File gameDirectory;
    public Screen screen;
    public ClientLevel level;
    private ClientPacketListener connection;
    private final Window window = new Window(1280, 720);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private volatile boolean running = true;
    private int ticks;
    private int mouseX, mouseY;
    private BufferedImage frame;

    private Minecraft() { gameDirectory = FabricLoader.getInstance().getGameDir().toFile(); }

    public static Minecraft getInstance() { return instance; }

    /** Makes the client on the calling thread, which becomes the client thread: mods, options, title screen. */
    public static synchronized Minecraft start() {
        if (instance != null) return instance;
        instance = new Minecraft();
        FabricLoader.getInstance().initializeClient();
        instance.options = new Options(instance.gameDirectory.toPath());
        ClientLifecycleEvents.CLIENT_STARTED.fire(l -> l.onClientStarted(instance));
        instance.setScreen(new TitleScreen());
        return instance;
    }

    /** On the client thread it runs now, from any other thread on the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public ClientPacketListener getConnection() { return connection; }

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public int tickCount() { return ticks; }

    public boolean isRunning() { return running; }

    public void stop() { running = false; }

    public void setScreen(Screen s) {
        if (screen != null) screen.removed();
        screen = s;
        if (s != null) s.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Joining a server: in a world, no screen. Null leaves the world. */
    public void setConnection(ClientPacketListener c) {
        connection = c;
        level = c == null ? null : new ClientLevel();
    }

    public void runTick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        ticks++;
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.fire(l -> l.onEndTick(this));
        render();
    }

    /** Draws the world (or the empty menu background), the HUD elements and the screen into the frame. */
    public void render() {
        BufferedImage img = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        GuiGraphics g = new GuiGraphics(g2, window.getGuiScale());
        int w = window.getGuiScaledWidth(), h = window.getGuiScaledHeight();
        if (level != null) {
            g.fill(0, 0, w, h * 3 / 5, 0xFF7EA6E0);
            g.fill(0, h * 3 / 5, w, h, 0xFF5B8C3A);
            if (!options.hideGui) {
                g.fill(w / 2 - 91, h - 22, w / 2 + 91, h, 0xAA000000);
                for (int i = 0; i < 9; i++) g.fill(w / 2 - 90 + i * 20, h - 21, w / 2 - 72 + i * 20, h - 3, 0x55FFFFFF);
                g.fill(w / 2 - 4, h / 2, w / 2 + 5, h / 2 + 1, 0xFFFFFFFF);
                g.fill(w / 2, h / 2 - 4, w / 2 + 1, h / 2 + 5, 0xFFFFFFFF);
            }
        } else {
            g.fill(0, 0, w, h, 0xFF101418);
        }
        if (level != null) HudElementRegistry.ELEMENTS.values().forEach(e -> e.render(g, b -> 0f));
        if (screen != null) screen.render(g, mouseX, mouseY, 0f);
        g2.dispose();
        frame = img;
    }

    /** The last frame drawn. */
    public BufferedImage frame() { return frame; }

    public void writeFrame(File f) {
        render();
        try {
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            ImageIO.write(frame, "png", f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── input, as the keyboard and mouse handlers route it ───────────────────

    /** A screen gets the key first; a key it does not take clicks the key mappings bound to it. */
    public void keyPress(int key) {
        if (screen != null && screen.keyPressed(new KeyEvent(key, 0, 0))) return;
        KeyMapping.click(key);
    }

    public void type(String text) {
        if (screen != null) text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
    }

    public void move(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public void click(int x, int y, int button) {
        move(x, y);
        if (screen != null) screen.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0)), false);
    }

    public void drag(int x, int y) {
        int dx = x - mouseX, dy = y - mouseY;
        move(x, y);
        if (screen != null) screen.mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), dx, dy);
    }

    public void release(int x, int y) {
        move(x, y);
        if (screen != null) screen.mouseReleased(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)));
    }

    public void scroll(int x, int y, double amount) {
        move(x, y);
        if (screen != null) screen.mouseScrolled(x, y, 0, amount);
    }
}
