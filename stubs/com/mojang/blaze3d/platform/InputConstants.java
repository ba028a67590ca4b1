// Stand-in for Minecraft 26.1's InputConstants: keyboard keys by GLFW code and by name
// ("key.keyboard.left.bracket"); the stand-in game's typed `key` command names them the GLFW way.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    private static final Map<Integer, String> GLFW_NAMES = new HashMap<>();
    private static final Map<Integer, Key> BY_CODE = new HashMap<>();
    private static final Map<String, Key> BY_NAME = new HashMap<>();

    static {
        for (char c = 'A'; c <= 'Z'; c++) GLFW_NAMES.put((int) c, String.valueOf(c));
        for (char c = '0'; c <= '9'; c++) GLFW_NAMES.put((int) c, String.valueOf(c));
        for (int i = 1; i <= 12; i++) GLFW_NAMES.put(289 + i, "F" + i);
        Object[] named = {32, "SPACE", 39, "APOSTROPHE", 44, "COMMA", 45, "MINUS", 46, "PERIOD", 47, "SLASH",
                59, "SEMICOLON", 61, "EQUAL", 91, "LEFT_BRACKET", 92, "BACKSLASH", 93, "RIGHT_BRACKET",
                96, "GRAVE_ACCENT", 256, "ESCAPE", 257, "ENTER", 258, "TAB", 259, "BACKSPACE", 260, "INSERT",
                261, "DELETE", 262, "RIGHT", 263, "LEFT", 264, "DOWN", 265, "UP", 268, "HOME", 269, "END",
                335, "KP_ENTER", 340, "LEFT_SHIFT", 341, "LEFT_CONTROL", 342, "LEFT_ALT"};
        for (int i = 0; i < named.length; i += 2) GLFW_NAMES.put((Integer) named[i], (String) named[i + 1]);
    }

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {}

    /**
     * Only keyboard keys exist here. Minecraft's Type also has SCANCODE and MOUSE, so mouse
     * buttons cannot be bound in this stub.
     */
    public enum Type {
        KEYSYM;

        public Key getOrCreate(int code) {
            synchronized (BY_CODE) {
                return BY_CODE.computeIfAbsent(code, c -> {
                    String glfw = GLFW_NAMES.getOrDefault(c, c < 0 ? "UNKNOWN" : "KEY_" + c);
                    Key k = new Key(c, "key.keyboard." + glfw.toLowerCase().replace('_', '.'), glfw);
                    BY_NAME.put(k.getName(), k);
                    return k;
                });
            }
        }
    }

    /** By save name ("key.keyboard.n"); UNKNOWN for a name no key has. */
    public static Key getKey(String name) {
        for (int code : GLFW_NAMES.keySet()) Type.KEYSYM.getOrCreate(code);
        return BY_NAME.getOrDefault(name, UNKNOWN);
    }

    /** The GLFW code of a GLFW key name such as N or LEFT_BRACKET, or -1. */
    public static int codeOf(String glfwName) {
        for (Map.Entry<Integer, String> e : GLFW_NAMES.entrySet()) if (e.getValue().equalsIgnoreCase(glfwName)) return e.getKey();
        return -1;
    }

    public static final class Key {
        private final int value;
        private final String name, glfw;

        private Key(int value, String name, String glfw) {
            this.value = value;
            this.name = name;
            this.glfw = glfw;
        }

        public int getValue() { return value; }

        public String getName() { return name; }

        /** One printable character shows as itself, other keys by their GLFW name in words. */
        public Component getDisplayName() {
            // The name is built only from the GLFW name, whereas Minecraft takes key names from
            // translations or the keyboard layout.
            if (glfw.length() == 1) return Component.literal(glfw);
            String sym = switch (value) {
                case 39 -> "'"; case 44 -> ","; case 45 -> "-"; case 46 -> "."; case 47 -> "/"; case 59 -> ";";
                case 61 -> "="; case 91 -> "["; case 92 -> "\\"; case 93 -> "]"; case 96 -> "`";
                default -> null;
            };
            if (sym != null) return Component.literal(sym);
            String s = glfw.replace('_', ' ').toLowerCase();
            return Component.literal(Character.toUpperCase(s.charAt(0)) + s.substring(1));
        }
    }
}
