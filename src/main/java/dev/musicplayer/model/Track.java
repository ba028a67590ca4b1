package dev.musicplayer.model;

/**
 * One playable item. {@code cover} is a URL or null; {@code provider} is the id of the provider
 * that built the track.
 */
public record Track(String id, String title, String artist, String album, long durationMs,
                    String cover, String provider) {}
