package dev.musicplayer.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** JSON load/save of the settings classes, in the game's config dir. */
public final class ConfigFile {
    private ConfigFile() {}

    private static final Logger LOG = LoggerFactory.getLogger("musicplayer");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path path(String name) {
        return FabricLoader.getInstance().getConfigDir().resolve(name);
    }

    /** A fresh instance read from the file; a missing, empty or broken file gives defaults. */
    public static <C> C load(String name, Class<C> type) {
        Path p = path(name);
        try {
            // Fields absent from the file keep their defaults (gson uses the no-arg constructor).
            C c = Files.exists(p) ? GSON.fromJson(Files.readString(p), type) : null;
            if (c != null) return c;
        } catch (Exception e) {
            LOG.warn("Config {} unreadable, using defaults: {}", name, e.toString());
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void save(String name, Object cfg) {
        Path p = path(name);
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(cfg));
        } catch (Exception e) {
            LOG.warn("Config {} not saved: {}", name, e.toString());
        }
    }
}
