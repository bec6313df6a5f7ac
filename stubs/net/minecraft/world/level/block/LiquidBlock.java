// Stand-in for net.minecraft.world.level.block.LiquidBlock (Minecraft 1.21.1): a block that is a fluid source.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluid;

public class LiquidBlock extends Block {
    public final Fluid fluid;
    public LiquidBlock(Fluid fluid, Properties properties) { super(properties); this.fluid = fluid; }
}
