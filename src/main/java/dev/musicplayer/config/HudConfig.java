/*
 * HUD switches kept as one shared instance: the first get() loads it from the JSON file, and
 * save() writes its fields back.
 */
package dev.musicplayer.config;

/** HUD settings, config/musicplayer-hud.json. */
public final class HudConfig {
    static final String FILE = "musicplayer-hud.json";

    /** All HUD elements on or off. */
    public boolean master = true;
    public boolean worldLyrics;

    private static HudConfig instance;

    public static synchronized HudConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    static HudConfig load() { return ConfigFile.load(FILE, HudConfig.class); }

    public void save() { ConfigFile.save(FILE, this); }
}
