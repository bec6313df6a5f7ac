/*
 * Turns a preset's phase times into curves for a spiral effect: strength, density and brightness
 * ramps, rotation angle and speed, a life clock and a release fade. Angle and life clock
 * accumulate ramp areas from integral, so they speed up from settle to peak and hold that pace
 * until blast.
 */
package local.thaumicstrike;

import local.thaumicstrike.api.RitualPreset;

public final class SpiralEnvelope {
    private final double hit;
    private final double settle;
    private final double fifty;
    private final double sixty;
    private final double peak;
    private final double blast;
    private final double beamEnd;
    private final double end;

    public SpiralEnvelope(RitualPreset preset) {
        this.hit = preset.time("hit");
        this.settle = preset.time("settle");
        this.fifty = preset.actualTime(50.0D);
        this.sixty = preset.actualTime(60.0D);
        this.peak = preset.actualTime(68.0D);
        this.blast = preset.time("blast");
        this.beamEnd = preset.time("beamEnd");
        this.end = preset.duration();
    }

    public double strength(double time) {
        return RitualMath.smooth(settle, peak, time);
    }

    public double density(double time) {
        // Three stages adding 0.25, 0.25 and 0.30 take density from 0.20 to 1.00 by peak.
        return 0.20D + 0.25D * RitualMath.smooth(settle, fifty, time)
                + 0.25D * RitualMath.smooth(fifty, sixty, time)
                + 0.30D * RitualMath.smooth(sixty, peak, time);
    }

    public double brightness(double time) {
        return 1.0D + 1.20D * strength(time);
    }

    public double lifeClock(double time, boolean inner) {
        // Capping at blast freezes the life clock after it.
        double boundedTime = Math.min(time, blast);
        return boundedTime + (inner ? 0.60D : 0.35D) * integral(boundedTime, settle, peak);
    }

    public double angle(double time, boolean inner) {
        double base = inner ? 0.35D : 0.20D;
        double accel = inner ? 1.20D : 0.75D;
        double boundedTime = Math.min(time, blast);
        double angle = base * boundedTime + accel * integral(boundedTime, settle, peak);
        if (time > blast) {
            // After blast the full pace base+accel decays to zero by beamEnd; past beamEnd this
            // adds a fixed half window, e.g. inner 1.55·(beamEnd−blast)/2.
            angle += (base + accel) * (Math.min(time, beamEnd) - blast - integral(Math.min(time, beamEnd), blast, beamEnd));
        }
        return angle;
    }

    public double speed(double time, boolean inner) {
        double base = inner ? 0.35D : 0.20D;
        double accel = inner ? 1.20D : 0.75D;
        return (base + accel * strength(time)) * (1.0D - RitualMath.smooth(blast, beamEnd, time));
    }

    public double release(double time) {
        return RitualMath.smooth(blast, end, time);
    }

    public double blast() {
        return blast;
    }

    public double hit() {
        return hit;
    }

    public double end() {
        return end;
    }

    private static double integral(double value, double a, double b) {
        // Area under 3x²−2x³ from a to value in time units, plus linear time past b: a=10, b=20
        // gives 0.9375 at 15 and 10 at 25.
        double x = Math.max(0.0D, Math.min(1.0D, (value - a) / (b - a)));
        return (b - a) * (x * x * x - 0.5D * x * x * x * x) + Math.max(0.0D, value - b);
    }
}
