/*
 * Keeps three string-keyed tables of client visual hooks: particle trajectories, pattern mask
 * providers and render layers. Callers register implementations by id, later fetch trajectories
 * and patterns by id, and take a snapshot of all layers. Each table is a ConcurrentSkipListMap, so
 * registration and lookup can happen on different threads, and the layers come back sorted by id.
 */
package local.thaumicstrike.api.client;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;

import local.thaumicstrike.api.RitualPreset;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client-only registry for visual extensions. */
public final class VisualRegistry {
    public record ParticleContext(
            RitualPreset preset, JsonObject group, int index, long seed, double seconds, double phase) {}

    /**
     * Mutable output buffer: Trajectory.sample returns nothing and writes its result into the
     * Particle it is given.
     */
    public static final class Particle {
        public double x;
        public double y;
        public double z;
        public double life;
        public double width;
        public double length;
        public double red;
        public double green;
        public double blue;
        public double glow;
    }

    @FunctionalInterface
    public interface Trajectory {
        void sample(ParticleContext context, Particle out);
    }

    public record Masks(int width, int height, float[][] alpha) {}

    @FunctionalInterface
    public interface PatternProvider {
        Masks create(String patternName);
    }

    public record LayerContext(RitualPreset preset, double seconds, long seed, int framebuffer,
                               int width, int height, boolean detail, int sceneDepth,
                               int reliefMeta, int glassLayers, int glassLayerCount,
                               Matrix4f viewProjection, Matrix4f inverseViewProjection,
                               Vec3 cameraRelative, float visibility) {
    }

    @FunctionalInterface
    public interface VisualLayer {
        void render(LayerContext context);
    }

    /**
     * ConcurrentSkipListMap rejects null keys, so registering or looking up a null id throws
     * NullPointerException.
     */
    private static final Map<String, Trajectory> TRAJECTORIES = new ConcurrentSkipListMap<>();
    private static final Map<String, PatternProvider> PATTERNS = new ConcurrentSkipListMap<>();
    private static final Map<String, VisualLayer> LAYERS = new ConcurrentSkipListMap<>();

    /**
     * Registering an id that already exists replaces the earlier provider, and a null provider is
     * rejected before the map changes.
     */
    public static void registerTrajectory(String id, Trajectory provider) {
        TRAJECTORIES.put(id, Objects.requireNonNull(provider));
    }

    public static void registerPattern(String id, PatternProvider provider) {
        PATTERNS.put(id, Objects.requireNonNull(provider));
    }

    public static void registerLayer(String id, VisualLayer provider) {
        LAYERS.put(id, Objects.requireNonNull(provider));
    }

    /**
     * Returns null when nothing is registered under the id, and pattern behaves the same way.
     */
    public static Trajectory trajectory(String id) {
        return TRAJECTORIES.get(id);
    }

    public static PatternProvider pattern(String id) {
        return PATTERNS.get(id);
    }

    /**
     * List.copyOf gives an unmodifiable snapshot in ascending id order, so later registrations do
     * not change a list that has already been returned.
     */
    public static Collection<VisualLayer> layers() {
        return List.copyOf(LAYERS.values());
    }

    private VisualRegistry() {}
}
