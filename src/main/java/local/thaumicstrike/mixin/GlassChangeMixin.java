/*
 * Every block change the client's level renderer hears of is also passed, section by section, to
 * EffectRenderer.glassChanged for each 16-block section the change can touch.
 */
package local.thaumicstrike.mixin;

import local.thaumicstrike.client.EffectRenderer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A client block change rebuilds the glass layers and aftermath meshes of its section and of the neighbours it touches. */
@Mixin(LevelRenderer.class)
public abstract class GlassChangeMixin {

    /**
     * Runs at the start of blockChanged, before the renderer's own handling, and cancels nothing;
     * only pos is read.
     */
    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void thaumicstrike$glassChanged(BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState,
                                            int flags, CallbackInfo ci) {
        // Arithmetic shift floors, so x-1 to x+1 covers one section or two: x=16 gives 15>>4=0 to
        // 17>>4=1, x=20 gives only 1, and x=-16 gives -2 to -1; the same holds for z, while y is
        // not widened.
        for (int x = (pos.getX() - 1) >> 4; x <= (pos.getX() + 1) >> 4; x++)
            for (int z = (pos.getZ() - 1) >> 4; z <= (pos.getZ() + 1) >> 4; z++)
                EffectRenderer.glassChanged(x, pos.getY() >> 4, z);
    }
}
