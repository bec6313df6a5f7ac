// Stand-in for net.minecraft.world.level.chunk.LevelChunk (Minecraft 1.21.1): a chunk of a level over the flat generator plus the level's placed blocks.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    /** host: how the stand-in's client hears of a changed block (the server's block update packet). */
    @FunctionalInterface public interface SetBlockHook { void afterSetBlockState(LevelChunk chunk, BlockPos pos, BlockState next, boolean isMoving, BlockState returned); }
    /** host: hooks run at every return of setBlockState, with its return value (the previous state, or null when nothing changed). */
    public static final List<SetBlockHook> afterSetBlockState = new CopyOnWriteArrayList<>();

    private final Level level;
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos); this.level = level;
        sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(this, level.getMinBuildHeight() + i * 16);
    }

    public LevelChunkSection[] getSections() { return sections; }
    private static long sectionKey(int x, int sectionY, int z) { return BlockPos.asLong(x, sectionY, z); }
    Set<BlockState> placedStates(int sectionY) { return level.sectionStates.getOrDefault(sectionKey(chunkPos.x, sectionY, chunkPos.z), Set.of()); }

    public Level getLevel() { return level; }

    /** The flat world: bedrock at the bottom, stone, three dirt and grass at y 63, air above. */
    static BlockState generated(int y) {
        return (y == -64 ? Blocks.BEDROCK : y < -64 || y > 63 ? Blocks.AIR : y == 63 ? Blocks.GRASS_BLOCK : y >= 60 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState placed = level.placedBlocks.get(pos.asLong());
        return placed != null ? placed : generated(pos.getY());
    }

    @Override public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = getBlockState(pos), result = null;
        if (old != state) {
            if (state == generated(pos.getY())) level.placedBlocks.remove(pos.asLong());
            else {
                level.placedBlocks.put(pos.asLong(), state);
                level.sectionStates.computeIfAbsent(sectionKey(chunkPos.x, pos.getY() >> 4, chunkPos.z), k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(state);
            }
            result = old;
        }
        for (SetBlockHook hook : afterSetBlockState) hook.afterSetBlockState(this, pos, state, isMoving, result);
        return result;
    }
}
