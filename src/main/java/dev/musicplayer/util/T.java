package dev.musicplayer.util;

import net.minecraft.network.chat.Component;

/** The mod's own strings, from the lang file ("musicplayer." + key). */
public final class T {
    private T() {}

    public static String get(String key) {
        return Component.translatable("musicplayer." + key).getString();
    }
}
