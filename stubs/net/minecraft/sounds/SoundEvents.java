// Stand-in for Minecraft 26.1's SoundEvents: the one sound this mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> UI_BUTTON_CLICK =
            Holder.direct(new SoundEvent(Identifier.parse("ui.button.click")));

    private SoundEvents() {}
}
