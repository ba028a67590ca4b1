// Stand-in for a sound device, written for this project's runs and tests on machines without one.
package standin.sound;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * A 16-bit PCM line that "plays" in real time: while it runs, a clock consumes the queued frames at the frame rate, and
 * write() blocks while the half-second buffer is full (on a stopped line it returns what fit). When the system property
 * {@code standin.sound.wav} names a file, everything played (after gain) goes there as one WAV file for the whole run.
 */
final class SoundLine implements SourceDataLine {

    private static RandomAccessFile wav;
    private static AudioFormat wavFormat;

    private final DataLine.Info info;
    private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {};
    private AudioFormat format;
    private int bufferSize;
    private boolean open, running;
    /** Frames accepted by write() and frames consumed by the clock; played never passes written. */
    private long written;
    private double played;
    private long clockNs;

    SoundLine(DataLine.Info info, AudioFormat format) {
        this.info = info;
        this.format = format;
    }

    @Override
    public synchronized void open(AudioFormat f, int bytes) {
        if (open) return;
        format = f;
        int fs = f.getFrameSize();
        bufferSize = bytes > 0 ? Math.max(fs, bytes / fs * fs) : (int) (f.getFrameRate() / 2) * fs;
        open = true;
    }

    @Override public void open(AudioFormat f) { open(f, AudioSystem.NOT_SPECIFIED); }
    @Override public void open() { open(format); }

    @Override
    public synchronized void close() {
        flush();
        open = running = false;
        notifyAll();
    }

    @Override
    public synchronized void start() {
        advance();
        running = true;
    }

    @Override
    public synchronized void stop() {
        advance();
        running = false;
        notifyAll();
    }

    /** Drops the queued frames, cutting them off the WAV file again. */
    @Override
    public synchronized void flush() {
        advance();
        long dropped = written - (long) played;
        written -= dropped;
        played = written;
        if (dropped > 0) record(format, null, dropped * format.getFrameSize());
        notifyAll();
    }

    @Override
    public synchronized void drain() {
        while (running && getLongFramePosition() < written && pause()) { }
    }

    @Override
    public synchronized int write(byte[] b, int off, int len) {
        int fs = format.getFrameSize(), done = 0;
        len -= len % fs;
        while (done < len && open) {
            int n = Math.min(available(), len - done);
            if (n == 0) {
                if (!running || !pause()) break;
                continue;
            }
            record(format, withGain(b, off + done, n), 0);
            written += n / fs;
            done += n;
        }
        return done;
    }

    @Override public synchronized int available() { advance(); return open ? bufferSize - (int) (written - (long) played) * format.getFrameSize() : 0; }
    @Override public synchronized int getBufferSize() { return bufferSize; }
    @Override public synchronized long getLongFramePosition() { advance(); return (long) played; }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
    @Override public synchronized boolean isRunning() { return running; }
    @Override public synchronized boolean isActive() { return running && getLongFramePosition() < written; }
    @Override public synchronized boolean isOpen() { return open; }
    @Override public synchronized AudioFormat getFormat() { return format; }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public Line.Info getLineInfo() { return info; }
    @Override public Control[] getControls() { return new Control[] {gain}; }
    @Override public boolean isControlSupported(Control.Type t) { return t == FloatControl.Type.MASTER_GAIN; }
    @Override public void addLineListener(LineListener l) { }
    @Override public void removeLineListener(LineListener l) { }

    @Override
    public Control getControl(Control.Type t) {
        if (!isControlSupported(t)) throw new IllegalArgumentException("not supported: " + t);
        return gain;
    }

    private void advance() {
        long now = System.nanoTime();
        if (running) played = Math.min(written, played + (now - clockNs) * 1e-9 * format.getFrameRate());
        clockNs = now;
    }

    /** Waits a moment for the clock; false when interrupted (the flag is kept). */
    private boolean pause() {
        try {
            wait(5);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private byte[] withGain(byte[] b, int off, int len) {
        float g = (float) Math.pow(10, gain.getValue() / 20);
        byte[] out = new byte[len];
        for (int i = 0; i < len; i += 2) {
            int v = Math.round((short) (b[off + i] & 0xFF | b[off + i + 1] << 8) * g);
            v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            out[i] = (byte) v;
            out[i + 1] = (byte) (v >> 8);
        }
        return out;
    }

    /**
     * Cuts the last cut bytes off the WAV file, appends pcm (may be null) and rewrites the header, so the file is valid
     * at any time. The file takes the format of the first line recorded; lines in other formats are left out.
     */
    private static synchronized void record(AudioFormat f, byte[] pcm, long cut) {
        String path = System.getProperty("standin.sound.wav");
        if (path == null || path.isBlank() || wav != null && !f.matches(wavFormat)) return;
        try {
            if (wav == null) {
                wav = new RandomAccessFile(path, "rw");
                wav.setLength(0);
                wavFormat = f;
            }
            wav.setLength(Math.max(44, wav.length() - cut));
            wav.seek(wav.length());
            if (pcm != null) wav.write(pcm);
            int data = (int) wav.length() - 44, ch = f.getChannels(), rate = (int) f.getSampleRate();
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) ch).putInt(rate).putInt(rate * ch * 2).putShort((short) (ch * 2)).putShort((short) 16)
                    .put("data".getBytes()).putInt(data);
            wav.seek(0);
            wav.write(h.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
