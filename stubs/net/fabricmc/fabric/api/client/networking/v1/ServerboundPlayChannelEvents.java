// Stand-in for Fabric API's ServerboundPlayChannelEvents: the server said which channels it takes.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

public final class ServerboundPlayChannelEvents {
    /**
     * Fabric also has UNREGISTER; only REGISTER exists in this stub.
     */
    public static final Event<Register> REGISTER = new Event<>();

    private ServerboundPlayChannelEvents() {}

    public interface Register {
        void onChannelRegister(ClientPacketListener handler, PacketSender sender, Minecraft client, List<Identifier> channels);
    }
}
