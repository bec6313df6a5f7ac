/*
 * Builds a validated effect preset by deep-copying a bundled default JSON tree, overlaying a
 * caller's patch onto it, and checking the result. Checking runs in two passes: first the shape
 * and types against the default tree, then cross-field rules. Any failure throws
 * IllegalArgumentException naming the preset id and a JSON path. The default tree and a table of
 * per-key numeric bounds are loaded once at class initialisation and shared by every preset.
 * Accessors hand out deep copies, so the stored tree does not change after parse returns. time,
 * animationTime and actualTime map between this preset's timeline and a fixed canonical schedule.
 */
package local.thaumicstrike.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class RitualPreset {
    public static final int FORMAT_VERSION = 1;
    public static final String DEFAULT = "thaumicstrike:default";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Reference tree used both as the starting point for every merge and as the type model for
     * validate; a missing or unparsable resource fails class initialisation with
     * ExceptionInInitializerError.
     */
    private static final JsonObject BASE = loadBase();
    /**
     * Matched against the last segment of a JSON path, so a key such as "count" must be a whole
     * number wherever it appears.
     */
    private static final Set<String> INTEGER_FIELDS = Set.of("symbolCount", "version", "detail",
            "count", "attach", "interval", "budget");
    /**
     * Maps a field name to a two-element [low, high] array; validate applies it to every numeric
     * field with that name, except fields under $.sky.
     */
    private static final JsonObject RANGES = loadRanges();
    public static final String[] ANCHORS = {"charge", "satelliteStart", "satelliteHit", "accelerate",
            "lock", "launch", "hit", "pulseEnd", "settle", "blast", "fade", "beamEnd", "end"};
    /**
     * One canonical time per entry of ANCHORS, in the same order and ascending; its last value,
     * 75, is the canonical end that animationTime and actualTime extrapolate from.
     */
    private static final double[] CANONICAL = {16, 18, 24, 28, 31.4, 32, 32.35, 32.6, 34.6, 70, 71, 73, 75};
    private final String id; private final JsonObject data;

    private RitualPreset(String id, JsonObject data) { this.id = id; this.data = data; }

    private static JsonObject loadBase() {
        try (InputStream in = RitualPreset.class.getResourceAsStream(
                "/data/thaumicstrike/thaumicstrike/default.json")) {
            return JsonParser.parseString(new String(Objects.requireNonNull(in).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    private static JsonObject loadRanges() {
        try (InputStream in = RitualPreset.class.getResourceAsStream("/assets/thaumicstrike/preset-ranges.json")) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    /**
     * An empty patch yields the bundled default under the DEFAULT id, which also runs the default
     * itself through every check below.
     */
    public static RitualPreset defaults() {
        return parse(DEFAULT, new JsonObject());
    }

    public static RitualPreset parse(String id, String json) {
        return parse(id, JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Merging must come before validate, and validate before the cross-field checks, because those
     * checks call getAsDouble and getAsBoolean on fields whose presence and type only validate
     * guarantees.
     */
    public static RitualPreset parse(String id, JsonObject changes) {
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException(id + ": invalid preset id");
        JsonObject merged = BASE.deepCopy();
        merge(id, "$", merged, changes);
        validate(id, "$", merged, BASE);
        RitualPreset p = new RitualPreset(id, merged);
        JsonObject music = p.section("externalMusic");
        String hash = music.get("hash").getAsString();
        if (!hash.isEmpty() && !hash.matches("[0-9a-f]{64}"))
            fail(id, "$.externalMusic.hash", "expected empty string or SHA-256");
        range(id, "$.externalMusic.clipStart", music.get("clipStart").getAsDouble(), 0, 3600);
        // Starting at 0 forces the first anchor above 0 and every later anchor above the one
        // before. That keeps each segment width in animationTime and actualTime positive, so they
        // never divide by zero.
        double previous = 0;
        for (String key : ANCHORS) {
            double t = p.time(key);
            if (t <= previous || t > 3600) fail(id, "$.timeline." + key, "must be strictly increasing, <=3600 seconds");
            previous = t;
        }
        if (p.arrays().size() > 24 || p.arrays().isEmpty())
            fail(id, "$.arrays", "1..24 arrays required");
        long beams = p.arrays().stream().filter(arr -> arr.get("beam").getAsBoolean()).count();
        if (beams > 16) fail(id, "$.arrays", "at most 16 satellite beams");
        if (p.particles().size() > 64) fail(id, "$.particles", "at most 64 groups");
        for (int i = 0; i < p.arrays().size(); i++) {
            JsonObject a = p.arrays().get(i);
            range(id, "$.arrays[" + i + "].radius", n(a, "radius"), .2, 128);
            range(id, "$.arrays[" + i + "].detail", n(a, "detail"), 0, 3);
            range(id, "$.arrays[" + i + "].duration", n(a, "duration"), .05, 3600);
            for (JsonElement d : a.getAsJsonArray("diameters"))
                range(id, "$.arrays[" + i + "].diameters", d.getAsDouble(), .01, 2);
        }
        for (int i = 0; i < p.particles().size(); i++) {
            JsonObject g = p.particles().get(i);
            String path = "$.particles[" + i + "]";
            range(id, path + ".count", n(g, "count"), 0, 16384);
            range(id, path + ".lifetime", n(g, "lifetime"), .05, 120);
            // Attach must be -1 or a valid index into arrays; with three arrays the allowed range
            // is -1..2.
            range(id, path + ".attach", n(g, "attach"), -1, p.arrays().size() - 1);
            // Start and end are marker names resolved through time, so they may name an anchor or
            // a custom mark, and an unknown name throws there.
            if (p.time(s(g, "start")) >= p.time(s(g, "end"))) fail(id, path + ".end", "must be after start");
        }
        for (int i = 0; i < p.audio().size(); i++) {
            JsonObject a = p.audio().get(i);
            // These calls only resolve the names: an unknown stage or stop marker throws from time
            // before the curve is examined.
            p.time(s(a, "stage")); p.time(s(a, "stop"));
            // Starting below every real time lets the first curve point hold any value, including
            // negatives; each later point must be strictly larger.
            double last = -Double.MAX_VALUE;
            for (JsonElement point : a.getAsJsonArray("curve")) {
                JsonArray pair = point.getAsJsonArray();
                double time = pair.get(0).getAsDouble();
                if (time <= last) fail(id, "$.audio[" + i + "].curve", "times must increase");
                last = time; range(id, "$.audio[" + i + "].curve.volume", pair.get(1).getAsDouble(), 0, 4);
            }
        }
        if (p.number("screen", "near") >= p.number("screen", "far") || p.number("screen", "far") > p.number("screen", "range"))
            fail(id, "$.screen", "require near < far <= range");
        range(id, "$.gameplay.interval", p.number("gameplay", "interval"), 1, 1200);
        range(id, "$.gameplay.budget", p.number("gameplay", "budget"), 1, 4096);
        for (String key : List.of("mainDepth", "finalDepth", "satelliteDepth", "mainRadius", "blastRadius", "satellitePitRadius"))
            range(id, "$.gameplay." + key, p.number("gameplay", key), 0, 128);
        // The reserved default id may only describe a visual-only effect, so damage, terrain and
        // physical aftermath must all be off under it.
        if (id.equals(DEFAULT) && (p.flag("damage") || p.flag("terrain") || p.physicalAftermath()))
            fail(id, "$.gameplay", "default preset must remain visual only; use another id");
        for (String key : List.of("storm", "rifts", "aurora")) range(id, "$.sky." + key, p.number("sky", key), 0, 4);
        range(id, "$.sky.height", p.number("sky", "height"), 32, 512);
        range(id, "$.sky.radius", p.number("sky", "radius"), 32, 512);
        range(id, "$.aftermath.glow", p.number("aftermath", "glow"), 0, 2);
        range(id, "$.aftermath.density", p.number("aftermath", "density"), 0, 1);
        range(id, "$.aftermath.embers", p.number("aftermath", "embers"), 0, 256);
        range(id, "$.aftermath.range", p.number("aftermath", "range"), 16, 512);
        range(id, "$.aftermath.budget", p.number("aftermath", "budget"), 1, 256);
        range(id, "$.aftermath.millis", p.number("aftermath", "millis"), .1, 2);
        JsonObject aftermath = p.section("aftermath");
        JsonArray mats = aftermath.getAsJsonArray("materials"), weights = aftermath.getAsJsonArray("weights");
        // Materials and weights are parallel arrays, so their sizes must match and stay within
        // 1..16.
        if (mats.isEmpty() || mats.size() > 16 || mats.size() != weights.size())
            fail(id, "$.aftermath.materials", "require 1..16 materials and matching weights");
        double total = 0;
        for (int i = 0; i < mats.size(); i++) {
            if (!mats.get(i).getAsString().matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                fail(id, "$.aftermath.materials[" + i + "]", "invalid block id");
            double w = weights.get(i).getAsDouble();
            range(id, "$.aftermath.weights[" + i + "]", w, 0, 1e6);
            total += w;
        }
        // Each weight is at least 0, so the sum can only fail by being 0; at least one weight must
        // be positive.
        if (total <= 0) fail(id, "$.aftermath.weights", "sum must be positive");
        for (String key : List.of("embers", "budget"))
            if (p.number("aftermath", key) != Math.rint(p.number("aftermath", key)))
                fail(id, "$.aftermath." + key, "expected integer");
        // A mark may not reuse an anchor name, because time checks the timeline first and a
        // duplicate mark would never be read. Marks must also fall between 0 and the end anchor.
        for (Map.Entry<String, JsonElement> e : merged.getAsJsonObject("marks").entrySet()) {
            if (Arrays.asList(ANCHORS).contains(e.getKey()))
                fail(id, "$.marks." + e.getKey(), "custom marker duplicates a timeline anchor");
            range(id, "$.marks." + e.getKey(), e.getValue().getAsDouble(), 0, p.duration());
        }
        // The JSON length is measured on the pretty-printed form that json() returns.
        if (id.length() > 256 || p.json().length() > 256 * 1024)
            fail(id, "$", "preset exceeds network limits (id 256, JSON 262144 chars)");
        return p;
    }

    /**
     * Recurses into nested objects so a patch can change one leaf without restating its siblings.
     * Arrays, primitives and the whole marks object are replaced, not merged. A key that does not
     * exist in the destination fails, so patches cannot add fields except new keys inside marks.
     */
    private static void merge(String id, String path, JsonObject dst, JsonObject patch) {
        for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
            if (!dst.has(e.getKey())) fail(id, path + "." + e.getKey(), "unknown field");
            if (dst.get(e.getKey()).isJsonObject() && e.getValue().isJsonObject()
                    && !e.getKey().equals("marks")) merge(id, path + "." + e.getKey(),
                    dst.getAsJsonObject(e.getKey()), e.getValue().getAsJsonObject());
            else dst.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    /**
     * The model is the matching node of BASE, so the default JSON acts as the schema. Objects need
     * exactly the model's keys. An array is checked element by element against the model's first
     * element. An empty model array means a list of namespaced resource identifiers.
     */
    private static void validate(String id, String path, JsonElement value, JsonElement model) {
        if (model.isJsonObject()) {
            if (!value.isJsonObject()) fail(id, path, "expected object");
            // Marks carry arbitrary user keys, so they are only checked to be numbers and the
            // model's key set is skipped.
            if (path.equals("$.marks")) {
                for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                    if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isNumber())
                        fail(id, path + "." + e.getKey(), "expected finite seconds");
                }
                return;
            }
            for (Map.Entry<String, JsonElement> e : model.getAsJsonObject().entrySet()) {
                if (!value.getAsJsonObject().has(e.getKey()))
                    fail(id, path + "." + e.getKey(), "required field missing");
                validate(id, path + "." + e.getKey(), value.getAsJsonObject().get(e.getKey()), e.getValue());
            }
            for (String k : value.getAsJsonObject().keySet())
                if (!model.getAsJsonObject().has(k)) fail(id, path + "." + k, "unknown field");
        } else if (model.isJsonArray()) {
            if (!value.isJsonArray()) fail(id, path, "expected array");
            if (model.getAsJsonArray().isEmpty()) {
                int j = 0;
                for (JsonElement e : value.getAsJsonArray())
                    if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()
                            || !e.getAsString().matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                        fail(id, path + "[" + j + "]", "expected resource identifier");
                    else j++;
                return;
            }
            // The vector test uses the path suffix, so any array whose key ends in position,
            // Position, color, offset or diameters must hold exactly three numbers.
            boolean vector = path.endsWith("position") || path.endsWith("Position") || path.endsWith("color")
                    || path.endsWith("offset") || path.endsWith("diameters");
            // Matches one element of a curve, for example $.audio[0].curve[2], which must be a
            // [time, volume] pair.
            if (path.matches(".*curve\\[\\d+\\]$") && value.getAsJsonArray().size() != 2)
                fail(id, path, "curve point must contain time and volume");
            if (vector && value.getAsJsonArray().size() != 3) fail(id, path, "expected three numbers");
            int i = 0;
            for (JsonElement v : value.getAsJsonArray()) validate(id, path + "[" + i++ + "]", v, model.getAsJsonArray().get(0));
        } else {
            if (!value.isJsonPrimitive()) fail(id, path, "expected primitive value");
            JsonPrimitive m = model.getAsJsonPrimitive(), v = value.getAsJsonPrimitive();
            if (m.isNumber() && (!v.isNumber() || !Double.isFinite(v.getAsDouble()))) fail(id, path, "expected finite number");
            if (m.isBoolean() && !v.isBoolean()) fail(id, path, "expected boolean");
            if (m.isString() && !v.isString()) fail(id, path, "expected string");
            // The key is the text after the last dot: "$.gameplay.budget" gives "budget", but
            // "$.arrays[0].color[1]" gives "color[1]". Name-based checks therefore miss array
            // elements, which is why elements are matched with path.contains below.
            String key = path.substring(path.lastIndexOf('.') + 1);
            if (m.isNumber()) {
                double number = v.getAsDouble();
                if (RANGES.has(key) && !path.startsWith("$.sky.")) {
                    JsonArray bounds = RANGES.getAsJsonArray(key);
                    range(id, path, number, bounds.get(0).getAsDouble(), bounds.get(1).getAsDouble());
                }
                if (INTEGER_FIELDS.contains(key) && number != Math.rint(number))
                    fail(id, path, "expected integer");
                if (path.contains(".color[") || path.contains(".diameters[")) range(id, path, number, 0, 8);
                if (path.contains(".position[") || path.contains(".cloudPosition[") || path.contains(".offset["))
                    range(id, path, number, -512, 512);
            }
            // These string fields must look like a namespaced id, for example "mod:effects/ring";
            // the check uses the key alone, so it applies at any depth.
            if (m.isString() && Set.of("pattern", "trajectory", "resource", "type").contains(key)
                    && !v.getAsString().matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                fail(id, path, "expected resource identifier");
            if (key.equals("shape") && !Set.of("bowl", "cylinder").contains(v.getAsString()))
                fail(id, path, "expected bowl or cylinder");
            if (key.equals("channel") && !Set.of("effect", "music", "ambient", "siren").contains(v.getAsString()))
                fail(id, path, "expected effect, music, ambient or siren");
        }
    }

    private static void range(String id, String path, double v, double lo, double hi) {
        // The isFinite test also rejects NaN, because every comparison with NaN is false and the
        // bounds tests alone would let it through.
        if (!Double.isFinite(v) || v < lo || v > hi) fail(id, path, "expected " + lo + ".." + hi);
    }
    private static void fail(String id, String path, String message) {
        throw new IllegalArgumentException(id + " " + path + ": " + message);
    }

    public String id() { return id; }
    public String json() { return GSON.toJson(data); }
    /**
     * A deep copy, so callers can edit the result without changing this preset.
     */
    public JsonObject definition() { return data.deepCopy(); }

    /**
     * The timeline is searched before marks; parse forbids marks that share an anchor name, so the
     * lookup order never hides a mark.
     */
    public double time(String name) {
        JsonObject t = data.getAsJsonObject("timeline"), m = data.getAsJsonObject("marks");
        if (t.has(name)) return t.get(name).getAsDouble();
        if (m.has(name)) return m.get(name).getAsDouble();
        throw new IllegalArgumentException(id + " $.timeline/marks." + name + ": unknown time marker");
    }
    public double duration() { return time("end"); }

    /**
     * Piecewise-linear mapping from preset time to canonical time, anchor by anchor. With charge
     * at 10, an actual 5 falls in the first segment and gives 0 + (16 - 0) * (5 - 0) / (10 - 0) =
     * 8. Times past the end anchor shift one to one from 75: with end at 80, actual 82 maps to 77.
     */
    public double animationTime(double actual) {
        double before = 0, canonical = 0;
        for (int i = 0; i < ANCHORS.length; i++) {
            double next = time(ANCHORS[i]);
            if (actual <= next)
                return canonical + (CANONICAL[i] - canonical) * (actual - before) / (next - before);
            before = next; canonical = CANONICAL[i];
        }
        return 75 + actual - duration();
    }

    /**
     * Inverse of animationTime over the same segments. Canonical 8 with charge at 10 gives 0 + (10
     * - 0) * (8 - 0) / (16 - 0) = 5. Canonical times past 75 are added to duration() one to one.
     */
    public double actualTime(double canonical) {
        double before = 0, actual = 0;
        for (int i = 0; i < ANCHORS.length; i++) {
            if (canonical <= CANONICAL[i])
                return actual + (time(ANCHORS[i]) - actual) * (canonical - before) / (CANONICAL[i] - before);
            before = CANONICAL[i]; actual = time(ANCHORS[i]);
        }
        return duration() + canonical - 75;
    }

    /**
     * Returns a copy, so edits by callers do not reach the preset's stored tree.
     */
    public JsonObject section(String name) { return data.getAsJsonObject(name).deepCopy(); }
    public double number(String section, String key) { return n(data.getAsJsonObject(section), key); }
    public boolean flag(String key) { return data.getAsJsonObject("gameplay").get(key).getAsBoolean(); }
    public boolean skyEnabled() { return data.getAsJsonObject("sky").get("enabled").getAsBoolean(); }
    public boolean aftermathEnabled() { return data.getAsJsonObject("aftermath").get("enabled").getAsBoolean(); }
    public boolean physicalAftermath() { return data.getAsJsonObject("aftermath").get("physical").getAsBoolean(); }
    public List<JsonObject> arrays() { return objects("arrays"); }
    public List<JsonObject> particles() { return objects("particles"); }
    public List<JsonObject> audio() { return objects("audio"); }

    /**
     * Each element is deep-copied and the list is unmodifiable, so callers can change neither the
     * list nor the stored objects.
     */
    private List<JsonObject> objects(String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement a : data.getAsJsonArray(key)) list.add(a.getAsJsonObject().deepCopy());
        return List.copyOf(list);
    }

    /**
     * These helpers read the field as stored and apply no default value, so the key must be
     * present; parse's validation guarantees that for preset sections.
     */
    public static double n(JsonObject a, String key) { return a.get(key).getAsDouble(); }
    public static String s(JsonObject a, String key) { return a.get(key).getAsString(); }
    public static double v(JsonObject a, String key, int i) { return a.getAsJsonArray(key).get(i).getAsDouble(); }
}
