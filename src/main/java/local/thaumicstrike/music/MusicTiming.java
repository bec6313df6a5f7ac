/*
 * Holds a song's 64-hex-digit fingerprint, the start offset within the song and custom charge,
 * launch and blast times, all checked on construction. remap maps the canonical 75 s ritual
 * timeline onto these times piecewise linearly, and apply writes the remapped anchors, remapped
 * marks, fingerprint and clip start into a preset's definition and parses it again.
 */
package local.thaumicstrike.music;

import com.google.gson.JsonObject;

import java.util.List;

import local.thaumicstrike.api.RitualPreset;

public record MusicTiming(String hash, double clipStart, double charge, double launch, double blast) {
    /**
     * The bounds keep 0 < charge < launch < launch+2.6 < blast < 75, so every remap segment has
     * positive width and the mapping keeps time order. isFinite also rejects NaN and infinities.
     */
    public MusicTiming(String hash, double clipStart, double charge, double launch, double blast) {
        if (hash == null || !hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid music fingerprint");
        }
        if (!Double.isFinite(clipStart) || clipStart < 0 || clipStart > 3600 ||
                !Double.isFinite(charge) || charge < 4 || charge > 28 ||
                !Double.isFinite(launch) || launch < charge + 4 || launch > 55 ||
                !Double.isFinite(blast) || blast < launch + 8 || blast > 72) {
            throw new IllegalArgumentException("Require charge 4..28, launch charge+4..55, blast launch+8..72 seconds");
        }
        this.hash = hash;
        this.clipStart = clipStart;
        this.charge = charge;
        this.launch = launch;
        this.blast = blast;
    }

    public static MusicTiming defaults(String hash, double start) {
        return new MusicTiming(hash, start, 16, 32, 70);
    }

    /**
     * Finds the first canonical breakpoint at or above the input and interpolates. E.g. with
     * charge 20 and launch 40, canonical 24 lies halfway through 16–32 and maps to 30. Times past
     * 75 are returned unchanged.
     */
    public double remap(double canonical) {
        double[] from = {0, 16, 32, 34.6, 70, 75};
        double[] to = {0, charge, launch, launch + 2.6, blast, 75};
        for (int i = 1; i < from.length; i++) {
            if (canonical <= from[i]) {
                return to[i - 1] + (canonical - from[i - 1]) / (from[i] - from[i - 1]) * (to[i] - to[i - 1]);
            }
        }
        return canonical;
    }

    public RitualPreset apply(RitualPreset base) {
        JsonObject data = base.definition();
        JsonObject timeline = data.getAsJsonObject("timeline");
        // Anchors are read from the default preset, not from base, so each anchor is remapped from
        // its canonical time.
        RitualPreset canonical = RitualPreset.defaults();
        for (String key : RitualPreset.ANCHORS) {
            timeline.addProperty(key, remap(canonical.time(key)));
        }
        JsonObject marks = data.getAsJsonObject("marks");
        // Keys are copied first so the loop does not iterate the same object it writes into. Each
        // mark is converted by base.animationTime before it is remapped.
        for (String key : List.copyOf(marks.keySet())) {
            marks.addProperty(key, remap(base.animationTime(marks.get(key).getAsDouble())));
        }
        JsonObject music = data.getAsJsonObject("externalMusic");
        music.addProperty("hash", hash);
        music.addProperty("clipStart", clipStart);
        return RitualPreset.parse(base.id(), data);
    }
}
