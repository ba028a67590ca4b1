// Stand-in for Fabric API's ClientPlayNetworking over the stand-in connection.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    /**
     * Fabric's Context also offers player() and responseSender(); this stub gives only client().
     */
    public interface Context {
        Minecraft client();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True while connected to a server that registered the channel. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        return c != null && c.serverChannels().contains(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        Identifier id = payload.type().id();
        if (c == null || !c.serverChannels().contains(id)) throw new IllegalStateException("cannot send on " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        PayloadTypeRegistry.serverboundPlay().<CustomPacketPayload>codec(id).encode(buf, payload);
        c.sendToServer(id, buf.written());
    }

    /** Called by the stand-in connection on its network thread, as the game's netty thread does. */
    @SuppressWarnings("unchecked")
    public static void deliver(Identifier id, byte[] data) {
        PlayPayloadHandler<CustomPacketPayload> h = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (h == null) return;
        CustomPacketPayload p = PayloadTypeRegistry.clientboundPlay().codec(id).decode(new RegistryFriendlyByteBuf(data));
        h.receive(p, Minecraft::getInstance);
    }
}
