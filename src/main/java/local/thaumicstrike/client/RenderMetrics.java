/*
 * Measures per-stage render cost on the CPU and, where the driver exposes timestamp queries, on
 * the GPU, and logs the averages once at least 120 frames have been collected. Calls go
 * beginFrame, then begin and end around each stage constant, then endFrame. Each frame writes into
 * one of eight ring slots, and beginFrame later collects the slots whose GPU results have arrived,
 * so reading results never waits on unfinished GPU work. When the profile property is off, active
 * stays -1 and every call returns at once.
 */
package local.thaumicstrike.client;

import static org.lwjgl.opengl.GL33C.GL_QUERY_RESULT;
import static org.lwjgl.opengl.GL33C.GL_QUERY_RESULT_AVAILABLE;
import static org.lwjgl.opengl.GL33C.GL_TIMESTAMP;

import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.Locale;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

/** Opt-in CPU/GPU stage profiler, enabled by the thaumicstrike.profile system property. */
public final class RenderMetrics {
    public static final int GLASS_BUILD = 0;
    public static final int GLASS_DRAW = 1;
    public static final int RELIEF = 2;
    public static final int DETAIL = 3;
    public static final int SOFT = 4;
    public static final int PARTICLES = 5;
    public static final int ACCENTS = 6;
    public static final int COMPOSE = 7;
    public static final int SKY = 8;
    public static final int AFTERMATH = 9;
    /**
     * Indexed by the stage constants above, so this order must match them.
     */
    private static final String[] NAMES = {
        "glass-build", "glass-peel", "relief", "detail", "soft",
        "particles", "accents", "compose", "sky", "aftermath"
    };
    private static final boolean ENABLED = Boolean.getBoolean("thaumicstrike.profile");
    private static final int FRAMES = 8;
    private static final int STAGES = NAMES.length;
    /**
     * Two timestamp query names per stage: the start at stage*2 and the end at stage*2+1, so
     * RELIEF uses 4 and 5.
     */
    private static final int[][] queries = new int[FRAMES][STAGES * 2];
    /**
     * Holds the start nanoTime between begin and end, then the elapsed duration.
     */
    private static final long[][] cpu = new long[FRAMES][STAGES];
    private static final boolean[][] used = new boolean[FRAMES][STAGES];
    private static final boolean[] pending = new boolean[FRAMES];
    private static final double[] cpuTotal = new double[STAGES];
    private static final double[] gpuTotal = new double[STAGES];
    /**
     * The last stage ended in each slot; its end query is polled to tell whether the slot's GPU
     * results are ready.
     */
    private static final int[] lastStage = new int[FRAMES];
    private static int cursor, active = -1, samples;
    private static boolean initialized, gpu;

    public static void beginFrame() {
        if (!ENABLED) return;
        if (!initialized) {
            var c = GL.getCapabilities();
            gpu = c.glQueryCounter != 0L && c.glGetQueryObjectui64v != 0L;
            initialized = true;
        }
        for (int f = 0; f < FRAMES; f++) {
            if (!pending[f]) continue;
            var last = lastStage[f];
            // Leaves the slot pending for a later frame while its final timestamp is not yet
            // available.
            if (gpu && last >= 0
                && GL33C.glGetQueryObjecti(queries[f][last * 2 + 1], GL_QUERY_RESULT_AVAILABLE) == 0) continue;
            for (int s = 0; s < STAGES; s++) {
                if (!used[f][s]) continue;
                cpuTotal[s] += cpu[f][s] / 1.0e6d;
                if (gpu) {
                    gpuTotal[s] += (GL33C.glGetQueryObjectui64(queries[f][s * 2 + 1], GL_QUERY_RESULT)
                        - GL33C.glGetQueryObjectui64(queries[f][s * 2], GL_QUERY_RESULT)) / 1.0e6d;
                }
            }
            pending[f] = false;
            samples++;
        }
        // Averages over at least 120 collected frames; a few more can be included when several
        // slots finish together.
        if (samples >= 120) {
            var line = new StringBuilder("Thaumic render profile (mean ms; CPU submission / GPU): ");
            for (int s = 0; s < STAGES; s++) {
                line.append(NAMES[s]).append('=')
                    .append(String.format(Locale.ROOT, "%.3f/%s ", cpuTotal[s] / samples,
                        gpu ? String.format(Locale.ROOT, "%.3f", gpuTotal[s] / samples) : "unavailable"));
            }
            LogUtils.getLogger().info(line.toString());
            samples = 0;
            Arrays.fill(cpuTotal, 0);
            Arrays.fill(gpuTotal, 0);
        }
        // Takes the first free slot from cursor onward; with cursor 6 and slots 6 and 7 pending,
        // slot 0 is taken and cursor becomes 1.
        for (int n = 0; n < FRAMES; n++) {
            int f = (cursor + n) % FRAMES;
            if (pending[f]) continue;
            active = f;
            cursor = (f + 1) % FRAMES;
            Arrays.fill(used[f], false);
            lastStage[f] = -1;
            return;
        }
        // All eight slots are still waiting on the GPU, so this frame goes unrecorded.
        active = -1;
    }

    public static void begin(int stage) {
        if (active < 0) return;
        cpu[active][stage] = System.nanoTime();
        if (gpu) {
            // Query names are created once per slot and stage, then reused.
            if (queries[active][stage * 2] == 0) {
                queries[active][stage * 2] = GL33C.glGenQueries();
                queries[active][stage * 2 + 1] = GL33C.glGenQueries();
            }
            GL33C.glQueryCounter(queries[active][stage * 2], GL_TIMESTAMP);
        }
    }

    public static void end(int stage) {
        if (active < 0) return;
        cpu[active][stage] = System.nanoTime() - cpu[active][stage];
        used[active][stage] = true;
        lastStage[active] = stage;
        if (gpu) GL33C.glQueryCounter(queries[active][stage * 2 + 1], GL_TIMESTAMP);
    }

    public static void endFrame() {
        // A frame with no ended stages still counts as a sample, adding zeros to every total.
        if (active >= 0) pending[active] = true;
        active = -1;
    }
}
