/*
 * Copies a depth texture into another framebuffer by drawing one triangle with the given shader,
 * which reads the source through texture unit 0 as SourceDepth. Depth writes, blending, scissor
 * and culling are switched off so that every covered pixel is written unchanged.
 */
package local.thaumicstrike.client;

import org.lwjgl.opengl.GL33C;

public final class DepthSnapshot {
    private DepthSnapshot() {}
    public static void copy(int program, int source, int target, int width, int height) {
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, target);
        GL33C.glViewport(0, 0, width, height);
        GL33C.glDisable(GL33C.GL_DEPTH_TEST);
        GL33C.glDepthMask(false);
        GL33C.glDisable(GL33C.GL_BLEND);
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
        GL33C.glDisable(GL33C.GL_CULL_FACE);
        GL33C.glUseProgram(program);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, source);
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "SourceDepth"), 0);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
    }
}
