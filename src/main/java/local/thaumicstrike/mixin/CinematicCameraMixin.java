/*
 * Lets CinematicCamera take over the player's view. After vanilla Camera.setup has placed the
 * camera for the frame, a non-null view for the current partial tick replaces the camera's
 * position and yaw and pitch, with roll forced to zero.
 */
package local.thaumicstrike.mixin;

import local.thaumicstrike.client.CinematicCamera;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CinematicCameraMixin {

    @Shadow
    private boolean detached;

    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch, float roll);

    @Inject(method = "setup", at = @At("TAIL"))
    private void thaumicstrike$rail(BlockGetter level, Entity entity, boolean third, boolean reverse,
                                    float partial, CallbackInfo ci) {
        CinematicCamera.View view = CinematicCamera.view(partial);
        // A null view leaves the vanilla placement from setup untouched for this frame.
        if (view == null) {
            return;
        }
        // The camera is marked detached before the move, so any code that checks it treats the
        // view as away from the entity, as in third person.
        this.detached = true;
        this.setPosition(view.position());
        this.setRotation(view.yaw(), view.pitch(), 0F);
    }
}
