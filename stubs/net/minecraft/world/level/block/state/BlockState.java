// Stand-in for net.minecraft.world.level.block.state.BlockState (Minecraft 1.21.1): the (single) state of a block and what the code asks of it.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final BlockBehaviour props;

    public BlockState(Block owner) { this.owner = owner; this.props = owner; }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }
    public boolean isAir() { return props.isAir; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return props.destroySpeed; }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return props.mapColor; }
    public boolean canOcclude() { return props.canOcclude; }
    public boolean liquid() { return owner instanceof LiquidBlock; }
    public FluidState getFluidState() { return owner instanceof LiquidBlock l ? l.fluid.defaultFluidState() : Fluids.EMPTY.defaultFluidState(); }
    /**
     * Every block that is neither air nor liquid gets a full cube here, unlike Minecraft, where
     * the shape comes from the block and its state.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return props.isAir || liquid() ? Shapes.empty() : Shapes.block(); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return props.hasCollision ? Shapes.block() : Shapes.empty(); }
    /**
     * The context is ignored here; in Minecraft it is passed on to the block's own collision
     * shape.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return getCollisionShape(level, pos); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos) == Shapes.block(); }
    @Override public String toString() { return owner.toString(); }
}
