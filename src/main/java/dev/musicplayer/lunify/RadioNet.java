package dev.musicplayer.lunify;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.musicplayer.MusicPlayerMod;

import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The wire to the Lunify radio server: one custom payload channel, JSON inside.
 *
 * <p>If the server has not registered the channel, nothing is sent and the mod behaves
 * exactly as it always did.
 */
public final class RadioNet {

    /**
     * The server must use the same channel id; TYPE is built from it.
     */
    public static final String CHANNEL = "lunify:radio";
    public static final int PROTOCOL = 1;

    public static final CustomPacketPayload.Type<Raw> TYPE =
            new CustomPacketPayload.Type<>(Identifier.parse(CHANNEL));

    /**
     * No length prefix is written. The decoder takes every remaining readable byte, so the payload
     * is the whole packet body.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Raw> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBytes(p.data()),
            buf -> {
                byte[] b = new byte[buf.readableBytes()];
                buf.readBytes(b);
                return new Raw(b);
            });

    /** One UTF-8 JSON document per packet, in both directions. */
    public record Raw(byte[] data) implements CustomPacketPayload {
        @Override public Type<Raw> type() { return TYPE; }
    }

    private RadioNet() {}

    public static void register() {
        // server packets may be large
        PayloadTypeRegistry.clientboundPlay().registerLarge(TYPE, CODEC, 1 << 20);
        PayloadTypeRegistry.serverboundPlay().register(TYPE, CODEC);

        ClientPlayNetworking.registerGlobalReceiver(TYPE, (p, ctx) -> {
            // parse here, handle on the client thread
            final JsonObject o;
            try {
                // Valid JSON that is not an object also throws here, and is logged and dropped
                // like a syntax error.
                o = JsonParser.parseString(new String(p.data(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (Exception e) {
                MusicPlayerMod.LOGGER.warn("Lunify radio: bad packet", e);
                return;
            }
            // The receiver runs off the client thread, so RadioClient is only touched inside
            // execute.
            ctx.client().execute(() -> RadioClient.I.onPacket(o));
        });

        // Say hello once the server registers our channel.
        ServerboundPlayChannelEvents.REGISTER.register((handler, sender, client, channels) -> {
            // This and JOIN can both fire, so two hellos may go out before "welcome". Each one
            // counts as an attempt.
            if (channels.contains(TYPE.id())) client.execute(RadioClient.I::hello);
        });
        // Or on join, if the channel is already known.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (ClientPlayNetworking.canSend(TYPE)) client.execute(RadioClient.I::hello);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                client.execute(RadioClient.I::disconnected));
    }

    public static boolean available() {
        // Any Throwable from canSend is reported as "not available".
        try {
            return ClientPlayNetworking.canSend(TYPE);
        } catch (Throwable e) {
            return false;
        }
    }

    public static void send(JsonObject o) {
        try {
            // Without a connection the message is dropped. Send failures are logged at debug level
            // only and never reach the caller.
            if (Minecraft.getInstance().getConnection() == null) return;
            ClientPlayNetworking.send(new Raw(o.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable e) {
            MusicPlayerMod.LOGGER.debug("Lunify radio: send failed", e);
        }
    }
}
