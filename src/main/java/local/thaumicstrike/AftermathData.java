/*
 * Stores ritual aftermath scars for a level in world saved data so they survive restarts. Each
 * Record derives a square height grid and material weights from its preset. It also tracks erased
 * grid cells, logs the block changes it made with before and after states, and keeps capture and
 * undo progress. The store indexes records by 256-block region for nearby lookups, keeps the ids
 * of records still capturing or undoing, and maps changed block positions to the one record
 * allowed to revert them. load and save mirror each other under format version 1.
 */
package local.thaumicstrike;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import local.thaumicstrike.api.RitualPreset;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class AftermathData extends SavedData {
    /**
     * One scar. The preset-derived fields are fixed at construction. The grid, the change log and
     * the progress counters change while the scar is captured or undone.
     */
    public static final class Record {
        public final UUID id; public final Vec3 origin; public final RitualPreset preset;
        public final long seed; public final long born; public final List<TagKey<Block>> excluded;
        public final String[] materials; public final double[] weights; public final double totalWeight;
        public final double top; public final double density; public final double radius; public final int half;
        public final int width; public final int minX; public final int minZ; public final int[] heights;
        /**
         * Bit i set means grid cell i was erased and has no surface, even after a reload.
         */
        public final BitSet erased = new BitSet();
        /**
         * Keyed by packed block position. Insertion order is kept, and load uses that order to
         * rebuild undoOrder.
         */
        public final LinkedHashMap<Long, Change> changes = new LinkedHashMap<>();
        public final List<Integer> deferred = new ArrayList<>(); public final List<Long> undoDeferred = new ArrayList<>();
        /**
         * revision is not written by save, so it restarts at 0 after a reload. undoOrder is not
         * written either and is rebuilt by load.
         */
        public int cursor; public int undoCursor; public int restored; public int skipped; public int revision;
        public boolean visible = true; public boolean capturing = true; public boolean undoing; public List<Long> undoOrder = List.of();

        public Record(UUID id, Vec3 origin, RitualPreset preset, long seed, long born) {
            this.id = id; this.origin = origin; this.preset = preset; this.seed = seed; this.born = born;
            excluded = new ArrayList<>();
            // Every excludeTags string must parse as a resource location, or construction throws.
            for (JsonElement tag : preset.section("gameplay").getAsJsonArray("excludeTags")) {
                excluded.add(TagKey.create(Registries.BLOCK, ResourceLocation.parse(tag.getAsString())));
            }
            JsonObject aftermath = preset.section("aftermath"); JsonArray mats = aftermath.getAsJsonArray("materials"); JsonArray ws = aftermath.getAsJsonArray("weights");
            materials = new String[mats.size()]; weights = new double[mats.size()]; double sum = 0.0;
            // materials and weights are parallel by index, so weights needs at least as many
            // entries as materials. totalWeight is their plain sum.
            for (int i=0;i<mats.size();i++) { materials[i]=mats.get(i).getAsString(); weights[i]=ws.get(i).getAsDouble(); sum += weights[i]; }
            totalWeight = sum; top = preset.number("beam", "top"); density = preset.number("aftermath", "density");
            // Example: the largest array radius is 63.2, so half is 64 and width is 129. With
            // origin.x 10.5, minX is 10 - 64 = -54. With no arrays the radius falls back to 64.
            radius = preset.arrays().stream().mapToDouble(array -> RitualPreset.n(array, "radius")).max().orElse(64.0); half = (int)Math.ceil(radius);
            // Every cell starts at Integer.MIN_VALUE, meaning no surface.
            width = half * 2 + 1; minX = (int)Math.floor(origin.x) - half; minZ = (int)Math.floor(origin.z) - half; heights = new int[width * width]; Arrays.fill(heights, Integer.MIN_VALUE);
        }
        /**
         * Maps world x,z to a row-major cell, or to -1 outside the grid. Example: width 129, x =
         * minX + 3 and z = minZ + 1 give 1*129 + 3 = 132.
         */
        public int index(int x,int z) { int a=x-minX, b=z-minZ; return a<0||b<0||a>=width||b>=width?-1:b*width+a; }
        /**
         * A removal packet carries an empty height array. Otherwise the heights are cloned, so
         * later erases do not change a packet already built.
         */
        public AftermathPayload packet(ServerLevel l, boolean remove) { return new AftermathPayload(id,l.dimension().location(),origin,seed,born,preset,minX,minZ,width,remove?new int[0]:heights.clone(),remove); }
        /**
         * Returns false for -1 or an already erased cell. Only a real erase clears the height and
         * bumps revision.
         */
        public boolean erase(int cell) { if(cell<0||erased.get(cell))return false; erased.set(cell); heights[cell]=Integer.MIN_VALUE; revision++; return true; }
        public boolean working() { return capturing||undoing; }
    }

    public final LinkedHashMap<UUID,Record> records = new LinkedHashMap<>();
    public final LinkedHashSet<UUID> jobs = new LinkedHashSet<>();
    /**
     * Packed block position mapped to the id of the record whose change there may be reverted.
     */
    public final Map<Long,UUID> owners = new HashMap<>();
    private final Map<Long,Set<UUID>> regions = new HashMap<>();

    /**
     * Weak keys let an unloaded level drop its cached data. clearLoaded empties the cache
     * outright.
     */
    private static final Map<ServerLevel,AftermathData> LOADED = new WeakHashMap<>();
    public static AftermathData loaded(ServerLevel level) { return LOADED.get(level); }
    public static void clearLoaded() { LOADED.clear(); }
    /**
     * The first call for a level loads or creates the stored data under this name. Later calls
     * reuse the cached instance.
     */
    public static AftermathData get(ServerLevel level) { return LOADED.computeIfAbsent(level,key->key.getDataStorage().computeIfAbsent(new SavedData.Factory<>(AftermathData::new,AftermathData::load),"thaumicstrike_aftermath")); }

    public void add(Record r) {
        // The record is indexed only by the region of its origin, not by every region its grid
        // covers.
        records.put(r.id,r); regions.computeIfAbsent(region(r.origin.x,r.origin.z), k->new LinkedHashSet<>()).add(r.id);
        if(r.working()) jobs.add(r.id); setDirty();
    }
    /** Packs the 256-block region coordinates of a position into one key. */
    private static long region(double x,double z) { return ((long)((int)Math.floor(x)>>8)<<32) ^ ((int)Math.floor(z)>>8)&0xffffffffL; }
    /**
     * Scans a 7 by 7 block of regions, three regions (768 blocks) each way, and skips ids no
     * longer present in records.
     */
    public List<Record> near(double x,double z) { List<Record> result=new ArrayList<>(); int rx=(int)Math.floor(x)>>8, rz=(int)Math.floor(z)>>8; for(int a=-3;a<=3;a++)for(int b=-3;b<=3;b++) for(UUID id:regions.getOrDefault(((long)(rx+a)<<32)^((rz+b)&0xffffffffL),Set.of())) { Record r=records.get(id); if(r!=null)result.add(r);} return result; }

    public void release(long pos,UUID owner) {
        // Only the current owner can give up a position. Anyone else's call does nothing.
        if(!owner.equals(owners.get(pos))) return; owners.remove(pos); BlockPos p=BlockPos.of(pos); Record best=null;
        // Ownership passes to the newest record, by largest born, that still has an unrestored
        // change here. On a tie the first one found keeps it. If no such record exists, the
        // position stays unowned.
        for(Record r:near(p.getX(),p.getZ())) { Change c=r.changes.get(pos); if(c!=null&&!c.restored&&(best==null||r.born>best.born)) best=r; }
        if(best!=null) owners.put(pos,best.id);
    }

    public static AftermathData load(CompoundTag tag, HolderLookup.Provider registries) {
        // List type 10 is the NBT compound tag.
        if(tag.getInt("Version")!=1) throw new IllegalArgumentException("Unsupported aftermath saved-data version");
        AftermathData data = new AftermathData();
        for(Tag item:tag.getList("Records",10)) { CompoundTag t=(CompoundTag)item;
            // The Record is rebuilt from the stored preset definition, so its grid size comes from
            // that preset.
            Record r = new Record(t.getUUID("Id"), new Vec3(t.getDouble("X"),t.getDouble("Y"),t.getDouble("Z")), RitualPreset.parse(t.getString("Preset"),t.getString("Definition")), t.getLong("Seed"), t.getLong("Born"));
            // If the preset now yields a different radius, the stored heights no longer fit and
            // loading fails.
            int[] surface=t.getIntArray("Heights"); if(surface.length!=r.heights.length) throw new IllegalArgumentException("Invalid stored aftermath surface"); System.arraycopy(surface,0,r.heights,0,surface.length);
            // Erased cells are forced back to no surface. Bits past the grid are kept but ignored.
            r.erased.or(BitSet.valueOf(t.getLongArray("Erased"))); for(int i=r.erased.nextSetBit(0);i>=0;i=r.erased.nextSetBit(i+1)) if(i<r.heights.length)r.heights[i]=Integer.MIN_VALUE;
            r.visible=t.getBoolean("Visible"); r.capturing=t.getBoolean("Capturing"); r.undoing=t.getBoolean("Undoing"); r.cursor=t.getInt("Cursor"); r.undoCursor=t.getInt("UndoCursor"); r.restored=t.getInt("Restored"); r.skipped=t.getInt("Skipped");
            for(int i:t.getIntArray("Deferred")) r.deferred.add(i); for(long i:t.getLongArray("UndoDeferred")) r.undoDeferred.add(i);
            // For unrestored changes, the newest record owns the position. Equal born values go to
            // the record loaded later. Since r is added only after this loop, previous is always
            // an earlier record.
            for(Tag entry:t.getList("Changes",10)) { CompoundTag c=(CompoundTag)entry; Change change=new Change(NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK),c.getCompound("Before")),NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK),c.getCompound("After"))); change.restored=c.getBoolean("Restored"); long pos=c.getLong("Position"); r.changes.put(pos,change); if(!change.restored){Record previous=data.records.get(data.owners.get(pos)); if(previous==null||previous.born<=r.born)data.owners.put(pos,r.id);} }
            // Resumes an undo over every logged position in the original capture order, including
            // restored ones.
            if(r.undoing)r.undoOrder=new ArrayList<>(r.changes.keySet()); data.add(r);
        } return data;
    }
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { tag.putInt("Version",1); ListTag list=new ListTag();
        for(Record r:records.values()) { CompoundTag t=new CompoundTag(); t.putUUID("Id",r.id); t.putDouble("X",r.origin.x); t.putDouble("Y",r.origin.y); t.putDouble("Z",r.origin.z); t.putString("Preset",r.preset.id()); t.putString("Definition",r.preset.json()); t.putLong("Seed",r.seed); t.putLong("Born",r.born); t.putIntArray("Heights",r.heights); t.putLongArray("Erased",r.erased.toLongArray()); t.putBoolean("Visible",r.visible); t.putBoolean("Capturing",r.capturing); t.putBoolean("Undoing",r.undoing); t.putInt("Cursor",r.cursor); t.putInt("UndoCursor",r.undoCursor); t.putInt("Restored",r.restored); t.putInt("Skipped",r.skipped); t.putIntArray("Deferred",r.deferred); t.putLongArray("UndoDeferred",r.undoDeferred);
            // Changes are written in map order, so a reload keeps the capture order.
            ListTag changes=new ListTag(); for(Map.Entry<Long,Change> e:r.changes.entrySet()) { CompoundTag c=new CompoundTag(); c.putLong("Position",e.getKey()); c.put("Before",NbtUtils.writeBlockState(e.getValue().before)); c.put("After",NbtUtils.writeBlockState(e.getValue().after)); c.putBoolean("Restored",e.getValue().restored); changes.add(c);} t.put("Changes",changes); list.add(t); }
        tag.put("Records",list); return tag; }

    public static final class Change {
        /**
         * restored marks a change that has been reverted. It then no longer counts for ownership.
         */
        public final BlockState before, after; public boolean restored;
        public Change(BlockState before,BlockState after){this.before=before;this.after=after;}
    }
}
