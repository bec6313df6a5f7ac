/*
 * Keeps a client-side copy of each aftermath zone the server reports for the current dimension and
 * turns its recorded surface heights into flat GL meshes, one per chunk. receive adds, updates or
 * removes sites by id, while update and changed mark chunks dirty. prepare, called with the
 * frame's view-projection, picks the sites near and in view and rebuilds a few dirty chunk meshes
 * within a small time budget; meshVisible then culls single meshes. checkWorld, called from
 * receive, present and prepare, frees every site's GL objects when the dimension changes.
 */
package local.thaumicstrike.client;

import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import local.thaumicstrike.AftermathPayload;
import local.thaumicstrike.ClientConfig;
import local.thaumicstrike.RitualMath;
import local.thaumicstrike.api.RitualPreset;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;

final class AftermathClient {
    /**
     * One zone: its latest payload, values taken once from the preset's largest-radius array,
     * meshes keyed by packed chunk coordinates, and chunk keys still to rebuild in the order they
     * were marked.
     */
    static final class Site {
        AftermathPayload data;
        final JsonObject primary;
        final double radius, outerSpin, innerSpin;
        final String pattern;
        final int detail;
        final Map<Long, Mesh> meshes = new HashMap<>();
        final Set<Long> dirty = new LinkedHashSet<>();

        /**
         * A preset with no arrays makes orElseThrow throw NoSuchElementException; the spins are
         * that array's rates scaled by the spin clock at blast time and stay fixed for the site's
         * life.
         */
        Site(AftermathPayload payload) {
            data = payload;
            primary = payload.preset().arrays().stream()
                    .max(Comparator.comparingDouble(a -> RitualPreset.n(a, "radius"))).orElseThrow();
            radius = RitualPreset.n(primary, "radius");
            double clock = RitualMath.spinClock(payload.preset().animationTime(payload.preset().time("blast")));
            outerSpin = RitualPreset.n(primary, "spin") * clock;
            innerSpin = RitualPreset.n(primary, "innerSpin") * clock;
            pattern = RitualPreset.s(primary, "pattern");
            detail = (int) RitualPreset.n(primary, "detail");
            update(payload, true);
        }

        /**
         * With fresh every column's chunk is marked, otherwise only chunks with a changed height;
         * shifting by 4 rounds down, so block x -3 lands in chunk -1. data is swapped after the
         * loop, which reads the old heights through it.
         */
        void update(AftermathPayload payload, boolean fresh) {
            for (int z = 0; z < payload.width(); z++) {
                for (int x = 0; x < payload.width(); x++) {
                    int i = z * payload.width() + x;
                    if (fresh || data.heights()[i] != payload.heights()[i]) {
                        dirty.add(chunk((payload.minX() + x) >> 4, (payload.minZ() + z) >> 4));
                    }
                }
            }
            data = payload;
        }

        void close() {
            meshes.values().forEach(Mesh::close);
            meshes.clear();
        }
    }

    /**
     * A chunk's uploaded surface: vertex count and the lowest and highest surface heights, used
     * for culling.
     */
    record Mesh(int vao, int vbo, int count, double minY, double maxY) {
        void close() {
            GL33C.glDeleteVertexArrays(vao);
            GL33C.glDeleteBuffers(vbo);
        }
    }

    /**
     * Insertion order sets the order prepare visits sites, and so which sites get the rebuild
     * budget first.
     */
    static final Map<UUID, Site> sites = new LinkedHashMap<>();
    private static ResourceLocation dimension;
    /**
     * Reused by prepare each frame and returned as is, so callers see it change on the next
     * prepare.
     */
    private static final List<Site> visible = new ArrayList<>();
    private static final FrustumIntersection frustum = new FrustumIntersection();

    /**
     * Chunk x goes in the high 32 bits and z in the low 32; masking z keeps a negative z out of
     * the high bits. x = -1, z = 2 gives 0xFFFFFFFF00000002, which decodes back as key >> 32 = -1
     * and (int) key = 2.
     */
    static long chunk(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    static void receive(AftermathPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Payloads for another dimension, or arriving with no level loaded, are dropped without
        // touching any state.
        if (minecraft.level == null || !minecraft.level.dimension().location().equals(payload.dimension())) {
            return;
        }
        // Runs before any lookup so sites left from an earlier dimension are freed first.
        checkWorld();
        if (payload.removed()) {
            Site old = sites.remove(payload.id());
            if (old != null) {
                old.close();
            }
            return;
        }
        Site old = sites.get(payload.id());
        if (old == null) {
            // Only a new site calls patternsChanged; updates to an existing site just mark chunks
            // dirty.
            sites.put(payload.id(), new Site(payload));
            EffectRenderer.patternsChanged();
        } else {
            old.update(payload, false);
        }
    }

    /** Drops every site when the client's dimension changes. */
    static void checkWorld() {
        ClientLevel level = Minecraft.getInstance().level;
        ResourceLocation now = level == null ? null : level.dimension().location();
        // clear resets dimension to null, so the new value must be stored after it.
        if (!Objects.equals(dimension, now)) {
            clear();
            dimension = now;
        }
    }

    static void clear() {
        sites.values().forEach(Site::close);
        sites.clear();
        visible.clear();
        dimension = null;
    }

    static boolean present() {
        checkWorld();
        // Sites stay stored while the config is off; only what this reports changes.
        return ClientConfig.ENABLED.get() && !sites.isEmpty();
    }

    static Collection<RitualPreset> presets() {
        return sites.values().stream().map(site -> site.data.preset()).toList();
    }

    /**
     * x and z are chunk coordinates, compared with each site's footprint shifted by 4; y is
     * unused. A site with minX 20 and width 30 covers x chunks 1 to 3, since 20 >> 4 = 1 and 49 >>
     * 4 = 3.
     */
    static void changed(int x, int y, int z) {
        long key = chunk(x, z);
        for (Site site : sites.values()) {
            int minX = site.data.minX() >> 4;
            int minZ = site.data.minZ() >> 4;
            int maxX = (site.data.minX() + site.data.width() - 1) >> 4;
            int maxZ = (site.data.minZ() + site.data.width() - 1) >> 4;
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                site.dirty.add(key);
            }
        }
    }

    static List<Site> visibleSites() { return visible; }

    static List<Site> prepare(Matrix4f viewProjection, Vec3 camera) {
        checkWorld();
        visible.clear();
        frustum.set(viewProjection);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return visible;
        }
        int rebuilt = 0;
        // Rebuilds are capped at four per frame across all sites and, after the first, stop once a
        // millisecond has passed; the first always runs, so slow frames still make progress.
        long deadline = System.nanoTime() + 1_000_000L;
        for (Site site : sites.values()) {
            double range = site.data.preset().number("aftermath", "range");
            double dx = site.data.origin().x - camera.x;
            double dz = site.data.origin().z - camera.z;
            // Horizontal test only: a site is skipped once its origin is farther than its
            // aftermath range plus its radius.
            if (dx * dx + dz * dz > (range + site.radius) * (range + site.radius)) {
                continue;
            }
            if (!frustum.testAab((float) (dx - site.radius), (float) (minecraft.level.getMinBuildHeight() - camera.y),
                    (float) (dz - site.radius), (float) (dx + site.radius),
                    (float) (minecraft.level.getMaxBuildHeight() - camera.y), (float) (dz + site.radius))) {
                continue;
            }
            visible.add(site);
            // Iterates a copy because rebuilt keys are removed from dirty inside the loop.
            for (long key : List.copyOf(site.dirty)) {
                if (rebuilt >= 4 || (rebuilt > 0 && System.nanoTime() >= deadline)) {
                    break;
                }
                int x = (int) (key >> 32);
                int z = (int) key;
                float rx = (float) (x * 16 - camera.x), rz = (float) (z * 16 - camera.z);
                // Chunks out of view or not loaded stay dirty and are retried on a later frame.
                if (!frustum.testAab(rx, (float) (minecraft.level.getMinBuildHeight() - camera.y), rz,
                        rx + 16, (float) (minecraft.level.getMaxBuildHeight() - camera.y), rz + 16)) {
                    continue;
                }
                if (!minecraft.level.hasChunk(x, z)) {
                    continue;
                }
                // The old mesh's GL objects are deleted before the replacement is stored.
                Mesh old = site.meshes.remove(key);
                if (old != null) {
                    old.close();
                }
                site.meshes.put(key, build(site, x, z));
                site.dirty.remove(key);
                rebuilt++;
            }
        }
        return visible;
    }

    static boolean meshVisible(long key, Mesh mesh, Vec3 camera) {
        // Decodes the key as prepare does; the 0.05 top padding keeps quads, lifted 0.008 above
        // maxY, inside the tested box.
        float x = (float) ((int) (key >> 32) * 16 - camera.x);
        float z = (float) ((int) key * 16 - camera.z);
        return frustum.testAab(x, (float) (mesh.minY - camera.y), z, x + 16, (float) (mesh.maxY - camera.y) + 0.05F, z + 16);
    }

    /**
     * Covers only the part of chunk cx, cz inside the site; vertex positions are relative to the
     * site origin.
     */
    private static Mesh build(Site site, int cx, int cz) {
        AftermathPayload payload = site.data;
        ClientLevel level = Minecraft.getInstance().level;
        FloatArrayList points = new FloatArrayList();
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        // One flat quad slightly above the top of each collision box of the recorded surface block.
        for (int z = Math.max(cz * 16, payload.minZ()); z < Math.min(cz * 16 + 16, payload.minZ() + payload.width()); z++) {
            for (int x = Math.max(cx * 16, payload.minX()); x < Math.min(cx * 16 + 16, payload.minX() + payload.width()); x++) {
                // Heights are stored in 1/256 of a block, and Integer.MIN_VALUE marks a column
                // with no record.
                int h = payload.heights()[(z - payload.minZ()) * payload.width() + x - payload.minX()];
                if (h == Integer.MIN_VALUE) {
                    continue;
                }
                // Sampling just below the height picks the block whose top is the recorded
                // surface: a stored 16640 gives y = 65.0 and block y 64.
                double y = h / 256.0;
                BlockPos pos = BlockPos.containing(x, y - 0.002, z);
                BlockState state = level.getBlockState(pos);
                VoxelShape shape = state.getCollisionShape(level, pos);
                // Columns over fluid, or over blocks with no collision shape, get no quad.
                if (!state.getFluidState().isEmpty() || shape.isEmpty()) {
                    continue;
                }
                for (AABB box : shape.toAabbs()) {
                    double surfaceY = pos.getY() + box.maxY;
                    float x0 = (float) (x + box.minX - payload.origin().x), x1 = (float) (x + box.maxX - payload.origin().x);
                    float z0 = (float) (z + box.minZ - payload.origin().z), z1 = (float) (z + box.maxZ - payload.origin().z);
                    float ly = (float) (surfaceY + 0.008 - payload.origin().y);
                    // Each box adds two triangles: six vertices, 18 floats.
                    points.addElements(points.size(), new float[]{x0, ly, z0, x1, ly, z0, x1, ly, z1, x0, ly, z0, x1, ly, z1, x0, ly, z1});
                    // min and max stay infinite when the chunk gets no quad.
                    min = Math.min(min, surfaceY);
                    max = Math.max(max, surfaceY);
                }
            }
        }
        int vao = GL33C.glGenVertexArrays();
        int vbo = GL33C.glGenBuffers();
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, points.toFloatArray(), GL33C.GL_STATIC_DRAW);
        // Attribute 0 is a tightly packed three-float position; the vertex array and buffer stay
        // bound when this returns.
        GL33C.glEnableVertexAttribArray(0);
        GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 12, 0L);
        // count is in vertices, three floats each.
        return new Mesh(vao, vbo, points.size() / 3, min, max);
    }

    private AftermathClient() {
    }
}
