/*
 * Draws a procedural sky as one fullscreen triangle, added onto a render target's colour while
 * sampling scene depth, relief metadata and glass layers. The shader program and an empty vertex
 * array are created on the first draw. reset drops the program, so the next draw compiles it
 * again. Blend state is captured before drawing and restored in a finally block.
 */
package local.thaumicstrike.client;

import static org.lwjgl.opengl.GL33C.*;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;

import local.thaumicstrike.RitualMath;
import local.thaumicstrike.api.RitualPreset;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Fullscreen procedural sky pass, blended additively over the scene. */
final class SkyRenderer {
    private static int program;
    private static int vao;
    private static final float[] matrix = new float[16];

    static void reset() {
        if (program != 0) glDeleteProgram(program);
        program = 0;
    }

    static void draw(RenderTarget target, RitualPreset preset, double time,
                     Matrix4f inverseVp, Vector3f cameraRelative, int depth,
                     int meta, int glassArray, float bloom) throws IOException {
        // Nothing is drawn when the preset disables the sky, when there is no bloom, or when time
        // is outside the open interval from 0 to DURATION_SECONDS. At exactly 0 or at the duration
        // itself the pass is skipped.
        if (!preset.skyEnabled() || time <= 0.0 || time >= RitualMath.DURATION_SECONDS || bloom <= 0f) return;
        if (program == 0) program = EffectRenderer.program("fullscreen.vsh", "sky.fsh");
        if (vao == 0) vao = glGenVertexArrays();
        var oldS = glGetInteger(GL_BLEND_SRC_RGB);
        var oldD = glGetInteger(GL_BLEND_DST_RGB);
        var oldSa = glGetInteger(GL_BLEND_SRC_ALPHA);
        var oldDa = glGetInteger(GL_BLEND_DST_ALPHA);
        var wasBlend = glIsEnabled(GL_BLEND);

        glBindFramebuffer(GL_FRAMEBUFFER, target.frameBufferId);
        glViewport(0, 0, target.width, target.height);
        glUseProgram(program);
        ThemePalette.bind(program);
        glBindVertexArray(vao);
        glDisable(GL_DEPTH_TEST);
        glEnable(GL_BLEND);
        // RGB adds the source onto the destination, while the alpha factors of zero and one leave
        // the target's alpha unchanged.
        glBlendFuncSeparate(GL_ONE, GL_ONE, GL_ZERO, GL_ONE);
        try {
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, depth);
            glUniform1i(loc("SceneDepth"), 0);
            glActiveTexture(GL_TEXTURE1);
            glBindTexture(GL_TEXTURE_2D, meta);
            glUniform1i(loc("ReliefMeta"), 1);
            GlassPass.bindLayers(program, glassArray);
            glUniformMatrix4fv(loc("InverseVP"), false, inverseVp.get(matrix));
            glUniform3f(loc("CameraRelative"), cameraRelative.x, cameraRelative.y, cameraRelative.z);
            // x is fixed at 1; y, z and w carry storm, rifts and aurora from the preset's sky
            // section.
            glUniform4f(loc("Sky"), 1f, (float) preset.number("sky", "storm"),
                (float) preset.number("sky", "rifts"), (float) preset.number("sky", "aurora"));
            glUniform2f(loc("SkyExtent"), (float) preset.number("sky", "height"),
                (float) preset.number("sky", "radius"));
            glUniform1f(loc("Time"), (float) time);
            glUniform1f(loc("Bloom"), bloom);
            // Three vertices are drawn from a vertex array with no attributes set up, so the
            // vertex shader has to build the positions itself.
            glDrawArrays(GL_TRIANGLES, 0, 3);
        } finally {
            glBlendFuncSeparate(oldS, oldD, oldSa, oldDa);
            if (!wasBlend) glDisable(GL_BLEND);
        }
    }

    private static int loc(String name) { return EffectRenderer.location(program, name); }
}
