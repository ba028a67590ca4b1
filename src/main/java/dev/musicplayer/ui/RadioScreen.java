/*
 * Draws and drives a radio dashboard window with three parts: a list of radios on the left,
 * grouped into the player's own and nearby ones; a detail pane on the right that shows either the
 * now-playing view or a music picker for the selected radio; and a strip of stations along the
 * bottom. Each draw call paints the frame and, as it goes, rebuilds a list of clickable zones.
 * onClick walks those zones from last to first, so the last-drawn zone wins, and runs its action,
 * which mostly forwards a command to the shared RadioClient. Hover glow, scroll offsets, seek
 * dragging and the selected radio id persist in fields across frames. The layout rectangles are
 * computed in init and must exist before draw runs.
 */
package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Game;
import dev.musicplayer.compat.KeyInput;
import dev.musicplayer.compat.ModScreen;
import dev.musicplayer.compat.Tex;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.hud.CoverArt;
import dev.musicplayer.input.Hotkeys;
import dev.musicplayer.lunify.Headphones;
import dev.musicplayer.lunify.LunifyConfig;
import dev.musicplayer.lunify.Radio;
import dev.musicplayer.lunify.RadioClient;
import dev.musicplayer.lunify.RadioProvider;
import dev.musicplayer.lyrics.LrcParser;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.viz.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

/** The {@code Lunify Radio} dashboard window. */
public class RadioScreen extends ModScreen {
    /**
     * Screen reopened by onClose once the closing animation finishes.
     */
    private final Screen parent;
    /**
     * Shared player controller; this screen reads its lyrics, current track and volume, and sets
     * the volume through it.
     */
    private final PlayerController ctl = PlayerController.I;
    /**
     * Shared radio client; supplies radios, stations, connection state, music results and notices,
     * and receives every command sent from this screen.
     */
    private final RadioClient rc = RadioClient.I;

    /**
     * A clickable rectangle recorded while drawing. The bounds are half-open, so with x = 10 and w
     * = 20 the point 30 is already outside. A disabled zone still absorbs a click in onClick but
     * never runs its action.
     */
    private record Zone(String id, int x, int y, int w, int h, boolean enabled, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Cleared at the start of every draw and refilled in draw order, so clicks only ever hit what
     * the latest frame drew.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Eased hover amount from 0 to 1, keyed by zone id; elements that pass the same id to hover
     * share one value.
     */
    private final Map<String, Float> glow = new HashMap<>();
    /**
     * Fetched at the start of draw; the drawing helpers read it, so they only work once a frame
     * has begun.
     */
    private PlayerTheme th;
    /**
     * Window rectangle in screen pixels, set in init.
     */
    private int px, py, pw, ph;
    /**
     * List width and right-pane geometry. For pw = 540: lw = round(194.4) = 194, rx = px + 216 and
     * rw = 540 - 14 - 216 = 310.
     */
    private int lw, rx, rw;
    /**
     * Cursor position from the latest draw or drag; zone actions read it to turn a click into a
     * slider fraction.
     */
    private int mouseX, mouseY;
    /**
     * May name a radio that no longer exists; selected() then picks a fallback and overwrites
     * this.
     */
    private String selectedId;

    /**
     * Scroll offsets and content sizes; scroll handlers change the offsets freely, and the next
     * draw clamps them against the sizes measured there.
     */
    private double listScroll;
    private double stationScroll;
    private int listContentH;
    private int listViewH;
    private int stationContentW, stationViewW;

    /**
     * Seek drag state: the seek zone starts a drag, onDrag updates seekFrac and onRelease sends
     * the final position.
     */
    private boolean draggingSeek;
    private double seekFrac;
    /**
     * Bar geometry copied from drawRadio so onDrag can map x to a fraction without redoing the
     * layout.
     */
    private int seekX, seekW;

    /**
     * Zero until the first frame; draw uses it to derive dt.
     */
    private long lastFrameNs;
    private float dt = 0.016f;
    private final long openedAt = System.nanoTime();

    /** Spectrum bands of the current frame, used by {@link #level}. */
    private final float[] bands = new float[12];
    /**
     * Eased copy of the band values, kept between frames so the cover rings move smoothly.
     */
    private final float[] bandSmooth = new float[12];

    /**
     * Which detail pane the right side shows.
     */
    private enum View { NOW, MUSIC }
    private View view = View.NOW;
    /**
     * Source id of the open music picker; it starts on "yandex".
     */
    private String musicSrc = "yandex";

    /**
     * One shared text box, repositioned by field() for whichever source pane asks for it.
     */
    private EditBox searchBox;
    /**
     * Mirror of the box text, kept by its responder, so the text survives init rebuilding the box.
     */
    private String searchValue = "";
    private double resultScroll;
    /**
     * Time of the last music-info request. It starts at 0, so the first drawMusic frame asks at
     * once if the info is unknown.
     */
    private long musicAskedAt;
    /**
     * Set by field() during a frame and reset after draw decides whether the box is visible.
     */
    private boolean fieldShown;
    /**
     * Top of the results list, saved for mouseScrolled.
     */
    private int resultsTop;

    /**
     * Opens on the now-playing pane.
     */
    public RadioScreen(Screen parent) { this(parent, false); }

    /**
     * A pinned radio is preselected. Passing music = true opens the picker tab without calling
     * requestMusic; drawMusic then asks on its first frame because musicAskedAt is 0.
     */
    public RadioScreen(Screen parent, boolean music) {
        super(Component.literal("Lunify Радио"));
        this.parent = parent;
        if (rc.pinnedId != null) selectedId = rc.pinnedId;
        if (music) view = View.MUSIC;
    }

    /**
     * Sizes the window from the configured scale. At windowScale 100 the base is 540x320, and
     * GuiFit.fit is given that size plus a 16 px margin; the result is still clamped to the real
     * width and height. For example, width 500 gives pw = 484.
     */
    @Override
    protected void init() {
        var cfg = PlayerConfig.get();
        float s = cfg.windowScale / 100f;
        GuiFit.fit(this, Math.round(BASE_W * s) + 16, Math.round(BASE_H * s) + 16);
        pw = Math.min(width - 16, Math.round(BASE_W * s));
        ph = Math.min(height - 16, Math.round(BASE_H * s));
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        lw = Math.round(pw * 0.36f);
        rx = px + lw + 22;
        rw = (px + pw - 14) - rx;

        // The box is created hidden at a placeholder position; field() sets its real position and
        // width each frame it is used. The responder keeps searchValue in step with typing.
        searchBox = new EditBox(font, rx + 6, py, rw - 12, 10, Component.empty());
        searchBox.setBordered(false);
        searchBox.setMaxLength(300);
        searchBox.setValue(searchValue);
        searchBox.setResponder(v -> searchValue = v);
        searchBox.visible = false;
        // Registering the box as a widget lets drawWidgets paint it and lets it receive keys and
        // clicks.
        addRenderableWidget(searchBox);
    }

    /**
     * Paired with the GuiFit.fit call in init.
     */
    @Override
    public void removed() {
        GuiFit.restore();
        super.removed();
    }

    /**
     * Resolves the selection in this order: the stored id, then the followed radio, then the first
     * radio in the list. The chosen id is written back so the choice sticks. Returns null only
     * when no radio is found this way.
     */
    private Radio selected() {
        Radio r = rc.byId(selectedId);
        if (r != null) return r;
        r = rc.followed();
        if (r == null && !rc.radios.isEmpty()) r = rc.radios.get(0);
        if (r != null) selectedId = r.id();
        return r;
    }

    /**
     * Label for the source chip. A "station" source uses the station's own name unless that is
     * blank; unknown source ids get the generic label.
     */
    private static String sourceLabel(Radio r) {
        return switch (r.src()) {
            case "yandex" -> "Яндекс Музыка";
            case "soundcloud" -> "SoundCloud";
            case "link" -> "Трек по ссылке";
            case "live" -> "Прямой эфир";
            case "sound" -> "Сигнал";
            case "station" -> r.stationName().isBlank() ? "Станция" : r.stationName();
            default -> "Радио";
        };
    }

    /**
     * The other-world flag wins over distance. Under 1.5 m a word is shown; otherwise metres are
     * rounded, so 12.6 becomes "13 м".
     */
    private static String distLabel(Radio r) {
        if (r.otherWorld()) return "другой мир";
        if (r.dist() < 1.5) return "рядом";
        return Math.round(r.dist()) + " м";
    }

    // ---- render ----

    @Override
    protected void draw(Canvas g, int mx, int my, float delta) {
        // The cursor is stored because zone actions run later in onClick and need this position.
        mouseX = mx;
        mouseY = my;
        long now = System.nanoTime();
        // At 60 fps dt is about 0.0167 s. A half-second stall is clamped to 0.1, so eased values
        // don't jump.
        dt = lastFrameNs == 0 ? 0.016f : Math.min(0.1f, (now - lastFrameNs) / 1e9f);
        lastFrameNs = now;

        th = PlayerTheme.current();
        // Zones are rebuilt from scratch; anything drawn below adds its own.
        zones.clear();
        th.window(g, px, py, pw, ph);
        drawSky(g);
        drawHeader(g);

        // Offline, only the header and a placeholder are drawn, so the only zone is the close
        // button.
        if (!rc.connected) {
            drawOffline(g);
        } else {
            drawList(g);
            // Resolved before the tabs so the pane and stations agree on one radio; it may be
            // null.
            Radio r = selected();
            drawTabs(g);
            if (r == null) {
                drawNoRadio(g);
            } else if (view == View.MUSIC) {
                drawMusic(g, r);
            } else {
                drawRadio(g, r);
            }
            // Stations are drawn even with no radio; their chips are then disabled.
            drawStations(g, r);
        }

        // Decided after the panes are drawn because fieldShown only becomes true when field() ran
        // this frame. A hidden box also loses focus, so onKey stops routing keys to it.
        if (searchBox != null) {
            boolean show = rc.connected && view == View.MUSIC && selected() != null
                    && selected().ctl() && fieldShown;
            searchBox.visible = show;
            if (!show && searchBox.isFocused()) searchBox.setFocused(false);
        }
        // Widgets, including the search box, are skipped while the open or close animation runs.
        if (!transitioning()) drawWidgets(g, mx, my, delta);
        fieldShown = false;
        // Drawn last so the notice sits on top of every pane.
        drawNotice(g);
    }

    /**
     * Time since opening drives every animation here.
     */
    private void drawSky(Canvas g) {
        double t = (System.nanoTime() - openedAt) / 1e9;
        int accent = th.accentRgb;
        int top = py + 2;
        int auroraH = 70;
        // Aurora curtain: vertical strips whose brightness follows two summed sines.
        for (int x = px + 6; x < px + pw - 6; x += 3) {
            // w lies between -0.8 and 0.8, so a strip's height ranges from about 19 px (0.27 * 70)
            // to about 58 px (0.83 * 70).
            double w = Math.sin(x * 0.021 + t * 0.6) * 0.5 + Math.sin(x * 0.047 - t * 0.9) * 0.3;
            int h = (int) (auroraH * (0.55 + 0.35 * w));
            // Four stacked bands per strip, fading downward. The top band's alpha runs from about
            // 11 to 24 and the bottom one from about 3 to 6; a zero alpha is skipped.
            for (int s = 0; s < 4; s++) {
                int y0 = top + h * s / 4;
                int y1 = top + h * (s + 1) / 4;
                int a = (int) (26 * (1.0 - s / 4.0) * (0.7 + 0.3 * w));
                if (a > 0) g.fill(x, y0, x + 3, y1,
                        PlayerTheme.argb(PlayerTheme.mix(accent, 0x5CE1FF, (float) (0.5 + 0.5 * Math.sin(x * 0.01 + t * 0.3))), a));
            }
        }
        // Twinkling stars over the whole window; a few bright ones get a small cross sparkle.
        long seed = 0x5DEECE66DL;
        // The seed restarts from the same value each frame, so this linear congruential sequence
        // gives the same star positions every time. Each star takes two steps, using the upper
        // bits modulo the usable width or height; Math.max guards a very small window.
        for (int i = 0; i < STAR_COUNT; i++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int sx = px + 8 + (int) ((seed >>> 33) % Math.max(1, pw - 16));
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int sy = py + 4 + (int) ((seed >>> 33) % Math.max(1, ph - 8));
            // Each star has its own phase (i * 1.7) and one of five speeds from i % 5, so they
            // don't blink together.
            double tw = 0.5 + 0.5 * Math.sin(t * (0.8 + (i % 5) * 0.35) + i * 1.7);
            // Squaring tw keeps stars dim most of the time; alpha runs from 18 to 88.
            int a = (int) (18 + 70 * tw * tw);
            g.fill(sx, sy, sx + 1, sy + 1, PlayerTheme.argb(0xFFFFFF, a));
            // Only every ninth star can sparkle, and only near the peak of its twinkle.
            if (i % 9 == 0 && tw > 0.85) {
                int c = PlayerTheme.argb(0xFFFFFF, (int) (a * 0.4));
                g.fill(sx - 1, sy, sx, sy + 1, c);
                g.fill(sx + 1, sy, sx + 2, sy + 1, c);
                g.fill(sx, sy - 1, sx + 1, sy, c);
                g.fill(sx, sy + 1, sx + 1, sy + 2, c);
            }
        }
    }

    /**
     * Header band: icon, title, connection chip and controls laid out from the right.
     */
    private void drawHeader(Canvas g) {
        PlatformIcons.moon(g, px + 12, py + 7, 16);
        g.text(font, "Lunify Радио", px + 34, py + 11, th.accent);
        int x = px + 34 + font.width("Lunify Радио") + 10;
        double t = (System.nanoTime() - openedAt) / 1e9;
        // When connected, the status dot's alpha pulses between 85 and 255 around 170.
        String chip = rc.connected ? "в эфире · " + rc.serverName : "нет связи";
        int dot = rc.connected
                ? PlayerTheme.argb(0x4ADE80, (int) (170 + 85 * Math.sin(t * 3)))
                : 0xFF8A8A96;
        int cw = font.width(chip) + 20;
        PlayerTheme.rrect(g, x, py + 8, cw, 14, 7, PlayerTheme.argb(0, 90));
        PlayerTheme.circle(g, x + 8, py + 15, 2, dot);
        g.text(font, chip, x + 14, py + 11, 0xFFB4B4C0, false);

        // Header controls are placed right to left; each helper returns the next right edge (its
        // left x minus 6).
        int right = px + pw - 12;
        right = headerButton(g, "close", "✕", right, this::onClose, true);
        if (rc.connected) {
            // The auto toggle flips and saves the config locally. The mode toggle asks the client
            // to change mode and only reads cfg.radioMode to show its state.
            var cfg = LunifyConfig.get();
            right = headerToggle(g, "auto", "Авто", cfg.autoFollow, right,
                    () -> {
                        cfg.autoFollow = !cfg.autoFollow;
                        cfg.save();
                    },
                    "Пока своя музыка не играет, HUD показывает ближайшее радио");
            headerToggle(g, "mode", "Режим радио", cfg.radioMode, right,
                    () -> rc.setRadioMode(!cfg.radioMode),
                    "Своя музыка мода молчит, HUD и караоке всегда показывают радио");
        }
        // Separator at the bottom of the header band; the list, tabs and detail all start from
        // py + HEAD_H.
        g.fill(px + 10, py + HEAD_H - 1, px + pw - 10, py + HEAD_H, PlayerTheme.argb(0xFFFFFF, 16));
    }

    /**
     * The click zone matches the drawn pill exactly; the label turns grey when disabled.
     */
    private int headerButton(Canvas g, String id, String label, int right, Runnable action, boolean enabled) {
        int w = font.width(label) + 12;
        int x = right - w;
        float gl = hover(id, x, py + 7, w, 16);
        PlayerTheme.rrect(g, x, py + 7, w, 16, 8, PlayerTheme.argb(0xFFFFFF, (int) (14 + 30 * gl)));
        g.text(font, label, x + 6, py + 11, enabled ? 0xFFFFFFFF : 0xFF6E6E7C, false);
        zones.add(new Zone(id, x, py + 7, w, 16, enabled, action));
        return x - 6;
    }

    /**
     * The knob sits at x + 9 when off and x + 13 when on. The hint appears once the glow passes
     * 0.5, a few frames after hovering starts.
     */
    private int headerToggle(Canvas g, String id, String label, boolean on, int right, Runnable action, String hint) {
        int w = font.width(label) + 26;
        int x = right - w;
        float gl = hover(id, x, py + 7, w, 16);
        int bg = on ? PlayerTheme.argb(th.accentRgb, (int) (120 + 60 * gl))
                : PlayerTheme.argb(0xFFFFFF, (int) (14 + 30 * gl));
        PlayerTheme.rrect(g, x, py + 7, w, 16, 8, bg);
        PlayerTheme.rrect(g, x + 5, py + 11, 12, 8, 4, PlayerTheme.argb(0, 110));
        PlayerTheme.circle(g, on ? x + 13 : x + 9, py + 15, 3, on ? 0xFFFFFFFF : 0xFF9A9AA8);
        g.text(font, label, x + 21, py + 11, on ? 0xFFFFFFFF : 0xFFB4B4C0, false);
        zones.add(new Zone(id, x, py + 7, w, 16, true, action));
        if (gl > 0.5f) tooltip(g, hint);
        return x - 6;
    }

    /**
     * Rings are drawn from i = 3 down so smaller rings sit on larger ones; the outer radius is 22
     * + 27 = 49, plus or minus 2.
     */
    private void drawOffline(Canvas g) {
        int cx = px + pw / 2;
        int cy = py + ph / 2 - 20;
        double t = (System.nanoTime() - openedAt) / 1e9;
        for (int i = 3; i >= 1; i--) {
            int r = 22 + i * 9 + (int) (2 * Math.sin(t * 1.5 + i));
            Shapes.fill(g, cx - r, cy - r, r * 2, r * 2, Math.min(24, r),
                    PlayerTheme.argb(th.accentRgb, 10 + 6 * (3 - i)));
        }
        PlatformIcons.moon(g, cx - 20, cy - 20, 40);
        center(g, "Радио Lunify живёт на сервере", cx, cy + 44, 0xFFFFFFFF);
        center(g, "Зайдите на Lunify: здесь появятся ваши радио и радио рядом,", cx, cy + 58, 0xFF6E6E7C);
        center(g, "их можно переключать, перематывать и слушать в наушниках.", cx, cy + 69, 0xFF6E6E7C);
    }

    /**
     * Placeholder for the right pane when the client has no radio to show.
     */
    private void drawNoRadio(Canvas g) {
        int cx = rx + rw / 2;
        int cy = py + HEAD_H + 80;
        drawRadioGlyph(g, cx - 18, cy - 18, 36, false, 0);
        center(g, "Рядом нет радио", cx, cy + 30, 0xFFFFFFFF);
        center(g, "Поставьте своё радио в мире —", cx, cy + 44, 0xFF6E6E7C);
        center(g, "и управляйте им отсюда с любого места.", cx, cy + 55, 0xFF6E6E7C);
    }

    // ----- list -----

    private void drawList(Canvas g) {
        // The list runs from just below the header to 64 px above the window bottom, which leaves
        // room for the stations strip.
        int x = px + 12;
        int top = py + HEAD_H + 8;
        int bottom = py + ph - 64;
        listViewH = bottom - top;
        PlayerTheme.rrect(g, x - 2, top - 2, lw + 4, listViewH + 4, th.radius + 2, th.panel2);

        List<Radio> list = rc.radios;
        // Group rows: MINE / NEARBY headers, radios in between.
        List<Object> rows = new ArrayList<>();
        // Each header is inserted before the first radio of its kind, so the grouping follows
        // rc.radios order; a list that mixes the kinds gets each header only once.
        boolean mineHeader = false, nearHeader = false;
        for (Radio r : list) {
            if (r.mine() && !mineHeader) { rows.add("МОИ РАДИО"); mineHeader = true; }
            if (!r.mine() && !nearHeader) { rows.add("РЯДОМ"); nearHeader = true; }
            rows.add(r);
        }
        int h = 0;
        // Headers take 14 px and cards 43 px (CARD_H + CARD_GAP). Two own and three nearby radios
        // give 2 * 14 + 5 * 43 = 243.
        for (Object o : rows) h += (o instanceof String ? 14 : CARD_H + CARD_GAP);
        listContentH = h;
        // Clamped with 6 px slack at the end. Content 243 in a 200 px view allows scrolling up to
        // 49.
        listScroll = Math.max(0, Math.min(Math.max(0, listContentH - listViewH + 6), listScroll));

        if (rows.isEmpty()) {
            center(g, "Радио пока нет", x + lw / 2, top + listViewH / 2 - 8, 0xFF6E6E7C);
            return;
        }
        g.pushMatrix();
        // The first row starts 4 px below the panel top, shifted up by the scroll.
        int y = top + 4 - (int) listScroll;
        for (Object o : rows) {
            if (o instanceof String s) {
                if (y + 14 > top && y < bottom) {
                    g.text(font, s, x + 6, y + 3, PlayerTheme.argb(th.accentRgb, 200), false);
                }
                y += 14;
                continue;
            }
            Radio r = (Radio) o;
            // drawCard still skips a card that is only partly inside, so edge cards leave a gap
            // and add no zone.
            if (y + CARD_H > top && y < bottom) {
                drawCard(g, r, x + 2, y, lw - 4, top, bottom);
            }
            y += CARD_H + CARD_GAP;
        }
        g.popMatrix();
        if (listContentH > listViewH) {
            // The thumb height is proportional, with a minimum of 16: a 200 px view over 243 px of
            // content gives 164.
            int barH = Math.max(16, listViewH * listViewH / listContentH);
            int barY = top + (int) ((listViewH - barH) * (listScroll / Math.max(1, listContentH - listViewH + 6)));
            PlayerTheme.rrect(g, x + lw - 3, barY, 2, barH, 1, PlayerTheme.argb(0xFFFFFF, 50));
        }
    }

    /**
     * Draws one radio card and records its selection zone.
     */
    private void drawCard(Canvas g, Radio r, int x, int y, int w, int clipTop, int clipBottom) {
        int h = CARD_H;
        // There is no clipping here, so a card not fully inside the panel is skipped entirely.
        if (y < clipTop || y + h > clipBottom) return;
        String id = "card:" + r.id();
        float gl = hover(id, x, y, w, h);
        // A selected card gets a solid accent outline; otherwise the outline fades in with hover.
        boolean sel = r.id().equals(selectedId);
        boolean followed = r.id().equals(rc.followedId);
        int br = Math.min(th.radius + 3, 9);
        if (sel) {
            PlayerTheme.rrect(g, x - 1, y - 1, w + 2, h + 2, br + 1, th.accent);
        } else if (gl > 0.03f) {
            PlayerTheme.rrect(g, x - 1, y - 1, w + 2, h + 2, br + 1,
                    PlayerTheme.argb(th.accentRgb, (int) (110 * gl)));
        }
        // Colour alphas are stripped before mixing, and the result is made opaque when drawn.
        int bg = sel ? PlayerTheme.mix(th.trackBg & 0xFFFFFF, th.accentRgb, 0.18f)
                : PlayerTheme.mix(th.trackBg & 0xFFFFFF, th.hover & 0xFFFFFF, gl);
        PlayerTheme.rrect(g, x, y, w, h, br, 0xFF000000 | bg);

        double t = (System.nanoTime() - openedAt) / 1e9;
        drawRadioGlyph(g, x + 7, y + 7, 24, r.on(), t);
        int tx = x + 38;
        int tw = w - 38 - 8;
        // A player's own radio with a negative distance is shown as being in another world.
        String dist = r.mine() && r.dist() < 0 ? "другой мир" : distLabel(r);
        int dw = font.width(dist);
        // Other players' radios append the owner after a middle dot.
        String name = r.mine() ? r.name() : r.name() + " · " + r.owner();
        // The name is trimmed to leave room for the distance label plus 6 px.
        g.text(font, font.plainSubstrByWidth(name, tw - dw - 6), tx, y + 7, 0xFFFFFFFF, false);
        g.text(font, dist, x + w - 8 - dw, y + 7, r.hear() ? th.accent : 0xFF6E6E7C, false);

        // A radio that is on shows its headline, with the artist in front when one is known.
        String sub = r.on() ? r.headline() : "выключено";
        if (r.on() && !r.artist().isBlank()) sub = r.artist() + " — " + sub;
        int eqW = r.on() ? 12 : 0;
        g.text(font, font.plainSubstrByWidth(sub, tw - eqW - 4), tx, y + 21,
                r.on() ? 0xFFB4B4C0 : 0xFF6E6E7C, false);
        // The radio id's hash offsets the time so equalisers on different cards don't move in
        // sync.
        if (r.on()) drawMiniEq(g, x + w - 8 - 10, y + 21, 8, t + r.id().hashCode());

        // A thin accent bar at the left marks the radio the player follows.
        if (followed) g.fill(x + 1, y + 8, x + 3, y + h - 8, th.accent);
        // Marks the radio currently routed to headphones.
        if (r.id().equals(rc.hpId)) drawHeadphones(g, x + w - 8 - 24, y + 21, th.accent);

        // The zone id matches the hover id, so glow and click cover the same card.
        zones.add(new Zone(id, x, y, w, h, true, () -> selectedId = r.id()));
    }

    /** A small radio glyph. */
    private void drawRadioGlyph(Canvas g, int x, int y, int s, boolean on, double t) {
        // A radio that is on gets a halo whose alpha pulses between 10 and 70.
        if (on) {
            int pulse = (int) (40 + 30 * Math.sin(t * 4));
            PlayerTheme.rrect(g, x - 2, y - 2, s + 4, s + 4, 7, PlayerTheme.argb(th.accentRgb, pulse));
        }
        int body = on ? 0xFF000000 | PlayerTheme.mix(th.accentRgb, 0x2A1660, 0.35f) : 0xFF34343E;
        PlayerTheme.rrect(g, x, y + s / 4, s, s * 3 / 4, 5, body);
        g.fill(x + s / 2, y + 2, x + s / 2 + 1, y + s / 4, on ? 0xFFE6E1FF : 0xFF6E6E7C);
        g.fill(x + s / 2 + 1, y + 1, x + s / 2 + 3, y + 3, on ? 0xFFFFFFFF : 0xFF6E6E7C);
        // The speaker radius is at least 3: 24 px gives 4 and 36 px gives 7.
        int sr = Math.max(3, s / 5);
        PlayerTheme.circle(g, x + s * 2 / 3, y + s * 5 / 8, sr, on ? 0xFFF3EDFF : 0xFF5A5A66);
        PlayerTheme.circle(g, x + s * 2 / 3, y + s * 5 / 8, Math.max(1, sr / 2), body);
        for (int i = 0; i < 3; i++) {
            g.fill(x + 4, y + s * 7 / 16 + i * 3, x + s / 3 + 1, y + s * 7 / 16 + i * 3 + 1,
                    on ? 0xCCFFFFFF : 0xFF6E6E7C);
        }
    }

    /**
     * Three bars, each between 2 px and h tall, at different speeds and phases.
     */
    private void drawMiniEq(Canvas g, int x, int y, int h, double t) {
        for (int i = 0; i < 3; i++) {
            int bh = 2 + (int) ((h - 2) * (0.5 + 0.5 * Math.sin(t * (5 + i * 1.7) + i * 2.1)));
            g.fill(x + i * 3, y + h - bh, x + i * 3 + 2, y + h, th.accent);
        }
    }

    /**
     * Small headphone pixel art about 10x8 px, in the given colour.
     */
    private void drawHeadphones(Canvas g, int x, int y, int color) {
        g.fill(x + 1, y + 1, x + 7, y + 2, color);
        g.fill(x, y + 2, x + 1, y + 5, color);
        g.fill(x + 7, y + 2, x + 8, y + 5, color);
        g.fill(x - 1, y + 4, x + 2, y + 8, color);
        g.fill(x + 6, y + 4, x + 9, y + 8, color);
    }

    // ----- detail -----

    private void drawRadio(Canvas g, Radio r) {
        // The cover is min(96, ph - 200): for ph = 320 it is 96, for ph = 250 it is 50.
        int top = py + HEAD_H + 30;
        int cover = Math.min(96, ph - HEAD_H - 170);
        double t = (System.nanoTime() - openedAt) / 1e9;
        float level = level(r, t);
        // Concentric pulsing rings behind the cover.
        int ccx = rx + cover / 2;
        // With level 1 and a 96 px cover, the outer ring radius is 48 + 3 + 12 + 15 = 78.
        int ccy = top + cover / 2;
        for (int i = 3; i >= 1; i--) {
            int rr = cover / 2 + 3 + i * 4 + (int) (level * 5 * i);
            Shapes.fill(g, ccx - rr, ccy - rr, rr * 2, rr * 2, 24,
                    PlayerTheme.argb(th.accentRgb, r.on() ? (14 + 7 * (3 - i)) : 6));
        }
        // Art is requested from CoverArt and may still be null while loading, in which case the
        // moon icon stands in.
        String coverUrl = r.cover();
        Tex art = null;
        if (!coverUrl.isBlank()) {
            String key = "lunify-cover:" + coverUrl;
            CoverArt.offerBig(key, coverUrl);
            art = CoverArt.getBig(key);
        }
        if (art != null) {
            g.texture(art, rx, top, cover, cover, 256, 1f);
            PlayerTheme.ring(g, rx, top, cover, cover, 8, PlayerTheme.argb(0xFFFFFF, 40));
        } else {
            PlatformIcons.moon(g, rx, top, cover);
        }
        // The LIVE badge appears only on a live source that is on.
        if (r.live() && r.on()) {
            int liveW = font.width("LIVE") + 10;
            PlayerTheme.rrect(g, rx + 6, top + 6, liveW, 12, 6, 0xFFE5484D);
            g.text(font, "LIVE", rx + 11, top + 8, 0xFFFFFFFF, false);
        }

        int tx = rx + cover + 16;
        int tw = (rx + rw) - tx;
        // Source chip.
        String src = sourceLabel(r);
        // The chip width is capped at the text column; the label is trimmed to fit inside it.
        int sw = Math.min(tw, font.width(src) + 14);
        PlayerTheme.rrect(g, tx, top + 2, sw, 13, 6, PlayerTheme.argb(th.accentRgb, 70));
        g.text(font, font.plainSubstrByWidth(src, sw - 12), tx + 7, top + 5, 0xFFFFFFFF, false);

        // Title 1.5x, artist below, dim. A radio with no title of its own shows the
        // ICY title of the headphone stream, if that stream is this radio.
        String title = r.on() ? r.headline() : "Радио выключено";
        // The ICY title applies only when the headphones are playing this very radio. If
        // everything else is blank, the radio's name is used.
        String icy = r.id().equals(Headphones.I.device()) ? Headphones.I.icyTitle : "";
        if (r.on() && r.title().isBlank() && !icy.isBlank()) title = icy;
        if (title.isBlank()) title = r.name();
        // Drawn at 1.5x, so the width limit is divided by 1.5 to keep the scaled text within tw.
        g.pushMatrix();
        g.translate(tx, top + 22);
        g.scale(1.5f, 1.5f);
        g.text(font, font.plainSubstrByWidth(title, (int) (tw / 1.5f)), 0, 0, 0xFFFFFFFF);
        g.popMatrix();
        String artist = r.on() ? r.artist() : "";
        // Without an artist, the line names the owner instead, or says it is the player's own
        // radio.
        g.text(font, font.plainSubstrByWidth(
                        artist.isBlank() ? (r.mine() ? "Ваше радио" : "Радио " + r.owner()) : artist, tw),
                tx, top + 40, 0xFFB4B4C0, false);

        // Live syncing lyrics (only when following this radio and it's a Lunify station).
        drawLyricPreview(g, r, tx, top + 56, tw);

        // Progress.
        int barY = top + cover + 14;
        // Saved for onDrag and for the seek zone's action.
        seekX = rx;
        seekW = rw;
        drawProgress(g, r, barY, t);

        // Transport.
        int cy = barY + 30;
        // The transport shifts right 18 px when skip is supported, the same case in which the
        // shuffle and repeat pills are drawn at the left.
        int cx = rx + rw / 2 + (r.skip() ? 18 : 0);
        boolean canCtl = r.ctl();
        // Prev and next need both owner control and skip support. Turning on sends the radio's
        // resume value as the argument.
        roundButton(g, "prev", cx - 40, cy, 11, canCtl && r.skip(), 0, () -> rc.act(r.id(), "prev", null));
        roundButton(g, "toggle", cx, cy, 16, canCtl, r.on() ? 2 : 1,
                () -> rc.act(r.id(), "toggle", r.on() ? null : r.resume()));
        roundButton(g, "next", cx + 40, cy, 11, canCtl && r.skip(), 3, () -> rc.act(r.id(), "next", null));

        if (r.skip()) {
            pill(g, "shuffle", "Шафл", r.shuffle(), rx, cy - 8, canCtl, () -> rc.act(r.id(), "shuffle", null));
            // Repeat is highlighted unless its value is "off" or blank.
            pill(g, "repeat", repeatLabel(r.repeat()), !"off".equals(r.repeat()) && !r.repeat().isBlank(),
                    rx + font.width("Шафл") + 18, cy - 8, canCtl, () -> rc.act(r.id(), "repeat", null));
        }
        // The headphone pill stays enabled while it is on, so it can be turned off even for a
        // source that only plays in the world. Its action swaps between this id and null.
        boolean hpOn = r.id().equals(rc.hpId);
        int hx = rx + rw - font.width(hpOn ? "В наушниках" : "Наушники") - 26;
        pill(g, "hp", hpOn ? "В наушниках" : "Наушники", hpOn, hx, cy - 8, r.hpOk() || hpOn, () -> rc.headphones(hpOn ? null : r.id()));
        // hovered reads the glow that pill just updated this frame.
        if (hovered("hp")) tooltip(g, !r.hpOk() && !hpOn
                ? "Этот источник пока играет только в мире"
                : "Мод сам играет радио в полном качестве, радио в мире для вас замолкает");

        // Bottom action row.
        int ay = cy + 22;
        // Pinning toggles between this radio and none.
        boolean pinned = r.id().equals(rc.pinnedId);
        int ax = rx;
        ax = action(g, "pin", pinned ? "✦ В HUD" : "Показывать в HUD", pinned, ax, ay, true,
                () -> rc.pin(pinned ? null : r.id()));
        if (canCtl) {
            ax = action(g, "power", r.on() ? "Выключить" : "Включить", false, ax, ay, true,
                    () -> rc.act(r.id(), "power", null));
            // The menu command is sent before the screen closes.
            action(g, "menu", "Меню радио…", false, ax, ay, true, () -> {
                rc.act(r.id(), "menu", null);
                onClose();
            });
        } else {
            g.text(font, "Управлять может только владелец", ax + 4, ay + 4, 0xFF6E6E7C, false);
        }

        // The volume slider appears only while this radio plays in headphones.
        if (hpOn) drawVolume(g, rx + rw - 90, ay + 2);
    }

    /**
     * "one" gets its own label; "all" and every other value share one label, and the pill
     * highlight shows whether repeat is active.
     */
    private static String repeatLabel(String repeat) {
        return switch (repeat == null ? "" : repeat) {
            case "one" -> "Повтор 1";
            case "all" -> "Повтор";
            default -> "Повтор";
        };
    }

    /** Overall energy 0..1 of the current frame for the cover rings. */
    private float level(Radio r, double t) {
        // Returns 0 for a radio that is off. Real spectrum bands are used only when this radio is
        // the headphone device and Spectrum.bands reports success; otherwise synthetic sines
        // between 0.1 and 0.6 fill the bands.
        if (!r.on()) return 0f;
        boolean real = r.id().equals(Headphones.I.device()) && Spectrum.bands(bands, 40f, 4000f, 2);
        float sum = 0f;
        for (int i = 0; i < bands.length; i++) {
            float v = real ? bands[i] : (float) (0.35 + 0.25 * Math.sin(t * (2.1 + i * 0.37) + i));
            // The easing factor is dt * 10, capped at 1; at 60 fps each frame moves about a sixth
            // of the way toward the new value.
            bandSmooth[i] += (v - bandSmooth[i]) * Math.min(1f, dt * 10f);
            sum += bandSmooth[i];
        }
        // Average of the smoothed bands, clamped to 0 to 1.
        return Math.max(0f, Math.min(1f, sum / bands.length));
    }

    /** The line being sung on the followed radio, and the next one. */
    private void drawLyricPreview(Canvas g, Radio r, int x, int y, int w) {
        // Lyrics belong to the player's followed stream, so they are shown only on that radio and
        // only while the controller's current track is a radio track.
        if (!r.id().equals(rc.followedId)) return;
        if (!RadioProvider.isRadio(ctl.current)) return;
        List<LyricLine> lines = ctl.lyrics;
        if (lines.isEmpty()) {
            if (ctl.lyricsLoading) g.text(font, "♪ ищем текст песни…", x, y, 0xFF6E6E7C, false);
            return;
        }
        // A first line with a timestamp of Long.MAX_VALUE marks lyrics without timing.
        if (lines.get(0).timeMs() == Long.MAX_VALUE) {
            // Unsynced (plain-text) lyrics carry no timestamps: show them as static info.
            g.text(font, font.plainSubstrByWidth("♪ " + lines.get(0).text(), w), x, y, 0xFF6E6E7C, false);
            return;
        }
        // Index of the line at the radio's position; -1 before the first line shows a note symbol.
        int i = LrcParser.currentIndex(lines, ctl.radio.positionMs());
        String cur = i >= 0 ? lines.get(i).text() : "♪";
        String next = (i + 1 < lines.size()) ? lines.get(i + 1).text() : "";
        g.text(font, font.plainSubstrByWidth(cur.isBlank() ? "♪" : cur, w), x, y, th.accent, false);
        if (!next.isBlank()) g.text(font, font.plainSubstrByWidth(next, w), x, y + 11, 0xFF6E6E7C, false);
    }

    /**
     * Draws the progress bar under the cover, or a placeholder when there is no usable position.
     */
    private void drawProgress(Canvas g, Radio r, int y, double t) {
        // A radio that is off gets an empty track.
        if (!r.on()) {
            PlayerTheme.rrect(g, rx, y, rw, 4, 2, th.trackBg);
            return;
        }
        // With no length there is nothing to fill, so an animated strip and a label replace the
        // bar.
        if (r.live() || r.dur() <= 0) {
            // Live or unknown-length streams get a scrolling live strip instead of a bar.
            for (int x = 0; x < rw; x += 2) {
                double v = Math.sin(x * 0.12 - t * 5) * 0.5 + Math.sin(x * 0.05 + t * 2) * 0.5;
                int h = 1 + (int) (3 * (0.5 + 0.5 * v));
                g.fill(rx + x, y + 2 - h / 2, rx + x + 1, y + 2 + (h + 1) / 2,
                        PlayerTheme.argb(th.accentRgb, 120 + (int) (100 * Math.abs(v))));
            }
            g.text(font, "в эфире", rx, y + 9, 0xFF6E6E7C, false);
            return;
        }
        // While dragging, the bar shows the dragged spot. seekFrac 0.25 over 200000 ms shows 50000
        // ms, "0:50".
        long pos = draggingSeek ? (long) (seekFrac * r.dur()) : r.posNow();
        double frac = Math.max(0.0, Math.min(1.0, pos / (double) r.dur()));
        // Seeking needs both owner control and a seekable source; otherwise there is no hover,
        // knob or zone.
        boolean canSeek = r.ctl() && r.seek();
        float gl = canSeek ? hover("seek", rx, y - 4, rw, 12) : 0f;
        // The bar thickens from 4 px to 6 px on hover.
        int bh = 4 + Math.round(gl * 2);
        PlayerTheme.rrect(g, rx, y + 2 - bh / 2, rw, bh, 3, th.trackBg);
        int fill = (int) (rw * frac);
        if (fill > 0) {
            // Per-column gradient. k is relative to the full width, so the colour at a given x
            // doesn't change as progress grows.
            for (int x = 0; x < fill; x++) {
                float k = x / (float) Math.max(1, rw);
                g.fill(rx + x, y + 2 - bh / 2, rx + x + 1, y + 2 - bh / 2 + bh,
                        0xFF000000 | PlayerTheme.mix(PlayerTheme.mix(th.accentRgb, 0x5CE1FF, 0.6f), th.accentRgb, k));
            }
        }
        if (canSeek) PlayerTheme.circle(g, rx + fill, y + 2, 3 + Math.round(gl * 2), 0xFFFFFFFF);
        g.text(font, fmt(pos), rx, y + 9, 0xFF6E6E7C, false);
        String d = fmt(r.dur());
        g.text(font, d, rx + rw - font.width(d), y + 9, 0xFF6E6E7C, false);
        if (canSeek) {
            // Clicking starts a drag and jumps to the clicked point; the command is only sent on
            // release.
            zones.add(new Zone("seek", rx, y - 4, rw, 12, true, () -> {
                draggingSeek = true;
                seekFrac = Math.max(0.0, Math.min(1.0, (mouseX - rx) / (double) rw));
            }));
        }
    }

    /**
     * kind selects the icon: 0 prev, 1 play, 2 stop square, anything else next. Kinds 1 and 2 get
     * the larger accent style.
     */
    private void roundButton(Canvas g, String id, int cx, int cy, int r, boolean enabled, int kind, Runnable action) {
        float gl = enabled ? hover(id, cx - r, cy - r, r * 2, r * 2) : 0f;
        int rr = r + Math.round(gl * 1.5f);
        boolean main = kind == 1 || kind == 2;
        int bg = main ? (enabled ? (0xFF000000 | PlayerTheme.mix(th.accentRgb, 0xFFFFFF, gl * 0.15f)) : 0xFF3A3A44)
                : PlayerTheme.argb(0xFFFFFF, (int) (16 + 34 * gl));
        if (main && enabled) {
            Shapes.fill(g, cx - rr - 3, cy - rr - 3, (rr + 3) * 2, (rr + 3) * 2, Math.min(24, rr + 3),
                    PlayerTheme.argb(th.accentRgb, (int) (40 + 40 * gl)));
        }
        Shapes.fill(g, cx - rr, cy - rr, rr * 2, rr * 2, Math.min(24, rr), bg);
        int fg = enabled ? 0xFFFFFFFF : 0xFF7A7A86;
        switch (kind) {
            case 0 -> PlayerTheme.iconSkip(g, cx, cy, 8, fg, false);
            case 1 -> PlayerTheme.iconPlay(g, cx, cy, 11, fg);
            case 2 -> g.fill(cx - 4, cy - 4, cx + 4, cy + 4, fg);
            default -> PlayerTheme.iconSkip(g, cx, cy, 8, fg, true);
        }
        // The zone uses the base radius, not the hover-enlarged one.
        zones.add(new Zone(id, cx - r, cy - r, r * 2, r * 2, enabled, action));
    }

    /**
     * The headphone pill is 12 px wider to fit its icon before the label.
     */
    private void pill(Canvas g, String id, String label, boolean on, int x, int y, boolean enabled, Runnable action) {
        int w = font.width(label) + (id.equals("hp") ? 26 : 14);
        int h = 16;
        float gl = enabled ? hover(id, x, y, w, h) : 0f;
        int bg = on ? PlayerTheme.argb(th.accentRgb, (int) (150 + 60 * gl))
                : PlayerTheme.argb(0xFFFFFF, (int) (12 + 30 * gl));
        PlayerTheme.rrect(g, x, y, w, h, 8, bg);
        int fg = !enabled ? 0xFF6E6E7C : on ? 0xFFFFFFFF : 0xFFB4B4C0;
        int tx = x + 7;
        if (id.equals("hp")) {
            drawHeadphones(g, x + 8, y + 4, fg);
            tx = x + 20;
        }
        g.text(font, label, tx, y + 4, fg, false);
        zones.add(new Zone(id, x, y, w, h, enabled, action));
    }

    /**
     * Text button with an outline; it returns the x for the next button, 6 px after this one.
     */
    private int action(Canvas g, String id, String label, boolean on, int x, int y, boolean enabled, Runnable run) {
        int w = font.width(label) + 14;
        float gl = hover(id, x, y, w, 16);
        PlayerTheme.rrect(g, x, y, w, 16, 5, on
                ? PlayerTheme.argb(th.accentRgb, (int) (120 + 60 * gl))
                : PlayerTheme.argb(0xFFFFFF, (int) (8 + 26 * gl)));
        PlayerTheme.ring(g, x, y, w, 16, 5, PlayerTheme.argb(0xFFFFFF, 22));
        g.text(font, label, x + 7, y + 4, on ? 0xFFFFFFFF : 0xFFB4B4C0, false);
        zones.add(new Zone(id, x, y, w, 16, enabled, run));
        return x + w + 6;
    }

    /**
     * The icon shows three levels: muted, below 0.5, and above. The fill is at least 2 px.
     */
    private void drawVolume(Canvas g, int x, int y) {
        int w = 90;
        PlayerTheme.iconVolume(g, x + 4, y + 6, ctl.volume <= 0 ? 0 : ctl.volume < 0.5f ? 1 : 2, 0xFFB4B4C0);
        int bx = x + 14;
        int bw = w - 18;
        PlayerTheme.rrect(g, bx, y + 5, bw, 3, 1, th.trackBg);
        PlayerTheme.rrect(g, bx, y + 5, Math.max(2, (int) (bw * ctl.volume)), 3, 1, th.accent);
        // A click maps to a 0 to 1 volume. With bw = 72, a click 18 px in sets 0.25.
        zones.add(new Zone("vol", bx - 2, y, bw + 4, 12, true, () ->
                ctl.setVolume((float) Math.max(0, Math.min(1, (mouseX - bx) / (double) bw)))));
    }

    // ----- music picker -----

    private void drawTabs(Canvas g) {
        // Opening the music tab asks the server for music info at once and stamps the time for the
        // throttle in drawMusic.
        int y = py + HEAD_H + 8;
        int x = rx;
        x = tab(g, "tab:now", "Сейчас играет", view == View.NOW, x, y, () -> view = View.NOW);
        tab(g, "tab:music", "Музыка на радио", view == View.MUSIC, x, y, () -> {
            view = View.MUSIC;
            rc.requestMusic();
            musicAskedAt = System.currentTimeMillis();
        });
    }

    /**
     * Returns the x for the next tab, 5 px after this one.
     */
    private int tab(Canvas g, String id, String label, boolean on, int x, int y, Runnable action) {
        int w = font.width(label) + 16;
        float gl = hover(id, x, y, w, 16);
        PlayerTheme.rrect(g, x, y, w, 16, 8, on
                ? PlayerTheme.argb(th.accentRgb, 190)
                : PlayerTheme.argb(0xFFFFFF, (int) (10 + 28 * gl)));
        g.text(font, label, x + 8, y + 4, on ? 0xFFFFFFFF : 0xFFB4B4C0, false);
        zones.add(new Zone(id, x, y, w, 16, true, action));
        return x + w + 5;
    }

    /**
     * Without owner control only a message shows; field() never runs, so the search box stays
     * hidden.
     */
    private void drawMusic(Canvas g, Radio r) {
        int top = py + HEAD_H + 30;
        int bottom = py + ph - 60;
        if (!r.ctl()) {
            center(g, "Включать музыку может только владелец радио", rx + rw / 2, top + 40, 0xFF6E6E7C);
            return;
        }
        // Re-ask the server every few seconds while music info is unknown or Yandex isn't linked yet.
        if ((!rc.musicKnown || !rc.yxLinked) && System.currentTimeMillis() - musicAskedAt > 4000) {
            // Asks at most once every 4000 ms while the info is unknown or the "yandex" account is
            // unlinked.
            rc.requestMusic();
            musicAskedAt = System.currentTimeMillis();
        }
        g.text(font, font.plainSubstrByWidth("Включится на «" + r.name() + "» — слышно всем рядом", rw),
                rx, top, 0xFF6E6E7C, false);

        int y = top + 13;
        int x = rx;
        // Chips stay enabled until the info is known, then follow the server's permissions.
        x = sourceChip(g, "yandex", "Яндекс", x, y, rc.yxAllowed || !rc.musicKnown);
        x = sourceChip(g, "soundcloud", "SoundCloud", x, y, rc.scAllowed || !rc.musicKnown);
        sourceChip(g, "link", "Ссылка", x, y, rc.linkAllowed || !rc.musicKnown);

        int cy = y + 22;
        // Until the info arrives, no source pane is drawn.
        if (!rc.musicKnown) {
            g.text(font, "Загружаем…", rx, cy, 0xFF6E6E7C, false);
            return;
        }
        // "link" and any unexpected value both fall to the default pane.
        switch (musicSrc) {
            case "yandex" -> drawYandex(g, r, cy, bottom);
            case "soundcloud" -> {
                if (!rc.scAllowed) {
                    g.text(font, "SoundCloud вам недоступен", rx, cy, 0xFF6E6E7C, false);
                    break;
                }
                field(g, cy, "Найти на SoundCloud и нажать Enter");
                drawResults(g, r, "soundcloud", cy + 24, bottom);
            }
            default -> {
                if (!rc.linkAllowed) {
                    g.text(font, "Трек по ссылке вам недоступен", rx, cy, 0xFF6E6E7C, false);
                    break;
                }
                field(g, cy, "Ссылка: mp3, радиопоток, YouTube, SoundCloud");
                // The button is enabled only with non-blank text; it does the same as pressing
                // Enter in the box.
                action(g, "link:go", "Включить на радио", true, rx, cy + 24,
                        !searchValue.isBlank(), this::submitField);
                g.text(font, "Enter в поле — то же самое", rx, cy + 46, 0xFF6E6E7C, false);
            }
        }
    }

    /**
     * Gates in order: permission, server readiness, account linking; only then the actions, search
     * field and results.
     */
    private void drawYandex(Canvas g, Radio r, int y, int bottom) {
        if (!rc.yxAllowed) {
            g.text(font, "Яндекс на радио вам недоступен", rx, y, 0xFF6E6E7C, false);
            return;
        }
        if (!rc.yxReady) {
            g.text(font, "Яндекс на сервере ещё загружается…", rx, y, 0xFF6E6E7C, false);
            return;
        }
        if (!rc.yxLinked) {
            g.text(font, "Яндекс Музыка ещё не привязана к радио", rx, y, 0xFFFFFFFF, false);
            g.text(font, font.plainSubstrByWidth("Это аккаунт на сервере, он не связан со входом", rw),
                    rx, y + 13, 0xFF6E6E7C, false);
            g.text(font, font.plainSubstrByWidth("в «Яндекс Музыке» плеера мода (та играет только вам).", rw),
                    rx, y + 24, 0xFF6E6E7C, false);
            // Resetting musicAskedAt makes the next re-ask wait a full 4 seconds after the link
            // request.
            action(g, "yx:link", "Привязать — код придёт в чат", true, rx, y + 40, true, () -> {
                rc.linkYandex();
                musicAskedAt = System.currentTimeMillis();
            });
            return;
        }
        int x = rx;
        x = action(g, "yx:wave", "Моя волна", false, x, y, true, () -> {
            rc.wave(r.id());
            afterPick();
        });
        // Highlighted while the shown results are the "likes" list of the "yandex" source.
        action(g, "yx:likes", "Мне нравится", "likes".equals(rc.resultsKind) && "yandex".equals(rc.resultsSrc),
                x, y, true, rc::likes);
        field(g, y + 22, "Найти в Яндекс Музыке и нажать Enter");
        drawResults(g, r, "yandex", y + 46, bottom);
    }

    /**
     * Switching to a different source resets the result scroll and the box text; clicking the
     * current chip changes nothing.
     */
    private int sourceChip(Canvas g, String src, String label, int x, int y, boolean enabled) {
        boolean on = src.equals(musicSrc);
        int w = font.width(label) + 14;
        float gl = enabled ? hover("src:" + src, x, y, w, 15) : 0f;
        int bg = on ? PlayerTheme.argb(0xFFFFFF, 46) : PlayerTheme.argb(0xFFFFFF, (int) (8 + 24 * gl));
        PlayerTheme.rrect(g, x, y, w, 15, 7, bg);
        if (on) g.fill(x + 6, y + 13, x + w - 6, y + 14, th.accent);
        g.text(font, label, x + 7, y + 4, !enabled ? 0xFF6E6E7C : on ? 0xFFFFFFFF : 0xFFB4B4C0, false);
        zones.add(new Zone("src:" + src, x, y, w, 15, enabled, () -> {
            if (!musicSrc.equals(src)) {
                musicSrc = src;
                resultScroll = 0;
                // Through the responder set in init, this also clears searchValue.
                searchBox.setValue("");
            }
        }));
        return x + w + 5;
    }

    /**
     * Draws the input frame, moves the shared box inside it and marks it as shown for this frame.
     */
    private void field(Canvas g, int y, String hint) {
        PlayerTheme.rrect(g, rx, y, rw, 18, 6, th.fieldBg);
        PlayerTheme.ring(g, rx, y, rw, 18, 6, searchBox.isFocused() ? th.accent : PlayerTheme.argb(0xFFFFFF, 28));
        searchBox.setX(rx + 7);
        searchBox.setY(y + 5);
        searchBox.setWidth(rw - 14);
        searchBox.setHint(Component.literal(hint));
        fieldShown = true;
    }

    /**
     * Reached from Enter in the box or the link button. Link mode sends the address straight to
     * the radio and returns to the now-playing pane; other sources start a search.
     */
    private void submitField() {
        Radio r = selected();
        String v = searchValue.trim();
        if (r == null || v.isEmpty()) return;
        if (musicSrc.equals("link")) {
            rc.link(r.id(), v);
            searchBox.setValue("");
            afterPick();
        } else {
            resultScroll = 0;
            rc.find(musicSrc, v);
        }
    }

    /**
     * Shows a notice and switches to the now-playing pane.
     */
    private void afterPick() {
        rc.notice("Включаю на радио…");
        view = View.NOW;
    }

    private void drawResults(Canvas g, Radio r, String src, int top, int bottom) {
        // Recorded before any early return, so scrolling knows the region even while results load.
        resultsTop = top;
        // Results from another source are not shown on this pane.
        if (!src.equals(rc.resultsSrc)) return;
        if (rc.resultsLoading) {
            g.text(font, "Ищем…", rx, top + 2, 0xFF6E6E7C, false);
            return;
        }
        if (!rc.resultsErr.isBlank()) {
            g.text(font, font.plainSubstrByWidth(rc.resultsErr, rw), rx, top + 2, 0xFFFF7A7A, false);
            return;
        }
        List<RadioClient.Pick> list = rc.results;
        if (list.isEmpty()) {
            // "Nothing found" appears only after a query has set a results kind.
            if (!rc.resultsKind.isBlank()) {
                g.text(font, "Ничего не нашлось", rx, top + 2, 0xFF6E6E7C, false);
            }
            return;
        }
        int rowH = 22;
        int viewH = bottom - top;
        // Ten rows of 22 px in a 150 px view allow scrolling up to 70.
        resultScroll = Math.max(0, Math.min(Math.max(0, list.size() * rowH - viewH), resultScroll));
        // Scroll 50 gives first = 2 and a 6 px offset; the loop then skips the partly hidden row,
        // so rows are drawn whole.
        int first = (int) (resultScroll / rowH);
        int y = top - (int) (resultScroll % rowH);
        // Stops once a row would pass the bottom by more than 1 px.
        for (int i = first; i < list.size() && y + rowH <= bottom + 1; i++, y += rowH) {
            if (y < top) continue;
            RadioClient.Pick p = list.get(i);
            String id = "res:" + i;
            float gl = hover(id, rx, y, rw, rowH - 2);
            PlayerTheme.rrect(g, rx, y, rw, rowH - 2, 5, PlayerTheme.argb(0xFFFFFF, (int) (6 + 30 * gl)));
            int tx = rx + 24;
            Tex art = null;
            if (!p.cover().isBlank()) {
                String key = "lunify-cover:" + p.cover();
                CoverArt.offerRemote(key, p.cover());
                art = CoverArt.get(key);
            }
            if (art != null) {
                g.texture(art, rx + 3, y + 2, 16, 16, 64, 1f);
            } else {
                PlayerTheme.rrect(g, rx + 3, y + 2, 16, 16, 4, th.trackBg);
                g.text(font, "♪", rx + 8, y + 6, 0xFF6E6E7C, false);
            }
            String dur = p.dur() > 0 ? fmt(p.dur()) : "";
            int dw = font.width(dur);
            int tw = rw - 24 - dw - 10;
            g.text(font, font.plainSubstrByWidth(p.title(), tw), tx, y + 2, gl > 0.5f ? th.accent : 0xFFFFFFFF, false);
            g.text(font, font.plainSubstrByWidth(p.artist(), tw), tx, y + 11, 0xFF6E6E7C, false);
            if (!dur.isEmpty()) g.text(font, dur, rx + rw - 6 - dw, y + 6, 0xFF6E6E7C, false);
            // The lambda needs a final copy of i; the pick is sent as an index into the server's
            // result list.
            int index = i;
            zones.add(new Zone(id, rx, y, rw, rowH - 2, true, () -> {
                rc.pick(r.id(), src, index);
                afterPick();
            }));
        }
        // The same proportional scrollbar as the radio list, drawn just right of the pane.
        if (list.size() * rowH > viewH) {
            int barH = Math.max(14, viewH * viewH / (list.size() * rowH));
            int barY = top + (int) ((viewH - barH) * (resultScroll / Math.max(1, list.size() * rowH - viewH)));
            PlayerTheme.rrect(g, rx + rw + 3, barY, 2, barH, 1, PlayerTheme.argb(0xFFFFFF, 50));
        }
    }

    // ----- stations & notice -----

    private void drawStations(Canvas g, Radio r) {
        // Chips flow horizontally from the left, shifted by stationScroll; total measures the
        // whole row for clamping.
        List<RadioClient.Station> list = rc.stations;
        int x = px + 12;
        int y = py + ph - 52;
        int w = pw - 24;
        g.text(font, "СТАНЦИИ", x + 2, y, PlayerTheme.argb(th.accentRgb, 200), false);
        // Station chips can only be used by a radio's owner.
        boolean canTune = r != null && r.ctl();
        if (!canTune) {
            g.text(font, r == null ? "выберите радио" : "станцию меняет владелец радио",
                    x + 52, y, 0xFF6E6E7C, false);
        }
        int cy = y + 14;
        stationViewW = w;
        int cx = x - (int) stationScroll;
        int total = 0;
        for (RadioClient.Station s : list) {
            int cw = font.width(s.name()) + 18;
            // Active means the radio is on, plays a station source, and that station is this chip.
            boolean active = r != null && r.on() && "station".equals(r.src()) && s.id().equals(r.station());
            if (cx + cw > x && cx < x + w) {
                // Only chips fully inside the strip are drawn and clickable.
                if (cx >= x && cx + cw <= x + w) {
                    String id = "st:" + s.id();
                    float gl = canTune ? hover(id, cx, cy, cw, 20) : 0f;
                    int bg = active ? PlayerTheme.argb(th.accentRgb, 200)
                            : PlayerTheme.argb(0xFFFFFF, (int) (12 + 30 * gl));
                    PlayerTheme.rrect(g, cx, cy, cw, 20, 10, bg);
                    if (active) drawMiniEq(g, cx + 6, cy + 6, 8, (System.nanoTime() - openedAt) / 1e9);
                    g.text(font, s.name(), cx + (active ? 14 : 9), cy + 6,
                            active ? 0xFFFFFFFF : canTune ? 0xFFFFFFFF : 0xFF6E6E7C, false);
                    // With no radio, canTune is false, so this zone is disabled and its action,
                    // which uses r, never runs.
                    zones.add(new Zone(id, cx, cy, cw, 20, canTune, () ->
                            rc.act(r.id(), "station", s.id())));
                }
            }
            cx += cw + 6;
            total += cw + 6;
        }
        stationContentW = total;
        // Clamped after measuring, using this frame's content width.
        stationScroll = Math.max(0, Math.min(Math.max(0, stationContentW - stationViewW), stationScroll));
        if (list.isEmpty()) g.text(font, "на сервере нет станций", x + 2, cy + 6, 0xFF6E6E7C, false);
    }

    /**
     * Shown for 5 s, fading over the last second: at age 4500 ms, a = 0.5.
     */
    private void drawNotice(Canvas g) {
        String n = rc.notice;
        long age = System.currentTimeMillis() - rc.noticeAt;
        if (n.isBlank() || age > 5000) return;
        float a = age > 4000 ? 1f - (age - 4000) / 1000f : 1f;
        int w = Math.min(pw - 40, font.width(n) + 20);
        int x = px + (pw - w) / 2;
        int y = py + ph - 22;
        PlayerTheme.rrect(g, x, y, w, 16, 8, PlayerTheme.argb(0x1A1033, (int) (230 * a)));
        PlayerTheme.ring(g, x, y, w, 16, 8, PlayerTheme.argb(th.accentRgb, (int) (160 * a)));
        g.text(font, font.plainSubstrByWidth(n, w - 16), x + 8, y + 4,
                PlayerTheme.argb(0xFFFFFF, (int) (255 * a)), false);
    }

    /**
     * At most 260 px wide, kept inside the window's right edge, 14 px below the cursor.
     */
    private void tooltip(Canvas g, String text) {
        int w = Math.min(260, font.width(text) + 12);
        int x = Math.min(mouseX + 10, px + pw - w - 4);
        int y = mouseY + 14;
        PlayerTheme.rrect(g, x, y, w, 14, 4, 0xF0100A1E);
        PlayerTheme.ring(g, x, y, w, 14, 4, PlayerTheme.argb(th.accentRgb, 120));
        g.text(font, font.plainSubstrByWidth(text, w - 10), x + 5, y + 3, 0xFFB4B4C0, false);
    }

    private void center(Canvas g, String s, int cx, int y, int color) {
        g.text(font, s, cx - font.width(s) / 2, y, color, false);
    }

    /**
     * Eases toward 1 while the cursor is inside and toward 0 otherwise, at rate dt * 14. At 60 fps
     * each frame covers about 23% of the gap, so 0.5 is reached in about three frames.
     */
    private float hover(String id, int x, int y, int w, int h) {
        boolean on = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        float cur = glow.getOrDefault(id, 0f);
        float target = on ? 1f : 0f;
        cur += (target - cur) * Math.min(1f, dt * 14f);
        glow.put(id, cur);
        return cur;
    }

    /**
     * Reads the value from the last hover call for this id without updating it.
     */
    private boolean hovered(String id) {
        return glow.getOrDefault(id, 0f) > 0.5f;
    }

    /**
     * 3725000 ms gives "1:02:05" and 65000 ms gives "1:05"; negative values show "0:00".
     */
    private static String fmt(long ms) {
        long s = Math.max(0, ms) / 1000;
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : (s / 60) + ":" + String.format("%02d", s % 60);
    }

    // ---- input ----

    @Override
    protected boolean onClick(double x, double y, int button, boolean doubleClick) {
        // Only the left button is handled here.
        if (button != 0) return super.onClick(x, y, button, doubleClick);
        // Walks from last to first so the most recently drawn zone wins where zones overlap. A
        // disabled zone still returns true, so the click goes no further.
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (z.contains(x, y)) {
                if (z.enabled()) {
                    // Plays the standard UI click before running the action.
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.35f));
                    z.action().run();
                }
                return true;
            }
        }
        return super.onClick(x, y, button, doubleClick);
    }

    /**
     * Keeps the cursor fields current while dragging, then maps x onto the saved seek bar;
     * Math.max guards a zero width.
     */
    @Override
    protected boolean onDrag(double x, double y, int button, double dx, double dy) {
        mouseX = (int) x;
        mouseY = (int) y;
        if (draggingSeek) {
            seekFrac = Math.max(0.0, Math.min(1.0, (x - seekX) / Math.max(1.0, seekW)));
            return true;
        }
        return super.onDrag(x, y, button, dx, dy);
    }

    /**
     * Releasing ends the drag and sends the seek in milliseconds as text for whatever radio is
     * selected at that moment, if it has a length.
     */
    @Override
    protected boolean onRelease(double x, double y, int button) {
        if (draggingSeek) {
            draggingSeek = false;
            Radio r = selected();
            if (r != null && r.dur() > 0) {
                rc.act(r.id(), "seek", Long.toString((long) (seekFrac * r.dur())));
            }
            return true;
        }
        return super.onRelease(x, y, button);
    }

    /**
     * Scroll routing order: the results area in the music pane (22 px, one row per notch), then
     * the stations strip at the bottom, then the radio list on the left.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (view == View.MUSIC && mx >= rx && my > resultsTop && my < py + ph - 56) {
            resultScroll -= sy * 22;
            return true;
        }
        if (my > py + ph - 56) {
            // A horizontal wheel (sx) is used when there is no vertical scroll; sy = 1 moves the
            // strip 40 px left.
            stationScroll -= (sy != 0 ? sy : -sx) * 40;
            return true;
        }
        if (mx < px + 12 + lw) {
            listScroll -= sy * 24;
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /**
     * While the search box has focus, Enter or keypad Enter submits it.
     */
    @Override
    protected boolean onKey(KeyInput event) {
        // While the search box has focus, every key goes to it, so hotkeys don't fire mid-typing.
        if (searchBox != null && searchBox.isFocused()) {
            int key = event.key();
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                submitField();
                return true;
            }
            return super.onKey(event);
        }
        // The open-radio hotkey closes this screen; other hotkeys run with this screen as context.
        Hotkeys.Action a = Hotkeys.actionFor(event);
        if (a == Hotkeys.Action.OPEN_RADIO) {
            onClose();
            return true;
        }
        if (a != null) {
            Hotkeys.perform(a, this);
            return true;
        }
        return super.onKey(event);
    }

    /**
     * Animates closed, then returns to the parent screen.
     */
    @Override
    public void onClose() {
        closeAnimated(() -> Game.open(parent));
    }

    /**
     * Opts into the open and close animation that transitioning() and closeAnimated rely on.
     */
    @Override
    protected boolean animated() {
        return true;
    }

    /**
     * Scales the theme's dim alpha by how far open the screen is: alpha 128 at visible 0.5 becomes
     * 64.
     */
    @Override
    protected void backdrop(Canvas g, float visible) {
        int dim = PlayerTheme.current().dim;
        g.fill(0, 0, width, height, (Math.round((dim >>> 24) * visible) << 24) | (dim & 0xFFFFFF));
    }

    /**
     * Returning false means the game is not paused while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ---- layout constants ----
    private static final int BASE_W = 540, BASE_H = 320;
    /**
     * Height of the header band; the list, tabs and detail pane are placed from py + HEAD_H.
     */
    private static final int HEAD_H = 30;
    /**
     * Cards are 38 px tall with a 5 px gap, so the list advances 43 px per radio.
     */
    private static final int CARD_H = 38;
    private static final int CARD_GAP = 5;
    /**
     * Number of stars drawn by drawSky each frame.
     */
    private static final int STAR_COUNT = 46;
}
