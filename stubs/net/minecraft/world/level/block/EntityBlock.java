// Stand-in for net.minecraft.world.level.block.EntityBlock (Minecraft 1.21.1): marks a block that carries a block entity.
package net.minecraft.world.level.block;

/**
 * Declares no newBlockEntity, which Minecraft's interface requires.
 */
public interface EntityBlock {}
