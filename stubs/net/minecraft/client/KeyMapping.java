// Stand-in for Minecraft 26.1's KeyMapping: a named binding that counts clicks of its key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private int clickCount;

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public String getName() { return name; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }

    public boolean isDefault() { return key.equals(defaultKey); }

    public String saveString() { return key.getName(); }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    public boolean matches(KeyEvent event) { return !isUnbound() && event.key() == key.getValue(); }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The game's key lookup is rebuilt from the current keys on every click here, so nothing is cached. */
    public static void resetMapping() {}

    /** A key press in the world: every mapping bound to it counts a click. */
    public static void click(int keyCode) {
        synchronized (ALL) {
            for (KeyMapping m : ALL) if (!m.isUnbound() && m.key.getValue() == keyCode) m.clickCount++;
        }
    }
}
