package dev.musicplayer.audio;

import dev.musicplayer.viz.Spectrum;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import java.io.ByteArrayInputStream;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays an MP3 held in memory from a given position, decoding with JLayer on a daemon thread of its own. Each play or
 * seek starts a fresh decode and a fresh line, so the line's clock counts from the start offset.
 */
public final class Mp3Player {

    private volatile Playback current;
    private volatile float volume = 1f;
    private volatile Consumer<Throwable> onError = e -> { };

    public synchronized void play(byte[] mp3, long startMs, Runnable onEnd) {
        stop();
        Playback p = new Playback(mp3, Math.max(0, startMs), onEnd);
        current = p;
        Thread t = new Thread(p, "mp3-player");
        t.setDaemon(true);
        t.start();
    }

    /** Stops at once: the flush also ends a write() blocked on a full line. */
    public synchronized void stop() {
        Playback p = current;
        current = null;
        if (p == null) return;
        p.stopped = true;
        SourceDataLine l = p.line;
        if (l != null) {
            l.stop();
            l.flush();
        }
    }

    /** Restarts the current track from ms; does nothing once it has ended or stopped. */
    public synchronized void seek(long ms) {
        Playback p = current;
        if (p != null) play(p.mp3, ms, p.onEnd);
    }

    /** The position being heard; the start offset until the line is open, 0 when nothing plays. */
    public long positionMs() {
        Playback p = current;
        if (p == null) return 0;
        SourceDataLine l = p.line;
        return l == null ? p.startMs : p.offsetMs + l.getMicrosecondPosition() / 1000;
    }

    public void setVolume(float v) {
        volume = v;
        Playback p = current;
        if (p != null) p.applyVolume();
    }

    public void onError(Consumer<Throwable> c) {
        onError = c;
    }

    public static SourceDataLine openLine(AudioFormat f) throws LineUnavailableException {
        SourceDataLine l = AudioSystem.getSourceDataLine(f);
        l.open(f);
        return l;
    }

    /** Sets MASTER_GAIN to the volume in dB (0 gives the control's minimum); false when the line has no such control. */
    public static boolean applyGain(SourceDataLine line, float volume) {
        if (!line.isControlSupported(FloatControl.Type.MASTER_GAIN)) return false;
        FloatControl g = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
        float db = volume > 0 ? (float) (20 * Math.log10(volume)) : g.getMinimum();
        g.setValue(Math.max(g.getMinimum(), Math.min(g.getMaximum(), db)));
        return true;
    }

    private final class Playback implements Runnable {
        final byte[] mp3;
        final long startMs;
        final Runnable onEnd;
        volatile boolean stopped, softGain;
        volatile SourceDataLine line;
        /** Start of the first played frame: startMs rounded down to a frame boundary. */
        volatile long offsetMs;

        Playback(byte[] mp3, long startMs, Runnable onEnd) {
            this.mp3 = mp3;
            this.startMs = startMs;
            this.offsetMs = startMs;
            this.onEnd = onEnd;
        }

        void applyVolume() {
            SourceDataLine l = line;
            if (l != null) softGain = !applyGain(l, volume);
        }

        @Override
        public void run() {
            Bitstream bs = new Bitstream(new ByteArrayInputStream(mp3));
            Decoder dec = new Decoder();
            boolean ended = false;
            try {
                // Frames that end before startMs are read but not decoded.
                float ms = 0;
                Header h = bs.readFrame();
                for (; h != null && ms + h.ms_per_frame() <= startMs; h = bs.readFrame()) {
                    ms += h.ms_per_frame();
                    bs.closeFrame();
                }
                offsetMs = (long) ms;
                for (; h != null && !stopped; h = bs.readFrame()) {
                    SampleBuffer out = (SampleBuffer) dec.decodeFrame(h, bs);
                    bs.closeFrame();
                    SourceDataLine l = line;
                    if (l == null) {
                        // The line takes the first decoded frame's rate and channel count.
                        l = openLine(new AudioFormat(dec.getOutputFrequency(), 16, dec.getOutputChannels(), true, false));
                        line = l;
                        // Set before stopped is checked, so either stop() sees the line or this sees stopped.
                        if (stopped) break;
                        applyVolume();
                        l.start();
                    }
                    short[] s = out.getBuffer();
                    int n = out.getBufferLength();
                    Spectrum.feedPcm16(s, n, dec.getOutputChannels(), dec.getOutputFrequency(), l.getBufferSize() - l.available() + n * 2);
                    byte[] b = new byte[n * 2];
                    float gain = softGain ? volume : 1f;
                    for (int i = 0; i < n; i++) {
                        short v = (short) (s[i] * gain);
                        b[2 * i] = (byte) v; // little-endian
                        b[2 * i + 1] = (byte) (v >> 8);
                    }
                    l.write(b, 0, b.length);
                }
                if (!stopped && line != null) line.drain();
                ended = !stopped;
            } catch (Exception e) {
                if (!stopped) onError.accept(e);
            } finally {
                SourceDataLine l = line;
                if (l != null) l.close();
                try {
                    bs.close();
                } catch (Exception ignored) {
                }
                // A playback that was replaced meanwhile must not report its end.
                synchronized (Mp3Player.this) {
                    if (current == this) current = null;
                    else ended = false;
                }
            }
            if (ended && onEnd != null) onEnd.run();
        }
    }
}
