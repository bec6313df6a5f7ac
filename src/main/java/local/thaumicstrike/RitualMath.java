/*
 * Maps elapsed seconds of a fixed 75-second ritual onto eased curves that drive visual,
 * camera-shake and distance-falloff values. Nearly every curve is built from smooth, which clamps
 * progress between two times and eases it. Envelopes multiply a rise by fade, so they die out
 * between 71 and 75 seconds. Rotation values come from smoothIntegral, which integrates a ramped
 * rate so that speed changes never make the angle jump. Every method is static and keeps no state,
 * so callers may sample any time in any order.
 */
package local.thaumicstrike;

public final class RitualMath {
    public static final int DURATION_TICKS = 1500;
    /**
     * Dividing 1500 by 20 gives 75.0 seconds.
     */
    public static final double DURATION_SECONDS = DURATION_TICKS / 20.0D;
    public static final double RANGE = 256.0D;
    public static final double NEAR = 64.0D;
    public static final double FAR = 128.0D;
    public static final double CHARGE_START = 16.0D;
    public static final double LAUNCH = 32.0D;
    public static final double MAIN_HIT = 32.35D;
    public static final double SATELLITE_HIT = 24.0D;
    public static final double BLAST = 70.0D;
    public static final double FADE_START = 71.0D;
    public static final double ORBIT_RADIUS = 38.0D;
    public static final double MAIN_RADIUS = 12.0D;

    private RitualMath() {}

    public static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Cubic smoothstep: normalises value to 0..1 between a and b, then applies 3x²-2x³, so the
     * slope is zero at both ends; halfway gives 0.5 and a quarter gives 0.15625. a must differ
     * from b.
     */
    public static double smooth(double a, double b, double value) {
        double x = clamp((value - a) / (b - a));
        return x * x * (3.0D - 2.0D * x);
    }

    public static double fade(double seconds) {
        return 1.0D - smooth(FADE_START, DURATION_SECONDS, seconds);
    }

    public static double appear(double seconds) {
        return smooth(0.0D, 6.0D, seconds) * fade(seconds);
    }

    public static double beams(double seconds) {
        return smooth(18.0D, 24.0D, seconds) * fade(seconds);
    }

    public static double pillar(double seconds) {
        return smooth(MAIN_HIT, 32.75D, seconds) * fade(seconds);
    }

    public static double charge(double seconds) {
        return smooth(CHARGE_START, LAUNCH, seconds);
    }

    public static double sustainedCharge(double seconds) {
        return smooth(34.6D, 68.0D, seconds);
    }

    public static double gatheringPulse(double seconds) {
        return pulse(seconds, 48.0D) + pulse(seconds, 57.0D) + pulse(seconds, 65.5D);
    }

    /**
     * Rises over 1.4 s to a peak of 1 at center, then falls to 0 within 1 s; the centres used by
     * gatheringPulse are far enough apart that their sum never exceeds 1.
     */
    private static double pulse(double seconds, double center) {
        return smooth(center - 1.4D, center, seconds) * (1.0D - smooth(center, center + 1.0D, seconds));
    }

    public static double chargedCloudScale(double seconds) {
        return 1.0D + 0.30D * sustainedCharge(seconds) + 0.035D * gatheringPulse(seconds);
    }

    public static double preBlastSqueeze(double seconds) {
        return smooth(69.4D, 69.94D, seconds);
    }

    public static double mainBeamScale(double seconds) {
        return 1.0D - 0.68D * preBlastSqueeze(seconds);
    }

    public static double mainTravel(double seconds) {
        return smooth(LAUNCH, MAIN_HIT, seconds);
    }

    public static double mainEnvelope(double seconds) {
        // Closes over 71-73 s, sooner than fade, which runs to 75 s.
        return mainTravel(seconds) * (1.0D - smooth(FADE_START, 73.0D, seconds));
    }

    public static double cloudEnvelope(double seconds) {
        return smooth(CHARGE_START, 17.5D, seconds) * fade(seconds);
    }

    public static double beamEnvelope(double seconds) {
        return smooth(18.0D, 24.0D, seconds) * (1.0D - smooth(FADE_START, 73.0D, seconds));
    }

    public static double contactRadius(double seconds, boolean main) {
        if (!active(seconds)) return 0.0D;
        // The satellite base grows from 0.75 to 1.5 as charge ramps from 16 to 32 s; the main base
        // stays at 12.
        double base = main ? MAIN_RADIUS : 0.75D + 0.75D * charge(seconds);
        double ring = 1.0D + 0.20D * smooth(69.5D, 70.0D, seconds);
        double start = main ? MAIN_HIT : SATELLITE_HIT;
        // For the main contact at 72 s: 12 * 1.5 = 18, growth factor 1, fade term 1 + 0.08 *
        // 0.15625 = 1.0125, ring 1.2, giving about 21.87.
        return base * (main ? 1.5D : 2.0D) * smooth(start, start + (main ? 0.45D : 4.0D), seconds)
                * (1.0D + 0.08D * smooth(FADE_START, DURATION_SECONDS, seconds)) * ring;
    }

    public static double shake(double seconds) {
        if (!active(seconds)) return 0.0D;
        double launchKick = kick(seconds, LAUNCH, 0.055D, 0.50D);
        double blow = kick(seconds, MAIN_HIT, 0.040D, 0.85D);
        double cataclysm = kick(seconds, BLAST, 0.025D, 1.25D);
        double chargeBuzz = smooth(MAIN_HIT, 33.35D, seconds) * (1.0D - smooth(BLAST, 70.30D, seconds));
        double charged = (1.25D + 2.40D * sustainedCharge(seconds) + 0.75D * gatheringPulse(seconds)) * chargeBuzz;
        double held = 1.0D - 0.60D * preBlastSqueeze(seconds);
        // The continuous buzz is damped by up to 60% during the pre-blast squeeze, while the three
        // kicks at launch, main hit and blast add undamped spikes weighted 7, 10 and 15.
        return (0.22D * beams(seconds) + charged) * held + 7.0D * launchKick + 10.0D * blow + 15.0D * cataclysm;
    }

    /**
     * Reaches 1 after attack seconds, then eases back to 0 at start + length.
     */
    private static double kick(double seconds, double start, double attack, double length) {
        return smooth(start, start + attack, seconds) * (1.0D - smooth(start + attack, start + length, seconds));
    }

    public static double impact(double seconds) {
        // Each hit decays exponentially from its own time; satellites peak at only 0.25, and
        // taking the max rather than the sum keeps the result at most 1.
        double satellite = seconds < SATELLITE_HIT ? 0.0D : 0.25D * Math.exp(-(seconds - SATELLITE_HIT) * 5.0D);
        double main = seconds < MAIN_HIT ? 0.0D : Math.exp(-(seconds - MAIN_HIT) * 5.0D);
        double cataclysm = seconds < BLAST ? 0.0D : Math.exp(-(seconds - BLAST) * 4.0D);
        return Math.max(satellite, Math.max(main, cataclysm));
    }

    // Running integral of smooth(a, b, x) up to value, continuing linearly past b.
    private static double smoothIntegral(double a, double b, double value) {
        double x = clamp((value - a) / (b - a));
        // x³ - x⁴/2 is the antiderivative of 3x²-2x³, and scaling by b - a converts it back to
        // seconds; past b the rate is 1, so the linear tail adds value - b.
        return (b - a) * (x * x * x - 0.5D * x * x * x * x) + Math.max(0.0D, value - b);
    }

    public static double orbitAngle(double seconds) {
        // Clamping freezes the angle after the end. The three terms raise the angular rate to π/20
        // rad/s over 16-18 s and to π/12 rad/s over 32.35-35.35 s, then return it to zero by 75 s.
        seconds = Math.min(seconds, DURATION_SECONDS);
        double slow = Math.PI / 20.0D;
        double fast = Math.PI / 12.0D;
        return slow * smoothIntegral(CHARGE_START, 18.0D, seconds)
                + (fast - slow) * smoothIntegral(MAIN_HIT, 35.35D, seconds)
                - fast * smoothIntegral(FADE_START, DURATION_SECONDS, seconds);
    }

    public static double spinClock(double seconds) {
        seconds = Math.max(0.0D, Math.min(seconds, DURATION_SECONDS));
        // The clock runs at rate 1, climbs to 2.10 between 16 and 32 s, and drops to 0 by the end,
        // so the spin stops instead of snapping; before 16 s it equals seconds.
        return seconds + 1.10D * smoothIntegral(CHARGE_START, LAUNCH, seconds) - 2.10D * smoothIntegral(FADE_START, DURATION_SECONDS, seconds);
    }

    public static double flash(double seconds) {
        if (seconds < BLAST) return 0.0D;
        // Ramps in over half a second from the blast, holds at full from 70.5 to 71 s, then
        // follows fade; fade is 1 at 71, so the pieces join without a jump.
        if (seconds < 70.5D) return smooth(BLAST, 70.5D, seconds);
        if (seconds <= FADE_START) return 1.0D;
        return fade(seconds);
    }

    public static double distanceWeight(double distance) {
        // Full weight within 64, none beyond 128; for example, 96 gives 0.5.
        return 1.0D - smooth(NEAR, FAR, distance);
    }

    public static boolean active(double seconds) {
        // The window is half-open, so exactly 75 s is already inactive.
        return seconds >= 0.0D && seconds < DURATION_SECONDS;
    }
}
