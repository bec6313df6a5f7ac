// Stand-in for net.minecraft.world.level.material.Fluids (Minecraft 1.21.1): empty and water.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(true);
    public static final Fluid WATER = new Fluid(false);
    private Fluids() {}
}
