/*
 * Plays a radio's audio on this client in one of two ways: it downloads a whole MP3 track and
 * hands it to the Mp3Player at a start offset, or it decodes a live HTTP MP3 stream frame by frame
 * on a daemon thread and writes the PCM to a sound line. start picks the mode, and stop tears down
 * whichever one is running. tick, called repeatedly from elsewhere, drops playback when the
 * client's chosen device changes and moves a downloaded track back to the radio's extrapolated
 * position. The caller thread, the loader thread and the live thread share the singleton's
 * volatile fields. An IcyStream filter strips Icecast metadata out of the stream before decoding
 * and publishes the stream title.
 */
package dev.musicplayer.lunify;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.audio.Mp3Player;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import dev.musicplayer.viz.Spectrum;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

/**
 * Client-side playback of a Lunify radio's source. Tracks are downloaded and played through {@link Mp3Player} and
 * kept in sync with the radio's position; live MP3 streams are decoded frame by frame straight to an audio line.
 */
public final class Headphones {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final Headphones I = new Headphones();

    /**
     * Downloads larger than 64 MiB are rejected partway through reading.
     */
    private static final int MAX_TRACK_BYTES = 64 * 1024 * 1024;
    /**
     * Drift tolerance: a track is re-seeked only when the local and radio positions differ by more
     * than three seconds.
     */
    private static final long RESYNC_MS = 3_000;

    private final Mp3Player track = new Mp3Player();

    /**
     * Set only while a live stream runs; stop flags the old session and clears this field.
     */
    private volatile LiveSession liveSession;
    /**
     * Identifies the current download thread. A finished download plays only if it is still this
     * thread, so stop or a newer start, by replacing it, makes a stale download discard its data.
     */
    private volatile Thread loader;
    /**
     * A null deviceId means inactive. key identifies the playing track, so repeated start calls
     * for the same track don't restart it.
     */
    private volatile String deviceId, key = "";
    private volatile boolean live, loading;
    private volatile float volume = 0.8f;

    /** StreamTitle from the live stream's ICY metadata, "" when none has been received. */
    public volatile String icyTitle = "";

    /**
     * Counts tick calls so the resync check runs on every eighth call.
     */
    private int resyncCooldown;

    private Headphones() {
        // Player errors are reported through the radio client with the root-cause message.
        track.onError(e -> RadioClient.I.notice("\u041d\u0430\u0443\u0448\u043d\u0438\u043a\u0438: " + message(e)));
    }

    public boolean active() {
        return deviceId != null;
    }

    public String device() {
        return deviceId;
    }

    public boolean loading() {
        return loading;
    }

    /**
     * Returns -1 while inactive, live or still downloading, because only a loaded track has a
     * meaningful position.
     */
    public long positionMs() {
        return active() && !live && !loading ? track.positionMs() : -1L;
    }

    public void setVolume(float v) {
        // Clamped to 0..1; for example, 1.4 becomes 1 and -0.2 becomes 0.
        volume = Math.max(0f, Math.min(1f, v));
        track.setVolume(volume);
        LiveSession s = liveSession;
        if (s != null) s.applyVolume();
    }

    /**
     * Starts playing the given radio's source. If the same device and track are already playing, only the position
     * is corrected when it has drifted too far.
     */
    public synchronized void start(String device, String url, long posMs, boolean isLive, String trackKey) {
        // Taken before any download, so the time spent loading can be added to the start position.
        long receivedAt = System.currentTimeMillis();
        // Same device and track key: playback continues and only drift is corrected. Live streams
        // have no position to correct.
        if (device.equals(deviceId) && trackKey.equals(key)) {
            if (!isLive && !loading && Math.abs(track.positionMs() - posMs) > RESYNC_MS) track.seek(posMs);
            return;
        }
        // Anything else replaces the current playback; a null or blank url leaves everything
        // stopped.
        stop();
        if (url == null || url.isBlank()) return;

        // Records this device as the client's chosen headphones, which is what tick later compares
        // against.
        RadioClient.I.hpId = device;
        deviceId = device;
        key = trackKey;
        live = isLive;
        icyTitle = "";

        if (isLive) {
            LiveSession s = new LiveSession(url);
            liveSession = s;
            Thread t = new Thread(s, "lunify-headphones-live");
            t.setDaemon(true);
            t.start();
            return;
        }

        // Stays true until the download thread either plays or fails, which keeps positionMs and
        // tick away from a track that isn't loaded yet.
        loading = true;
        Thread t = new Thread(() -> {
            try {
                byte[] data = download(url);
                if (!looksLikeMp3(data)) {
                    throw new IOException(
                            "\u044d\u0442\u043e\u0442 \u0444\u043e\u0440\u043c\u0430\u0442 \u043f\u043e\u043a\u0430 \u0438\u0433\u0440\u0430\u0435\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u043c\u0438\u0440\u0435");
                }
                // Locked on this instance so the staleness check and play can't interleave with
                // stop or a newer start.
                synchronized (this) {
                    if (loader != Thread.currentThread()) return;
                    loading = false;
                    // Example: the radio was at 60000 ms and the download took 2500 ms, so
                    // playback starts at 62500 ms.
                    long elapsed = System.currentTimeMillis() - receivedAt;
                    track.setVolume(volume);
                    track.play(data,
                            Math.max(0, posMs + elapsed),
                            null);
                }
            } catch (Exception e) {
                // A stale loader fails silently; only the current one reports the error and clears
                // the headphones choice.
                if (loader != Thread.currentThread()) return;
                loading = false;
                RadioClient.I.notice("\u041d\u0430\u0443\u0448\u043d\u0438\u043a\u0438: " + message(e));
                RadioClient.I.headphones(null);
            }
        }, "lunify-headphones-load");
        t.setDaemon(true);
        // Assigned before the thread starts, so the thread's identity check always sees itself.
        loader = t;
        t.start();
    }

    /** Stops any playback and forgets the current device. */
    public synchronized void stop() {
        // Clearing loader makes any running download discard its result.
        loader = null;
        loading = false;
        track.stop();
        LiveSession s = liveSession;
        liveSession = null;
        // The live thread checks this flag between frames and closes its own line.
        if (s != null) s.stop = true;
        deviceId = null;
        key = "";
        icyTitle = "";
    }

    /**
     * Stops when the client no longer points at this device, and periodically re-syncs a non-live track with the
     * radio's position.
     */
    void tick() {
        String d = deviceId;
        if (d == null) return;
        RadioClient rc = RadioClient.I;
        // Stops only when connected and state has arrived (stateAt > 0) naming a different
        // headphone device, so a client that hasn't synced yet doesn't cancel playback.
        if (rc.connected && rc.stateAt > 0 && !d.equals(rc.hpId)) {
            stop();
            return;
        }
        if (live || loading) return;
        // With the counter starting at 0, checks happen on ticks 8, 16, 24 and so on.
        if (++resyncCooldown < 8) return;
        resyncCooldown = 0;
        Radio r = rc.byId(d);
        if (r == null || !r.on()) return;
        long local = track.positionMs();
        // posNow extrapolates from the receive time of the last snapshot.
        long remote = r.posNow();
        if (Math.abs(local - remote) > RESYNC_MS) track.seek(remote);
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection c = open(url, false);
        try (InputStream in = c.getInputStream()) {
            // Presized to the reported length, capped at the track limit, with a 64 KiB floor; an
            // unknown length (-1) gets the floor.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64 * 1024, Math.min(MAX_TRACK_BYTES, c.getContentLength())));
            byte[] buf = new byte[32 * 1024];
            int n;
            // The loop ends when read returns -1 at end of stream, or 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // Checked after each chunk, so memory use can exceed the limit by at most one
                // buffer before the download fails.
                if (out.size() > MAX_TRACK_BYTES) throw new IOException("\u0442\u0440\u0435\u043a \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u043e\u0439");
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /** icy = ask for the in-band StreamTitle metadata. */
    private static HttpURLConnection open(String url, boolean icy) throws IOException {
        // Only http and https pass; a URI with no scheme fails the same check. URI.create throws
        // IllegalArgumentException, not IOException, on malformed text.
        URI uri = URI.create(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) throw new IOException("\u043d\u0435\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u0430\u044f \u0441\u0441\u044b\u043b\u043a\u0430");
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(20_000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36");
        if (icy) c.setRequestProperty("Icy-MetaData", "1");
        // getResponseCode sends the request and follows redirects. A 4xx or 5xx response closes
        // the connection and becomes an IOException carrying the code.
        int code = c.getResponseCode();
        if (code >= 400) {
            c.disconnect();
            throw new IOException("HTTP " + code);
        }
        return c;
    }

    /** Checks for an ID3 tag or an MPEG frame sync near the start of the data. */
    private static boolean looksLikeMp3(byte[] b) {
        if (b.length < 4) return false;
        if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') return true; // ID3 tag
        // Scans the first 4096 bytes for 0xFF followed by a byte with its top three bits set, the
        // 11-bit MPEG frame sync. The limit stops one byte short so that b[i + 1] stays in range.
        int limit = Math.min(b.length - 1, 4096);
        for (int i = 0; i < limit; i++) if ((b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xE0) == 0xE0) return true; // frame sync
        return false;
    }

    private static String message(Throwable e) {
        // Walks to the innermost cause; its message, or its class name when it has none, is what
        // the user sees.
        Throwable c = e;
        while (c.getCause() != null) c = c.getCause();
        return c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName();
    }

    /** Plays a live MP3 stream, reconnecting after failures and giving up after four in a row. */
    private final class LiveSession implements Runnable {
        final String url;
        volatile boolean stop;
        volatile SourceDataLine line;
        volatile boolean softGain;
        /** Consecutive failures; a played frame or a stream that ends normally resets it. */
        int failures;

        LiveSession(String url) {
            this.url = url;
        }

        void applyVolume() {
            SourceDataLine l = line;
            if (l != null) softGain = !Mp3Player.applyGain(l, volume);
        }

        @Override
        public void run() {
            try {
                // Retries until four consecutive failures. The backoff grows 1.5 s, 3 s, 4.5 s,
                // and the fourth failure still sleeps 6 s before the loop exits.
                while (!stop && failures < 4) {
                    try {
                        stream();
                        failures = 0; // the stream returned normally, reset the failure count
                    } catch (Exception e) {
                        // An exception that follows stop, such as one from the disconnected
                        // connection, ends the session quietly.
                        if (stop) break;
                        failures++;
                        MusicPlayerMod.LOGGER.warn("Lunify headphones: stream failed ({})", message(e));
                        if (failures >= 4) {
                            RadioClient.I.notice("\u041d\u0430\u0443\u0448\u043d\u0438\u043a\u0438: " + message(e));
                            RadioClient.I.headphones(null);
                        }
                        Thread.sleep(1500L * failures);
                    }
                }
            } catch (InterruptedException ignored) {
            } finally {
                // The line is closed here on the live thread, after the loop ends for any reason,
                // including interruption.
                SourceDataLine l = line;
                line = null;
                try {
                    if (l != null) {
                        l.stop();
                        l.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        private void stream() throws Exception {
            HttpURLConnection c = open(url, true);
            String type = c.getContentType() == null ? "" : c.getContentType().toLowerCase(Locale.ROOT);
            // Content types that this MP3 decoder can't play are rejected before any audio is
            // read.
            if (type.contains("aac") || type.contains("ogg") || type.contains("mpegurl")) {
                c.disconnect();
                throw new IOException("\u044d\u0444\u0438\u0440 \u0432 \u0444\u043e\u0440\u043c\u0430\u0442\u0435 " + type + " \u043f\u043e\u043a\u0430 \u0438\u0433\u0440\u0430\u0435\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u043c\u0438\u0440\u0435");
            }
            // A positive icy-metaint answers the Icy-MetaData request: a metadata block follows
            // every that many audio bytes.
            int metaInt = c.getHeaderFieldInt("icy-metaint", 0);

            InputStream raw = new BufferedInputStream(c.getInputStream(), 64 * 1024);
            InputStream in = metaInt > 0 ? new IcyStream(raw, metaInt) : raw;

            Bitstream bs = new Bitstream(in);
            Decoder dec = new Decoder();
            // Counts consecutive unreadable or undecodable frames; the 61st in a row aborts this
            // connection.
            int bad = 0;
            try {
                while (!stop) {
                    Header h;
                    try {
                        h = bs.readFrame();
                    } catch (BitstreamException e) {
                        // skip unreadable frames, give up after too many in a row
                        if (++bad > 60) throw e;
                        continue;
                    }
                    // A null header means the stream ended; it is treated as a failure so that run
                    // reconnects.
                    if (h == null) throw new IOException("\u044d\u0444\u0438\u0440 \u043e\u0431\u043e\u0440\u0432\u0430\u043b\u0441\u044f");
                    SampleBuffer out;
                    try {
                        out = (SampleBuffer) dec.decodeFrame(h, bs);
                        bad = 0;
                    } catch (DecoderException | IndexOutOfBoundsException e) {
                        if (++bad > 60) throw e;
                        try {
                            // The frame is closed even after a decode failure so the bitstream can
                            // move on to the next one.
                            bs.closeFrame();
                        } catch (Throwable ignored) {
                        }
                        continue;
                    }
                    SourceDataLine l = line;
                    if (l == null) { // open the line lazily, using the format of the first decoded frame
                        AudioFormat f = new AudioFormat(dec.getOutputFrequency(), 16, dec.getOutputChannels(), true, false);
                        l = Mp3Player.openLine(f);
                        line = l;
                        applyVolume();
                        l.start();
                    }
                    short[] s = out.getBuffer();
                    int n = out.getBufferLength();
                    AudioFormat lf = l.getFormat();
                    int chans = lf.getChannels();
                    // The delay passed to the spectrum is the bytes still queued in the line plus
                    // this frame's bytes.
                    Spectrum.feedPcm16(s, n, chans, lf.getSampleRate(), l.getBufferSize() - l.available() + n * 2);
                    byte[] b = new byte[n * 2];
                    float gain = softGain ? volume : 1f; // software gain when the line has no gain control
                    for (int i = 0; i < n; i++) {
                        // Example: sample 10000 at volume 0.5 becomes 5000; a gain of 1 passes
                        // samples unchanged.
                        short v = gain == 1f ? s[i] : (short) (s[i] * gain);
                        b[2 * i] = (byte) v; // little-endian
                        b[2 * i + 1] = (byte) (v >> 8);
                    }
                    l.write(b, 0, b.length); // blocks until the line has room
                    failures = 0; // this connection plays, so earlier drops no longer count
                    // Releases the frame so the next readFrame starts after it.
                    bs.closeFrame();
                }
            } finally {
                try {
                    bs.close();
                } catch (Exception ignored) {
                }
                c.disconnect();
            }
        }
    }

    /** Icecast interleaves "StreamTitle='...';" into the stream every metaint audio bytes; this strips it out. */
    private final class IcyStream extends FilterInputStream {
        private final int metaInt;
        /**
         * Audio bytes remaining before the next metadata block.
         */
        private int left;

        IcyStream(InputStream in, int metaInt) {
            super(in);
            this.metaInt = metaInt;
            this.left = metaInt;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Single-byte reads go through the block-aware read below; a count of 0 or less is
            // reported as end of stream.
            int n = read(one, 0, 1);
            return n <= 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // At a block boundary the metadata is consumed before any more audio is returned.
            if (left == 0) {
                readMeta();
                left = metaInt;
            }
            // Capped at left so a read never crosses into metadata; for example, with 100 bytes
            // left and len 4096, at most 100 bytes are returned.
            int n = super.read(b, off, Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }

        // metadata block: one length byte (in units of 16 bytes) followed by the text
        private void readMeta() throws IOException {
            // The length byte times 16 gives the block size; for example, 2 gives 32 bytes. A
            // length of 0 means no metadata this time.
            int size = in.read() * 16;
            if (size <= 0) return;
            byte[] meta = in.readNBytes(size);
            String text = new String(meta, StandardCharsets.UTF_8);
            int i = text.indexOf("StreamTitle='");
            if (i < 0) return;
            // The title starts after "StreamTitle='" (13 characters) and runs to "';" or to the
            // end of the text.
            int end = text.indexOf("';", i + 13);
            String title = (end > i ? text.substring(i + 13, end) : text.substring(i + 13)).trim();
            // An empty title keeps the previously published one.
            if (!title.isEmpty()) icyTitle = title;
        }
    }
}
