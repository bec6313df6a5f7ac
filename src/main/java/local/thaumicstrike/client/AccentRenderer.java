/*
 * Builds accent particles on the CPU each frame, drops those lying wholly off screen, and draws
 * the rest with one instanced call. prepare must run before draw: it compiles the shader on first
 * use, refills the shared data array from an AccentBatch, moves the kept records to the front and
 * streams them into the GL buffer that also backs a texture buffer. draw binds that texture on
 * unit 3, together with depth, relief and glass textures, and emits four strip vertices per
 * particle. The shader reads each particle's 16 floats from that texture. reset drops the program
 * so the next prepare rebuilds it.
 */
package local.thaumicstrike.client;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import local.thaumicstrike.AccentBatch;
import local.thaumicstrike.api.RitualPreset;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL32C;

/** CPU builder plus one instanced draw for all accent particles. */
public final class AccentRenderer {
    // Each particle occupies 16 floats.
    private static final int MAX_PARTICLES = 512;
    // When set through a system property, off-screen culling is skipped; disabled by default.
    private static final boolean REFERENCE = Boolean.getBoolean("thaumicstrike.accentReference");
    /**
     * Uniform locations belong to one program, so this cache is cleared whenever the program is
     * replaced or deleted.
     */
    private static final Map<String, Integer> locations = new HashMap<>();
    /**
     * Scratch storage reused for every matrix upload, so draw allocates nothing per frame.
     */
    private static final float[] matrix = new float[16];
    /**
     * Clip-space positions of a particle's two end points during culling; being static scratch,
     * prepare must not run on two threads at once.
     */
    private static final Vector4f clip = new Vector4f();
    private static final Vector4f clipEnd = new Vector4f();
    private static final Vector3f right = new Vector3f();
    private static final Vector3f up = new Vector3f();
    /**
     * Zero means no compiled program; prepare takes that as the signal to compile and call
     * initialize.
     */
    private static int program;
    /**
     * The vertex array, buffer and buffer texture are created on the first initialize and survive
     * reset; only the program is recreated.
     */
    private static int vao;
    private static int buffer;
    private static int particleTexture;
    /**
     * Number of records at the front of data that the last prepare uploaded; draw does nothing
     * while it is zero.
     */
    private static int count;
    /**
     * A new batch is built only when the preset object or the seed differs from these, so the same
     * preset and seed reuse one AccentBatch across frames.
     */
    private static AccentBatch batch;
    private static RitualPreset snapshot;
    private static long seed;

    /**
     * Looks each uniform up once per program and caches the result, including -1 for names the
     * program lacks.
     */
    private static int loc(String name) {
        return locations.computeIfAbsent(name,
                n -> GL32C.glGetUniformLocation(program, n));
    }

    /**
     * Direct buffer handed to glBufferData, sized like data so every record data can hold fits.
     */
    private static final FloatBuffer upload = BufferUtils.createFloatBuffer(MAX_PARTICLES * 16);

    /** Deletes the shader program and drops the cached batch and uniform locations. */
    public static void reset() {
        if (program != 0) {
            GL32C.glDeleteProgram(program);
        }
        // Zeroing program makes the next prepare compile again, and clearing snapshot makes it
        // build a new AccentBatch even for the same preset and seed.
        program = 0;
        batch = null;
        snapshot = null;
        count = 0;
        locations.clear();
    }

    private static final float[] data = new float[MAX_PARTICLES * 16];

    public static void prepare(RitualPreset preset, long random, double seconds, int budget,
            double strength, float[] ground, float[] found, Matrix4f vp, Vector3f camera)
            throws IOException {
        if (program == 0) {
            initialize(EffectRenderer.program("accent.vsh", "accent.fsh"));
        }
        // Compared by identity, so an equal but distinct preset object also forces a new batch.
        if (snapshot != preset || random != seed) {
            snapshot = preset;
            seed = random;
            batch = new AccentBatch(preset, random);
        }
        // fill writes 16 floats per particle into data and returns how many it wrote; with none,
        // the previous upload stays in the buffer but draw skips because count is zero.
        count = batch.fill(seconds, budget, strength, ground, found, data);
        if (count == 0) {
            return;
        }
        int visible = 0;
        for (int i = 0; i < count; i++) {
            int offset = i * 16;
            // The first three floats and floats four to six are both treated as end points and
            // made camera-relative before projection.
            vp.transform(clip.set(data[offset] - camera.x, data[offset + 1] - camera.y,
                    data[offset + 2] - camera.z, 1F));
            vp.transform(clipEnd.set(data[offset + 4] - camera.x, data[offset + 5] - camera.y,
                    data[offset + 6] - camera.z, 1F));
            // The absolute sums of the first and second rows of vp bound how far one world unit
            // can move clip x or y, so margin widens the clip box by 12 times the particle's
            // fourth float under that bound; a fourth float of 0.25 with larger row sum 2 gives 6.
            float margin = 12F * data[offset + 3] * Math.max(
                    Math.abs(vp.m00()) + Math.abs(vp.m10()) + Math.abs(vp.m20()),
                    Math.abs(vp.m01()) + Math.abs(vp.m11()) + Math.abs(vp.m21()));
            // A particle is dropped only when both end points are in front of the camera and both
            // lie beyond the same side plane by more than margin; a point behind the camera, or
            // ends on opposite sides, keeps it.
            if (!REFERENCE && clip.w > 0 && clipEnd.w > 0
                    && ((clip.x > clip.w + margin && clipEnd.x > clipEnd.w + margin)
                    || (clip.x < -clip.w - margin && clipEnd.x < -clipEnd.w - margin)
                    || (clip.y > clip.w + margin && clipEnd.y > clipEnd.w + margin)
                    || (clip.y < -clip.w - margin && clipEnd.y < -clipEnd.w - margin))) {
                continue;
            }
            // Compacts kept records in place; visible never exceeds i, so the copy never
            // overwrites a record not yet tested.
            System.arraycopy(data, offset, data, visible++ * 16, 16);
        }
        count = visible;
        GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, buffer);
        upload.clear();
        // flip sets the limit to exactly count * 16 floats, so glBufferData sizes the store to the
        // kept records.
        upload.put(data, 0, count * 16).flip();
        // Respecifying the store leaves the texture buffer attached to the same buffer object, so
        // the shader reads the new data.
        GL32C.glBufferData(GL32C.GL_ARRAY_BUFFER, upload, GL32C.GL_STREAM_DRAW);
    }

    /**
     * Calling this again with another program only swaps the program and clears the location
     * cache; the GL objects are made once.
     */
    public static void initialize(int compiledProgram) {
        program = compiledProgram;
        locations.clear();
        if (vao != 0) {
            return;
        }
        // These bindings are restored in the finally block, so creating the objects leaves the
        // caller's array buffer, active unit and unit 3 buffer texture unchanged.
        int oldBuffer = GL32C.glGetInteger(GL32C.GL_ARRAY_BUFFER_BINDING);
        int oldActive = GL32C.glGetInteger(GL32C.GL_ACTIVE_TEXTURE);
        GL32C.glActiveTexture(GL32C.GL_TEXTURE3);
        int oldTexture = GL32C.glGetInteger(GL32C.GL_TEXTURE_BINDING_BUFFER);
        try {
            vao = GL32C.glGenVertexArrays();
            buffer = GL32C.glGenBuffers();
            particleTexture = GL32C.glGenTextures();
            GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, buffer);
            // The 48-byte initial store gives the buffer storage before it is attached as an
            // RGBA32F texture buffer, where four floats form one texel and each particle spans
            // four texels.
            GL32C.glBufferData(GL32C.GL_ARRAY_BUFFER, 48L, GL32C.GL_STREAM_DRAW);
            GL32C.glBindTexture(GL32C.GL_TEXTURE_BUFFER, particleTexture);
            GL32C.glTexBuffer(GL32C.GL_TEXTURE_BUFFER, GL32C.GL_RGBA32F, buffer);
        } finally {
            GL32C.glBindTexture(GL32C.GL_TEXTURE_BUFFER, oldTexture);
            GL32C.glActiveTexture(oldActive);
            GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, oldBuffer);
        }
    }

    public static int count() {
        return count;
    }

    public static void draw(int framebuffer, int width, int height, boolean detail,
            Matrix4f vp, Matrix4f inverse, Vector3f camera, int depth, int relief,
            int glassTexture, int glassCount, float bloom, float geometry) {
        if (count == 0) {
            return;
        }
        GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, framebuffer);
        GL32C.glViewport(0, 0, width, height);
        GL32C.glUseProgram(program);
        ThemePalette.bind(program);
        GL32C.glBindVertexArray(vao);
        GL32C.glUniformMatrix4fv(loc("VP"), false, vp.get(matrix));
        GL32C.glUniformMatrix4fv(loc("InverseVP"), false, inverse.get(matrix));
        GL32C.glUniform3f(loc("CameraRelative"), camera.x, camera.y, camera.z);
        // The first and second columns of the inverse view-projection give the world directions of
        // clip-space x and y, normalised to unit length.
        right.set(inverse.m00(), inverse.m01(), inverse.m02()).normalize();
        up.set(inverse.m10(), inverse.m11(), inverse.m12()).normalize();
        GL32C.glUniform3f(loc("CameraRight"), right.x, right.y, right.z);
        GL32C.glUniform3f(loc("CameraUp"), up.x, up.y, up.z);
        GL32C.glUniform2f(loc("Resolution"), width, height);
        GL32C.glUniform1i(loc("DetailPass"), detail ? 1 : 0);
        GL32C.glUniform1f(loc("Bloom"), bloom);
        GL32C.glUniform1f(loc("Geometry"), geometry);
        // Only the active unit, unit 3's buffer texture and the blend state are restored
        // afterwards; units 0, 1 and 7 keep the textures bound here.
        int oldActive = GL32C.glGetInteger(GL32C.GL_ACTIVE_TEXTURE);
        GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, depth);
        GL32C.glUniform1i(loc("SceneDepth"), 0);
        GL32C.glActiveTexture(GL32C.GL_TEXTURE1);
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, relief);
        GL32C.glUniform1i(loc("ReliefMeta"), 1);
        GL32C.glActiveTexture(GL32C.GL_TEXTURE7);
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D_ARRAY, glassTexture);
        GL32C.glUniform1i(loc("GlassLayers"), 7);
        GL32C.glUniform1i(loc("GlassLayerCount"), glassCount);
        // Blend factors and equations are read now so the finally block can put them back after
        // the draw.
        int sourceRgb = GL32C.glGetInteger(GL32C.GL_BLEND_SRC_RGB);
        int destRgb = GL32C.glGetInteger(GL32C.GL_BLEND_DST_RGB);
        int sourceAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_SRC_ALPHA);
        int destAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_DST_ALPHA);
        int equationRgb = GL32C.glGetInteger(GL32C.GL_BLEND_EQUATION_RGB);
        int equationAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_EQUATION_ALPHA);
        boolean blend = GL32C.glIsEnabled(GL32C.GL_BLEND);
        GL32C.glActiveTexture(GL32C.GL_TEXTURE3);
        int oldTexture = GL32C.glGetInteger(GL32C.GL_TEXTURE_BINDING_BUFFER);
        try {
            GL32C.glBindTexture(GL32C.GL_TEXTURE_BUFFER, particleTexture);
            GL32C.glUniform1i(loc("ParticleData"), 3);
            // Additive colour, destination alpha kept.
            GL32C.glEnable(GL32C.GL_BLEND);
            GL32C.glBlendEquation(GL32C.GL_FUNC_ADD);
            GL32C.glBlendFuncSeparate(GL32C.GL_ONE, GL32C.GL_ONE, GL32C.GL_ZERO, GL32C.GL_ONE);
            // One instance per kept particle; the vertex array has no attributes enabled, so the
            // shader gets each particle from ParticleData.
            GL32C.glDrawArraysInstanced(GL32C.GL_TRIANGLE_STRIP, 0, 4, count);
        } finally {
            GL32C.glBindTexture(GL32C.GL_TEXTURE_BUFFER, oldTexture);
            GL32C.glActiveTexture(oldActive);
            GL32C.glBlendFuncSeparate(sourceRgb, destRgb, sourceAlpha, destAlpha);
            GL32C.glBlendEquationSeparate(equationRgb, equationAlpha);
            // Blending is turned off again only if it was off before the draw.
            if (!blend) {
                GL32C.glDisable(GL32C.GL_BLEND);
            }
        }
    }
}
