/*
 * Runs the server side of strike aftermaths, working each record through time-sliced jobs. A job
 * first captures scorched ground in a spiral around the origin and later, on undo, restores the
 * journaled blocks. Capture and restore share the per-level AftermathData, its owner map and each
 * record's change journal. Each block edit goes through setBlock, so blockChanged can tell a
 * record's own writes from outside edits that erase its surface cells. Every twentieth game tick,
 * sync sends records to nearby players whose cached revision differs, and sends removal packets
 * for records that left range.
 */
package local.thaumicstrike;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import local.thaumicstrike.api.AftermathEvents;
import local.thaumicstrike.api.StrikeEvents;
import local.thaumicstrike.api.ThaumicStrikeAPI;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AftermathServer {
    /**
     * Id of the record whose write is in progress; blockChanged ignores that record so its own
     * edits don't erase its cells.
     */
    private static UUID writingRecord;

    /**
     * The previous id is restored in finally rather than reset to null, so a nested write from
     * inside level.setBlock keeps the outer marker, even if setBlock throws.
     */
    private static boolean setBlock(ServerLevel level, BlockPos pos, BlockState state, AftermathData.Record record) {
        var previous = writingRecord;
        writingRecord = record.id;
        try { return level.setBlock(pos, state, 3); } finally { writingRecord = previous; }
    }
    /**
     * An edit erases a cell in each nearby visible record other than the one writing, when
     * touchesSurface matches it against the stored height. Cells holding Integer.MIN_VALUE were
     * never measured and are skipped. Data is marked dirty only when erase reports a change.
     */
    public static void blockChanged(ServerLevel level, BlockPos pos, BlockState old, BlockState next) {
        if (old == null || old.equals(next)) return;
        var data = AftermathData.loaded(level);
        if (data == null || data.records.isEmpty()) return;
        for (var r : data.near(pos.getX(), pos.getZ())) {
            if (!r.visible || r.id.equals(writingRecord)) continue;
            var cell = r.index(pos.getX(), pos.getZ());
            if (cell >= 0 && r.heights[cell] != Integer.MIN_VALUE && AftermathMath.touchesSurface(r.heights[cell], pos.getY(), !next.getCollisionShape(level, pos).isEmpty()) && r.erase(cell)) data.setDirty();
        }
    }
    /**
     * Per player, maps record id to the revision last sent, so sync resends only records whose
     * revision has moved.
     */
    private static final Map<UUID, Map<UUID, Integer>> AUDIENCE = new HashMap<>();
    /**
     * Last dimension each player was synced in; a change wipes that player's audience.
     */
    private static final Map<UUID, ResourceLocation> PLAYER_DIMENSIONS = new HashMap<>();
    public static void playerLeft(UUID id) { AUDIENCE.remove(id); PLAYER_DIMENSIONS.remove(id); }

    /** Drops the per-player audience caches and the loaded aftermath data. */
    public static void clearRuntime() {
        AUDIENCE.clear();
        PLAYER_DIMENSIONS.clear();
        AftermathData.clearLoaded();
    }

    /**
     * Repeated strike ids are ignored. The record's birth time is the current game time, which
     * later decides ownership between overlapping records.
     */
    public static void create(StrikeEvents.Context ctx) {
        if (!ctx.preset().aftermathEnabled()) return;
        var data = AftermathData.get(ctx.level());
        if (data.records.containsKey(ctx.id())) return;
        var r = new AftermathData.Record(ctx.id(), ctx.origin(), ctx.preset(), ctx.seed(), ctx.level().getGameTime()); data.add(r);
        AftermathEvents.post(new AftermathEvents.Event(AftermathEvents.Kind.CREATED, ctx.level(), r.id, false));
    }
    /**
     * Hides the record and stops capture but keeps its change journal for undo. The job stays
     * queued while an undo runs. Players who had the record get a removal packet.
     */
    public static boolean clear(ServerLevel level, UUID id) {
        var data = AftermathData.get(level); var r = data.records.get(id); if (r == null) return false;
        r.visible = false; r.capturing = false; r.deferred.clear(); r.revision++;
        if (!r.undoing) data.jobs.remove(id); data.setDirty(); removeFromAudience(level, r);
        AftermathEvents.post(new AftermathEvents.Event(AftermathEvents.Kind.CLEARED, level, id, false)); return true;
    }
    public static boolean undo(ServerLevel level, UUID id) {
        var data = AftermathData.get(level); var r = data.records.get(id); if (r == null) return false;
        // clear runs before undoing is set, so it drops the job first and the id is then re-queued
        // as an undo job. The undo order is a snapshot of the journal keys taken now.
        clear(level, id); r.undoing = true; r.undoCursor = 0; r.skipped = 0; r.restored = 0; r.undoDeferred.clear();
        r.undoOrder = new ArrayList<>(r.changes.keySet()); data.jobs.add(id); data.setDirty(); return true;
    }
    public static void cancelCapture(ServerLevel level, UUID id) { var r = AftermathData.get(level).records.get(id); if (r != null) { r.capturing = false; r.deferred.clear(); AftermathData.get(level).setDirty(); } }
    private static void removeFromAudience(ServerLevel level, AftermathData.Record r) {
        for (var player : level.players()) {
            var seen = AUDIENCE.get(player.getUUID());
            if (seen != null && seen.remove(r.id) != null && player.connection.hasChannel(AftermathPayload.TYPE)) PacketDistributor.sendToPlayer(player, r.packet(level, true));
        }
    }

    private static StrikeEvents.Context context(ServerLevel level, AftermathData.Record r) { return new StrikeEvents.Context(r.id, level, r.origin, r.preset, r.seed, r.preset.duration()); }

    /**
     * Gates every aftermath edit. Overworld spawn protection is a square: with radius 16 and spawn
     * at 0,0, position 10,-16 has max(|dx|,|dz|) = 16 and is refused.
     */
    private static boolean allowed(ServerLevel level, AftermathData.Record r, BlockPos pos) {
        if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) return false;
        int spawn = level.getServer().getSpawnProtectionRadius(); BlockPos start = level.getSharedSpawnPos();
        if (level.dimension() == Level.OVERWORLD && spawn > 0 && Math.max(Math.abs(pos.getX()-start.getX()),Math.abs(pos.getZ()-start.getZ()))<=spawn) return false;
        var state = level.getBlockState(pos);
        boolean exclude = false; for (var tag : r.excluded) if (state.is(tag)) { exclude = true; break; }
        return ProtectionRules.block(state.isAir(), state.getDestroySpeed(level,pos), state.hasBlockEntity(), true, exclude) && state.getFluidState().isEmpty() && ThaumicStrikeAPI.mayBreak(context(level,r), pos);
    }

    /**
     * Weighted pick: the column hash times totalWeight gives a roll, and weights are subtracted
     * until it goes negative. With weights [3,1] and a hash of 0.8, the roll of 3.2 falls to 0.2
     * and then -0.8, choosing index 1. Otherwise the last material is used.
     */
    private static BlockState material(AftermathData.Record r, int x, int z) {
        double roll = AftermathMath.hash(r.seed + 77L, x, z) * r.totalWeight; int selected = r.materials.length - 1;
        for (int i = 0; i < r.weights.length; i++) { roll -= r.weights[i]; if (roll < 0) { selected = i; break; } }
        // The exception reaches tick, which stops the job.
        var key = ResourceLocation.parse(r.materials[selected]); if (!BuiltInRegistries.BLOCK.containsKey(key)) throw new IllegalArgumentException("Unknown aftermath material: " + key);
        return BuiltInRegistries.BLOCK.get(key).defaultBlockState();
    }

    /**
     * Handles spiral step index. It returns false only when the column's chunk is unloaded, so
     * tick defers it, and true for every skip or success.
     */
    private static boolean capture(ServerLevel level, AftermathData data, AftermathData.Record r, int index) {
        var offset = AftermathMath.spiral(index); int x = (int) Math.floor(r.origin.x) + offset[0], z = (int) Math.floor(r.origin.z) + offset[1];
        // Cells off the grid, already erased, or whose centre lies beyond the radius need no work.
        int cell = r.index(x,z); if (cell < 0 || r.erased.get(cell) || Math.hypot(x + .5 - r.origin.x, z + .5 - r.origin.z) > r.radius) return true;
        var probe = BlockPos.containing(x, r.origin.y, z); if (!level.hasChunkAt(probe)) return false;
        var from = new Vec3(x + 0.5, Math.min(level.getMaxBuildHeight() - 0.01, r.origin.y + r.top), z + 0.5);
        var hit = level.clip(GameplayEngine.groundRay(from, new Vec3(from.x, level.getMinBuildHeight(), from.z)));
        if (hit.getType() == HitResult.Type.MISS) return true;
        var pos = hit.getBlockPos(); var before = level.getBlockState(pos); if (!before.getFluidState().isEmpty() || before.isAir()) return true;
        // Height is stored in 1/256 block units: a hit at y 64.5 gives 16512. Bumping revision
        // makes sync resend the record.
        r.heights[cell] = (int) Math.round(hit.getLocation().y * 256); r.revision++;
        if (!r.preset.physicalAftermath() || !AftermathMath.scorch(r.seed, offset[0], offset[1], r.radius, r.density) || !before.isCollisionShapeFullBlock(level,pos) || !allowed(level,r,pos)) return true;
        // A block owned by a record born later stays with that record.
        UUID owner = data.owners.get(pos.asLong()); var old = owner == null ? null : data.records.get(owner); if (old != null && old.born > r.born) return true;
        var event = new AftermathEvents.Event(AftermathEvents.Kind.BEFORE_BLOCKS, level, r.id, false); event.blocks.add(pos); AftermathEvents.post(event);
        // Listeners may cancel, drop the position or stop the capture, and the world may have
        // changed, so state and permission are checked again.
        if (event.canceled() || !event.blocks.contains(pos) || !r.capturing || !level.getBlockState(pos).equals(before) || !allowed(level,r,pos)) return true;
        var after = material(r,x,z); if (after.hasBlockEntity() || !after.isCollisionShapeFullBlock(level,pos) || !after.getFluidState().isEmpty()) return true;
        // putIfAbsent keeps the first journaled before-state for the position, and ownership moves
        // to this record.
        var change = new AftermathData.Change(before, after); r.changes.putIfAbsent(pos.asLong(), change); data.owners.put(pos.asLong(), r.id); data.setDirty();
        // A failed write unlinks the journal entry and releases ownership.
        if (!before.equals(after) && !setBlock(level,pos,after,r)) { r.changes.remove(pos.asLong()); data.release(pos.asLong(), r.id); return true; }
        var done = new AftermathEvents.Event(AftermathEvents.Kind.AFTER_BLOCKS, level, r.id, false); done.blocks.add(pos); AftermathEvents.post(done); return true;
    }
    /**
     * Undoes one journal entry and returns false only for an unloaded chunk. canUndo weighs
     * whether the block still matches after, whether another record took ownership, and whether
     * editing is allowed. Refusals count as skipped.
     */
    private static boolean restore(ServerLevel level, AftermathData data, AftermathData.Record r, long key) {
        var c = r.changes.get(key); if (c == null || c.restored) return true;
        var pos = BlockPos.of(key); if (!level.hasChunkAt(pos)) return false;
        if (!AftermathMath.canUndo(level.getBlockState(pos).equals(c.after), !r.id.equals(data.owners.get(key)), allowed(level,r,pos))) { r.skipped++; return true; }
        var e = new AftermathEvents.Event(AftermathEvents.Kind.BEFORE_BLOCKS, level, r.id, true); e.blocks.add(pos); AftermathEvents.post(e);
        if (e.canceled() || !e.blocks.contains(pos) || !level.getBlockState(pos).equals(c.after) || !r.id.equals(data.owners.get(key)) || !allowed(level,r,pos)) { r.skipped++; return true; }
        if (!c.before.equals(c.after) && !setBlock(level,pos,c.before,r)) { r.skipped++; return true; }
        // Releasing the position lets other records claim it.
        c.restored = true; r.restored++; data.release(key, r.id); var done = new AftermathEvents.Event(AftermathEvents.Kind.AFTER_BLOCKS, level, r.id, true); done.blocks.add(pos); AftermathEvents.post(done); return true;
    }

    /**
     * Each level tick spends at most 256 steps and about 2 ms across all queued jobs, and the
     * preset's budget and millis bound each job further. Within a job the order is fresh capture
     * cells, capture retries, undo entries, then undo retries.
     */
    public static void tick(ServerLevel level) {
        var data = AftermathData.get(level); long deadline = System.nanoTime() + 2_000_000L; int remaining = 256;
        for (var id : List.copyOf(data.jobs)) {
            var r = data.records.get(id); if (r == null) { data.jobs.remove(id); continue; }
            int budget = Math.min(remaining, (int) r.preset.number("aftermath","budget")), used = 0; long end = Math.min(deadline, System.nanoTime() + (long) (r.preset.number("aftermath","millis") * 1_000_000));
            // Retry counts are snapshotted so each deferred entry is tried at most once per pass,
            // and only on ticks divisible by 40, keeping unloaded chunks from spinning the loop.
            int retries = r.deferred.size(), undoRetries = r.undoDeferred.size();
            try { while (used < budget && System.nanoTime() < end) {
                if (r.capturing && r.cursor < r.width*r.width) { int at = r.cursor++; if (!capture(level,data,r,at)) r.deferred.add(at); }
                else if (r.capturing && !r.deferred.isEmpty() && level.getGameTime() % 40 == 0 && retries-- > 0) { int at = r.deferred.removeFirst(); if (!capture(level,data,r,at)) r.deferred.add(at); }
                else if (r.undoing && r.undoCursor < r.undoOrder.size()) { long at = r.undoOrder.get(r.undoCursor++); if (!restore(level,data,r,at)) r.undoDeferred.add(at); }
                else if (r.undoing && !r.undoDeferred.isEmpty() && level.getGameTime() % 40 == 0 && undoRetries-- > 0) { long at = r.undoDeferred.removeFirst(); if (!restore(level,data,r,at)) r.undoDeferred.add(at); }
                else break; used++; } } catch (RuntimeException ex) { r.capturing = false; r.undoing = false; data.setDirty(); LogUtils.getLogger().error("Aftermath {} job stopped; applied journal retained", id, ex); }
            // Capture ends once all width×width spiral steps are visited and nothing is deferred.
            if (r.capturing && r.cursor >= r.width*r.width && r.deferred.isEmpty()) r.capturing = false;
            if (r.undoing && r.undoCursor >= r.undoOrder.size() && r.undoDeferred.isEmpty()) { r.undoing = false;
                var e = new AftermathEvents.Event(AftermathEvents.Kind.UNDO_FINISHED, level, id, true); e.restored = r.restored; e.skipped = r.skipped; AftermathEvents.post(e); }
            // The job is re-added only while the record still works. The outer loop stops once the
            // shared step count or the deadline is used up.
            if (used > 0) data.setDirty(); data.jobs.remove(id); if (r.working()) data.jobs.add(id); remaining -= used; if (remaining <= 0 || System.nanoTime() >= deadline) break;
        }
        if (level.getGameTime() % 20 == 0) sync(level, data);
    }
    /**
     * A player must have the payload channel. Records within range plus radius are sent when their
     * revision differs from the cached one. Cached records no longer present get a removal packet,
     * or are only forgotten if the record is gone.
     */
    private static void sync(ServerLevel level, AftermathData data) {
        for (var player : level.players()) {
            if (!player.connection.hasChannel(AftermathPayload.TYPE)) continue; var pid = player.getUUID(); var dim = level.dimension().location();
            // put returns the previous dimension, so a player's first sync also starts from an
            // empty audience.
            if (!dim.equals(PLAYER_DIMENSIONS.put(pid, dim))) AUDIENCE.remove(pid);
            var seen = AUDIENCE.computeIfAbsent(pid, ignored -> new HashMap<>()); var present = new HashSet<UUID>();
            for (var r : data.near(player.getX(), player.getZ())) {
                if (!r.visible || player.position().distanceToSqr(r.origin) >= Math.pow(r.preset.number("aftermath","range") + r.radius, 2)) continue;
                present.add(r.id); if (!Objects.equals(seen.get(r.id), r.revision)) { PacketDistributor.sendToPlayer(player, r.packet(level,false)); seen.put(r.id, r.revision); }
            }
            for (var id : List.copyOf(seen.keySet())) if (!present.contains(id)) { var r = data.records.get(id); if (r != null) PacketDistributor.sendToPlayer(player, r.packet(level,true)); seen.remove(id); }
        }
    }
    private AftermathServer() {}
}
