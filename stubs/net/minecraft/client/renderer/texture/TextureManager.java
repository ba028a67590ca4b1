// Stand-in for Minecraft 26.1's TextureManager: textures by id.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }

    public AbstractTexture getTexture(Identifier id) { return textures.get(id); }

    /**
     * Only drops the entry, unlike the game's TextureManager, which also closes the released
     * texture.
     */
    public void release(Identifier id) { textures.remove(id); }
}
