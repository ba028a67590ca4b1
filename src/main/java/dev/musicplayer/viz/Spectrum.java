package dev.musicplayer.viz;

/**
 * Spectrum of the sound being played. Audio threads feed the PCM they write to their line into a mono ring; the
 * render thread analyses the window that is being heard now, found from how much was still queued in the line.
 */
public final class Spectrum {

    /** FFT size: about 90 ms at 44.1 kHz, 11 Hz per bin, fine enough for the lowest bands. */
    private static final int N = 4096;
    /** Ring of mono samples, long enough to hold a half-second line queue plus one window. */
    private static final float[] RING = new float[1 << 15];
    private static final long RECENT_NS = 250_000_000L;
    /** Hann window and the FFT's twiddle factors e^(-2 pi i m / N). */
    private static final float[] HANN = new float[N], COS = new float[N / 2], SIN = new float[N / 2];

    static {
        for (int i = 0; i < N; i++) HANN[i] = 0.5f - 0.5f * (float) Math.cos(2 * Math.PI * i / N);
        for (int m = 0; m < N / 2; m++) {
            COS[m] = (float) Math.cos(2 * Math.PI * m / N);
            SIN[m] = (float) -Math.sin(2 * Math.PI * m / N);
        }
    }

    private static long total, fedAt, queuedFrames;
    private static float rate = 44100f;

    private Spectrum() {
    }

    /** n interleaved samples; queuedBytes is what the line still holds including these, so they are heard that much later. */
    public static synchronized void feedPcm16(short[] samples, int n, int channels, float rate, int queuedBytes) {
        for (int i = 0; i + channels <= n; i += channels) {
            float sum = 0;
            for (int c = 0; c < channels; c++) sum += samples[i + c];
            RING[(int) (total++ & (RING.length - 1))] = sum / channels / 32768f;
        }
        Spectrum.rate = rate;
        queuedFrames = queuedBytes / (2L * channels);
        fedAt = System.nanoTime();
    }

    /**
     * Fills out with levels 0..1 of bands spaced logarithmically from loHz to hiHz; false in silence or when nothing
     * was fed in the last 250 ms. k compresses the levels: each is the band's amplitude to the power 1/k.
     */
    public static boolean bands(float[] out, float loHz, float hiHz, int k) {
        float[] re = new float[N], im = new float[N];
        float r;
        synchronized (Spectrum.class) {
            long now = System.nanoTime();
            if (total == 0 || now - fedAt > RECENT_NS) return false;
            // The sample heard now: the last fed one was queued behind queuedFrames, and time has passed since.
            long heard = total - queuedFrames + (long) ((now - fedAt) * 1e-9 * rate);
            heard = Math.max(Math.min(heard, total), total - RING.length + N);
            for (int i = 0; i < N; i++) re[i] = RING[(int) ((heard - N + i) & (RING.length - 1))];
            r = rate;
        }
        double energy = 0;
        for (int i = 0; i < N; i++) {
            energy += re[i] * re[i];
            re[i] *= HANN[i];
        }
        if (energy / N < 1e-8) return false;
        fft(re, im);
        float hz = r / N, step = (float) Math.pow(hiHz / loHz, 1.0 / out.length);
        for (int b = 0; b < out.length; b++) {
            // Bins whose centre lies in the band, at least the first one above its lower edge.
            double lo = loHz * Math.pow(step, b);
            int from = Math.max(1, (int) Math.ceil(lo / hz)), to = Math.min(N / 2 - 1, Math.max(from, (int) Math.ceil(lo * step / hz) - 1));
            double p = 0;
            for (int i = from; i <= to; i++) p += re[i] * re[i] + im[i] * im[i];
            // A full-scale sine gives a Hann-windowed peak of N / 4, so this is about 1 at full scale.
            out[b] = (float) Math.min(1, Math.pow(Math.sqrt(p) / (N / 4.0), 1.0 / k));
        }
        return true;
    }

    /** In-place iterative radix-2 FFT of N points. */
    private static void fft(float[] re, float[] im) {
        for (int i = 1, j = 0; i < N; i++) {
            int bit = N >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j |= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= N; len <<= 1) {
            for (int i = 0; i < N; i += len) {
                for (int j = 0; j < len / 2; j++) {
                    float c = COS[j * (N / len)], s = SIN[j * (N / len)];
                    int u = i + j, v = u + len / 2;
                    float xr = re[v] * c - im[v] * s, xi = re[v] * s + im[v] * c;
                    re[v] = re[u] - xr; im[v] = im[u] - xi;
                    re[u] += xr; im[u] += xi;
                }
            }
        }
    }
}
