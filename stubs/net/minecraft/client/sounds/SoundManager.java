// Stand-in for Minecraft 26.1's SoundManager: the stand-in game has no sound engine and plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {}
}
