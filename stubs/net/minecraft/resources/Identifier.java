// Stand-in for Minecraft 26.1's Identifier (namespace:path): only what this mod and the stand-in game use.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier parse(String s) {
        int i = s.indexOf(':');
        return i < 0 ? new Identifier("minecraft", s) : new Identifier(s.substring(0, i), s.substring(i + 1));
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override public String toString() { return namespace + ":" + path; }
}
