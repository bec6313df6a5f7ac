// Stand-in for net.minecraft.world.level.border.WorldBorder (Minecraft 1.21.1): a square border around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;
    private double centerX, centerZ, size = MAX_SIZE;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public double getMinX() { return Math.max(centerX - size / 2, -MAX_SIZE / 2); }
    public double getMaxX() { return Math.min(centerX + size / 2, MAX_SIZE / 2); }
    public double getMinZ() { return Math.max(centerZ - size / 2, -MAX_SIZE / 2); }
    public double getMaxZ() { return Math.min(centerZ + size / 2, MAX_SIZE / 2); }
    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
    /**
     * Plain field writes here; the real setCenter and setSize also tell the border's change
     * listeners.
     */
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public void setSize(double size) { this.size = size; }
}
