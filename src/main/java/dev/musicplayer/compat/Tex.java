package dev.musicplayer.compat;

import net.minecraft.resources.Identifier;

/** A texture registered with the game's texture manager. */
public record Tex(Identifier id) {}
