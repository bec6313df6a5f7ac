// Stand-in for net.minecraft.network.codec.StreamCodec (Minecraft 1.21.1): encodes and decodes a value on a buffer.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buffer);
    void encode(B buffer, V value);
}
