// Stand-in for a sound device, written for this project's runs and tests on machines without one.
package standin.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/** Hands AudioSystem one mixer that plays 16-bit PCM through {@link SoundLine}s; registered in META-INF/services. */
public final class SoundDeviceProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "standin", "PCM to nowhere or a WAV file", "1") {};
    private static final Mixer DEVICE = new Device();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /** A null info asks for this provider's default mixer. */
    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) throw new IllegalArgumentException("not supported: " + info);
        return DEVICE;
    }

    /** Outputs only, any number of lines; the mixer itself is always open and has no controls. */
    private static final class Device implements Mixer {
        /** Signed little-endian 16-bit PCM at any rate and channel count (NOT_SPECIFIED matches anything). */
        static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));
        static final Line.Info[] NONE = new Line.Info[0];

        @Override
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
            AudioFormat[] f = info instanceof DataLine.Info d ? d.getFormats() : new AudioFormat[0];
            return new SoundLine(LINE, f.length > 0 ? f[0] : new AudioFormat(44100, 16, 2, true, false));
        }

        /** As with the JDK's mixers, the request must match what is offered, wildcards included. */
        @Override public boolean isLineSupported(Line.Info info) { return info.matches(LINE); }
        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
        @Override public Line.Info[] getTargetLineInfo() { return NONE; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : NONE; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return NONE; }
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean sync) { throw new IllegalArgumentException("no synchronization"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean sync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { }
        @Override public void close() { }
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type t) { return false; }
        @Override public Control getControl(Control.Type t) { throw new IllegalArgumentException("not supported: " + t); }
        @Override public void addLineListener(LineListener l) { }
        @Override public void removeLineListener(LineListener l) { }
    }
}
