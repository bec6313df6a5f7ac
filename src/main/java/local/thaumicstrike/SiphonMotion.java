/*
 * Computes sideways offsets along beam satellite rods on a warped clock, interpolating between the
 * knots of sixteen segments so any point on a rod can be sampled.
 */
package local.thaumicstrike;

public final class SiphonMotion {
    public static final int SEGMENTS = 16;
    public static final int POINTS = SEGMENTS + 1;

    private SiphonMotion() {
    }

    public static double clock(double seconds) {
        double steer = RitualMath.clamp((seconds - 34.6D) / 33.4D);
        double smooth = steer * steer * steer - 0.5D * steer * steer * steer * steer;
        // Below 34.6 s the clock equals real time; the x³−x⁴/2 ramp then lifts its rate smoothly
        // to 1.75 at 68 s, e.g. clock(68) = 68 + 0.75·16.7 = 80.525.
        return seconds + 0.75D * (33.4D * smooth + Math.max(0.0D, seconds - 68.0D));
    }

    public static double bound(double radius) {
        return 2.0D * radius;
    }

    public static double knot(double seconds, int satellite, int index, double radius, boolean horizontal) {
        // Both rod ends stay pinned at zero.
        if (index <= 0 || index >= SEGMENTS) {
            return 0.0D;
        }
        double rod = index / (double) SEGMENTS;
        double time = clock(seconds);
        double offset = satellite * 2.399963229728653D;
        double turn = horizontal ? 0.72D * Math.cos(rod * 6.283185307D - time * 2.05D + offset)
                + 0.28D * Math.sin(rod * 12.566370614D - time * 3.10D + offset * 1.7D)
                : 0.72D * Math.sin(rod * 6.283185307D - time * 1.80D + offset)
                + 0.28D * Math.cos(rod * 12.566370614D - time * 2.70D + offset * 1.3D);
        // sin(π·rod) tapers the wave toward the pinned ends; both harmonics together never exceed
        // 1 in magnitude.
        return radius * (0.80D + 1.20D * RitualMath.sustainedCharge(seconds)) * Math.sin(Math.PI * rod) * turn * RitualMath.beamEnvelope(seconds);
    }

    public static double sample(double seconds, int satellite, double fraction, double radius, boolean horizontal) {
        double pan = RitualMath.clamp(fraction) * SEGMENTS;
        // Fraction 1 gives index 15, weight 1, landing on the pinned end knot.
        int index = Math.min(SEGMENTS - 1, (int) pan);
        double weight = pan - index;
        return knot(seconds, satellite, index, radius, horizontal) * (1.0D - weight)
                + knot(seconds, satellite, index + 1, radius, horizontal) * weight;
    }
}
