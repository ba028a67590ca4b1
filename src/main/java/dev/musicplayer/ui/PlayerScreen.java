/*
 * Shows the current engine's account, a scrollable track list and a now-playing panel with seek
 * bar, transport buttons and volume. The list starts as the engine's liked tracks; Enter in the
 * search field swaps it for search results, or back to the liked list when the query is blank.
 * Every request goes through load, which numbers it and applies its result on the client thread
 * only if no newer request has started. Each draw registers the click zones that onClick offers
 * left clicks to first.
 */
package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Game;
import dev.musicplayer.compat.KeyInput;
import dev.musicplayer.compat.ModScreen;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.input.Hotkeys;
import dev.musicplayer.model.Track;
import dev.musicplayer.provider.MusicProvider;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** The player window: the engine's account, its track list with search, and now playing. */
public class PlayerScreen extends ModScreen {
    private static final int BASE_W = 400, BASE_H = 224, ROW_H = 22;

    private final Screen parent;
    private final PlayerController ctl = PlayerController.I;

    private final Zones zones = new Zones();
    private PlayerTheme th;
    /**
     * The l values bound the track list column and the r values the now-playing column; listTop
     * and listBottom bound the scrolling rows.
     */
    private int px, py, pw, ph, lx, lw, rx, rw, listTop, listBottom;

    private EditBox searchBox;
    /**
     * Mirrors the field through its responder and outlives it, since init builds a new EditBox
     * every time it runs.
     */
    private String searchValue = "";
    private String listTitle;
    /**
     * Never null: load turns a null result into an empty list.
     */
    private List<Track> tracks = List.of();
    private boolean loading;
    /** Bumped per request, so a slow answer to an older one is dropped. */
    private int loadGen;
    private double scroll;

    public PlayerScreen(Screen parent) {
        super(Component.literal("Плеер"));
        this.parent = parent;
        MusicProvider e = ctl.engine();
        listTitle = e.likedLabel();
        // The liked list starts loading before init, so the first frames may show the loading
        // text.
        load(e.likedTracks());
    }

    private void load(CompletableFuture<List<Track>> f) {
        // Each request takes a new generation, and its callback runs on the client thread and
        // returns early if loadGen has moved on: if a search for "a" (gen 2) answers after one for
        // "ab" (gen 3), its list is ignored and loading stays true until gen 3 answers.
        int gen = ++loadGen;
        loading = true;
        f.whenComplete((list, err) -> Minecraft.getInstance().execute(() -> {
            if (gen != loadGen) return;
            // A request that fails completes with a null list, which then shows as an empty list.
            tracks = list == null ? List.of() : list;
            loading = false;
            scroll = 0;
        }));
    }

    private void submit() {
        MusicProvider e = ctl.engine();
        String q = searchValue.trim();
        // A blank query returns to the liked list; the title changes at once while the old list is
        // hidden behind the loading text.
        listTitle = q.isEmpty() ? e.likedLabel() : "Поиск: " + q;
        load(q.isEmpty() ? e.likedTracks() : e.search(q));
    }

    @Override
    protected void init() {
        pw = Math.min(width - 16, BASE_W);
        ph = Math.min(height - 16, BASE_H);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        lx = px + 10;
        // The list takes 55% of the panel and the right column the rest, less a 14 px gap and a 12
        // px margin: with pw 400, lw is 220, rx is px + 244 and rw is 144.
        lw = Math.round(pw * 0.55f);
        rx = lx + lw + 14;
        rw = px + pw - 12 - rx;
        listTop = py + 64;
        listBottom = py + ph - 10;
        // The field sits 7 px inside the rounded box draw paints at py + 31, which is why its own
        // border is turned off.
        searchBox = new EditBox(font, lx + 7, py + 35, lw - 14, 10, Component.empty());
        searchBox.setBordered(false);
        searchBox.setMaxLength(200);
        searchBox.setHint(Component.literal("Поиск — Enter"));
        // A re-init keeps the typed text.
        searchBox.setValue(searchValue);
        searchBox.setResponder(v -> searchValue = v);
        addRenderableWidget(searchBox);
    }

    // ---- render ----

    @Override
    protected void draw(Canvas g, int mx, int my, float delta) {
        zones.begin(mx, my);
        th = PlayerTheme.current();
        th.window(g, px, py, pw, ph);
        MusicProvider e = ctl.engine();

        PlatformIcons.moon(g, px + 12, py + 7, 16);
        g.text(font, e.platform().label, px + 34, py + 11, th.accent);
        int ax = px + 34 + font.width(e.platform().label) + 8;
        // Header buttons are laid right to left; each returns the x 6 px left of itself, which
        // bounds the next button and then the account name.
        int right = headerButton(g, "close", "✕", px + pw - 12, this::onClose);
        if (e.isLoggedIn()) right = headerButton(g, "logout", "Выйти", right, e::logout);
        g.text(font, font.plainSubstrByWidth(e.accountName(), right - ax), ax, py + 11, 0xFFB4B4C0, false);
        g.fill(px + 10, py + 29, px + pw - 10, py + 30, PlayerTheme.argb(0xFFFFFF, 16));

        PlayerTheme.rrect(g, lx, py + 31, lw, 16, 6, th.fieldBg);
        PlayerTheme.ring(g, lx, py + 31, lw, 16, 6, searchBox.isFocused() ? th.accent : PlayerTheme.argb(0xFFFFFF, 28));
        g.text(font, font.plainSubstrByWidth(listTitle, lw), lx + 2, py + 52, PlayerTheme.argb(th.accentRgb, 220), false);
        drawList(g);
        drawNowPlaying(g, e);
        if (!transitioning()) drawWidgets(g, mx, my, delta);
    }

    private void drawList(Canvas g) {
        PlayerTheme.rrect(g, lx - 2, listTop - 2, lw + 4, listBottom - listTop + 4, th.radius + 2, th.panel2);
        int viewH = listBottom - listTop;
        // No rows and no row zones exist while loading or empty, so nothing in the list can be
        // clicked then.
        if (loading || tracks.isEmpty()) {
            String s = loading ? "Загрузка…" : "Пусто";
            g.text(font, s, lx + (lw - font.width(s)) / 2, listTop + viewH / 2 - 4, 0xFF6E6E7C, false);
            return;
        }
        int contentH = tracks.size() * ROW_H;
        scroll = Math.max(0, Math.min(Math.max(0, contentH - viewH), scroll));
        // Only rows wholly inside the view are drawn and clickable.
        int first = (int) Math.ceil(scroll / ROW_H);
        for (int i = first; i < tracks.size(); i++) {
            int y = listTop + i * ROW_H - (int) scroll;
            if (y + ROW_H - 2 > listBottom) break;
            Track t = tracks.get(i);
            String id = "row:" + i;
            float gl = zones.hover(id, lx, y, lw, ROW_H - 2);
            PlayerTheme.rrect(g, lx, y, lw, ROW_H - 2, 5, PlayerTheme.argb(0xFFFFFF, (int) (6 + 30 * gl)));
            String dur = t.durationMs() > 0 ? fmt(t.durationMs()) : "";
            // Title and artist are cut to leave room for the duration plus a 6 px gap; with no
            // duration the gap stays.
            int tw = lw - 12 - font.width(dur) - 6;
            g.text(font, font.plainSubstrByWidth(t.title(), tw), lx + 6, y + 2,
                    gl > 0.5f ? th.accent : 0xFFFFFFFF, false);
            g.text(font, font.plainSubstrByWidth(t.artist(), tw), lx + 6, y + 11, 0xFF6E6E7C, false);
            if (!dur.isEmpty()) g.text(font, dur, lx + lw - 6 - font.width(dur), y + 6, 0xFF6E6E7C, false);
            zones.add(lx, y, lw, ROW_H - 2, true, () -> ctl.engine().play(t));
        }
        if (contentH > viewH) {
            // The same proportional thumb as the key list in the settings screen: at least 14 px,
            // placed by scroll / (contentH - viewH), drawn just right of the list.
            int barH = Math.max(14, viewH * viewH / contentH);
            int barY = listTop + (int) ((viewH - barH) * (scroll / (contentH - viewH)));
            PlayerTheme.rrect(g, lx + lw + 1, barY, 2, barH, 1, PlayerTheme.argb(0xFFFFFF, 50));
        }
    }

    private void drawNowPlaying(Canvas g, MusicProvider e) {
        int y = py + 40;
        g.text(font, "СЕЙЧАС ИГРАЕТ", rx, y, PlayerTheme.argb(th.accentRgb, 200), false);
        Track cur = ctl.current;
        if (cur == null) {
            g.text(font, "Ничего не играет", rx, y + 16, 0xFF6E6E7C, false);
        } else {
            g.pushMatrix();
            g.translate(rx, y + 16);
            g.scale(1.25f, 1.25f);
            // At 1.25x scale the title is cut to rw / 1.25 unscaled pixels so it still fits rw on
            // screen: with rw 144, that is 115 px.
            g.text(font, font.plainSubstrByWidth(cur.title(), (int) (rw / 1.25f)), 0, 0, 0xFFFFFFFF);
            g.popMatrix();
            g.text(font, font.plainSubstrByWidth(cur.artist(), rw), rx, y + 30, 0xFFB4B4C0, false);
            long dur = cur.durationMs();
            int by = y + 50;
            if (dur > 0) {
                // Clamping keeps the fill inside the bar when the engine reports a position past
                // the end or below zero.
                long pos = Math.max(0, Math.min(dur, e.positionMs()));
                float gl = zones.hover("seek", rx, by - 4, rw, 12);
                int bh = 4 + Math.round(gl * 2);
                PlayerTheme.rrect(g, rx, by + 2 - bh / 2, rw, bh, 2, th.trackBg);
                int fill = (int) (rw * (pos / (double) dur));
                if (fill > 0) PlayerTheme.rrect(g, rx, by + 2 - bh / 2, fill, bh, 2, th.accent);
                g.text(font, fmt(pos), rx, by + 8, 0xFF6E6E7C, false);
                String d = fmt(dur);
                g.text(font, d, rx + rw - font.width(d), by + 8, 0xFF6E6E7C, false);
                // The seek target comes from the mouse x at click time, clamped to 0..1: with rw
                // 144, a click 36 px in on a 200000 ms track seeks to 50000 ms.
                zones.add(rx, by - 4, rw, 12, true, () ->
                        e.seek((long) (dur * Math.max(0, Math.min(1, (zones.mouseX - rx) / (double) rw)))));
            } else {
                g.text(font, "в эфире", rx, by, 0xFF6E6E7C, false);
            }
        }
        int cx = rx + rw / 2, cy = y + 94;
        // Transport buttons are enabled only while logged in; disabled ones get no hover and a
        // disabled zone.
        boolean on = e.isLoggedIn();
        roundButton(g, "prev", cx - 34, cy, 10, on, 0, ctl::prev);
        roundButton(g, "toggle", cx, cy, 14, on, e.isPlaying() ? 2 : 1, ctl::togglePause);
        roundButton(g, "next", cx + 34, cy, 10, on, 3, ctl::next);

        // The volume bar starts 14 px in for the speaker icon and stops 30 px before the right
        // edge for the percentage.
        int vy = cy + 28, bx = rx + 14, bw = rw - 44;
        float v = ctl.volume;
        // Icon level is 0 at zero volume, 1 below half and 2 from half up.
        PlayerTheme.iconVolume(g, rx + 2, vy + 1, v <= 0 ? 0 : v < 0.5f ? 1 : 2, 0xFFB4B4C0);
        PlayerTheme.rrect(g, bx, vy, bw, 3, 1, th.trackBg);
        // At least 2 px of fill stays visible at zero volume.
        PlayerTheme.rrect(g, bx, vy, Math.max(2, (int) (bw * v)), 3, 1, th.accent);
        String pct = Math.round(v * 100) + "%";
        g.text(font, pct, rx + rw - font.width(pct), vy - 2, 0xFF6E6E7C, false);
        // The zone reaches 2 px past each end of the bar and is 13 px tall; clicks in that padding
        // clamp to 0 or 1.
        zones.add(bx - 2, vy - 5, bw + 4, 13, true, () ->
                ctl.setVolume((float) Math.max(0, Math.min(1, (zones.mouseX - bx) / (double) bw))));
    }

    private int headerButton(Canvas g, String id, String label, int right, Runnable action) {
        int w = font.width(label) + 12, x = right - w;
        float gl = zones.hover(id, x, py + 7, w, 16);
        PlayerTheme.rrect(g, x, py + 7, w, 16, 8, PlayerTheme.argb(0xFFFFFF, (int) (14 + 30 * gl)));
        g.text(font, label, x + 6, py + 11, 0xFFFFFFFF, false);
        zones.add(x, py + 7, w, 16, true, action);
        return x - 6;
    }

    /** Kind 0 is skip back, 1 play, 2 pause, 3 skip forward. */
    private void roundButton(Canvas g, String id, int cx, int cy, int r, boolean enabled, int kind, Runnable action) {
        float gl = enabled ? zones.hover(id, cx - r, cy - r, r * 2, r * 2) : 0f;
        // Hover grows the drawn radius by round(gl * 1.5) px, while the zone below keeps the base
        // r, so the hit area never grows.
        int rr = r + Math.round(gl * 1.5f);
        boolean main = kind == 1 || kind == 2;
        // Play and pause get the accent fill, grey when disabled; the skip buttons get a
        // translucent white that brightens on hover.
        int bg = main ? (enabled ? 0xFF000000 | PlayerTheme.mix(th.accentRgb, 0xFFFFFF, gl * 0.15f) : 0xFF3A3A44)
                : PlayerTheme.argb(0xFFFFFF, (int) (16 + 34 * gl));
        Shapes.fill(g, cx - rr, cy - rr, rr * 2, rr * 2, Math.min(24, rr), bg);
        int fg = enabled ? 0xFFFFFFFF : 0xFF7A7A86;
        switch (kind) {
            case 0 -> PlayerTheme.iconSkip(g, cx, cy, 8, fg, false);
            case 1 -> PlayerTheme.iconPlay(g, cx, cy, 10, fg);
            case 2 -> {
                g.fill(cx - 4, cy - 4, cx - 1, cy + 4, fg);
                g.fill(cx + 1, cy - 4, cx + 4, cy + 4, fg);
            }
            default -> PlayerTheme.iconSkip(g, cx, cy, 8, fg, true);
        }
        zones.add(cx - r, cy - r, r * 2, r * 2, enabled, action);
    }

    private static String fmt(long ms) {
        // Whole seconds as m:ss, with negatives shown as 0:00; minutes never roll into hours, so
        // 125000 ms is 2:05 and 3700000 ms is 61:40.
        long s = Math.max(0, ms) / 1000;
        return s / 60 + ":" + String.format("%02d", s % 60);
    }

    // ---- input ----

    @Override
    protected boolean onClick(double x, double y, int button, boolean doubleClick) {
        if (button == 0 && zones.click(x, y)) return true;
        // The field takes the focus when clicked; a click elsewhere drops it.
        return super.onClick(x, y, button, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Only the list column scrolls; one notch moves one row, and drawList clamps the result.
        if (mx >= lx && mx < lx + lw && my >= listTop && my < listBottom) {
            scroll -= sy * ROW_H;
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    protected boolean onKey(KeyInput event) {
        // While typing, every key goes to the field; Enter searches.
        if (searchBox.isFocused()) {
            // The keypad Enter submits as well as the main one.
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                submit();
                return true;
            }
            return super.onKey(event);
        }
        // The player key toggles the window, so pressing it here closes it.
        if (Hotkeys.actionFor(event) == Hotkeys.Action.OPEN_PLAYER) {
            onClose();
            return true;
        }
        return Hotkeys.handleOnMenu(this, event) || super.onKey(event);
    }

    /**
     * Closing runs the close animation, then reopens the parent screen.
     */
    @Override
    public void onClose() { closeAnimated(() -> Game.open(parent)); }

    @Override
    protected boolean animated() { return true; }

    @Override
    public boolean isPauseScreen() { return false; }
}
