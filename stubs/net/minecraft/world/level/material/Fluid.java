// Stand-in for net.minecraft.world.level.material.Fluid (Minecraft 1.21.1): a fluid type.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState state;
    Fluid(boolean empty) { state = new FluidState(this, empty); }
    public FluidState defaultFluidState() { return state; }
}
