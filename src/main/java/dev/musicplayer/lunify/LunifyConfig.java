package dev.musicplayer.lunify;

import dev.musicplayer.config.ConfigFile;

/** Lunify radio settings, config/lunify.json. */
public final class LunifyConfig {
    static final String FILE = "lunify.json";

    public boolean radioMode;
    /** Follow the nearest audible radio while our own player is idle. */
    public boolean autoFollow = true;

    private static LunifyConfig instance;

    public static synchronized LunifyConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    static LunifyConfig load() { return ConfigFile.load(FILE, LunifyConfig.class); }

    public void save() { ConfigFile.save(FILE, this); }
}
