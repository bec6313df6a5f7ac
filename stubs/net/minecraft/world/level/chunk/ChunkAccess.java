// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (Minecraft 1.21.1): a chunk's position and block access.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    protected ChunkAccess(ChunkPos pos) { chunkPos = pos; }
    public ChunkPos getPos() { return chunkPos; }
    public abstract BlockState getBlockState(BlockPos pos);
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);
}
