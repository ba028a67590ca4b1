package dev.musicplayer.compat;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;

/** A key press as screens receive it. */
public record KeyInput(KeyEvent event) {
    /** The GLFW key code. */
    public int key() { return event.key(); }

    public boolean matches(KeyMapping mapping) { return mapping.matches(event); }
}
