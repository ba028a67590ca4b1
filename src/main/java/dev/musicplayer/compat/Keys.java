package dev.musicplayer.compat;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/** Key mappings of the mod, all in one category, kept by the game in options.txt. */
public final class Keys {
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("musicplayer", "main"));

    private Keys() {}

    /** Makes and registers a keyboard mapping; defaultKey is a GLFW code, -1 for unbound. */
    public static KeyMapping create(String name, int defaultKey) {
        return KeyMappingHelper.registerKeyMapping(
                new KeyMapping(name, InputConstants.Type.KEYSYM, defaultKey, CATEGORY));
    }

    public static InputConstants.Key key(int code) { return InputConstants.Type.KEYSYM.getOrCreate(code); }
}
