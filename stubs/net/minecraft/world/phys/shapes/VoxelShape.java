// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (Minecraft 1.21.1): a block shape as boxes in block-local space.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;
    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }

    /** The nearest hit of the segment from..to on this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        // A zero-length segment inside a box hits here; the real clip returns null for it.
        Vec3 best = null; AABB bestBox = null;
        for (AABB local : boxes) {
            AABB box = local.move(pos);
            var hit = box.clip(from, to);
            if (hit.isPresent() && (best == null || from.distanceToSqr(hit.get()) < from.distanceToSqr(best))) { best = hit.get(); bestBox = box; }
        }
        if (best == null) return null;
        if (bestBox.contains(from) && from.equals(best)) return new BlockHitResult(best, face(to.subtract(from).reverse()), pos, true);
        return new BlockHitResult(best, face(bestBox, best), pos, false);
    }
    private static Direction face(AABB b, Vec3 p) {
        double[] d = {p.y - b.minY, b.maxY - p.y, p.z - b.minZ, b.maxZ - p.z, p.x - b.minX, b.maxX - p.x};
        // Nearest face to the hit point, with ties going to the earlier Direction, rather than the
        // face the ray crossed.
        int best = 0; for (int i = 1; i < 6; i++) if (Math.abs(d[i]) < Math.abs(d[best])) best = i;
        return Direction.values()[best];
    }
    private static Direction face(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ay >= ax && ay >= az) return v.y < 0 ? Direction.DOWN : Direction.UP;
        if (ax >= az) return v.x < 0 ? Direction.WEST : Direction.EAST;
        return v.z < 0 ? Direction.NORTH : Direction.SOUTH;
    }
}
