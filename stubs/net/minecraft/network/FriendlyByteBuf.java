// Stand-in for net.minecraft.network.FriendlyByteBuf (Minecraft 1.21.1): Minecraft's packet encodings (VarInt, UTF with limits, UUID ...) over a growable big-endian byte buffer (netty's ByteBuf is not a dependency here).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private byte[] data = new byte[64];
    private int readerIndex, writerIndex;

    /** host constructor: an empty buffer. */
    public FriendlyByteBuf() {}

    public int readableBytes() { return writerIndex - readerIndex; }
    public int readerIndex() { return readerIndex; }
    public int writerIndex() { return writerIndex; }
    /** host: the written bytes not yet read. */
    public byte[] readableArray() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    private void ensure(int n) { if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n)); }
    private void need(int n) {
        if (readerIndex + n > writerIndex) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + ")");
    }

    public FriendlyByteBuf writeByte(int v) { ensure(1); data[writerIndex++] = (byte) v; return this; }
    public byte readByte() { need(1); return data[readerIndex++]; }
    public FriendlyByteBuf writeBytes(byte[] bytes) { ensure(bytes.length); System.arraycopy(bytes, 0, data, writerIndex, bytes.length); writerIndex += bytes.length; return this; }
    /**
     * Returns a byte array, whereas the readBytes(int) that Minecraft's buffer inherits from netty
     * returns a new ByteBuf.
     */
    public byte[] readBytes(int n) { need(n); byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + n); readerIndex += n; return out; }
    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public FriendlyByteBuf writeShort(int v) { return writeByte(v >> 8).writeByte(v); }
    public short readShort() { return (short) ((readByte() & 0xff) << 8 | readByte() & 0xff); }
    public FriendlyByteBuf writeInt(int v) { return writeShort(v >> 16).writeShort(v); }
    public int readInt() { return (readShort() & 0xffff) << 16 | readShort() & 0xffff; }
    public FriendlyByteBuf writeLong(long v) { return writeInt((int) (v >> 32)).writeInt((int) v); }
    public long readLong() { return (long) readInt() << 32 | readInt() & 0xffffffffL; }
    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToRawLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return writeByte(v);
    }
    public int readVarInt() {
        int value = 0, shift = 0; byte b;
        do {
            b = readByte(); value |= (b & 0x7F) << shift; shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // Oversized strings throw IllegalStateException here; Minecraft throws netty's
        // EncoderException when writing and DecoderException when reading, and also when fewer
        // bytes remain than the length prefix, where this buffer throws IndexOutOfBoundsException.
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (bytes.length > maxBytes) throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
        return writeVarInt(bytes.length).writeBytes(bytes);
    }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) {
        int maxBytes = maxLength * 3, n = readVarInt();
        if (n > maxBytes) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxBytes + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = new String(readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public FriendlyByteBuf writeUUID(UUID id) { return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH)); }
    public FriendlyByteBuf writeVarIntArray(int[] array) { writeVarInt(array.length); for (int v : array) writeVarInt(v); return this; }
    public int[] readVarIntArray() { return readVarIntArray(readableBytes()); }
    public int[] readVarIntArray(int maxLength) {
        int n = readVarInt();
        if (n > maxLength) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than allowed " + maxLength);
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = readVarInt();
        return out;
    }
}
