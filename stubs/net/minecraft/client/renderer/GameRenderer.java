// Stand-in for net.minecraft.client.renderer.GameRenderer (Minecraft 1.21.1): sets up the camera and matrices of a frame and draws the level.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
    private final Minecraft minecraft;
    private final RenderBuffers renderBuffers;
    private final LightTexture lightTexture = new LightTexture();
    public final ItemInHandRenderer itemInHandRenderer;
    private final Camera mainCamera = new Camera();
    private boolean panoramicMode;

    public GameRenderer(Minecraft minecraft, ItemInHandRenderer itemInHandRenderer, ResourceManager resourceManager, RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = itemInHandRenderer;
        this.renderBuffers = renderBuffers;
    }

    public Camera getMainCamera() { return mainCamera; }

    public float getDepthFar() { return 12 * 16 * 4F; }

    public Matrix4f getProjectionMatrix(double fov) {
        var target = minecraft.getMainRenderTarget();
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) target.width / target.height, 0.05F, getDepthFar());
    }

    protected double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return panoramicMode ? 90 : useFovSetting ? minecraft.options.fov().get() : 70;
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        Entity entity = minecraft.getCameraEntity() == null ? minecraft.player : minecraft.getCameraEntity();
        var type = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, entity, !type.isFirstPerson(), type.isMirrored(), partialTick);
        Matrix4f projection = getProjectionMatrix(getFov(mainCamera, partialTick, true));
        Matrix4f frustum = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        minecraft.levelRenderer.renderLevel(deltaTracker, false, mainCamera, this, lightTexture, frustum, projection);
        renderItemInHand(mainCamera, partialTick, frustum);
    }

    // the hand is drawn after the level, with its own projection, in first person while the GUI shows
    private void renderItemInHand(Camera camera, float partialTick, Matrix4f view) {
        if (panoramicMode) return;
        resetProjectionMatrix(getProjectionMatrix(getFov(camera, partialTick, false)));
        PoseStack pose = new PoseStack();
        bobHurt(pose, partialTick);
        if (minecraft.options.bobView().get()) bobView(pose, partialTick);
        if (minecraft.options.getCameraType().isFirstPerson() && !minecraft.options.hideGui)
            itemInHandRenderer.renderHandsWithItems(partialTick, pose, renderBuffers.bufferSource(), minecraft.player,
                minecraft.getEntityRenderDispatcher().getPackedLightCoords(minecraft.player, partialTick));
    }

    // each stage gets its projection with the event, so there is no shared projection to set here
    public void resetProjectionMatrix(Matrix4f matrix) {}

    // the stand-in's entities have no hurt animation and no walk distance, so the pose is left as it is
    private void bobHurt(PoseStack poseStack, float partialTicks) {}
    private void bobView(PoseStack poseStack, float partialTicks) {}
}
