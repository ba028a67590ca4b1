package dev.musicplayer.lunify;

import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.provider.MusicProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Radios on the Lunify server, shown as one more source in the player's switcher.
 *
 * <p>Controls act on the followed radio, and only when we are allowed to control it.
 */
public final class RadioProvider implements MusicProvider {

    public static final String PROVIDER_ID = "lunify";

    /** Tracks built by this provider carry this id in {@link Track#provider()}. */
    public static boolean isRadio(Track t) {
        // Null-safe; a track with no provider is not a radio.
        return t != null && PROVIDER_ID.equals(t.provider());
    }

    @Override public Platform platform() { return Platform.LUNIFY; }

    @Override
    public boolean isLoggedIn() {
        return RadioClient.I.connected; // "logged in" = the server speaks our protocol
    }

    @Override
    public String accountName() {
        RadioClient rc = RadioClient.I;
        if (!rc.connected) return "Зайдите на сервер Lunify";
        // The number of radios flagged as ours in the last state.
        long mine = rc.radios.stream().filter(Radio::mine).count();
        return mine > 0 ? "Ваших радио: " + mine : "Сервер " + rc.serverName;
    }

    @Override public void logout() { RadioClient.I.setRadioMode(false); }

    /** Lists every station (empty query) or filters them by name. */
    @Override
    public CompletableFuture<List<Track>> search(String query) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
        List<Track> out = new ArrayList<>();
        for (RadioClient.Station s : RadioClient.I.stations) {
            if (!q.isEmpty() && !s.name().toLowerCase(Locale.ROOT).contains(q)) continue;
            // The "station:" prefix is how play() recognises these tracks. They carry duration 0
            // and no cover.
            out.add(new Track("station:" + s.id(), s.name(), "Станция Lunify", "", 0,
                    null, PROVIDER_ID));
        }
        return CompletableFuture.completedFuture(out);
    }

    @Override public CompletableFuture<List<Track>> likedTracks() { return search(""); }
    @Override public String likedLabel() { return "Станции"; }

    /** Picking a station starts it — but only on a radio we control. */
    @Override
    public CompletableFuture<Void> play(Track t) {
        // Other tracks are ignored. The future always completes at once.
        if (t != null && t.id().startsWith("station:")) {
            Radio r = RadioClient.I.followed();
            // A radio we do not control is silently left alone.
            if (r != null && r.ctl()) {
                RadioClient.I.act(r.id(), "station", t.id().substring("station:".length()));
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    // ── transport: mirrors the followed radio ───────────────────────────────

    @Override
    public void stop() {
        // The radio's playback is remote; the only thing to stop locally is headphones.
        if (Headphones.I.active()) RadioClient.I.headphones(null);
    }

    /**
     * Pause and resume send the same toggle, so pausing a radio that is already off turns it on.
     */
    @Override public void pause()  { toggle(); }
    @Override public void resume() { toggle(); }

    private void toggle() {
        Radio r = RadioClient.I.followed();
        // A radio that is off gets its resume value; one that is on gets none.
        if (r != null && r.ctl()) RadioClient.I.act(r.id(), "toggle", r.on() ? null : r.resume());
    }

    public void next() {
        Radio r = RadioClient.I.followed();
        if (r != null && r.ctl()) {
            RadioClient.I.act(r.id(), "next", null);
        }
    }

    public void prev() {
        Radio r = RadioClient.I.followed();
        if (r != null && r.ctl()) {
            RadioClient.I.act(r.id(), "prev", null);
        }
    }

    @Override
    public void seek(long positionMs) {
        Radio r = RadioClient.I.followed();
        if (r == null || !r.ctl()) return;               // not ours — leave its timeline alone
        if (!r.seek()) return;                           // the radio cannot seek
        RadioClient.I.act(r.id(), "seek", Long.toString(positionMs));
    }

    /** Headphones position when they play the followed radio, otherwise the radio's own. */
    @Override
    public long positionMs() {
        long hp = Headphones.I.positionMs();
        // The headphone position is used only when it is non-negative and the headphones play the
        // followed radio.
        if (hp >= 0 && RadioClient.I.followedId != null
                && RadioClient.I.followedId.equals(Headphones.I.device())) return hp;
        Radio r = RadioClient.I.followed();
        // 0 when nothing is followed.
        return r == null ? 0 : r.posNow();
    }

    @Override
    public boolean isPlaying() {
        Radio r = RadioClient.I.followed();
        return r != null && r.on(); // whatever the radio says, not what we think
    }

    @Override
    public void setVolume(float volume01) { Headphones.I.setVolume(volume01); }

    @Override public void onFinished(Runnable r) { /* the server radio has no "track ended" */ }
    @Override public void onAudioError(Consumer<String> r) { /* nothing we decode */ }
}
