// Stand-in for Minecraft 26.1's Options: the key mappings, kept in options.txt one
// "key_<name>:<key name>" line each, and hideGui.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;

public class Options {
    public final KeyMapping[] keyMappings;
    public boolean hideGui;
    private final Path file;

    public Options(Path gameDir) {
        // Only mappings added through KeyMappingHelper are included, whereas the game's options
        // also hold its built-in keys.
        keyMappings = KeyMappingHelper.MODDED.toArray(new KeyMapping[0]);
        file = gameDir.resolve("options.txt");
        load();
    }

    public void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                int i = line.indexOf(':');
                if (!line.startsWith("key_") || i < 0) continue;
                for (KeyMapping k : keyMappings) {
                    if (k.getName().equals(line.substring(4, i))) k.setKey(InputConstants.getKey(line.substring(i + 1)));
                }
            }
            KeyMapping.resetMapping();
        } catch (IOException e) {
            // A read error throws here, while the game logs it and goes on.
            throw new IllegalStateException(e);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        for (KeyMapping k : keyMappings) lines.add("key_" + k.getName() + ":" + k.saveString());
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
