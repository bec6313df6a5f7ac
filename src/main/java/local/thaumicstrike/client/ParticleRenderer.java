/*
 * Turns a seeded particle batch into a culled GPU upload each frame, then draws it. All state is
 * static and shared: prepare fills the data array, drops particles outside the view and uploads
 * the survivors, while draw renders whatever was last uploaded, so prepare must run first. reset
 * forgets the batch so the next prepare rebuilds it.
 */
package local.thaumicstrike.client;

import java.io.IOException;

import local.thaumicstrike.ParticleBatch;
import local.thaumicstrike.api.RitualPreset;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ParticleRenderer {
    private static final SpriteStream stream = new SpriteStream();
    private static final Vector4f clip = new Vector4f();
    private static int count;
    private static ParticleBatch batch;
    private static RitualPreset snapshot;
    private static long seed;
    private static final float[] data = new float[ParticleBatch.MAX_BUDGET * ParticleBatch.STRIDE];

    public static void reset() { stream.reset(); batch = null; snapshot = null; count = 0; }
    public static void initialize(int program) { stream.initialize(program); }
    public static int count() { return count; }

    public static void prepare(RitualPreset preset, long random, double seconds, int budget,
                               double strength, float[] ground, float[] found, Matrix4f vp, Vector3f camera) throws IOException {
        if (!stream.ready()) initialize(EffectRenderer.program("particle.vsh", "particle.fsh"));
        // Compared by reference, so a new preset object with equal contents still rebuilds the
        // batch.
        if (snapshot != preset || random != seed) {
            snapshot = preset; seed = random; batch = new ParticleBatch(preset, random);
        }
        count = batch.fill(seconds, budget, strength, ground, found, data);
        int visible = 0;
        for (int i = 0; i < count; i++) {
            int offset = i * ParticleBatch.STRIDE;
            // The matrix is applied to camera-relative positions, not world positions.
            vp.transform(clip.set(data[offset] - camera.x, data[offset + 1] - camera.y, data[offset + 2] - camera.z, 1));
            // Slots 7 and 8 widen the bounds so particles straddling an edge survive; with 0.5 and
            // 2 the margin is 16 clip units.
            float margin = 8 * Math.max(data[offset + 7], data[offset + 8]);
            // A non-positive w means the particle is behind the camera.
            if (clip.w <= 0 || Math.abs(clip.x) > clip.w + margin || Math.abs(clip.y) > clip.w + margin || clip.z > clip.w + margin) continue;
            // visible never exceeds i, so compacting in place never overwrites an unread particle.
            System.arraycopy(data, offset, data, visible++ * ParticleBatch.STRIDE, ParticleBatch.STRIDE);
        }
        count = visible;
        stream.upload(data, count);
    }

    public static void draw(int framebuffer, int width, int height, boolean detail, Matrix4f vp,
                            Matrix4f inverse, Vector3f camera, int depth, int relief, int glassTexture,
                            int glassCount, float bloom, float geometry) {
        stream.draw(framebuffer, width, height, detail, vp, inverse, camera, depth, relief, glassTexture,
            glassCount, bloom, geometry);
    }
}
