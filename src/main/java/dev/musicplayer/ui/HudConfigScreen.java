/*
 * Lets the player switch the HUD and world lyrics on or off and rebind or reset each hotkey
 * action. Each draw computes hover weights and registers a click zone for every toggle, button and
 * visible key row, and onClick offers left clicks to those zones first. Clicking a key row puts
 * its action in waiting, and the next key press becomes its binding; a reset, Reset all or any
 * click no zone takes cancels the wait. Each toggle saves the config as soon as it flips.
 */
package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Game;
import dev.musicplayer.compat.KeyInput;
import dev.musicplayer.compat.ModScreen;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.input.Hotkeys;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** HUD switches and the key bindings of every {@link Hotkeys.Action}. */
public class HudConfigScreen extends ModScreen {
    /**
     * Panel size caps and the pitch of a key row; each row is drawn ROW_H - 2 tall, leaving a 2 px
     * gap.
     */
    private static final int BASE_W = 300, BASE_H = 224, ROW_H = 18;

    private final Screen parent;

    private final Zones zones = new Zones();
    private PlayerTheme th;
    private int px, py, pw, ph, rowsTop, rowsBottom;
    /**
     * Pixels scrolled in the key list; mouseScrolled can push it out of range, and draw clamps it
     * before any row is placed.
     */
    private double scroll;
    /** The action whose row waits for a key press, or null. */
    private Hotkeys.Action waiting;

    public HudConfigScreen(Screen parent) {
        super(Component.literal("Настройки HUD"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The panel keeps an 8 px margin on each side when the screen is smaller than the base
        // size.
        pw = Math.min(width - 16, BASE_W);
        ph = Math.min(height - 16, BASE_H);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        // The row viewport starts below the header, both toggles and the key caption; with ph 224
        // it is 122 px tall.
        rowsTop = py + 94;
        rowsBottom = py + ph - 8;
    }

    @Override
    protected void draw(Canvas g, int mx, int my, float delta) {
        zones.begin(mx, my);
        th = PlayerTheme.current();
        th.window(g, px, py, pw, ph);
        int x = px + 12, w = pw - 24;

        g.text(font, "Настройки HUD", px + 14, py + 11, th.accent);
        button(g, "close", "✕", px + pw - 12, py + 7, this::onClose);
        g.fill(px + 10, py + 29, px + pw - 10, py + 30, PlayerTheme.argb(0xFFFFFF, 16));

        HudConfig c = HudConfig.get();
        toggle(g, "master", "Показывать HUD", c.master, x, py + 35, w, () -> {
            c.master = !c.master;
            c.save();
        });
        toggle(g, "world", "Текст песни в мире", c.worldLyrics, x, py + 55, w, () -> {
            c.worldLyrics = !c.worldLyrics;
            c.save();
        });

        g.text(font, "КЛАВИШИ", x + 2, py + 82, PlayerTheme.argb(th.accentRgb, 200), false);
        button(g, "resetAll", "Сбросить все", x + w, py + 77, () -> {
            // Clearing the wait first means the next key press is handled as a normal key instead
            // of being bound.
            waiting = null;
            Hotkeys.resetAll();
        });

        Hotkeys.Action[] all = Hotkeys.Action.values();
        int viewH = rowsBottom - rowsTop, contentH = all.length * ROW_H;
        scroll = Math.max(0, Math.min(Math.max(0, contentH - viewH), scroll));
        // Starting at ceil(scroll / ROW_H) skips a row partly scrolled off the top: with scroll
        // 10, row 0 is skipped and row 1 sits at rowsTop + 8.
        for (int i = (int) Math.ceil(scroll / ROW_H); i < all.length; i++) {
            int y = rowsTop + i * ROW_H - (int) scroll;
            // A row whose box would cross rowsBottom ends the loop, so only whole rows are drawn
            // and get a zone.
            if (y + ROW_H - 2 > rowsBottom) break;
            keyRow(g, all[i], x, y, w);
        }
        if (contentH > viewH) {
            // The thumb is sized to the visible share, at least 14 px: with viewH 122 and contentH
            // 180, barH is 14884 / 180 = 82 and it travels 40 px as scroll goes from 0 to 58.
            int barH = Math.max(14, viewH * viewH / contentH);
            int barY = rowsTop + (int) ((viewH - barH) * (scroll / (contentH - viewH)));
            PlayerTheme.rrect(g, x + w + 3, barY, 2, barH, 1, PlayerTheme.argb(0xFFFFFF, 50));
        }
    }

    private void keyRow(Canvas g, Hotkeys.Action a, int x, int y, int w) {
        String id = "key:" + a.name();
        boolean wait = a == waiting;
        // The row leaves 22 px on the right for the 18 px reset button and a 4 px gap, so the two
        // zones never overlap.
        int rw = w - 22, h = ROW_H - 2;
        float gl = zones.hover(id, x, y, rw, h);
        PlayerTheme.rrect(g, x, y, rw, h, 5, wait ? PlayerTheme.argb(th.accentRgb, 70)
                : PlayerTheme.argb(0xFFFFFF, (int) (6 + 26 * gl)));
        // A rebound action gets a dot, an accent label and a bright reset glyph.
        boolean changed = !Hotkeys.isDefault(a);
        if (changed) g.text(font, "•", x + 4, y + 4, th.accent, false);
        String key = wait ? "Нажмите клавишу…" : Hotkeys.keyName(a);
        // The key field is at least 50 px wide, and the label is cut to what is left of the row.
        int kw = Math.max(50, font.width(key) + 12);
        g.text(font, font.plainSubstrByWidth(a.label(), rw - kw - 20), x + 12, y + 4,
                changed ? th.accent : 0xFFFFFFFF, false);
        PlayerTheme.rrect(g, x + rw - kw - 3, y + 2, kw, h - 4, 4, th.fieldBg);
        g.text(font, key, x + rw - 3 - kw / 2 - font.width(key) / 2, y + 4, wait ? th.accent : 0xFFB4B4C0, false);
        // Clicking anywhere on the row makes this action the one waiting for a key.
        zones.add(x, y, rw, h, true, () -> waiting = a);

        String rid = "reset:" + a.name();
        float rg = zones.hover(rid, x + w - 18, y, 18, h);
        PlayerTheme.rrect(g, x + w - 18, y, 18, h, 5, PlayerTheme.argb(0xFFFFFF, (int) (10 + 30 * rg)));
        g.text(font, "↺", x + w - 12, y + 4, changed ? 0xFFFFFFFF : 0xFF6E6E7C, false);
        zones.add(x + w - 18, y, 18, h, true, () -> {
            waiting = null;
            Hotkeys.reset(a);
        });
    }

    private void toggle(Canvas g, String id, String label, boolean on, int x, int y, int w, Runnable action) {
        float gl = zones.hover(id, x, y, w, 18);
        PlayerTheme.rrect(g, x, y, w, 18, 6, PlayerTheme.argb(0xFFFFFF, (int) (6 + 26 * gl)));
        g.text(font, label, x + 8, y + 5, 0xFFFFFFFF, false);
        int sx = x + w - 30;
        PlayerTheme.rrect(g, sx, y + 4, 22, 10, 5, on ? th.accent : PlayerTheme.argb(0, 110));
        // The knob sits at the right end of the 22 px track when on and at the left end when off.
        PlayerTheme.circle(g, on ? sx + 17 : sx + 5, y + 9, 3, on ? 0xFFFFFFFF : 0xFF9A9AA8);
        zones.add(x, y, w, 18, true, action);
    }

    /** A pill whose right edge is at {@code right}. */
    private void button(Canvas g, String id, String label, int right, int y, Runnable action) {
        int w = font.width(label) + 12, x = right - w;
        float gl = zones.hover(id, x, y, w, 16);
        PlayerTheme.rrect(g, x, y, w, 16, 8, PlayerTheme.argb(0xFFFFFF, (int) (14 + 30 * gl)));
        g.text(font, label, x + 6, y + 4, 0xFFFFFFFF, false);
        zones.add(x, y, w, 16, true, action);
    }

    // ---- input ----

    @Override
    protected boolean onClick(double x, double y, int button, boolean doubleClick) {
        // Any click a zone does not take, including every non-left button, cancels the key
        // capture.
        if (button == 0 && zones.click(x, y)) return true;
        waiting = null;
        return super.onClick(x, y, button, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Only the vertical band of the rows scrolls, whatever the x; one notch moves one row.
        if (my >= rowsTop && my < rowsBottom) {
            scroll -= sy * ROW_H;
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    protected boolean onKey(KeyInput event) {
        // While waiting, the key is consumed here, so Escape unbinds instead of reaching the close
        // and hotkey handling below.
        if (waiting != null) {
            // Escape unbinds the waiting action.
            Hotkeys.setKey(waiting, event.key() == GLFW.GLFW_KEY_ESCAPE ? -1 : event.key());
            waiting = null;
            return true;
        }
        // The settings key toggles the window, as the player's does.
        if (Hotkeys.actionFor(event) == Hotkeys.Action.HUD_SETTINGS) {
            onClose();
            return true;
        }
        return Hotkeys.handleOnMenu(this, event) || super.onKey(event);
    }

    @Override
    public void onClose() { closeAnimated(() -> Game.open(parent)); }

    @Override
    protected boolean animated() { return true; }

    @Override
    public boolean isPauseScreen() { return false; }
}
