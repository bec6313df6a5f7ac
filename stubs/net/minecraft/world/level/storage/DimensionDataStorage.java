// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage (Minecraft 1.21.1): a level's saved data by name, over a map of stored tags (the "disk").
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> disk;
    private final HolderLookup.Provider registries;

    /** host constructor: disk maps a data name to its stored tag (kept across a restart). */
    public DimensionDataStorage(Map<String, CompoundTag> disk, HolderLookup.Provider registries) { this.disk = disk; this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && disk.containsKey(name)) { data = factory.deserializer().apply(disk.get(name).copy(), registries); cache.put(name, data); }
        return (T) data;
    }
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) { data = factory.constructor().get(); set(name, data); }
        return data;
    }
    public void set(String name, SavedData data) { cache.put(name, data); }
    /** Writes every dirty data to the disk map. */
    public void save() {
        // This keeps the bare tag, while the real storage writes a file per name, nesting the tag
        // under "data" with a data version.
        cache.forEach((name, data) -> { if (data.isDirty()) { disk.put(name, data.save(new CompoundTag(), registries)); data.setDirty(false); } });
    }
    /** host: the stored tags. */
    public Map<String, CompoundTag> disk() { return disk; }
}
