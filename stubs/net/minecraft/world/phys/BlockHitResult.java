// Stand-in for net.minecraft.world.phys.BlockHitResult (Minecraft 1.21.1): a ray hit on a block face, or a miss.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss, inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) { this(true, location, direction, blockPos, inside); }
    private BlockHitResult(boolean hit, Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        super(location); this.miss = !hit; this.direction = direction; this.blockPos = blockPos; this.inside = inside;
    }
    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) { return new BlockHitResult(false, location, direction, pos, false); }

    /**
     * Unlike the real class, this stub has no getDirection or isInside accessor.
     */
    public BlockPos getBlockPos() { return blockPos; }
    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
