// Stand-in for Minecraft 26.1's ClientPacketListener: the play connection to a server, here an
// in-process server whose channels deliver raw payload bytes; packets to the client arrive on a
// network thread of their own, in order.
package net.minecraft.client.multiplayer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.resources.Identifier;

public class ClientPacketListener {
    private final Set<Identifier> serverChannels = ConcurrentHashMap.newKeySet();
    private final BiConsumer<Identifier, byte[]> toServer;
    private final ExecutorService netty = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Netty Client IO");
        t.setDaemon(true);
        return t;
    });

    public ClientPacketListener(BiConsumer<Identifier, byte[]> toServer) { this.toServer = toServer; }

    public Set<Identifier> serverChannels() { return serverChannels; }

    public void sendToServer(Identifier channel, byte[] data) { toServer.accept(channel, data); }

    /** A packet from the server, handed to the mod's receiver off the client thread. */
    public void receive(Identifier channel, byte[] data) {
        netty.execute(() -> ClientPlayNetworking.deliver(channel, data));
    }

    public void close() { netty.shutdownNow(); }
}
