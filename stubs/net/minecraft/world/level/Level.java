// Stand-in for net.minecraft.world.level.Level (Minecraft 1.21.1): a dimension's blocks (flat generator + placed blocks), entities, time, border.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    /** host: blocks placed over the flat generator (BlockPos.asLong -> state), and every state ever placed per section (section coords packed by BlockPos.asLong). */
    public final Map<Long, BlockState> placedBlocks;
    public final Map<Long, Set<BlockState>> sectionStates;
    /** host: the entities in this level. */
    protected final List<Entity> entities = new ArrayList<>();
    /** host: the game time (advanced by the level's tick). */
    protected long gameTime;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private DamageSources damageSources;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private float spawnAngle;
    /**
     * Chunks -16 to 15 on both axes count as loaded until setLoadedArea changes them, rather than
     * a chunk source deciding; for example hasChunkAt at x 256 gives false, since 256 >> 4 is 16.
     */
    private int minChunkX = -16, minChunkZ = -16, maxChunkX = 15, maxChunkZ = 15;

    /** host constructor: blockSource (nullable) is a level whose block storage this one shares (a ClientLevel reading its server level's world). */
    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide, Level blockSource) {
        this.dimension = dimension; this.registryAccess = registryAccess; this.isClientSide = isClientSide;
        this.placedBlocks = blockSource != null ? blockSource.placedBlocks : new ConcurrentHashMap<>();
        this.sectionStates = blockSource != null ? blockSource.sectionStates : new ConcurrentHashMap<>();
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public DamageSources damageSources() { if (damageSources == null) damageSources = new DamageSources(registryAccess); return damageSources; }
    @Override public boolean isClientSide() { return isClientSide; }
    public MinecraftServer getServer() { return null; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    @Override public long getGameTime() { return gameTime; }
    public BlockPos getSharedSpawnPos() { return spawnPos; }
    protected void setSpawn(BlockPos pos, float angle) { spawnPos = pos; spawnAngle = angle; }
    /** host: takes over another level's blocks, time, spawn, border and loaded area (a restart of the same world). */
    protected void copyWorldState(Level from) {
        placedBlocks.putAll(from.placedBlocks);
        from.sectionStates.forEach((k, v) -> sectionStates.computeIfAbsent(k, x -> ConcurrentHashMap.newKeySet()).addAll(v));
        gameTime = from.gameTime; setSpawn(from.spawnPos, from.spawnAngle);
        worldBorder.setCenter(from.worldBorder.getCenterX(), from.worldBorder.getCenterZ()); worldBorder.setSize(from.worldBorder.getSize());
        setLoadedArea(from.minChunkX, from.minChunkZ, from.maxChunkX, from.maxChunkZ);
    }
    public abstract List<? extends Player> players();

    /**
     * Every dimension gets the overworld range, -64 up to 320, while the game's nether and end
     * span 0 to 256.
     */
    @Override public int getMinBuildHeight() { return -64; }
    @Override public int getHeight() { return 384; }

    /** host: the chunks (inclusive chunk coordinates) that count as loaded for hasChunk/hasChunkAt. */
    public void setLoadedArea(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        this.minChunkX = minChunkX; this.minChunkZ = minChunkZ; this.maxChunkX = maxChunkX; this.maxChunkZ = maxChunkZ;
    }
    public boolean hasChunk(int x, int z) { return x >= minChunkX && x <= maxChunkX && z >= minChunkZ && z <= maxChunkZ; }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /**
     * Makes a chunk for any coordinates, even ones hasChunk reports as not loaded.
     */
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }

    @Override public BlockState getBlockState(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos); }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        // Only flag 64 reaches the chunk; neighbour updates and client notification that the game
        // drives from the other flag bits do not happen.
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, (flags & 64) != 0) != null;
    }
    /** Replaces a non-air block by its fluid (or air); the stand-in spawns no drops. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        return !state.isAir() && setBlock(pos, getFluidState(pos).createLegacyBlock(), 3);
    }

    public boolean addFreshEntity(Entity entity) { if (entities.contains(entity)) return false; entities.add(entity); return true; }
    /**
     * Spectators are included here, whereas the game's two-argument form filters them out.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
}
