// Stand-in for net.minecraft.world.level.BlockGetter (Minecraft 1.21.1): block reads and the ray trace over them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);
    FluidState getFluidState(BlockPos pos);

    /** Walks the voxels along from..to and returns the nearest hit on a block (or fluid) shape that the context selects. */
    default BlockHitResult clip(ClipContext c) {
        Vec3 from = c.getFrom(), to = c.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        Direction missFace = Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz) ? (dy < 0 ? Direction.UP : Direction.DOWN)
                : Math.abs(dx) >= Math.abs(dz) ? (dx < 0 ? Direction.EAST : Direction.WEST) : (dz < 0 ? Direction.SOUTH : Direction.NORTH);
        if (from.equals(to)) return BlockHitResult.miss(to, missFace, BlockPos.containing(to));
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : ((sx > 0 ? x + 1 : x) - from.x) / dx, ty = sy == 0 ? Double.MAX_VALUE : ((sy > 0 ? y + 1 : y) - from.y) / dy,
                tz = sz == 0 ? Double.MAX_VALUE : ((sz > 0 ? z + 1 : z) - from.z) / dz;
        double ux = sx == 0 ? Double.MAX_VALUE : sx / dx, uy = sy == 0 ? Double.MAX_VALUE : sy / dy, uz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            FluidState fluid = getFluidState(pos);
            BlockHitResult block = c.getBlockShape(state, this, pos).clip(from, to, pos);
            BlockHitResult liquid = c.getFluidShape(fluid, this, pos).clip(from, to, pos);
            if (block != null || liquid != null) {
                if (block == null) return liquid;
                if (liquid == null) return block;
                return from.distanceToSqr(block.getLocation()) <= from.distanceToSqr(liquid.getLocation()) ? block : liquid;
            }
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1) return BlockHitResult.miss(to, missFace, BlockPos.containing(to));
            if (t == tx) { x += sx; tx += ux; } else if (t == ty) { y += sy; ty += uy; } else { z += sz; tz += uz; }
        }
    }
}
