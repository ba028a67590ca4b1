// Stand-in for Fabric API's PayloadTypeRegistry: codecs by channel, one registry a direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry(), SERVERBOUND = new PayloadTypeRegistry();
    private final Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs = new HashMap<>();

    public static PayloadTypeRegistry clientboundPlay() { return CLIENTBOUND; }

    public static PayloadTypeRegistry serverboundPlay() { return SERVERBOUND; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        // Registering an id again silently replaces the earlier codec here, whereas Fabric API
        // throws on a duplicate registration.
        codecs.put(type.id(), codec);
    }

    /** The stand-in connection does not split packets, so the size limit only needs recording. */
    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type,
                                                              StreamCodec<RegistryFriendlyByteBuf, T> codec, int maxSize) {
        // maxSize is dropped here, while Fabric API uses it to split large payloads.
        register(type, codec);
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<RegistryFriendlyByteBuf, T> codec(Identifier id) {
        return (StreamCodec<RegistryFriendlyByteBuf, T>) codecs.get(id);
    }
}
