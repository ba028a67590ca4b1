/*
 * Declares what the player needs from a music source: account state, catalogue queries that
 * complete asynchronously with track lists, and transport calls plus callbacks for a finished
 * track and for an audio error.
 */
package dev.musicplayer.provider;

import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** A music source the player drives: account, catalogue and transport. */
public interface MusicProvider {
    Platform platform();
    boolean isLoggedIn();
    String accountName();
    void logout();

    CompletableFuture<List<Track>> search(String query);
    CompletableFuture<List<Track>> likedTracks();
    /** Label of the {@link #likedTracks()} list. */
    String likedLabel();

    CompletableFuture<Void> play(Track t);
    void stop();
    void pause();
    void resume();
    /**
     * Positions here and in positionMs() are in milliseconds, the same unit as a track's
     * durationMs.
     */
    void seek(long positionMs);
    long positionMs();
    boolean isPlaying();
    void setVolume(float volume01);

    void onFinished(Runnable r);
    void onAudioError(Consumer<String> r);
}
