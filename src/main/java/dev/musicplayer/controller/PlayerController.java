package dev.musicplayer.controller;

import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.lunify.RadioProvider;
import dev.musicplayer.lyrics.LrcParser;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Track;
import dev.musicplayer.provider.MusicProvider;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The player: current track, volume, transport and the current track's lyrics. */
public final class PlayerController {

    public static final PlayerController I = new PlayerController();

    public final RadioProvider radio = new RadioProvider();

    public volatile Track current;
    /** Nothing of our own plays; the radio is not our own, so in this build it stays true. */
    public volatile boolean idle = true;
    public volatile float volume;

    /** Lyrics of {@link #current}; List.of() when none. */
    public volatile List<LyricLine> lyrics = List.of();
    public volatile boolean lyricsLoading;

    private static final ExecutorService LYRICS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "musicplayer-lyrics");
        t.setDaemon(true);
        return t;
    });

    private PlayerController() {
        volume = clamp(PlayerConfig.get().volume);
        radio.setVolume(volume);
    }

    /** The active source; the radio is the only engine in this build. */
    public MusicProvider engine() { return radio; }

    public void setVolume(float v) {
        volume = clamp(v);
        PlayerConfig cfg = PlayerConfig.get();
        cfg.volume = volume;
        cfg.save();
        engine().setVolume(volume);
    }

    public void changeVolume(float d) { setVolume(volume + d); }

    public void prev() { if (engine() instanceof RadioProvider r) r.prev(); }

    public void next() { if (engine() instanceof RadioProvider r) r.next(); }

    public void togglePause() {
        MusicProvider e = engine();
        if (e.isPlaying()) e.pause(); else e.resume();
    }

    /** The radio's track becomes ours when it may take over or our own player is idle. */
    public void followRadio(Track track, boolean takeOver) {
        Track cur = current;
        if (takeOver || cur == null || idle || RadioProvider.isRadio(cur)) setCurrent(track);
    }

    /** Drops the radio's track; our own track stays. */
    public void unfollowRadio() {
        if (RadioProvider.isRadio(current)) setCurrent(null);
    }

    private synchronized void setCurrent(Track t) {
        Track old = current;
        current = t;
        if (t == null) {
            lyrics = List.of();
            lyricsLoading = false;
        } else if (old == null || !sameSong(old, t)) {
            lyrics = List.of();
            // A blank title has nothing to look up.
            lyricsLoading = !t.title().isBlank();
            if (lyricsLoading) LYRICS.execute(() -> loadLyrics(t));
        }
    }

    /** Off the client thread; skipped or dropped when the song is no longer current. */
    private void loadLyrics(Track t) {
        if (!sameSong(current, t)) return;
        List<LyricLine> found = LrcParser.fetch(PlayerConfig.get().lyricsUrl, t.title(), t.artist());
        synchronized (this) { // no track change between the check and the apply
            if (!sameSong(current, t)) return;
            lyrics = found;
            lyricsLoading = false;
        }
    }

    private static boolean sameSong(Track a, Track b) {
        return a != null && b != null && Objects.equals(a.title(), b.title())
                && Objects.equals(a.artist(), b.artist());
    }

    private static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }
}
