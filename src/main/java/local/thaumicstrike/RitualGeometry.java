/*
 * Computes where a ritual element sits over time: orbit turns an eased angular speed into an
 * angle, and center places the element on a horizontal circle around its position.
 */
package local.thaumicstrike;

import com.google.gson.JsonObject;

import local.thaumicstrike.api.RitualPreset;

public final class RitualGeometry {
    private RitualGeometry() {
    }

    /**
     * The integrand 3u²−2u³ eases from 0 to 1 between a and b, and at u of 1 the value is (b−a)/2
     * plus t−b.
     */
    static double integral(double a, double b, double t) {
        double u = RitualMath.clamp((t - a) / (b - a));
        return (b - a) * (u * u * u - 0.5 * u * u * u * u) + Math.max(0.0, t - b);
    }

    public static double orbit(RitualPreset p, double t) {
        double slow = 2.0 * Math.PI / p.number("orbit", "slowPeriod");
        double fast = 2.0 * Math.PI / p.number("orbit", "fastPeriod");
        // Speed is slow after charge, fast after hit, and slow+(fast−slow)−fast = 0 once fade
        // ends, so the angle then stays fixed.
        return slow * integral(p.time("charge"), p.actualTime(18.0), t)
                + (fast - slow) * integral(p.time("hit"), p.actualTime(35.35), t)
                - fast * integral(p.time("fade"), p.duration(), t);
    }

    public static double[] center(RitualPreset p, JsonObject a, double seconds) {
        // orbitPhase is in degrees, and X and Z follow the circle while Y stays at position.
        double angle = orbit(p, seconds) + Math.toRadians(RitualPreset.n(a, "orbitPhase"));
        double r = RitualPreset.n(a, "orbitRadius");
        return new double[]{RitualPreset.v(a, "position", 0) + Math.cos(angle) * r,
                RitualPreset.v(a, "position", 1),
                RitualPreset.v(a, "position", 2) + Math.sin(angle) * r};
    }
}
