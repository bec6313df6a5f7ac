/*
 * Changes how GameRenderer handles field of view and the first-person hand. While CinematicCamera
 * is active, its FOV replaces the computed one and the hand is not drawn. When
 * IrisCompat.deferHand() is true, the vanilla hand pass is cancelled and rebuilt here. The rebuilt
 * pass sets IrisCompat.renderingLateHand around drawing, so IrisHandMixin can change how Iris
 * classifies the hand during that pass only.
 */
package local.thaumicstrike.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import local.thaumicstrike.client.CinematicCamera;
import local.thaumicstrike.client.IrisCompat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    @Shadow
    @Final
    private Minecraft minecraft;
    @Shadow
    @Final
    private RenderBuffers renderBuffers;
    @Shadow
    @Final
    private LightTexture lightTexture;
    @Shadow
    @Final
    public ItemInHandRenderer itemInHandRenderer;
    @Shadow
    private boolean panoramicMode;

    @Shadow
    public abstract Matrix4f getProjectionMatrix(double fov);

    @Shadow
    public abstract void resetProjectionMatrix(Matrix4f matrix);

    @Shadow
    protected abstract double getFov(Camera camera, float partial, boolean changing);

    @Shadow
    protected abstract void bobHurt(PoseStack pose, float partial);

    @Shadow
    protected abstract void bobView(PoseStack pose, float partial);

    /**
     * Injected at RETURN, so vanilla's FOV math still runs and only its result is swapped while a
     * cinematic is active.
     */
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void thaumicstrike$cameraFov(Camera camera, float partial, boolean changing,
                                         CallbackInfoReturnable<Double> ci) {
        if (CinematicCamera.active()) {
            ci.setReturnValue(CinematicCamera.fov());
        }
    }

    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void thaumicstrike$lateHand(Camera camera, float partial, Matrix4f view, CallbackInfo ci) {
        // Cinematic shots never show the player's hand, whether or not deferral is on.
        if (CinematicCamera.active()) {
            ci.cancel();
            return;
        }
        if (!IrisCompat.deferHand()) {
            return;
        }
        // From here on this method redraws the hand itself, so the vanilla body must not run. In
        // panoramic mode no hand is drawn at all.
        ci.cancel();
        if (this.panoramicMode) {
            return;
        }
        // The projection is rebuilt from getFov, which still passes through the FOV hook above.
        this.resetProjectionMatrix(this.getProjectionMatrix(this.getFov(camera, partial, false)));
        PoseStack pose = new PoseStack();
        // The pose holds the inverse of the view matrix while the model-view stack is multiplied
        // by view, so the two cancel for hand geometry and the hand stays in camera space.
        pose.mulPose(view.invert(new Matrix4f()));
        Matrix4fStack model = RenderSystem.getModelViewStack();
        model.pushMatrix().mul(view);
        RenderSystem.applyModelViewMatrix();
        // Hurt shake is always applied; view bobbing only when the player's bobView option is on.
        this.bobHurt(pose, partial);
        if (this.minecraft.options.bobView().get()) {
            this.bobView(pose, partial);
        }
        boolean sleeping = this.minecraft.getCameraEntity() instanceof LivingEntity living
                && living.isSleeping();
        // The hand is drawn only in first person, while not sleeping, with the GUI shown, and
        // outside spectator mode.
        if (this.minecraft.options.getCameraType().isFirstPerson() && !sleeping
                && !this.minecraft.options.hideGui
                && this.minecraft.gameMode.getPlayerMode() != GameType.SPECTATOR) {
            this.lightTexture.turnOnLightLayer();
            // The flag is cleared in finally, so a failure while drawing cannot leave Iris's hand
            // queries overridden for later frames.
            IrisCompat.renderingLateHand = true;
            try {
                this.itemInHandRenderer.renderHandsWithItems(partial, pose,
                        this.renderBuffers.bufferSource(), this.minecraft.player,
                        this.minecraft.getEntityRenderDispatcher()
                                .getPackedLightCoords(this.minecraft.player, partial));
                // Flushing inside the try draws the buffered hand geometry while the late-hand
                // flag is still set.
                this.renderBuffers.bufferSource().endBatch();
            } finally {
                IrisCompat.renderingLateHand = false;
            }
            this.lightTexture.turnOffLightLayer();
        }
        // Pops the matrix pushed before drawing and reapplies it, restoring the model-view state
        // that later rendering expects.
        model.popMatrix();
        RenderSystem.applyModelViewMatrix();
        // Screen overlays use only the camera-type and sleeping checks, so they still appear with
        // the GUI hidden or in spectator mode.
        if (this.minecraft.options.getCameraType().isFirstPerson() && !sleeping) {
            ScreenEffectRenderer.renderScreenEffect(this.minecraft, new PoseStack());
        }
    }
}
