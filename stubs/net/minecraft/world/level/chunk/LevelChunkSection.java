// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection (Minecraft 1.21.1): a 16x16x16 part of a chunk (a view on the level's blocks).
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int bottomY;

    LevelChunkSection(LevelChunk chunk, int bottomY) { this.chunk = chunk; this.bottomY = bottomY; }

    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, bottomY + y, chunk.getPos().getMinBlockZ() + z));
    }
    /** Like the real palette check: false only when no state in this section can match (generated layers plus every state ever placed here). */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (int y = bottomY; y < bottomY + 16; y++) if (predicate.test(LevelChunk.generated(y))) return true;
        for (BlockState s : chunk.placedStates(bottomY >> 4)) if (predicate.test(s)) return true;
        return false;
    }
}
