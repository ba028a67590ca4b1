// Stand-in for Minecraft 26.1's ClientLevel: only tells that the player is in a world.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
