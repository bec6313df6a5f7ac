// Stand-in for net.minecraft.nbt.CompoundTag (Minecraft 1.21.1): named NBT values (primitives kept boxed inside, arrays copied in and out).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    static byte id(Object v) {
        if (v instanceof Tag t) return t.getId();
        if (v instanceof Byte) return TAG_BYTE;
        if (v instanceof Short) return TAG_SHORT;
        if (v instanceof Integer) return TAG_INT;
        if (v instanceof Long) return TAG_LONG;
        if (v instanceof Float) return TAG_FLOAT;
        if (v instanceof Double) return TAG_DOUBLE;
        if (v instanceof byte[]) return TAG_BYTE_ARRAY;
        if (v instanceof String) return TAG_STRING;
        if (v instanceof int[]) return TAG_INT_ARRAY;
        if (v instanceof long[]) return TAG_LONG_ARRAY;
        throw new IllegalArgumentException("Not an NBT value: " + v);
    }
    private Number number(String key) { return values.get(key) instanceof Number n ? n : 0; }

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> c.values.put(k, v instanceof Tag t ? t.copy() : v instanceof int[] a ? a.clone() : v instanceof long[] a ? a.clone() : v instanceof byte[] a ? a.clone() : v));
        return c;
    }
    public boolean contains(String key) { return values.containsKey(key); }
    public boolean contains(String key, int type) {
        Object v = values.get(key);
        if (v == null) return false;
        byte id = id(v);
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public Tag put(String key, Tag tag) { Object old = values.put(key, java.util.Objects.requireNonNull(tag)); return old instanceof Tag t ? t : null; }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putDouble(String key, double v) { values.put(key, v); }
    public void putString(String key, String v) { values.put(key, java.util.Objects.requireNonNull(v)); }
    public void putBoolean(String key, boolean v) { values.put(key, (byte) (v ? 1 : 0)); }
    /**
     * Arrays are copied on put and get, unlike Minecraft, whose array tags keep the caller's array
     * and hand that same array out, so edits to it show in the tag.
     */
    public void putIntArray(String key, int[] v) { values.put(key, v.clone()); }
    public void putIntArray(String key, List<Integer> v) { values.put(key, v.stream().mapToInt(Integer::intValue).toArray()); }
    public void putLongArray(String key, long[] v) { values.put(key, v.clone()); }
    public void putLongArray(String key, List<Long> v) { values.put(key, v.stream().mapToLong(Long::longValue).toArray()); }
    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        values.put(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    public byte getByte(String key) { return number(key).byteValue(); }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public int[] getIntArray(String key) { return values.get(key) instanceof int[] a ? a.clone() : new int[0]; }
    public long[] getLongArray(String key) { return values.get(key) instanceof long[] a ? a.clone() : new long[0]; }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(String key, int elementType) {
        return values.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType) ? l : new ListTag();
    }
    public UUID getUUID(String key) {
        if (!(values.get(key) instanceof int[] a) || a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + (values.get(key) instanceof int[] b ? b.length : 0) + ".");
        return new UUID((long) a[0] << 32 | a[1] & 0xffffffffL, (long) a[2] << 32 | a[3] & 0xffffffffL);
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof CompoundTag c) || !c.values.keySet().equals(values.keySet())) return false;
        for (var e : values.entrySet()) if (!java.util.Objects.deepEquals(e.getValue(), c.values.get(e.getKey()))) return false;
        return true;
    }
    /**
     * Only the keys are hashed, whereas Minecraft hashes the whole key-to-tag map.
     */
    @Override public int hashCode() { return values.keySet().hashCode(); }
    /**
     * Values print as plain Java text, where Minecraft prints SNBT with type suffixes such as 1b
     * and 2L, and arrays as [I;1,2].
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        values.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(v instanceof int[] a ? java.util.Arrays.toString(a) : v instanceof long[] a ? java.util.Arrays.toString(a) : v instanceof String s ? '"' + s + '"' : v));
        return b.append('}').toString();
    }
}
