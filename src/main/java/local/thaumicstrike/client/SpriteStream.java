/*
 * Streams sprite data to the GPU and draws one camera-facing quad per sprite by instancing.
 * initialize creates a vertex array, a buffer and a buffer texture that reads that buffer as
 * RGBA32F texels. upload copies the floats into the buffer through a reusable direct staging
 * buffer, and the shader in draw reads them through texture unit 3. initialize must run before
 * upload, because upload binds the buffer it creates. The buffer-texture bindings and the blend
 * state that draw changes are restored afterwards.
 */
package local.thaumicstrike.client;

import static org.lwjgl.opengl.GL32C.*;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import local.thaumicstrike.ParticleBatch;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

final class SpriteStream {
    /**
     * Caches uniform locations; it is cleared whenever the program changes, because locations
     * belong to one program.
     */
    private final Map<String, Integer> locations = new HashMap<>();
    private final float[] matrix = new float[16];
    private final Vector3f right = new Vector3f(), up = new Vector3f();
    private int program, vao, buffer, particleTexture, count;
    /**
     * Starts with room for 64 sprites and only ever grows.
     */
    private FloatBuffer staging = BufferUtils.createFloatBuffer(64 * ParticleBatch.STRIDE);

    private int loc(String name) {
        return locations.computeIfAbsent(name, n -> glGetUniformLocation(program, n));
    }
    void reset() {
        if (program != 0) glDeleteProgram(program);
        program = 0;
        count = 0;
        // Zeroing count makes draw do nothing until the next upload, while the vertex array,
        // buffer and texture are kept for reuse.
        locations.clear();
    }

    boolean ready() { return program != 0; }

    /** Each sprite occupies 12 floats of {@code data}. */
    void upload(float[] data, int count) {
        this.count = count;
        // Grows to the exact size needed: 100 sprites need 100 times STRIDE floats. A later,
        // smaller batch reuses the larger buffer.
        if (staging.capacity() < count * ParticleBatch.STRIDE) {
            staging = BufferUtils.createFloatBuffer(count * ParticleBatch.STRIDE);
        }
        staging.clear();
        // flip sets the limit to the floats just written, so glBufferData sends only this batch
        // and gives the buffer a fresh store on each call.
        staging.put(data, 0, count * ParticleBatch.STRIDE).flip();
        glBindBuffer(GL_ARRAY_BUFFER, buffer);
        glBufferData(GL_ARRAY_BUFFER, staging, GL_STREAM_DRAW);
    }

    void initialize(int newProgram) {
        program = newProgram;
        locations.clear();
        if (vao == 0) {
            var oldVbo = glGetInteger(GL_ARRAY_BUFFER_BINDING);
            var oldUnit = glGetInteger(GL_ACTIVE_TEXTURE);
            glActiveTexture(GL_TEXTURE3);
            var oldTexture = glGetInteger(GL_TEXTURE_BINDING_BUFFER);
            try {
                vao = glGenVertexArrays();
                buffer = glGenBuffers();
                particleTexture = glGenTextures();
                glBindBuffer(GL_ARRAY_BUFFER, buffer);
                // Allocates 48 bytes, room for 12 floats, so the buffer has a store before
                // glTexBuffer attaches it.
                glBufferData(GL_ARRAY_BUFFER, 48L, GL_STREAM_DRAW);
                glBindTexture(GL_TEXTURE_BUFFER, particleTexture);
                // The texture is attached to the buffer object itself, so the new stores created
                // by upload are seen through it.
                glTexBuffer(GL_TEXTURE_BUFFER, GL_RGBA32F, buffer);
            } finally {
                glBindTexture(GL_TEXTURE_BUFFER, oldTexture);
                glActiveTexture(oldUnit);
                glBindBuffer(GL_ARRAY_BUFFER, oldVbo);
            }
        }
    }

    void draw(int target, int width, int height, boolean detail, Matrix4f vp,
              Matrix4f inverseVp, Vector3f cameraRelative, int depth, int relief,
              int glassArray, int glassLayers, float bloomScale, float geometryScale) {
        if (count == 0) return;
        glBindFramebuffer(GL_FRAMEBUFFER, target);
        glViewport(0, 0, width, height);
        glUseProgram(program);
        ThemePalette.bind(program);
        glBindVertexArray(vao);
        glUniformMatrix4fv(loc("VP"), false, vp.get(matrix));
        glUniformMatrix4fv(loc("InverseVP"), false, inverseVp.get(matrix));
        glUniform3f(loc("CameraRelative"), cameraRelative.x, cameraRelative.y, cameraRelative.z);
        // The first two columns of the inverse view-projection carry the screen's x and y axes
        // into world space; normalized, they become the sprite quad's right and up vectors.
        right.set(inverseVp.m00(), inverseVp.m01(), inverseVp.m02()).normalize();
        up.set(inverseVp.m10(), inverseVp.m11(), inverseVp.m12()).normalize();
        glUniform3f(loc("CameraRight"), right.x, right.y, right.z);
        glUniform3f(loc("CameraUp"), up.x, up.y, up.z);
        glUniform2f(loc("Resolution"), width, height);
        glUniform1i(loc("DetailPass"), detail ? 1 : 0);
        glUniform1f(loc("Bloom"), bloomScale);
        glUniform1f(loc("Geometry"), geometryScale);
        // The active unit is saved here so the finally block can restore it after units 0, 1, 7
        // and 3 have been selected.
        var oldUnit = glGetInteger(GL_ACTIVE_TEXTURE);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, depth);
        glUniform1i(loc("SceneDepth"), 0);
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, relief);
        glUniform1i(loc("ReliefMeta"), 1);
        glActiveTexture(GL_TEXTURE7);
        glBindTexture(GL_TEXTURE_2D_ARRAY, glassArray);
        glUniform1i(loc("GlassLayers"), 7);
        glUniform1i(loc("GlassLayerCount"), glassLayers);
        var oldS = glGetInteger(GL_BLEND_SRC_RGB); var oldD = glGetInteger(GL_BLEND_DST_RGB);
        var oldSa = glGetInteger(GL_BLEND_SRC_ALPHA); var oldDa = glGetInteger(GL_BLEND_DST_ALPHA);
        var oldEq = glGetInteger(GL_BLEND_EQUATION_RGB); var oldEqa = glGetInteger(GL_BLEND_EQUATION_ALPHA);
        var wasBlend = glIsEnabled(GL_BLEND);
        glActiveTexture(GL_TEXTURE3);
        var oldTexture = glGetInteger(GL_TEXTURE_BINDING_BUFFER);
        try {
            glBindTexture(GL_TEXTURE_BUFFER, particleTexture);
            glUniform1i(loc("ParticleData"), 3);
            glEnable(GL_BLEND);
            glBlendEquation(GL_FUNC_ADD);
            glBlendFuncSeparate(GL_ONE, GL_ONE, GL_ZERO, GL_ONE);
            // Four strip vertices make one quad, and the quad is drawn once per sprite instance.
            glDrawArraysInstanced(GL_TRIANGLE_STRIP, 0, 4, count);
        } finally {
            glBindTexture(GL_TEXTURE_BUFFER, oldTexture);
            glActiveTexture(oldUnit);
            glBlendFuncSeparate(oldS, oldD, oldSa, oldDa);
            glBlendEquationSeparate(oldEq, oldEqa);
            if (!wasBlend) glDisable(GL_BLEND);
        }
    }
}
