// Stand-in for net.minecraft.world.level.ClipContext (Minecraft 1.21.1): a ray from..to with which block and fluid shapes stop it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity)); }
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.collisionContext = context; }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Here VISUAL takes the outline shape and FALLDAMAGE_RESETTING the collision shape; the
        // real class uses the visual shape, and a full cube only for blocks tagged
        // fall-damage-resetting.
        return block == Block.OUTLINE || block == Block.VISUAL ? state.getShape(level, pos) : state.getCollisionShape(level, pos, collisionContext);
    }
    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) { return fluid.canPick(state) ? state.getShape(level, pos) : Shapes.empty(); }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;
        public boolean canPick(FluidState state) {
            return switch (this) { case NONE -> false; case SOURCE_ONLY -> state.isSource(); case ANY -> !state.isEmpty(); case WATER -> state.is(Fluids.WATER); };
        }
    }
}
