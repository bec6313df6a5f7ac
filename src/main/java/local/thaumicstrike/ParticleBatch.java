/*
 * Fills a float buffer with particle records for a ritual preset at a given time, 12 floats per
 * particle. Per-group particle counts from the preset are scaled to fit the caller's budget and
 * the buffer, then each active group is walked particle by particle. Each particle's phase,
 * position, brightness and orientation come from its group's trajectory, its attached array and
 * the spiral envelope. Random values per particle, the count allocation and one scratch particle
 * object are kept across calls, so an instance should not be filled from two threads at once.
 */
package local.thaumicstrike;

import static local.thaumicstrike.api.RitualPreset.n;
import static local.thaumicstrike.api.RitualPreset.s;
import static local.thaumicstrike.api.RitualPreset.v;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import local.thaumicstrike.api.RitualPreset;
import local.thaumicstrike.api.client.VisualRegistry;

public final class ParticleBatch {
    /**
     * Floats per particle record: position (3), life, colour (3), width, length, glow, yaw and
     * pitch, in the order written at the end of fill.
     */
    public static final int STRIDE = 12;
    public static final int MAX_BUDGET = 16_384;
    /**
     * Particle count asked for by each group, in the same order as groups.
     */
    private final int[] requested;
    private int[] allocated;
    /**
     * Budget the cached allocation was made for; -1 matches no real budget, so the first fill
     * always allocates.
     */
    private int allocationBudget = -1;
    /**
     * Scratch particle reused for every particle; fill resets its position and overwrites the
     * other fields each time.
     */
    private final VisualRegistry.Particle particle = new VisualRegistry.Particle();
    private final double contraction;
    /**
     * Holds 17 siphon knots as interleaved (x, z) offsets, rebuilt once per siphon group per fill.
     */
    private final double[] siphonCurve = new double[34];
    private final SpiralEnvelope spiral;
    /**
     * Three cached hash values per particle, one array per group, filled lazily in fill.
     */
    private final double[][] random;
    private final RitualPreset preset;
    private final List<JsonObject> groups;
    private final List<JsonObject> arrays;
    private final long seed;
    private final JsonObject beamSettings;

    public ParticleBatch(RitualPreset p, long seed) {
        preset = p;
        contraction = p.number("accents", "spiralContraction");
        groups = p.particles();
        arrays = p.arrays();
        this.seed = seed;
        beamSettings = p.section("beam");
        requested = groups.stream().mapToInt(g -> (int) n(g, "count")).toArray();
        spiral = new SpiralEnvelope(p);
        random = new double[groups.size()][];
    }

    /** Scales the counts down to the budget, handing leftover slots out by largest remainder. */
    public static int[] allocate(int[] counts, int budget) {
        int sum = Arrays.stream(counts).sum();
        int[] out = new int[counts.length];
        // A total that already fits is returned unchanged as a copy. Example: counts {5, 3, 2}
        // with budget 5 gives exact shares 2.5, 1.5, 1.0, floored to {2, 1, 1}; the spare slot
        // goes to the largest fraction, giving {3, 1, 1}.
        if (sum <= budget) return counts.clone();
        if (sum == 0) return out;
        double[] frac = new double[counts.length];
        int used = 0;
        for (int i = 0; i < out.length; i++) {
            double exact = (double) counts[i] * budget / sum;
            out[i] = (int) exact;
            frac[i] = exact - out[i];
            used += out[i];
        }
        // The post-increment counts each handed-out slot. Each index can win only once because its
        // fraction is then set to -1, and ties go to the lowest index because the comparison is
        // strict.
        while (used++ < budget) {
            int best = 0;
            for (int i = 1; i < out.length; i++) if (frac[i] > frac[best]) best = i;
            out[best]++;
            frac[best] = -1.0;
        }
        return out;
    }

    public int fill(double time, int budget, double strength, float[] ground,
                    float[] found, float[] target) {
        // Outside the preset's duration, or at zero strength, nothing is written and 0 is
        // returned.
        if (strength <= 0.0 || time < 0.0 || time >= preset.duration()) return 0;
        // The budget is capped by how many whole records fit in target, so writes never run past
        // its end.
        int effective = Math.min(budget, target.length / STRIDE);
        // Reallocates only when the effective budget changes; otherwise the cached counts are
        // reused.
        if (effective != allocationBudget) {
            allocated = allocate(requested, effective);
            allocationBudget = effective;
        }
        int[] counts = allocated;
        int used = 0;
        double animation = preset.animationTime(time);
        double fade = RitualMath.fade(animation);
        for (int group = 0; group < groups.size(); group++) {
            JsonObject g = groups.get(group);
            double start = preset.time(s(g, "start"));
            double end = preset.time(s(g, "end"));
            if (time < start || time >= end) continue;
            int attach = (int) n(g, "attach");
            // Index 16 is used when the group is unattached or its array is not a beam. Otherwise
            // the index is the number of beam arrays listed before this one, so ground and found
            // must hold at least 17 entries.
            int beam = 16;
            JsonObject a = attach < 0 ? null : arrays.get(attach);
            double[] center = a == null
                    ? new double[]{v(beamSettings, "cloudPosition", 0), 0.0,
                    v(beamSettings, "cloudPosition", 2)}
                    : RitualGeometry.center(preset, a, time);
            if (a != null) {
                beam = 0;
                for (int k = 0; k < attach; k++) if (arrays.get(k).get("beam").getAsBoolean()) beam++;
                if (!a.get("beam").getAsBoolean()) beam = 16;
            }
            String trajectory = s(g, "trajectory");
            boolean outer = trajectory.equals("thaumicstrike:spiral_rise");
            boolean inner = trajectory.equals("thaumicstrike:spiral_converge");
            boolean surge = outer || inner;
            boolean rising = outer || trajectory.equals("thaumicstrike:rise");
            // Rising groups are skipped unless found has a positive value at this beam index.
            if (rising && (found == null || found[beam] <= 0.0f)) continue;
            boolean siphon = trajectory.equals("thaumicstrike:rise") && a != null
                    && a.get("beam").getAsBoolean();
            double lifetime = n(g, "lifetime");
            double speed = n(g, "speed");
            // Phase advances by speed/lifetime cycles per time unit after the group starts. Siphon
            // and spiral groups replace the raw time with their own clocks.
            double phaseTime = (time - start) * speed / lifetime;
            if (siphon) phaseTime = (SiphonMotion.clock(animation)
                    - SiphonMotion.clock(preset.animationTime(start))) * speed / lifetime;
            if (surge) phaseTime = (spiral.lifeClock(time, inner) - start) * speed / lifetime;
            double gain = surge ? spiral.strength(time) : 0;
            double release = surge ? spiral.release(time) : 0;
            double density = outer ? spiral.density(time) : 1;
            double angularClock = surge ? spiral.angle(time, inner) * speed : 0;
            double angularSpeed = surge ? spiral.speed(time, inner) * speed : 0;
            double mainRadius = n(beamSettings, "radius");
            double beamTop = n(beamSettings, "top");
            double cloudHeight = v(beamSettings, "cloudPosition", 1);
            // Per-particle random values are cached and only rebuilt when the group grows.
            if (random[group] == null || random[group].length < counts[group] * 3) {
                random[group] = new double[counts[group] * 3];
                for (int k = 0; k < counts[group]; k++) {
                    random[group][k * 3] = hash(seed + group * 65_537L + k * 17L);
                    random[group][k * 3 + 1] = hash(seed + group * 11_939L + k * 101L + 3L);
                    random[group][k * 3 + 2] = hash(seed + group * 7_927L + k * 227L + 9L);
                }
            }
            double size = n(g, "size"), streakFraction = n(g, "streakFraction");
            double streakLength = n(g, "streakLength"), glow = n(g, "glow");
            double red = v(g, "color", 0), green = v(g, "color", 1), blue = v(g, "color", 2);
            double radiusSetting = n(g, "radius"), height = n(g, "height");
            double ox = v(g, "offset", 0), oy = v(g, "offset", 1), oz = v(g, "offset", 2);
            if (siphon) {
                double br = n(beamSettings, "satelliteRadius") * (0.5 + 0.5 * RitualMath.charge(animation));
                // Samples 17 knots along the siphon path; their radius grows from half to full as
                // the charge rises.
                for (int k = 0; k < 17; k++) {
                    siphonCurve[k * 2] = SiphonMotion.knot(animation, beam, k, br, false);
                    siphonCurve[k * 2 + 1] = SiphonMotion.knot(animation, beam, k, br, true);
                }
            }
            for (int i = 0; i < counts[group]; i++) {
                double h = random[group][i * 3];
                double h2 = random[group][i * 3 + 1];
                double h3 = random[group][i * 3 + 2];
                // Each particle's hash offsets its phase, so particles of one group are spread
                // over the cycle instead of moving in step.
                double phase = fract(phaseTime + h);
                // After the spiral blast, surge particles gain extra phase, push past 1.0 and are
                // dropped further down.
                if (surge && time > spiral.blast())
                    phase += (time - spiral.blast()) / lifetime;
                // Life fades in over the first 12% of the phase and out after 72%. It also ramps
                // up over 0.9 time units after the group starts and follows the global fade.
                double life = RitualMath.smooth(0.0, 0.12, phase)
                        * (1.0 - RitualMath.smooth(0.72, 1.0, phase))
                        * RitualMath.smooth(start, start + 0.9, time) * fade;
                VisualRegistry.Particle p = particle;
                p.x = p.y = p.z = 0;
                p.life = life * strength;
                p.width = size;
                // A share of particles equal to streakFraction, chosen by h3, are drawn as
                // streaks; the rest get a short fixed length.
                p.length = h3 < streakFraction ? streakLength : 0.12;
                p.glow = glow;
                p.red = red;
                p.green = green;
                p.blue = blue;
                // Taking the square root of h spreads particles evenly over the disc's area
                // instead of bunching them at the centre.
                double angle = h2 * Math.PI * 2.0 + time * 0.35, r = radiusSetting * Math.sqrt(h);
                if (rising) {
                    p.x = center[0] + Math.cos(angle) * r * (1.0 + 0.3 * phase);
                    p.z = center[2] + Math.sin(angle) * r * (1.0 + 0.3 * phase);
                    p.y = ground[beam] + phase * height;
                } else if ((trajectory.equals("thaumicstrike:ring")
                        || trajectory.equals("thaumicstrike:rune_sparks")) && a != null) {
                    angle += RitualMath.spinClock(animation) * n(a, "spin");
                    // Rune sparks sit near the rim (0.97 or 0.92 of the array radius, with a
                    // ±0.014 ripple); ring particles spread from 0.83 to 1.13 of it.
                    r = n(a, "radius") * (trajectory.equals("thaumicstrike:rune_sparks")
                            ? ((int) n(a, "detail") == 0 ? 0.97 : 0.92)
                            + 0.014 * Math.sin(h * 31.0 + phase * 3.0) : 0.83 + 0.3 * h);
                    p.x = center[0] + Math.cos(angle) * r;
                    p.z = center[2] + Math.sin(angle) * r;
                    p.y = center[1] + phase * height * 0.3;
                    p.life *= RitualMath.smooth(n(a, "delay"), n(a, "delay") + n(a, "duration"), animation);
                    if (trajectory.equals("thaumicstrike:rune_sparks"))
                        p.life *= 0.82 + 0.28 * Math.pow(0.5 + 0.5 * Math.sin(angle * 3.0 - time * 0.5), 2.0);
                } else if (inner || trajectory.equals("thaumicstrike:converge")) {
                    // The blend moves particles from a swirling shell around the cloud, before
                    // launch, to a column rising from ground[16] to the beam top, finished one
                    // time unit after the hit.
                    double blend = RitualMath.smooth(preset.time("launch"), preset.time("hit") + 1.0, time);
                    double inward = 1 - phase;
                    r = (8.0 + 24.0 * h) * inward * (1.0 - blend)
                            + (n(beamSettings, "radius") + 5.0 * h) * blend;
                    p.x = v(beamSettings, "cloudPosition", 0) + Math.cos(angle) * r;
                    p.z = v(beamSettings, "cloudPosition", 2) + Math.sin(angle) * r;
                    p.y = (cloudHeight + (h3 - 0.5) * 32.0 * inward) * (1.0 - blend)
                            + (ground[16]
                            + phase * (n(beamSettings, "top") - ground[16])) * blend;
                } else {
                    VisualRegistry.Trajectory custom = VisualRegistry.trajectory(trajectory);
                    // A trajectory with no registered sampler produces no particles for this
                    // index.
                    if (custom == null) continue;
                    custom.sample(new VisualRegistry.ParticleContext(
                            preset, g, i, seed, time, phase), p);
                }
                double yaw = 0, pitch = 0;
                if (siphon) {
                    double span = center[1] - ground[beam];
                    // When the attached centre is not above the ground at this beam, the particle
                    // is skipped.
                    if (span <= 0.0) continue;
                    double y = phase * Math.min(height, span);
                    // The height fraction selects one of 16 segments between knots. Example: hpos
                    // 0.5 gives at 8, k 8, f 0. At the top, at is 16 but k is clamped to 15 with f
                    // 1, so the last knot at index 16 is used.
                    double hpos = y / span, at = RitualMath.clamp(hpos) * 16.0;
                    int k = Math.min(15, (int) at);
                    double f = at - k;
                    // The spread around the path shrinks to 14% of its width by phase 0.35,
                    // pulling particles onto the curve.
                    r *= 1.0 - 0.86 * RitualMath.smooth(0.0, 0.35, phase);
                    p.x = center[0] + siphonCurve[k * 2] * (1 - f) + siphonCurve[(k + 1) * 2] * f
                            + Math.cos(angle) * r;
                    p.z = center[2] + siphonCurve[k * 2 + 1] * (1 - f) + siphonCurve[(k + 1) * 2 + 1] * f
                            + Math.sin(angle) * r;
                    p.y = ground[beam] + y;
                    p.life *= 1.0 + 0.55 * RitualMath.sustainedCharge(animation);
                    p.length *= 1.0 + 0.45 * RitualMath.sustainedCharge(animation);
                }
                if (surge) {
                    // Particles whose phase passed 1.0 after the blast are not emitted.
                    if (phase >= 1.0) continue;
                    double join = outer ? 1.0 : RitualMath.smooth(preset.time("hit"), preset.time("settle"), time);
                    // Particle i fades in as density passes from (i+0.15)/count to (i+0.95)/count,
                    // so outer spiral particles appear in index order.
                    double reveal = outer ? RitualMath.smooth((i + 0.15) / counts[group],
                            (i + 0.95) / counts[group], density) : 1.0;
                    p.life *= reveal * spiral.brightness(time);
                    double theta = h2 * Math.PI * 2.0 + angularClock + h * (inner ? 3.8 : 2.4);
                    double wobble = Math.sin(theta * 0.7 + h3 * 6.28) * (0.3 + 0.5 * h);
                    double radial = inner ? mainRadius + 5.0 * h : radiusSetting * (1.5 + 0.65 * h);
                    radial = radial * (1.0 + 0.04 * Math.sin(phase * 6.28 + h2 * 6.28))
                            + wobble + release * (2.0 + 3.0 * h);
                    double compressedRadius = mainRadius * RitualMath.mainBeamScale(animation);
                    // The pre-blast squeeze tightens the spiral by the preset's contraction and is
                    // lifted between animation time 70 and 71.
                    double gather = RitualMath.mainBeamScale(animation)
                            * (1.0 - contraction * RitualMath.preBlastSqueeze(animation)
                            * (1.0 - RitualMath.smooth(70.0, 71.0, animation)));
                    // The spiral radius never falls below 0.6 outside the compressed main beam
                    // radius.
                    radial = Math.max(compressedRadius + 0.6, radial * (1.0 - 0.06 * gain) * gather);
                    double targetY = ground[beam] + phase * (inner ? beamTop - ground[beam] : height);
                    // When the beam has no positive found value, the inner spiral is centred on
                    // cloud height instead of climbing from the ground.
                    if (inner && found != null && found[beam] <= 0.0f)
                        targetY = cloudHeight + (phase - 0.5) * height;
                    p.x = p.x * (1.0 - join) + (center[0] + Math.cos(theta) * radial) * join;
                    p.z = p.z * (1.0 - join) + (center[2] + Math.sin(theta) * radial) * join;
                    p.y = p.y * (1.0 - join) + targetY * join;
                    if (inner) p.life *= 1.0 - 0.7 * RitualMath.smooth(
                            cloudHeight - 4.0, cloudHeight + 4.0, p.y) * join;
                    p.length *= 1.0 + 0.35 * gain;
                    double upward = (time > spiral.blast() ? 1.0
                            : speed * (1.0 + (inner ? 0.6 : 0.35) * gain)) / lifetime;
                    // Yaw follows the tangent of the circle at theta. Pitch compares vertical
                    // speed with tangential speed, and the floor of 1.0e-4 avoids dividing by zero
                    // when the spiral is not turning.
                    yaw = Math.atan2(Math.cos(theta), -Math.sin(theta));
                    pitch = Math.atan2(upward * (inner ? beamTop - ground[beam] : height),
                            Math.max(1.0e-4, radial * angularSpeed));
                    if (join < 0.001) {
                        yaw = 0;
                        pitch = 0;
                    } else pitch = Math.PI * 0.5 + (pitch - Math.PI * 0.5) * join;
                    p.life *= 1.0 - 0.35 * release;
                    p.glow *= 1.0 + 0.25 * release;
                }
                p.x += ox;
                p.y += oy;
                p.z += oz;
                // Adding the values together catches NaN or infinity in any one of them. Skipped
                // particles use no slot, so records stay packed from index 0.
                if (!Double.isFinite(p.x + p.y + p.z + p.life + p.width + p.length) || p.life <= 0)
                    continue;
                int o = used++ * STRIDE;
                target[o] = (float) p.x;
                target[o + 1] = (float) p.y;
                target[o + 2] = (float) p.z;
                target[o + 3] = (float) p.life;
                target[o + 4] = (float) p.red;
                target[o + 5] = (float) p.green;
                target[o + 6] = (float) p.blue;
                target[o + 7] = (float) p.width;
                target[o + 8] = (float) p.length;
                target[o + 9] = (float) p.glow;
                target[o + 10] = (float) yaw;
                target[o + 11] = (float) pitch;
            }
        }
        // Number of records written; only the first used × STRIDE floats of target are valid.
        return used;
    }

    /**
     * Always in [0, 1), also for negative input: -0.25 gives 0.75.
     */
    static double fract(double v) { return v - Math.floor(v); }

    /** Mixes the seed into a uniform value in [0, 1). */
    static double hash(long x) {
        // Uses the SplitMix64 finalizer constants. The top 53 bits are scaled by 2^-53 so that the
        // result lies in [0, 1).
        x = (x ^ (x >>> 30)) * -4_658_895_280_553_007_687L;
        x = (x ^ (x >>> 27)) * -7_723_592_293_110_705_685L;
        x ^= x >>> 31;
        return (x >>> 11) * 1.1102230246251565e-16;
    }
}
