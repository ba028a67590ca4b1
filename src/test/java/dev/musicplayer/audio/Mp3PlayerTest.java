package dev.musicplayer.audio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** Plays through whatever line AudioSystem gives; on machines without sound that is the stand-in device. */
class Mp3PlayerTest {

    @Test
    void playsFromOffsetSeeksAndEnds() throws Exception {
        byte[] mp3;
        try (InputStream in = Mp3PlayerTest.class.getResourceAsStream("/standin/server/tracks/tone.mp3")) {
            mp3 = in.readAllBytes(); // a 2 s tone
        }
        Mp3Player p = new Mp3Player();
        AtomicReference<Throwable> error = new AtomicReference<>();
        p.onError(error::set);
        CountDownLatch ended = new CountDownLatch(1);
        try {
            p.play(mp3, 500, ended::countDown);
            long a = started(p, 500);
            Thread.sleep(300);
            long b = p.positionMs();
            assertTrue(a >= 450 && a < 700 && b - a > 150, a + " then " + b);

            p.seek(1500);
            long c = started(p, 1500);
            assertTrue(c >= 1450 && c < 1700, "after seek " + c);
            assertTrue(ended.await(3, TimeUnit.SECONDS), "no end");
            assertTrue(p.positionMs() == 0 && error.get() == null, "error " + error.get());
        } finally {
            p.stop();
        }
    }

    /** The position once the line is open; until then it stays at the start offset. */
    private static long started(Mp3Player p, long startMs) throws InterruptedException {
        for (int i = 0; i < 500 && p.positionMs() == startMs; i++) Thread.sleep(5);
        return p.positionMs();
    }
}
