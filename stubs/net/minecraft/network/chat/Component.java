// Stand-in for Minecraft 26.1's Component: literal, translatable (from each loaded mod's assets/<id>/lang/en_us.json) and empty text.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public interface Component {
    String getString();

    static Component literal(String s) { return () -> s; }

    static Component empty() { return literal(""); }

    /** The key itself when no lang file names it, as the game does. */
    static Component translatable(String key, Object... args) {
        return () -> String.format(Lang.MAP.getOrDefault(key, key), args);
    }

    final class Lang {
        static final Map<String, String> MAP = new HashMap<>();

        static {
            for (String id : FabricLoader.getInstance().modIds()) {
                try (InputStream in = Lang.class.getResourceAsStream("/assets/" + id + "/lang/en_us.json")) {
                    if (in == null) continue;
                    JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                            .entrySet().forEach(x -> MAP.put(x.getKey(), x.getValue().getAsString()));
                } catch (Exception e) {
                    throw new IllegalStateException("bad lang file of " + id, e);
                }
            }
        }
    }
}
