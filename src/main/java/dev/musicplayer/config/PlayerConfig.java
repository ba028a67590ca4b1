package dev.musicplayer.config;

import java.util.Map;

/** Player settings, config/musicplayer.json. */
public final class PlayerConfig {
    static final String FILE = "musicplayer.json";

    /** Legacy Action-name → key code store; migrated once by Hotkeys, then emptied. */
    public Map<String, Integer> keys;
    public int keysVersion;
    public int windowScale = 100;
    public float volume = 0.8f;
    /** Base URL of the LRCLIB-style lyrics service. */
    public String lyricsUrl = "https://lrclib.net";

    private static PlayerConfig instance;

    public static synchronized PlayerConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    static PlayerConfig load() { return ConfigFile.load(FILE, PlayerConfig.class); }

    public void save() { ConfigFile.save(FILE, this); }
}
