/*
 * Optional hooks into Iris's HandRenderer, marked @Pseudo so a missing target class is tolerated.
 * During the late hand pass from GameRendererMixin, every held item is reported as solid and none
 * as translucent. When deferral is on, Iris's own solid and translucent hand passes are skipped.
 */
package local.thaumicstrike.mixin;

import local.thaumicstrike.client.IrisCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pathways.HandRenderer", remap = false)
public abstract class IrisHandMixin {

    @Inject(method = "isRenderingSolid", at = @At("HEAD"), cancellable = true, remap = false)
    private void thaumicstrike$solid(CallbackInfoReturnable<Boolean> ci) {
        // Outside the late pass, Iris's own answer is used.
        if (IrisCompat.renderingLateHand) {
            ci.setReturnValue(true);
        }
    }

    @Inject(method = "isHandTranslucent", at = @At("HEAD"), cancellable = true, remap = false)
    private void thaumicstrike$allItems(CallbackInfoReturnable<Boolean> ci) {
        if (IrisCompat.renderingLateHand) {
            ci.setReturnValue(false);
        }
    }

    /**
     * Cancelling both Iris passes while deferring keeps the hand from being drawn twice in one
     * frame.
     */
    @Inject(method = {"renderSolid", "renderTranslucent"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void thaumicstrike$defer(CallbackInfo ci) {
        if (IrisCompat.deferHand()) {
            ci.cancel();
        }
    }
}
