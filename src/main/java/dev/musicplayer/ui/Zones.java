package dev.musicplayer.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One frame's click areas of the player and HUD-settings screens, and the eased hover glow of each id. */
final class Zones {
    private record Zone(int x, int y, int w, int h, boolean enabled, Runnable action) {
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    private final List<Zone> list = new ArrayList<>();
    private final Map<String, Float> glow = new HashMap<>();
    /** The mouse as the frame was drawn. */
    int mouseX, mouseY;

    /** Starts a frame: last frame's areas go, the mouse is taken. */
    void begin(int mx, int my) {
        list.clear();
        mouseX = mx;
        mouseY = my;
    }

    void add(int x, int y, int w, int h, boolean enabled, Runnable action) {
        list.add(new Zone(x, y, w, h, enabled, action));
    }

    float hover(String id, int x, int y, int w, int h) {
        boolean on = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        float cur = glow.getOrDefault(id, 0f);
        cur += ((on ? 1f : 0f) - cur) * 0.25f; // eased over a few frames
        glow.put(id, cur);
        return cur;
    }

    /** The topmost area under the point runs if enabled; true when one was hit. */
    boolean click(double x, double y) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Zone z = list.get(i);
            if (!z.contains(x, y)) continue;
            if (z.enabled()) z.action().run();
            return true;
        }
        return false;
    }
}
