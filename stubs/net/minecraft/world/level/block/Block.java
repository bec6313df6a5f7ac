// Stand-in for net.minecraft.world.level.block.Block (Minecraft 1.21.1): a block type with one state.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
    private final BlockState defaultState;

    /**
     * Only one state; Minecraft blocks get one per property combination.
     */
    public Block(BlockBehaviour.Properties properties) { super(properties); defaultState = new BlockState(this); }
    public final BlockState defaultBlockState() { return defaultState; }
    public Holder.Reference<Block> builtInRegistryHolder() { return (Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(this); }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
