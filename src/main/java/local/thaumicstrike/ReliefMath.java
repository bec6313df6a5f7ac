/*
 * Closed-form curves of ritual time for the relief: a launch pulse, layered breathing, a halo dip
 * and a convergence clock.
 */
package local.thaumicstrike;

/** Closed-form timing curves for the ritual relief. */
public final class ReliefMath {
    private ReliefMath() {
    }

    public static double launchPulse(double t) {
        // Rises from LAUNCH to 32.12, then falls to zero by 32.60.
        return RitualMath.smooth(RitualMath.LAUNCH, 32.12, t) * (1.00 - RitualMath.smooth(32.12, 32.60, t));
    }

    public static double breath(double t, int layer) {
        // Amplitude ramps in from CHARGE_START to 20 and drops from 0.08 to 0.03 between 32.60 and
        // 34.60. The wave has period 3, and each layer is shifted 1.15 radians.
        double a = (0.08 - 0.05 * RitualMath.smooth(32.60, 34.60, t))
                * RitualMath.smooth(RitualMath.CHARGE_START, 20.0, t);
        return 1.0 + a * Math.sin((t - RitualMath.CHARGE_START) * Math.PI * 2.0 / 3.0 + layer * 1.15);
    }

    public static double halo(double t) {
        return 1.0 - 0.15 * RitualMath.smooth(31.40, 32.00, t)
                * (1.00 - RitualMath.smooth(32.00, 32.60, t));
    }

    public static double convergenceClock(double t) {
        // u runs from 0 to 1 between times 28 and 31.4, adding a smooth extra advance on top of
        // the linear 0.34 rate.
        double u = RitualMath.clamp((t - 28.0) / 3.4);
        return t * 0.34 + 0.16 * (3.4 * (u * u * u - 0.5 * u * u * u * u)
                + Math.max(0.0, t - 31.4));
    }
}
