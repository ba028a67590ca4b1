/*
 * Fetches cover images over HTTP on a two-thread daemon pool, crops each to its centred square and
 * box-downsamples it to 64 or 256 px. It then registers the result as a dynamic texture on the
 * client thread. The cache key is the size, '@' and the caller's key, so the two sizes of one
 * cover are separate entries. ASKED records a request before it runs, so a key is fetched at most
 * once. A failure just returns, which leaves get/getBig null for that key from then on; callers
 * poll until the texture appears.
 */
package dev.musicplayer.hud;

import com.mojang.blaze3d.platform.NativeImage;

import dev.musicplayer.compat.Tex;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Cover images by key: 64 px (get) and 256 px (getBig) squares. Each key and size is fetched once,
 * off the client thread, and registered as a texture on it; a failed one stays null for good.
 */
public final class CoverArt {
    private static final int SMALL = 64, BIG = 256;
    /**
     * Keys ever requested, added before the fetch, so a repeat offer is dropped even while the
     * first is still in flight.
     */
    private static final Set<String> ASKED = ConcurrentHashMap.newKeySet();
    /**
     * Written only on the client thread; read by the renderers.
     */
    private static final Map<String, Tex> READY = new ConcurrentHashMap<>();
    /**
     * A counter that makes each registered texture id unique.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "lunifymusic-cover");
        t.setDaemon(true);
        return t;
    });

    private CoverArt() {}

    public static void offerRemote(String key, String url) { offer(key, url, SMALL); }

    public static void offerBig(String key, String url) { offer(key, url, BIG); }

    public static Tex get(String key) { return READY.get(SMALL + "@" + key); }

    public static Tex getBig(String key) { return READY.get(BIG + "@" + key); }

    private static void offer(String key, String url, int size) {
        String k = size + "@" + key;
        // A null or blank url returns before ASKED.add, so it is not recorded and a later offer
        // with a real url can still fetch.
        if (url == null || url.isBlank() || !ASKED.add(k)) return;
        POOL.execute(() -> {
            NativeImage img;
            // The decoded source is closed when the block ends; only the squared copy outlives it.
            try (NativeImage src = NativeImage.read(fetch(url))) {
                img = square(src, size);
            } catch (Exception | OutOfMemoryError e) {
                return;
            }
            // Registering the texture has to wait for the client thread, so it is queued there.
            Minecraft.getInstance().execute(() -> {
                Identifier id = Identifier.fromNamespaceAndPath("lunifymusic", "cover/" + SEQ.incrementAndGet() + "_" + size);
                Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "lunifymusic " + id, img));
                READY.put(k, new Tex(id));
            });
        });
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestProperty("User-Agent", "lunifymusic");
        try {
            // Any status outside 2xx counts as a failure.
            if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            c.disconnect();
        }
    }

    /** The centred square of src at size x size, each pixel the average of its source box (at least one pixel). */
    private static NativeImage square(NativeImage src, int size) {
        int side = Math.min(src.getWidth(), src.getHeight());
        int ox = (src.getWidth() - side) / 2, oy = (src.getHeight() - side) / 2;
        NativeImage out = new NativeImage(size, size, false);
        for (int y = 0; y < size; y++) {
            // For side=500 and size=64, output row 0 averages source rows 0..6 and row 1 rows
            // 7..14. For a source smaller than the target, max keeps each box at least one pixel,
            // so pixels repeat.
            int y0 = y * side / size, y1 = Math.max(y0 + 1, (y + 1) * side / size);
            for (int x = 0; x < size; x++) {
                int x0 = x * side / size, x1 = Math.max(x0 + 1, (x + 1) * side / size);
                long[] acc = new long[4];
                for (int sy = y0; sy < y1; sy++)
                    for (int sx = x0; sx < x1; sx++) add(acc, src.getPixel(ox + sx, oy + sy));
                int n = (y1 - y0) * (x1 - x0), argb = 0;
                // Each byte position is averaged on its own, so the channel order of the packed
                // int does not matter.
                for (int c = 0; c < 4; c++) argb |= (int) (acc[c] / n) << (c * 8);
                out.setPixel(x, y, argb);
            }
        }
        return out;
    }

    private static void add(long[] acc, int argb) {
        // Splits a packed pixel into four 8-bit channels, lowest byte first.
        for (int c = 0; c < 4; c++) acc[c] += (argb >>> (c * 8)) & 0xFF;
    }
}
