// Stand-in for net.minecraft.world.level.LevelAccessor (Minecraft 1.21.1): a level as events hand it out.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();
    long getGameTime();
}
