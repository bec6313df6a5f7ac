/*
 * Hooks each return from a chunk's block-state write and reports the position, the state returned
 * by the write and the new state to AftermathServer, only when the chunk's level is a ServerLevel.
 */
package local.thaumicstrike.mixin;

import local.thaumicstrike.AftermathServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class AftermathChunkMixin {

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void thaumicstrike$changed(BlockPos pos, BlockState next, boolean moving,
                                       CallbackInfoReturnable<BlockState> ci) {
        if (((LevelChunk) (Object) this).getLevel() instanceof ServerLevel level) {
            // The value setBlockState returned is passed on as the old state, with no check of its
            // own.
            AftermathServer.blockChanged(level, pos, ci.getReturnValue(), next);
        }
    }
}
