// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft 1.21.1): a (source) fluid in a block, or none.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    private final Fluid type;
    private final boolean empty;

    FluidState(Fluid type, boolean empty) { this.type = type; this.empty = empty; }
    public Fluid getType() { return type; }
    public boolean isEmpty() { return empty; }
    public boolean isSource() { return !empty; }
    public boolean is(Fluid fluid) { return type == fluid; }
    public float getHeight(BlockGetter level, BlockPos pos) { return empty ? 0 : level.getFluidState(pos.above()).is(type) ? 1 : 8 / 9F; }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return empty ? Shapes.empty() : Shapes.box(0, 0, 0, 1, getHeight(level, pos), 1); }
    /**
     * Any fluid but water gives air here; Minecraft gives lava its lava block.
     */
    public BlockState createLegacyBlock() { return (type == Fluids.WATER ? Blocks.WATER : Blocks.AIR).defaultBlockState(); }
}
