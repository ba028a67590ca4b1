package dev.musicplayer.model;

/** Music sources the player can switch between. */
public enum Platform {
    LUNIFY("Lunify");

    /** Display name. */
    public final String label;

    Platform(String label) { this.label = label; }
}
