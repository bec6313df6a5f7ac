/*
 * Builds each frame's batch of ember sprites that drift upward from aftermath sites, then hands it
 * to a SpriteStream for drawing. prepare sets up the stream's shader on first use and fills the
 * shared static data array with one ParticleBatch.STRIDE-sized record per emitted ember, using
 * camera-relative coordinates, and then uploads the count. draw renders whatever prepare last
 * uploaded, so prepare has to run first in each frame.
 */
package local.thaumicstrike.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.util.List;

import local.thaumicstrike.AftermathMath;
import local.thaumicstrike.AftermathPayload;
import local.thaumicstrike.ClientConfig;
import local.thaumicstrike.ParticleBatch;
import local.thaumicstrike.RitualMath;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class AftermathEmbers {
    private static final SpriteStream stream = new SpriteStream();
    /**
     * Room for 64 records, which is enough: count never exceeds used, and used never exceeds the
     * budget of at most 64.
     */
    private static final float[] data = new float[ParticleBatch.STRIDE * 64];
    private static final Vector3f ZERO = new Vector3f();

    static void reset() {
        stream.reset();
    }

    static void prepare(List<AftermathClient.Site> sites, Vec3 camera, float partial) throws IOException {
        if (!stream.ready()) stream.initialize(EffectRenderer.program("particle.vsh", "particle.fsh"));
        // Quality 1 gives 16 embers, quality 2 gives 32, and any other value gives 64.
        int budget = ClientConfig.QUALITY.get() == 1 ? 16 : ClientConfig.QUALITY.get() == 2 ? 32 : 64;
        int count = 0;
        int used = 0;
        double now = Minecraft.getInstance().level.getGameTime() + partial;
        if (ClientConfig.PARTICLES.get() > 0.0) {
            // The ember index is the outer loop, so the budget is shared round-robin across sites.
            // For example, with budget 16 and two sites of 10 embers each, indices 0 to 7 are
            // taken from both sites.
            for (int index = 0; index < 64 && used < budget; index++) {
                for (AftermathClient.Site site : sites) {
                    if (used >= budget) break;
                    AftermathPayload p = site.data;
                    if (index >= p.preset().number("aftermath", "embers")) continue;
                    // The budget is consumed before the culling checks below, so embers skipped
                    // off-grid or on empty columns still count against it.
                    used++;
                    // Game ticks are converted to seconds at 20 ticks per second.
                    double age = (now - p.born()) / 20.0;
                    double life = 8.0 + AftermathMath.hash(p.seed(), index, 3) * 5.0;
                    // A per-ember hash offset keeps embers out of step. The phase wraps within 0
                    // to 1 once the age is non-negative.
                    double phase = (age / life + AftermathMath.hash(p.seed(), index, 7)) % 1.0;
                    double a = AftermathMath.hash(p.seed(), index, 1) * Math.PI * 2.0 + site.outerSpin;
                    // Index modulo 3 picks a ring at 57%, 84% or 92% of the site radius. For
                    // example, index 4 uses 0.84.
                    double r = site.radius * (index % 3 == 0 ? 0.57 : index % 3 == 1 ? 0.84 : 0.92);
                    double x = p.origin().x + Math.cos(a) * r;
                    double z = p.origin().z + Math.sin(a) * r;
                    int ix = (int) Math.floor(x) - p.minX();
                    int iz = (int) Math.floor(z) - p.minZ();
                    // The height grid is width by width, starting at minX/minZ. Positions that
                    // fall outside it are dropped.
                    if (ix < 0 || iz < 0 || ix >= p.width() || iz >= p.width()) continue;
                    int h = p.heights()[iz * p.width() + ix];
                    // Integer.MIN_VALUE marks columns without a height. A negative age means the
                    // site's birth tick is still ahead.
                    if (h == Integer.MIN_VALUE || age < 0.0) continue;
                    // Three smooth factors are multiplied here: a fade-in over phase 0 to 0.15, a
                    // fade-out over phase 0.65 to 1, and a fade-in over the site's first 2
                    // seconds. The result is scaled by the particle setting.
                    float alpha = (float) (RitualMath.smooth(0.0, 0.15, phase)
                            * (1.0 - RitualMath.smooth(0.65, 1.0, phase)) * RitualMath.smooth(0.0, 2.0, age)
                            * ClientConfig.PARTICLES.get());
                    // count advances only for emitted embers, so the records stay packed.
                    int o = count++ * ParticleBatch.STRIDE;
                    data[o] = (float) (x - camera.x + Math.sin(phase * 4.0 + index) * phase * 0.8);
                    // The ember rises by phase squared times 4, reaching 4.12 blocks above the
                    // stored height at the end of its cycle.
                    data[o + 1] = (float) (h / 256.0 - camera.y + 0.12 + phase * phase * 4.0);
                    data[o + 2] = (float) (z - camera.z);
                    data[o + 3] = alpha * 0.55F;
                    data[o + 4] = 0.58F;
                    data[o + 5] = 0.08F;
                    data[o + 6] = 1.0F;
                    data[o + 7] = 0.065F;
                    data[o + 8] = 0.08F;
                    data[o + 9] = 1.0F;
                    data[o + 10] = 0.0F;
                    data[o + 11] = 0.0F;
                }
            }
        }
        stream.upload(data, count);
    }

    static void draw(RenderTarget target, boolean detail, Matrix4f vp, Matrix4f inverse, int depth, int relief,
            int glass) {
        // The camera offset is ZERO because prepare already stored camera-relative positions.
        stream.draw(target.frameBufferId, target.width, target.height, detail, vp, inverse, ZERO, depth, relief,
                GlassPass.texture(), glass, ClientConfig.BLOOM.get().floatValue(), 1.0F);
    }
}
