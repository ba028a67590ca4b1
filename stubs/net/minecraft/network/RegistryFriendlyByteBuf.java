// Stand-in for Minecraft 26.1's RegistryFriendlyByteBuf: a growable byte buffer with a read index.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] data;
    private int read;

    public RegistryFriendlyByteBuf() {}

    public RegistryFriendlyByteBuf(byte[] data) { this.data = data; }

    public void writeBytes(byte[] b) { out.write(b, 0, b.length); }

    public int readableBytes() { return data == null ? 0 : data.length - read; }

    public void readBytes(byte[] b) {
        System.arraycopy(data, read, b, 0, b.length);
        read += b.length;
    }

    /** What was written, for the stand-in connection. */
    public byte[] written() { return out.toByteArray(); }
}
