/*
 * Produces the streak accents drawn between charge and settle. Each slot up to the limit picks a
 * beam satellite in turn, derives fixed per-slot random values from the seed, and writes one
 * 16-float record into the caller's array. Each accent follows one of two legs: a siphon leg from
 * the ground under its satellite up to the satellite, or an arched leg from the satellite to the
 * edge of the cloud. The constructor reads all preset values once, and fill recomputes satellite
 * centres each call while reusing the tail, head and centre buffers held in fields.
 */
package local.thaumicstrike;

import static local.thaumicstrike.api.RitualPreset.n;
import static local.thaumicstrike.api.RitualPreset.v;

import com.google.gson.JsonObject;

import java.util.List;

import local.thaumicstrike.api.RitualPreset;

/**
 * The short energy streaks of the charge (charge .. settle): up each satellite's siphon and on from the
 * satellite to the cloud. 16 floats per accent, positions relative to the strike origin:
 * [0..2] start (tail), [3] width, [4..6] end (head, the direction of flow), [7..9] colour rgb,
 * [10] life 0..1, [11] glow, [12] seed 0..1, [13] phase along the leg 0..1,
 * [14] leg (0 siphon, 1 satellite to cloud), [15] satellite index.
 */
public final class AccentBatch {
    private static final int STRIDE = 16;
    /**
     * The total is capped at 32 accents per beam satellite, so three such satellites allow at most
     * 96.
     */
    private static final int PER_SATELLITE = 32;
    private final RitualPreset preset;
    private final long seed;
    private final List<JsonObject> satellites;
    private final double charge, hit, settle, satelliteRadius, cloudRadius, cloudX, cloudY, cloudZ;
    private final double flowGain, curtainMotion, contraction, shellGain, spiralContraction;
    private final double[] beamColor = new double[3], tail = new double[3], head = new double[3];
    private double[][] centers = new double[0][];

    public AccentBatch(RitualPreset preset, long seed) {
        this.preset = preset;
        this.seed = seed;
        // Only arrays whose beam flag is true take part. Index b, written into slot 15, is the
        // index in this filtered list, and fill reads ground and found at that same index.
        satellites = preset.arrays().stream().filter(a -> a.get("beam").getAsBoolean()).toList();
        charge = preset.time("charge"); hit = preset.time("hit"); settle = preset.time("settle");
        JsonObject beam = preset.section("beam"), accents = preset.section("accents");
        satelliteRadius = n(beam, "satelliteRadius"); cloudRadius = n(beam, "cloudRadius");
        cloudX = v(beam, "cloudPosition", 0); cloudY = v(beam, "cloudPosition", 1); cloudZ = v(beam, "cloudPosition", 2);
        for (int k = 0; k < 3; k++) beamColor[k] = v(beam, "color", k);
        // Flow gain is floored at 0.1 and motion and glow gains at 0, so a zero or negative preset
        // value cannot stop the flow clock or give negative sway or glow.
        flowGain = Math.max(0.1, n(accents, "flowGain"));
        curtainMotion = Math.max(0, n(accents, "curtainMotion"));
        contraction = RitualMath.clamp(n(accents, "contraction"));
        shellGain = Math.max(0, n(accents, "shellGain"));
        spiralContraction = RitualMath.clamp(n(accents, "spiralContraction"));
    }

    /** Writes at most min(budget, target.length / 16) accents for the actual time and returns how many. */
    public int fill(double seconds, int budget, double strength, float[] ground, float[] found, float[] target) {
        // The limit is the smallest of the budget, the records that fit in target, and 32 per
        // satellite. With no beam satellites it is 0 and fill returns at once, which also keeps i
        // % satellites.size() from dividing by zero.
        int limit = Math.min(Math.min(budget, target.length / STRIDE), PER_SATELLITE * satellites.size());
        if (limit <= 0 || strength <= 0 || seconds < charge || seconds >= settle) return 0;
        double animation = preset.animationTime(seconds), charged = RitualMath.charge(animation);
        // The envelope rises over the 2 seconds after charge and falls between hit and settle. It
        // is then scaled from 0.35 to 1 by the charge level and finally by strength.
        double envelope = RitualMath.smooth(charge, charge + 2.0, seconds) * (1.0 - RitualMath.smooth(hit, settle, seconds))
                * (0.35 + 0.65 * charged) * strength;
        if (envelope <= 0) return 0;
        // The centre table is reallocated only when the satellite count changes; its rows are
        // replaced on every call.
        if (centers.length != satellites.size()) centers = new double[satellites.size()][];
        for (int b = 0; b < satellites.size(); b++) centers[b] = RitualGeometry.center(preset, satellites.get(b), seconds);
        // The flow speeds up with the charge: its clock runs up to 2.5 times faster by the launch.
        double clock = (animation + 1.5 * RitualGeometry.integral(RitualMath.CHARGE_START, RitualMath.LAUNCH, animation)) * (0.5 + 0.5 * flowGain);
        double beams = RitualMath.beamEnvelope(animation);
        // The siphon widens from half the satellite radius to the full radius as the charge
        // completes.
        double siphonRadius = satelliteRadius * (0.5 + 0.5 * charged);
        // The cloud edge where streaks stop grows from 2 toward 2 × cloudRadius as the charge
        // completes. It is multiplied by the charged cloud scale and cut by up to 40% through
        // spiral contraction.
        double cloudEdge = 2.0 * (1.0 + (cloudRadius - 1.0) * charged) * RitualMath.chargedCloudScale(animation)
                * (1.0 - 0.4 * spiralContraction * charged);
        int used = 0;
        for (int i = 0; i < limit; i++) {
            int b = i % satellites.size();
            JsonObject array = satellites.get(b);
            double[] c = centers[b];
            // Four hashes per slot, each from its own multiplier and offset, stay the same on
            // every call for the same seed. An accent therefore keeps its leg, speed, size and
            // offset from frame to frame.
            double h1 = ParticleBatch.hash(seed + i * 7_919L), h2 = ParticleBatch.hash(seed + i * 104_729L + 5L);
            double h3 = ParticleBatch.hash(seed + i * 15_485_863L + 11L), h4 = ParticleBatch.hash(seed + i * 32_452_843L + 17L);
            // About 55% of slots are siphon streaks. A siphon streak shows only while its
            // satellite's found value is positive, and it is then scaled by the beam envelope; a
            // null found array hides every siphon streak.
            boolean siphon = h4 < 0.55;
            double visible = siphon ? (found != null && found[b] > 0 ? beams : 0) : 1;
            // Each slot loops along its leg at 0.35 to 0.65 of the clock rate, offset by h1 so the
            // slots do not move in step.
            double phase = ParticleBatch.fract(clock * (0.35 + 0.3 * h2) + h1);
            // Life ramps in over the first 12% of a pass and out over the last 25%. At phase 0.5
            // it equals envelope × visibility.
            double life = RitualMath.smooth(0, 0.12, phase) * (1.0 - RitualMath.smooth(0.75, 1.0, phase)) * envelope * visible;
            if (life <= 0) continue;
            // A streak is 0.06 to 0.14 of the leg long, growing by up to 60% with charge, and
            // covers u0..u1 inside 0..1. With length 0.1 and phase 0.5, u0 is 0.45 and u1 is 0.55;
            // at phase 1 the head reaches exactly 1.
            double length = (0.06 + 0.08 * h3) * (1.0 + 0.6 * charged), u0 = phase * (1.0 - length), u1 = u0 + length;
            if (siphon) {
                // The span is the satellite's height above its ground value; a satellite at or
                // below the ground has no siphon streaks.
                double span = c[1] - ground[b];
                if (span <= 0) continue;
                // The streak circles the siphon axis at up to 45% of the siphon radius, pulled in
                // by up to half through contraction.
                double r = siphonRadius * 0.45 * (0.4 + 0.6 * h3) * (1.0 - 0.5 * contraction * charged);
                siphonPoint(c, ground[b], span, b, u0, r, h2, animation, siphonRadius, tail);
                siphonPoint(c, ground[b], span, b, u1, r, h2, animation, siphonRadius, head);
            } else {
                double dx = cloudX - c[0], dy = cloudY - c[1], dz = cloudZ - c[2], distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Satellites within the cloud edge plus one block get no outward leg. Reach trims
                // the vector so the leg ends at the edge: distance 20 and edge 4 give reach 0.8, a
                // 16-block leg.
                if (distance <= cloudEdge + 1.0) continue;
                double reach = 1.0 - cloudEdge / distance, flat = Math.hypot(dx, dz);
                // Sway runs along the horizontal perpendicular of the leg; a near-vertical leg
                // falls back to the x axis.
                double nx = flat < 1.0e-6 ? 1 : -dz / flat, nz = flat < 1.0e-6 ? 0 : dx / flat;
                double sway = (0.6 + 1.4 * h3) * curtainMotion;
                // The arch rises by up to 12% of the distance at mid-leg.
                cloudPoint(c, dx * reach, dy * reach, dz * reach, nx, nz, distance * 0.12, sway, h2, animation, u0, tail);
                cloudPoint(c, dx * reach, dy * reach, dz * reach, nx, nz, distance * 0.12, sway, h2, animation, u1, head);
            }
            // Colour blends from the array colour toward the beam colour by head position. Siphon
            // streaks use the full range, while cloud streaks start at half, so they are always at
            // least half beam colour.
            double mix = siphon ? u1 : 0.5 + 0.5 * u1;
            // Non-finite points are skipped before a record is taken, so written records stay
            // packed from index 0 and the return value counts only them.
            if (!Double.isFinite(tail[0] + tail[1] + tail[2] + head[0] + head[1] + head[2])) continue;
            int o = used++ * STRIDE;
            for (int k = 0; k < 3; k++) {
                target[o + k] = (float) tail[k];
                target[o + 4 + k] = (float) head[k];
                target[o + 7 + k] = (float) (v(array, "color", k) * (1.0 - mix) + beamColor[k] * mix);
            }
            // Width runs from 0.12 to 0.28, taken from a fifth hash, and widens by up to half when
            // charged.
            target[o + 3] = (float) ((0.12 + 0.16 * ParticleBatch.hash(seed + i * 49_979_687L + 23L)) * (1.0 + 0.5 * charged));
            target[o + 10] = (float) Math.min(1.0, life);
            target[o + 11] = (float) ((0.6 + 0.8 * h3) * shellGain * (1.0 + 0.5 * charged));
            target[o + 12] = (float) h1;
            target[o + 13] = (float) phase;
            target[o + 14] = siphon ? 0 : 1;
            target[o + 15] = b;
        }
        return used;
    }

    /** A point of the siphon that rises from the ground under the satellite to the satellite. */
    private static void siphonPoint(double[] c, double ground, double span, int beam, double u, double r,
            double h, double animation, double radius, double[] out) {
        double angle = h * Math.PI * 2.0 + u * 5.0 + animation * 0.8;
        // SiphonMotion gives the lateral offset, called with false for x and true for z. The angle
        // then winds the point around that axis, and y climbs linearly with u.
        out[0] = c[0] + SiphonMotion.sample(animation, beam, u, radius, false) + Math.cos(angle) * r;
        out[1] = ground + u * span;
        out[2] = c[2] + SiphonMotion.sample(animation, beam, u, radius, true) + Math.sin(angle) * r;
    }

    /** A point of the arched, swaying path from the satellite to the edge of the cloud. */
    private static void cloudPoint(double[] c, double dx, double dy, double dz, double nx, double nz, double arch,
            double sway, double h, double animation, double s, double[] out) {
        // Bow is 0 at both ends and 1 at mid-leg, so both the arch and the sideways sway vanish
        // where the leg meets the satellite and the cloud edge.
        double bow = Math.sin(Math.PI * s), side = sway * bow * Math.sin(h * Math.PI * 2.0 + s * 3.0 + animation * 1.3);
        out[0] = c[0] + dx * s + nx * side;
        out[1] = c[1] + dy * s + arch * bow;
        out[2] = c[2] + dz * s + nz * side;
    }
}
