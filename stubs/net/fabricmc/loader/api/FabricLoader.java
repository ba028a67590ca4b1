// Stand-in for Fabric Loader: reads every fabric.mod.json on the classpath (id, version, client
// entrypoints), starts the client entrypoints and names the game and config folders.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            for (URL u : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (var r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    List<String> client = new ArrayList<>();
                    JsonObject ep = o.has("entrypoints") ? o.getAsJsonObject("entrypoints") : new JsonObject();
                    // An entrypoint written as an object with adapter and value fails getAsString
                    // here, but Fabric Loader accepts both forms.
                    if (ep.has("client")) for (JsonElement e : ep.getAsJsonArray("client")) client.add(e.getAsString());
                    String id = o.get("id").getAsString();
                    // A repeated id replaces the earlier mod here, while Fabric Loader refuses
                    // duplicate mods.
                    mods.put(id, new ModContainer(new ModMetadata(id, new Version(o.get("version").getAsString())), client));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    /**
     * Only mods with a fabric.mod.json are listed, so built-in ids such as minecraft give empty
     * here, unlike Fabric Loader.
     */
    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    public List<String> modIds() { return List.copyOf(mods.keySet()); }

    /** Starts every mod's client entrypoints, as the loader does before the game's first tick. */
    public void initializeClient() {
        for (ModContainer m : mods.values()) {
            for (String cls : m.clientEntrypoints()) {
                try {
                    ((ClientModInitializer) Class.forName(cls).getDeclaredConstructor().newInstance()).onInitializeClient();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot start " + cls, e);
                }
            }
        }
    }

    /** The system property game.dir, else ./run. */
    public Path getGameDir() { return Path.of(System.getProperty("game.dir", "run")); }

    public Path getConfigDir() {
        Path p = getGameDir().resolve("config");
        try {
            Files.createDirectories(p);
        } catch (Exception ignored) {
        }
        return p;
    }
}
