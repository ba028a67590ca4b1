package dev.musicplayer.model;

/** One lyric line; {@code timeMs} is {@link Long#MAX_VALUE} for unsynced (plain) text. */
public record LyricLine(long timeMs, String text) {}
