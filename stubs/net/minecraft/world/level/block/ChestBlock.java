// Stand-in for net.minecraft.world.level.block.ChestBlock (Minecraft 1.21.1): a block with a block entity.
package net.minecraft.world.level.block;

public class ChestBlock extends Block implements EntityBlock {
    public ChestBlock(Properties properties) { super(properties); }
}
