// The stand-in game's start, in place of Minecraft 26.1's client main: loads the mods as Fabric
// Loader would, shows a plain title screen, ticks 20 times a second and reads typed commands
// from standard input (README lists them). Tests drive it through start(), command() and tick().
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.server.LunifyServer;

public final class Main {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");
    /** The channel the Lunify server stand-in registers when the player joins. */
    private static final Identifier LUNIFY = Identifier.parse("lunify:radio");
    private static final PacketSender SENDER = ClientPlayNetworking::send;
    private static LunifyServer server;
    private static long nextTick;

    private Main() {}

    /**
     * The arguments are never read here, unlike the game's client main, which parses its launch
     * options, such as the game directory and user name, from them.
     */
    public static void main(String[] args) throws InterruptedException {
        // Forcing headless Java2D means no window is ever opened, unlike the game, which creates
        // an on-screen window; frames exist only as images.
        System.setProperty("java.awt.headless", "true");
        Minecraft mc = start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        // This loop differs from the game's frame loop: each pass either runs one line read from
        // standard input or, when no line is waiting, one tick paced to 50 ms, so commands and
        // ticks never overlap on this thread.
        while (mc.isRunning()) {
            String line = lines.poll();
            if (line != null) command(line);
            else tick();
        }
        if (server != null) server.close();
        System.exit(0);
    }

    public static Minecraft start() {
        Minecraft mc = Minecraft.start();
        FabricLoader.getInstance().modIds().forEach(id -> LOG.info("Loaded mod {} {}", id,
                FabricLoader.getInstance().getModContainer(id).orElseThrow().getMetadata().getVersion().getFriendlyString()));
        return mc;
    }

    /** The Lunify server stand-in while joined, else null. */
    public static LunifyServer server() { return server; }

    /** One client tick, paced to 50 ms. */
    public static void tick() {
        long now = System.nanoTime();
        if (nextTick > now) {
            try {
                Thread.sleep((nextTick - now) / 1_000_000, (int) ((nextTick - now) % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        nextTick = Math.max(nextTick, now) + 50_000_000L;
        Minecraft.getInstance().runTick();
    }

    /** One typed command, run on the client thread. */
    public static void command(String line) {
        Minecraft mc = Minecraft.getInstance();
        String[] a = line.trim().split("\\s+");
        String rest = line.trim().contains(" ") ? line.trim().substring(line.trim().indexOf(' ') + 1) : "";
        try {
            switch (a[0]) {
                case "" -> {}
                case "join" -> join(mc);
                case "leave" -> leave(mc);
                case "key" -> mc.keyPress(a[1].matches("-?\\d+") ? Integer.parseInt(a[1]) : InputConstants.codeOf(a[1]));
                case "type" -> mc.type(rest);
                case "move" -> mc.move(i(a[1]), i(a[2]));
                case "click" -> mc.click(i(a[1]), i(a[2]), a.length > 3 ? i(a[3]) : 0);
                case "drag" -> mc.drag(i(a[1]), i(a[2]));
                case "release" -> mc.release(i(a[1]), i(a[2]));
                case "scroll" -> mc.scroll(i(a[1]), i(a[2]), Double.parseDouble(a[3]));
                case "wait" -> { for (int n = i(a[1]); n > 0 && mc.isRunning(); n--) tick(); }
                case "shot" -> {
                    mc.writeFrame(new File(a[1]));
                    LOG.info("Shot saved to {}", a[1]);
                }
                case "server" -> {
                    if (server == null) LOG.warn("Not joined");
                    else if (a[1].equals("toast")) server.toast(rest.substring(rest.indexOf(' ') + 1));
                    else if (a[1].equals("open")) server.open(a.length > 2 ? a[2] : null);
                }
                case "quit" -> mc.stop();
                default -> LOG.warn("Unknown command: {}", a[0]);
            }
        } catch (RuntimeException e) {
            LOG.warn("Command failed: {}", line, e);
        }
    }

    private static int i(String s) { return (int) Math.round(Double.parseDouble(s)); }

    /** Joins the in-process Lunify server stand-in: play ready, then the server registers its channel. */
    private static void join(Minecraft mc) {
        if (mc.getConnection() != null) leave(mc);
        ClientPacketListener[] conn = new ClientPacketListener[1];
        LunifyServer s = new LunifyServer(data -> conn[0].receive(LUNIFY, data));
        conn[0] = new ClientPacketListener((id, data) -> { if (id.equals(LUNIFY)) s.receive(data); });
        server = s;
        mc.setConnection(conn[0]);
        mc.setScreen(null);
        LOG.info("Joined the Lunify server stand-in");
        ClientPlayConnectionEvents.JOIN.fire(l -> l.onPlayReady(conn[0], SENDER, mc));
        s.start();
        conn[0].serverChannels().add(LUNIFY);
        ServerboundPlayChannelEvents.REGISTER.fire(l -> l.onChannelRegister(conn[0], SENDER, mc, List.of(LUNIFY)));
    }

    private static void leave(Minecraft mc) {
        ClientPacketListener c = mc.getConnection();
        if (c == null) return;
        ClientPlayConnectionEvents.DISCONNECT.fire(l -> l.onPlayDisconnect(c, mc));
        c.close();
        server.close();
        server = null;
        mc.setConnection(null);
        mc.setScreen(new TitleScreen());
        LOG.info("Left the server");
    }
}
