/*
 * Feeds Spectrum a 440 Hz sine as 16-bit mono PCM and checks the levels bands reports. A loud tone
 * lights only band 6, silence makes bands return false, and after a 400 ms sleep the same tone
 * counts as stale and also gives false.
 */
package dev.musicplayer.viz;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpectrumTest {

    private static void feed(double amplitude) {
        short[] s = new short[8192];
        // 8192 samples at 44 100 Hz is about 186 ms of tone, scaled to the signed 16-bit range.
        for (int i = 0; i < s.length; i++) s[i] = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        Spectrum.feedPcm16(s, s.length, 1, 44100f, 1024);
    }

    @Test
    void toneGivesLevelsSilenceAndStalenessDoNot() throws InterruptedException {
        float[] out = new float[12];
        feed(0.5);
        assertTrue(Spectrum.bands(out, 40f, 4000f, 2));
        // 440 Hz lies in band 6 of 12 log bands from 40 to 4000 Hz, and stands out.
        for (int b = 0; b < out.length; b++) assertTrue(b == 6 ? out[b] > 0.5f : out[b] < 0.2f, "band " + b + ": " + out[b]);

        feed(0);
        assertFalse(Spectrum.bands(out, 40f, 4000f, 2));

        feed(0.5);
        Thread.sleep(400);
        assertFalse(Spectrum.bands(out, 40f, 4000f, 2));
    }
}
