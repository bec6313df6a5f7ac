/*
 * Parses a versioned JSON list of camera keyframes and evaluates a smooth camera pose at any time
 * within the ritual duration. parse rejects bad input with IllegalArgumentException messages that
 * name the field. It requires 2 to 128 keys with strictly increasing times that start at 0 and end
 * at DURATION_SECONDS, a fov from 30 to 110, and finite xyz values within 512. at clamps the time
 * and finds the segment. It interpolates position and target with a cubic Hermite curve whose
 * tangents come from neighbouring keys, and eases fov with a smoothstep.
 */
package local.thaumicstrike.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import local.thaumicstrike.RitualMath;

public final class CinematicPath {
    public record Key(double time, double[] position, double[] target, double fov) {}
    public record Pose(double[] position, double[] target, double fov) {}
    private final List<Key> keys;
    /**
     * The list is copied, but the position and target arrays inside each Key are shared, not
     * copied.
     */
    private CinematicPath(List<Key> keys) { this.keys = List.copyOf(keys); }

    public static CinematicPath parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (root.get("version").getAsInt() != 1) throw new IllegalArgumentException("camera.version: expected 1");
        JsonArray array = root.getAsJsonArray("keyframes");
        // At least two keys guarantee that at always has a segment.
        if (array.size() < 2 || array.size() > 128) throw new IllegalArgumentException("camera.keyframes: require 2..128 entries");
        List<Key> keys = new ArrayList<>();
        // Starting at -1 lets the first key sit at 0. The strict t <= last check also rejects
        // duplicate times, which would otherwise make a segment length zero in at.
        double last = -1.0;
        for (int i = 0; i < array.size(); i++) {
            JsonObject a = array.get(i).getAsJsonObject();
            double t = a.get("time").getAsDouble(), f = a.get("fov").getAsDouble();
            // The Double.isFinite checks also reject NaN, which would slip past the range
            // comparisons.
            if (!Double.isFinite(t) || t <= last || t > RitualMath.DURATION_SECONDS || !Double.isFinite(f) || f < 30.0 || f > 110.0)
                throw new IllegalArgumentException("camera.keyframes[" + i + "]: increasing time 0..75 and fov 30..110 required");
            keys.add(new Key(t, vector(a, "position", i), vector(a, "target", i), f));
            last = t;
        }
        // Exact endpoints mean the clamped time in at always falls inside the keyframes.
        if (keys.getFirst().time() != 0.0 || last != RitualMath.DURATION_SECONDS) throw new IllegalArgumentException("camera.keyframes: first time must be 0, last 75");
        return new CinematicPath(keys);
    }

    private static double[] vector(JsonObject o, String field, int i) {
        JsonArray a = o.getAsJsonArray(field);
        if (a.size() != 3) throw new IllegalArgumentException("camera.keyframes[" + i + "]." + field + ": expected xyz");
        double[] v = new double[3];
        for (int k = 0; k < 3; k++) {
            v[k] = a.get(k).getAsDouble();
            if (!Double.isFinite(v[k]) || Math.abs(v[k]) > 512.0)
                throw new IllegalArgumentException("camera.keyframes[" + i + "]." + field + ": finite offsets within 512 blocks required");
        }
        return v;
    }

    public Pose at(double time) {
        double t = Math.max(0.0, Math.min(RitualMath.DURATION_SECONDS, time));
        // The scan stops at size-2 so that key i+1 exists. A time equal to a key's time stays in
        // the earlier segment. For example, with keys at 0, 10 and 75, t=10 gives i=0 and u=1,
        // while t=30 gives i=1 and u=20/65, about 0.31.
        int i = 0; while (i < keys.size() - 2 && t > keys.get(i + 1).time()) i++;
        Key a = keys.get(i), b = keys.get(i + 1);
        // Neighbours are clamped at both ends, so the first segment uses a as its p and the last
        // uses b as its n.
        Key p = keys.get(Math.max(0, i - 1)), n = keys.get(Math.min(keys.size() - 1, i + 2));
        double u = (t - a.time()) / (b.time() - a.time());
        double[] pos = new double[3], target = new double[3];
        for (int k = 0; k < 3; k++) {
            pos[k] = curve(p.position()[k], a.position()[k], b.position()[k], n.position()[k], p.time(), a.time(), b.time(), n.time(), u);
            target[k] = curve(p.target()[k], a.target()[k], b.target()[k], n.target()[k], p.time(), a.time(), b.time(), n.time(), u);
        }
        // The fov uses smoothstep u²(3−2u). For example, u=0.25 gives a weight of 0.15625.
        return new Pose(pos, target, a.fov() + (b.fov() - a.fov()) * u * u * (3.0 - 2.0 * u));
    }

    private static double curve(double p, double a, double b, double n, double pt, double at, double bt, double nt, double u) {
        // Each tangent is the slope across the neighbouring keys, scaled to this segment's length.
        // Times are strictly increasing, so pt < bt and nt > at, and neither division is by zero.
        // At the first segment, p equals a and m0 reduces to b − a.
        double dt = bt - at, m0 = (b - p) / (bt - pt) * dt, m1 = (n - a) / (nt - at) * dt, u2 = u * u, u3 = u2 * u;
        // This is the cubic Hermite basis, which returns a at u=0 and b at u=1.
        return (2 * u3 - 3 * u2 + 1) * a + (u3 - 2 * u2 + u) * m0 + (-2 * u3 + 3 * u2) * b + (u3 - u2) * m1;
    }
}
