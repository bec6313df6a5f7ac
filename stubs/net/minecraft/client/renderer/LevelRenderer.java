// Stand-in for net.minecraft.client.renderer.LevelRenderer (Minecraft 1.21.1): draws the level as sky plus flat ground (with depth) and posts the render stages.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;

/**
 * Draws only a fixed sky-coloured clear and one flat checkered ground plane. The real renderer
 * draws the level's chunks, entities, particles and weather.
 */
public class LevelRenderer {
    private static final String VERTEX = """
        #version 330 core
        layout(location = 0) in vec3 Position;
        uniform mat4 ViewProj;
        uniform vec3 CameraPos;
        out vec2 world;
        void main() { world = Position.xz + CameraPos.xz; gl_Position = ViewProj * vec4(Position, 1.0); }
        """;
    private static final String FRAGMENT = """
        #version 330 core
        in vec2 world;
        out vec4 fragColor;
        void main() { float c = mod(floor(world.x) + floor(world.y), 2.0); fragColor = vec4(vec3(0.42 + 0.06 * c), 1.0); }
        """;
    private final Minecraft minecraft;
    private int program, vao, buffer, ticks;

    public LevelRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    // the ground here is flat, so a changed block leaves nothing to rebuild (GlassChangeMixin injects here)
    public void blockChanged(BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        var target = minecraft.getMainRenderTarget();
        target.bindWrite(true);
        GL33C.glClearColor(0.47F, 0.65F, 1.0F, 1.0F);
        GL33C.glDepthMask(true);
        GL33C.glClearDepth(1.0);
        GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
        drawGround(camera, new Matrix4f(projectionMatrix).mul(frustumMatrix), gameRenderer.getDepthFar());
        // Counts frames, not game ticks as the real renderer's counter does, so listeners see it
        // rise once per frame.
        ticks++;
        // Posts only these two stages. The real renderer also posts stages such as after sky,
        // solid blocks, entities, particles and weather.
        for (var stage : new RenderLevelStageEvent.Stage[]{RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, RenderLevelStageEvent.Stage.AFTER_LEVEL}) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, frustumMatrix, projectionMatrix, ticks, deltaTracker, camera));
            target.bindWrite(true);
        }
    }

    // the ground is the top of the first solid block under the camera, as far as the far plane reaches
    private void drawGround(Camera camera, Matrix4f viewProjection, float far) {
        var eye = camera.getPosition();
        var level = minecraft.level;
        int y = (int) Math.floor(eye.y);
        while (y > level.getMinBuildHeight() && level.getBlockState(BlockPos.containing(eye.x, y, eye.z)).isAir()) y--;
        float h = (float) (y + 1 - eye.y), s = far;
        if (program == 0) {
            program = GL33C.glCreateProgram();
            for (int i = 0; i < 2; i++) {
                int shader = GL33C.glCreateShader(i == 0 ? GL33C.GL_VERTEX_SHADER : GL33C.GL_FRAGMENT_SHADER);
                GL33C.glShaderSource(shader, i == 0 ? VERTEX : FRAGMENT);
                GL33C.glCompileShader(shader);
                GL33C.glAttachShader(program, shader);
                GL33C.glDeleteShader(shader);
            }
            GL33C.glLinkProgram(program);
            if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == 0)
                throw new IllegalStateException("ground shader: " + GL33C.glGetProgramInfoLog(program));
            vao = GL33C.glGenVertexArrays();
            buffer = GL33C.glGenBuffers();
        }
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, buffer);
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, new float[]{-s, h, -s, -s, h, s, s, h, s, -s, h, -s, s, h, s, s, h, -s}, GL33C.GL_STREAM_DRAW);
        GL33C.glEnableVertexAttribArray(0);
        GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 12, 0);
        GL33C.glUseProgram(program);
        float[] matrix = new float[16];
        GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ViewProj"), false, viewProjection.get(matrix));
        GL33C.glUniform3f(GL33C.glGetUniformLocation(program, "CameraPos"), (float) eye.x, (float) eye.y, (float) eye.z);
        GL33C.glEnable(GL33C.GL_DEPTH_TEST);
        GL33C.glDepthFunc(GL33C.GL_LEQUAL);
        GL33C.glDisable(GL33C.GL_BLEND);
        GL33C.glDisable(GL33C.GL_CULL_FACE);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 6);
        GL33C.glUseProgram(0);
        GL33C.glBindVertexArray(0);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, 0);
    }
}
