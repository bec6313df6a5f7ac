// Stand-in for net.neoforged.neoforge.client.event.RenderLevelStageEvent (NeoForge 21.1): posted at each stage of drawing the level.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Matrix4f modelViewMatrix, projectionMatrix;
    /**
     * No getter is offered for the render tick here, unlike NeoForge's getRenderTick.
     */
    private final int renderTick;
    private final DeltaTracker partialTick;
    private final Camera camera;

    // host: the real constructor also takes the LevelRenderer, a PoseStack and the Frustum
    public RenderLevelStageEvent(Stage stage, Matrix4f modelViewMatrix, Matrix4f projectionMatrix, int renderTick, DeltaTracker partialTick, Camera camera) {
        this.stage = stage; this.modelViewMatrix = modelViewMatrix; this.projectionMatrix = projectionMatrix;
        this.renderTick = renderTick; this.partialTick = partialTick; this.camera = camera;
    }

    public Stage getStage() { return stage; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }

    /**
     * Only two stages exist in this stub, while NeoForge defines more, such as one after the sky
     * is drawn.
     */
    public static class Stage {
        public static final Stage AFTER_BLOCK_ENTITIES = new Stage("after_block_entities");
        public static final Stage AFTER_LEVEL = new Stage("after_level");
        private final String name;

        private Stage(String name) { this.name = name; }
        @Override public String toString() { return name; }
    }
}
