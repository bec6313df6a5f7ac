/*
 * Yields a crater's blocks lazily: columns cover a square of half-size ceil(radius) around the
 * centre, x fastest then z, each descending from cy for GameplayMath.depth blocks.
 */
package local.thaumicstrike;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.minecraft.core.BlockPos;

/** Deterministic crater order streamed column-by-column without allocating the whole volume. */
public final class CraterPositions implements Iterator<BlockPos> {
    private final int cx, cy, cz, r; private final double radius, depth; private final String shape;
    private int x, z, y, columnDepth; private BlockPos next;
    public CraterPositions(int x, int y, int z, double radius, double depth, String shape) {
        cx = x; cy = y; cz = z; this.radius = radius; this.depth = depth; this.shape = shape;
        r = (int) Math.ceil(radius); this.x = -r; this.z = -r; advance();
    }
    /**
     * y = -1 marks an empty column. At construction both values are 0, so the first column is
     * measured without stepping. A drained or empty column advances x, wrapping to the next z row.
     */
    private void advance() {
        next = null;
        while (z <= r) {
            if (y >= 0 && y < columnDepth) { next = new BlockPos(cx + x, cy - y++, cz + z); return; }
            if (columnDepth != 0 || y == -1) {
                x++;
                if (x > r) { x = -r; z++; }
                if (z > r) return;
            }
            columnDepth = GameplayMath.depth(shape, x, z, radius, depth); y = columnDepth == 0 ? -1 : 0;
        }
    }
    @Override public boolean hasNext() { return next != null; }
    @Override public BlockPos next() {
        if (next == null) throw new NoSuchElementException();
        var result = next; advance(); return result;
    }
}
