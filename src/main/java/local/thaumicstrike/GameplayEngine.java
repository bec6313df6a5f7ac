/*
 * Runs a ritual's gameplay effects on the server, tick by tick: pulsed damage and crater digging
 * under the main beam and each beamed satellite array, then a single blast at the blast time.
 * tick() finds ground points with a downward ray, hurts living entities around them and queues
 * crater positions, while process() drains a per-tick budget of those positions, filters them and
 * breaks the blocks that pass. Damage and block breaking each post a before event that listeners
 * may cancel or change and an after event with the outcome, and every step re-checks that this
 * ritual is still the level's active one. The queue, surface cache, scheduled keys, pulse index
 * and blast flag all persist across ticks; clear() resets only the first three.
 */
package local.thaumicstrike;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import local.thaumicstrike.api.RitualPreset;
import local.thaumicstrike.api.StrikeEvents;
import local.thaumicstrike.api.ThaumicStrikeAPI;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class GameplayEngine {
	/**
	 * Crater origin: x and z are the column, y is the ground block itself (one below the returned
	 * ground point), and shape is passed to GameplayMath.depth.
	 */
	private record Pit(int x, int z, int y, double radius, double depth, String shape) {}
	private record Candidate(Pit pit, BlockPos pos) {}

	private final WorkQueue<Candidate> queue = new WorkQueue<>();
	/**
	 * First ground height seen per x/z column, keyed with y packed as 0; putIfAbsent keeps the
	 * earliest value, so craters dug later are anchored to the original surface and not to an
	 * already dug floor.
	 */
	private final Map<Long, Integer> firstSurface = new HashMap<>();
	/**
	 * Dedupe key x:z:ceil(radius):depth, so a pit with the same centre, rounded radius and depth
	 * is queued only once.
	 */
	private final Set<String> scheduled = new HashSet<>();
	/**
	 * Index of the last damage pulse; starting at -1 makes the first tick due.
	 */
	private int lastDamage = -1;
	private boolean blasted;

	public void clear() { queue.clear(); firstSurface.clear(); scheduled.clear(); }
	public int pending() { return queue.pending(); }

	public void tick(StrikeEvents.Context ctx) {
		RitualPreset p = ctx.preset();
		double t = ctx.seconds();
		JsonObject g = p.section("gameplay");
		if (!p.flag("damage") && !p.flag("terrain")) return;
		// Seconds converted to game ticks at 20 per second, e.g. t = 1.27 gives tick 25.
		int tick = (int) Math.floor(t * 20D);
		int interval = (int) RitualPreset.n(g, "interval");
		// A pulse is due whenever the tick moves into a new interval bucket: with interval 10,
		// ticks 20 to 29 share bucket 2, so the next pulse falls at tick 30.
		boolean due = tick / interval != lastDamage;
		boolean blast = t >= p.time("blast") && !blasted;
		if (due) {
			lastDamage = tick / interval;
			// The main beam acts only in the window from the hit time up to, but not including,
			// the blast time.
			if (t >= p.time("hit") && t < p.time("blast")) {
				Vec3 main = ground(ctx, ctx.origin().x + RitualPreset.v(p.section("beam"), "cloudPosition", 0),
						ctx.origin().z + RitualPreset.v(p.section("beam"), "cloudPosition", 2), RitualPreset.n(p.section("beam"), "top"));
				if (main != null) {
					// The configured damage is scaled by the pulse length in seconds: mainDamage 4
					// with interval 10 deals 4 * 10 / 20 = 2.0 per pulse.
					if (p.flag("damage")) damage(ctx, main, RitualPreset.n(g, "mainRadius"), RitualPreset.n(g, "mainDamage") * interval / 20D, false);
					// Pit radius is mainRadius multiplied by what RitualMath.smooth returns for t
					// between the hit and blast times.
					if (p.flag("terrain")) schedule(ctx, main, RitualPreset.n(g, "mainRadius") * RitualMath.smooth(p.time("hit"), p.time("blast"), t),
							RitualPreset.n(g, "mainDepth"));
				}
			}
			if (t >= p.time("satelliteHit") && t < p.time("blast")) {
				for (JsonObject array : p.arrays()) {
					if (!array.get("beam").getAsBoolean()) continue;
					// c holds the array's x, y, z offsets from the origin; the y offset serves as
					// the height the ground ray starts from.
					double[] c = RitualGeometry.center(p, array, t);
					Vec3 pos = ground(ctx, ctx.origin().x + c[0], ctx.origin().z + c[2], c[1]);
					if (pos == null) continue;
					if (p.flag("damage")) damage(ctx, pos, RitualPreset.n(g, "satelliteRadius"),
							RitualPreset.n(g, "satelliteDamage") * interval / 20D, false);
					if (p.flag("terrain")) schedule(ctx, pos, RitualPreset.n(g, "satellitePitRadius"), RitualPreset.n(g, "satelliteDepth"));
				}
			}
		}
		// The blast runs once, guarded by blasted, and does not wait for a due pulse.
		if (blast) {
			blasted = true;
			Vec3 pos = ground(ctx, ctx.origin().x + RitualPreset.v(p.section("beam"), "cloudPosition", 0),
					ctx.origin().z + RitualPreset.v(p.section("beam"), "cloudPosition", 2), RitualPreset.n(p.section("beam"), "top"));
			if (pos != null) {
				if (p.flag("damage")) damage(ctx, pos, RitualPreset.n(g, "blastRadius"), RitualPreset.n(g, "blastDamage"), true);
				if (p.flag("terrain")) schedule(ctx, pos, RitualPreset.n(g, "blastRadius"), RitualPreset.n(g, "finalDepth"));
			}
		}
		// Terrain work is drained on every tick, not only on pulse ticks, so queued craters keep
		// progressing between pulses.
		if (p.flag("terrain")) process(ctx, (int) RitualPreset.n(g, "budget"));
	}

	/**
	 * Casts a ray from origin.y + top straight down to the minimum build height and returns the
	 * point one block above the block it hits, or null if the chunk is unloaded or nothing is hit.
	 */
	private Vec3 ground(StrikeEvents.Context c, double x, double z, double top) {
		ServerLevel l = c.level();
		BlockPos probe = BlockPos.containing(x, c.origin().y + top, z);
		if (!l.hasChunkAt(probe)) return null;
		long column = BlockPos.asLong(probe.getX(), 0, probe.getZ());
		BlockHitResult hit = l.clip(groundRay(new Vec3(x, c.origin().y + top, z), new Vec3(x, l.getMinBuildHeight(), z)));
		if (hit.getType() == HitResult.Type.MISS) return null;
		// The small offset moves a hit on a top face into the block below it: a hit at y = 64.0
		// gives block 63 and a returned y of 64.
		int gy = (int) Math.floor(hit.getLocation().y - 0.001D);
		firstSurface.putIfAbsent(column, gy);
		return new Vec3(x, gy + 1, z);
	}

	static ClipContext groundRay(Vec3 from, Vec3 to) {
		return new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
	}

	private void damage(StrikeEvents.Context c, Vec3 center, double radius, double amount, boolean falloff) {
		// A non-positive radius or amount does nothing.
		if (radius <= 0 || amount <= 0) return;
		JsonObject g = c.preset().section("gameplay");
		ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.parse(RitualPreset.s(g, "type")));
		var holder = c.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolder(key);
		// If the configured damage type is not registered, magic damage is used instead.
		var source = holder.<DamageSource>map(DamageSource::new).orElseGet(() -> c.level().damageSources().magic());
		// The box query is a cube around the centre; the distance check below trims it to a
		// sphere.
		for (var e : c.level().getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius))) {
			if (!e.isAlive() || e.isSpectator() || e instanceof Player && !g.get("includePlayers").getAsBoolean()) continue;
			String type = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
			var include = g.getAsJsonArray("includeTypes");
			var exclude = g.getAsJsonArray("excludeTypes");
			// A non-empty include list acts as a whitelist, and the exclude list wins over it.
			if (!include.isEmpty() && !include.contains(new JsonPrimitive(type)) || exclude.contains(new JsonPrimitive(type))) continue;
			double distance = e.position().distanceTo(center);
			if (distance > radius) continue;
			var before = new StrikeEvents.Event(StrikeEvents.Kind.BEFORE_DAMAGE, c);
			before.target = e;
			// With falloff, amount 20 at distance 6 inside radius 8 gives 20 * (1 - 6/8) = 5.
			before.damage = (float) (falloff ? GameplayMath.blastDamage(amount, distance, radius) : amount);
			StrikeEvents.post(before);
			// Listeners may cancel or rewrite the damage, and the ritual may end while the event
			// is posted, so each of these is checked before hurting.
			if (before.canceled() || !active(c) || !Float.isFinite(before.damage) || before.damage <= 0) continue;
			boolean applied = e.hurt(source, before.damage);
			var after = new StrikeEvents.Event(StrikeEvents.Kind.AFTER_DAMAGE, c);
			after.target = e;
			after.damage = before.damage;
			after.applied = applied;
			StrikeEvents.post(after);
		}
	}

	private void schedule(StrikeEvents.Context c, Vec3 ground, double radius, double depth) {
		// Radii below half a block and non-positive depths schedule nothing.
		if (radius < 0.5D || depth <= 0) return;
		int x = (int) Math.floor(ground.x);
		int z = (int) Math.floor(ground.z);
		int y = (int) Math.floor(ground.y) - 1;
		int r = (int) Math.ceil(radius);
		String sourceKey = x + ":" + z + ":" + r + ":" + depth;
		if (!scheduled.add(sourceKey)) return;
		Pit pit = new Pit(x, z, y, radius, depth, RitualPreset.s(c.preset().section("gameplay"), "shape"));
		var positions = new CraterPositions(pit.x, pit.y, pit.z, pit.radius, pit.depth, pit.shape);
		// The crater positions are wrapped lazily, so each one is produced only as the queue
		// drains it.
		queue.add(new Iterator<>() {
			public boolean hasNext() { return positions.hasNext(); }
			public Candidate next() { return new Candidate(pit, positions.next()); }
		}, c.seconds() >= c.preset().time("blast"));
	}

	private boolean allowed(StrikeEvents.Context c, BlockPos pos) {
		ServerLevel l = c.level();
		if (!l.hasChunkAt(pos) || !l.getWorldBorder().isWithinBounds(pos) || l.isOutsideBuildHeight(pos)) return false;
		// Spawn protection is a square in the overworld: with radius 16, a block 10 east and 16
		// south of the shared spawn has max(10, 16) = 16 and is refused.
		int spawn = l.getServer().getSpawnProtectionRadius();
		BlockPos shared = l.getSharedSpawnPos();
		if (l.dimension() == Level.OVERWORLD && spawn > 0 && Math.max(Math.abs(pos.getX() - shared.getX()), Math.abs(pos.getZ() - shared.getZ())) <= spawn)
			return false;
		BlockState s = l.getBlockState(pos);
		boolean tagExcluded = false;
		for (JsonElement tag : c.preset().section("gameplay").getAsJsonArray("excludeTags")) {
			if (s.is(TagKey.create(Registries.BLOCK, ResourceLocation.parse(tag.getAsString())))) {
				tagExcluded = true;
				break;
			}
		}
		if (!ProtectionRules.block(s.isAir(), s.getDestroySpeed(l, pos), s.hasBlockEntity(), c.preset().flag("skipBlockEntities"),
				tagExcluded)) return false;
		return ThaumicStrikeAPI.mayBreak(c, pos);
	}

	/**
	 * All positions drained in one call go into a single BEFORE_BLOCKS event, so listeners see the
	 * whole batch at once.
	 */
	private void process(StrikeEvents.Context c, int budget) {
		var before = new StrikeEvents.Event(StrikeEvents.Kind.BEFORE_BLOCKS, c);
		queue.drain(budget, candidate -> {
			BlockPos pos = candidate.pos;
			Pit pit = candidate.pit;
			int depth = GameplayMath.depth(pit.shape, pos.getX() - pit.x, pos.getZ() - pit.z, pit.radius, pit.depth);
			long key = BlockPos.asLong(pos.getX(), 0, pos.getZ());
			Integer top = firstSurface.get(key);
			// A column with no recorded surface is probed now, and top is the ground block below
			// the returned point.
			if (top == null) {
				Vec3 probe = ground(c, pos.getX() + 0.5D, pos.getZ() + 0.5D, c.preset().number("beam", "top"));
				if (probe == null) return;
				top = (int) Math.floor(probe.y) - 1;
			}
			// Re-anchor the candidate to the first surface recorded for its column
			pos = new BlockPos(pos.getX(), top - (pit.y - pos.getY()), pos.getZ());
			// The candidate keeps its height offset from the pit: pit.y 64, pos.y 62 and top 70
			// give y 68, which with depth 3 passes because the allowed range is 68 to 70.
			if (pos.getY() > top || pos.getY() < top - depth + 1 || depth == 0) return;
			if (allowed(c, pos)) before.blocks.add(pos);
		});
		if (before.blocks.isEmpty()) return;
		// Snapshot of the candidates so that positions a listener adds are ignored and only
		// removals take effect.
		Set<BlockPos> original = Set.copyOf(before.blocks);
		StrikeEvents.post(before);
		if (before.canceled() || !active(c)) return;
		var after = new StrikeEvents.Event(StrikeEvents.Kind.AFTER_BLOCKS, c);
		// Each block is re-checked at break time because the world or the ritual may have changed
		// during the event.
		for (BlockPos pos : new LinkedHashSet<>(before.blocks))
			if (active(c) && original.contains(pos) && allowed(c, pos) && c.level().destroyBlock(pos, c.preset().flag("drops")))
				after.blocks.add(pos);
		StrikeEvents.post(after);
	}

	/**
	 * True only while the level's current ritual has this context's id.
	 */
	private static boolean active(StrikeEvents.Context c) { return StrikeServer.current(c.level()).map(x -> x.id().equals(c.id())).orElse(false); }
}
