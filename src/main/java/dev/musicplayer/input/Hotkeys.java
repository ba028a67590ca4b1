package dev.musicplayer.input;

import com.mojang.blaze3d.platform.InputConstants;

import dev.musicplayer.cinema.Cinematic;
import dev.musicplayer.compat.Game;
import dev.musicplayer.compat.KeyInput;
import dev.musicplayer.compat.Keys;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.hud.VolumeRenderer;
import dev.musicplayer.hud.WorldLyricsRenderer;
import dev.musicplayer.ui.HudConfigScreen;
import dev.musicplayer.ui.PlayerScreen;
import dev.musicplayer.ui.RadioScreen;
import dev.musicplayer.util.T;

import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Client hotkeys.
 *
 *  - {@link Action} describes every bindable action (incl. transport).
 *  - Every action is registered as a {@link KeyMapping}, so the bindings are
 *    stored by vanilla in options.txt.
 *
 * The legacy `PlayerConfig.keys` ({@link Action} name -> key code) store is
 * migrated once in {@link #onClientStarted} and then cleared.
 *
 * Bindings live in "key.musicplayer.<action>". Hotkeys act only with no
 * Screen open; {@link #handleOnMenu} lets an open screen forward its keys.
 */
public final class Hotkeys {
    private Hotkeys() {}

    public static final float VOLUME_STEP = 0.05f;

    /**
     * Bindable actions. `defaultKey` is the GLFW key code used as the default
     * binding, or the UNKNOWN value for an unbound default.
     */
    public enum Action {
        OPEN_PLAYER("open",      GLFW.GLFW_KEY_M),
        OPEN_RADIO("radio",      GLFW.GLFW_KEY_N),
        TOGGLE_HUD("toggle_hud", InputConstants.UNKNOWN.getValue()),
        HUD_SETTINGS("hud_settings", GLFW.GLFW_KEY_K),
        PREV("prev", GLFW.GLFW_KEY_LEFT_BRACKET),
        NEXT("next", GLFW.GLFW_KEY_RIGHT_BRACKET),
        PAUSE("pause", GLFW.GLFW_KEY_SEMICOLON),
        VOL_UP("vol_up", GLFW.GLFW_KEY_EQUAL),
        VOL_DOWN("vol_down", GLFW.GLFW_KEY_MINUS),
        WORLD_LYRICS("world_lyrics", GLFW.GLFW_KEY_J),
        CINEMATIC("cinematic", GLFW.GLFW_KEY_O);

        public final int defaultKey;
        final String translationKey;

        Action(String id, int defaultKey) {
            this.defaultKey = defaultKey;
            this.translationKey = "key.musicplayer." + id;
        }

        /** Localized, human label. */
        public String label() { return Component.translatable(translationKey).getString(); }
        /**
         * These are exactly the actions that perform() hands to transport() through its default
         * branch. Keep the two lists in step.
         */
        public boolean isTransport() {
            return this == PREV || this == NEXT || this == PAUSE
                    || this == VOL_UP || this == VOL_DOWN;
        }
    }

    /**
     * Bumping this makes onClientStarted reset bindings once for configs stored with a lower
     * version. Below 2 every action is reset; at exactly 2 only TOGGLE_HUD is reset.
     */
    private static final int KEYS_VERSION = 3; // default rebinds applied
    /** Key code meaning "unbound". */
    private static final int UNBOUND = -1;
    /**
     * Indexed by Action ordinal. Entries stay null until create() runs, which is why every lookup
     * checks for null.
     */
    private static final KeyMapping[] MAPPINGS = new KeyMapping[Action.values().length];

    public static void create() {
        for (Action a : Action.values()) {
            MAPPINGS[a.ordinal()] = Keys.create(a.translationKey, a.defaultKey);
        }
    }

    /**
     * Callers get a copy of the array, so they cannot replace entries. The KeyMapping objects
     * themselves are shared.
     */
    public static KeyMapping[] mappings() { return MAPPINGS.clone(); }

    private static boolean savePending;
    /**
     * Only counts up while savePending is set, so it measures ticks since the startup pass asked
     * for a save.
     */
    private static int ticksSinceStart;

    /**
     * One-time startup pass. Migrates the legacy {@link Action}-keyed store onto
     * the vanilla mappings, then resets bindings to their defaults when the stored
     * keys version is older than {@link #KEYS_VERSION}. When anything changed the
     * config is saved now and the options save is deferred.
     */
    public static void onClientStarted() {
        boolean dirty = false;
        PlayerConfig pc = PlayerConfig.get();
        // migrate leftover Action-keyed layer
        if (pc.keys != null && !pc.keys.isEmpty()) {
            for (Map.Entry<String, Integer> e : pc.keys.entrySet()) {
                final Action a;
                // Names that no longer match an Action are skipped, but they are still dropped by
                // the clear below.
                try { a = Action.valueOf(e.getKey()); } catch (Exception ignored) { continue; }
                KeyMapping km = MAPPINGS[a.ordinal()];
                if (km == null || e.getValue() == null) continue;
                // A stored -1 means the action was explicitly unbound.
                km.setKey(e.getValue() == UNBOUND
                        ? InputConstants.UNKNOWN : Keys.key(e.getValue()));
            }
            // Cleared even when entries were skipped, so the migration runs at most once.
            pc.keys.clear();
            dirty = true;
        }
        // This runs after the migration, so for a config older than v2 the migrated bindings are
        // replaced by defaults.
        if (pc.keysVersion < KEYS_VERSION) {
            // before v2 every action is reset to its default; from v2 only TOGGLE_HUD
            for (Action a : Action.values()) {
                KeyMapping km = MAPPINGS[a.ordinal()];
                boolean reset = pc.keysVersion < 2 || a == Action.TOGGLE_HUD;
                if (km != null && reset) km.setKey(km.getDefaultKey());
            }
            pc.keysVersion = KEYS_VERSION;
            dirty = true;
        }
        if (dirty) {
            // Saved now so the cleared store and the new version persist even if the deferred
            // options save never runs.
            pc.save();
            // rebuild the key lookup after changing bindings
            KeyMapping.resetMapping();
            savePending = true;        // options are saved a little later from tick()
        }
    }

    /** Runs the deferred options save and consumes the Action mappings' clicks. */
    public static void tick() {
        // At 20 ticks per second, 400 ticks is about 20 s after the startup pass. The counter is
        // only incremented while the save is pending.
        if (savePending && ++ticksSinceStart > 400) { // ~20 s
            savePending = false;
            save();
        }
        // Action hotkeys act only in-world; clicks made while a Screen is open
        // are consumed without effect.
        boolean inWorld = Game.screen() == null;
        for (Action a : Action.values()) {
            KeyMapping km = MAPPINGS[a.ordinal()];
            if (km == null) continue;
            // All queued clicks are drained every tick. Otherwise presses made inside a screen
            // would fire once the screen closes.
            while (km.consumeClick()) {
                if (inWorld) perform(a, null);
            }
        }
    }

    /** Resolve an {@link KeyInput}-matchable key to its mapped Action (null if none). */
    public static Action actionFor(KeyInput event) {
        for (Action a : Action.values()) {
            KeyMapping km = MAPPINGS[a.ordinal()];
            // Unbound mappings are skipped so they never match an event.
            if (km != null && !km.isUnbound() && event.matches(km)) return a;
        }
        return null;
    }

    /**
     * Key while {@code screen} is open: performs the matching Action and returns
     * {@code true}, with {@code screen} as the parent of any opened menu.
     * TOGGLE_HUD, WORLD_LYRICS and CINEMATIC are not handled here; for those and
     * for unbound keys it returns {@code false} so the screen handles the key.
     */
    public static boolean handleOnMenu(Screen screen, KeyInput event) {
        Action a = actionFor(event);
        // For these actions, and for keys with no action, the open screen keeps the key.
        if (a == null || a == Action.TOGGLE_HUD || a == Action.WORLD_LYRICS || a == Action.CINEMATIC) return false;
        perform(a, screen);
        return true;
    }

    /**
     * menu is null for in-world hotkeys; otherwise it becomes the parent of any screen opened
     * here.
     */
    public static void perform(Action a, Screen menu) {
        switch (a) {
            case OPEN_PLAYER -> Game.open(new PlayerScreen(menu));
            case OPEN_RADIO -> Game.open(new RadioScreen(menu));
            case TOGGLE_HUD -> {
                HudConfig c = HudConfig.get();
                c.master = !c.master;
                c.save();
            }
            case HUD_SETTINGS -> Game.open(new HudConfigScreen(menu));
            case WORLD_LYRICS -> {
                HudConfig c = HudConfig.get();
                c.worldLyrics = !c.worldLyrics;
                c.save();
                WorldLyricsRenderer.toast(T.get(c.worldLyrics
                        ? "toast.world_on" : "toast.world_off"));
            }
            case CINEMATIC -> Cinematic.toggle();
            default -> transport(a);
        }
    }

    private static void transport(Action a) {
        PlayerController c = PlayerController.I;
        // transport actions act on the engine; skip when not logged in
        if (!c.engine().isLoggedIn()) return;
        switch (a) {
            case PREV -> c.prev();
            case NEXT -> c.next();
            case PAUSE -> c.togglePause();
            case VOL_UP -> { c.changeVolume(VOLUME_STEP); poke(); }
            case VOL_DOWN -> { c.changeVolume(-VOLUME_STEP); poke(); }
            default -> { /* menu actions handled in perform(); cannot reach here */ }
        }
    }

    /** Shows the volume HUD, only when no Screen is open. */
    private static void poke() {
        // Volume keys pressed inside a screen change the volume without showing the overlay.
        if (Game.screen() == null) VolumeRenderer.poke();
    }

    /** Rebind an action; clears an identical key already used by another action. */
    public static void setKey(Action a, int code) {
        KeyMapping km = MAPPINGS[a.ordinal()];
        if (km == null) return;
        // An UNBOUND code takes the UNKNOWN key and skips the duplicate scan.
        InputConstants.Key key = code == UNBOUND ? InputConstants.UNKNOWN : Keys.key(code);
        if (code != UNBOUND) {
            for (Action other : Action.values()) {
                KeyMapping o = MAPPINGS[other.ordinal()];
                if (other != a && o != null && !o.isUnbound()
                        && o.saveString().equals(key.getName())) {
                    o.setKey(InputConstants.UNKNOWN); // free the duplicate
                }
            }
        }
        km.setKey(key);
        // The lookup is rebuilt once, after both the freed duplicates and the new key are set.
        KeyMapping.resetMapping();
        save();
    }

    /** Resets every action's binding to its default and saves the options. */
    public static void resetAll() {
        for (Action a : Action.values()) {
            KeyMapping km = MAPPINGS[a.ordinal()];
            if (km != null) km.setKey(km.getDefaultKey());
        }
        KeyMapping.resetMapping();
        save();
    }

    /** Writes the game options (including the key bindings) to disk now. */
    private static void save() {
        Minecraft mc = Minecraft.getInstance();
        // Null checks let this be called before the client or its options exist.
        if (mc != null && mc.options != null) mc.options.save();
    }

    public static void reset(Action a) {
        KeyMapping km = MAPPINGS[a.ordinal()];
        if (km == null) return;
        // Goes through setKey, so restoring a default also unbinds another action using that key.
        // UNKNOWN's value is -1, which equals UNBOUND.
        setKey(a, km.getDefaultKey().getValue());
    }

    /** Current key name for display (or {@code keys.unbound}). */
    public static String keyName(Action a) {
        KeyMapping km = MAPPINGS[a.ordinal()];
        // A missing mapping, before create(), is shown the same as an unbound one.
        return km == null || km.isUnbound() ? T.get("keys.unbound")
                : km.getTranslatedKeyMessage().getString();
    }

    public static boolean isDefault(Action a) {
        KeyMapping km = MAPPINGS[a.ordinal()];
        return km != null && km.isDefault();
    }
}
