/*
 * Builds one vertex mesh per chunk for the glass blocks near an active strike or under visible
 * aftermath sites, then draws those meshes several times into GlassLayers. Each pass keeps the
 * nearest glass behind the glass kept by the pass before. Chunk loads and block changes mark
 * meshes dirty. update runs at the start of render, drops meshes no longer wanted and rebuilds
 * missing or dirty ones, nearest first, within a time budget. The meshes and the dirty set are
 * changed only under the class lock. bindLayers passes the layers, with the count render returned,
 * to another program.
 */
package local.thaumicstrike.client;

import static org.lwjgl.opengl.GL33C.*;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/**
 * Translucent glass near the effect, depth-peeled front to back into {@link GlassLayers}.
 * glass.vsh/glass.fsh: attributes Position (block corner relative to the chunk's corner x = chunkX * 16,
 * z = chunkZ * 16, y absolute), UV (0..1 across the face), Tint (rgb colour, a opacity); uniforms VP
 * (camera-relative view-projection), Offset (chunk corner minus camera, so Position + Offset is
 * camera-relative), PreviousDepth (unit 0, the previous layer's camera distance) and SceneDepth (unit 1,
 * DepthSnapshot's window depth). Peeling stops at the first layer that gets no fragment (GL_ANY_SAMPLES_PASSED).
 */
final class GlassPass {
    /**
     * Blocks in this tag are meshed; those also in the tinted tag get opacity 0.85.
     */
    private static final TagKey<Block> GLASS = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "glass_blocks"));
    private static final TagKey<Block> TINTED = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "glass_blocks/tinted"));
    /**
     * Floats per vertex: 3 for position, 2 for UV and 4 for tint, matching the attribute sizes set
     * up in build.
     */
    private static final int STRIDE = 9;
    /**
     * minY and maxY are absolute world heights of the glass boxes and serve only the frustum test;
     * a chunk with no glass gets vao 0 and count 0.
     */
    private record Mesh(int vao, int vbo, int count, float minY, float maxY) {
        /**
         * Only a mesh that owns GL objects deletes them, so closing an empty mesh does nothing.
         */
        void close() { if (vao != 0) { glDeleteVertexArrays(vao); glDeleteBuffers(vbo); } }
    }
    /**
     * Keyed by AftermathClient.chunk; this file reads chunkX from the high 32 bits of the key and
     * chunkZ from the low 32 bits.
     */
    private static final Long2ObjectOpenHashMap<Mesh> meshes = new Long2ObjectOpenHashMap<>();
    /**
     * dirty holds keys whose existing mesh must be rebuilt; each update call rebuilds wanted from
     * scratch.
     */
    private static final LongOpenHashSet dirty = new LongOpenHashSet(), wanted = new LongOpenHashSet();
    private static final LongArrayList todo = new LongArrayList(), drawn = new LongArrayList();
    private static final FrustumIntersection frustum = new FrustumIntersection();
    private static final GlassLayers layers = new GlassLayers();
    private static final float[] matrix = new float[16];
    private static final int[] viewport = new int[4];
    /**
     * The level the meshes were built for, held weakly so this reference alone does not keep an
     * old level alive.
     */
    private static WeakReference<Level> level = new WeakReference<>(null);
    /**
     * Created on the first frame with glass to draw and deleted by reset; 0 means not created yet.
     */
    private static int program, query;

    private GlassPass() {}


    /** A chunk was loaded or unloaded: its mesh is rebuilt (or dropped) on the next frame. */
    static synchronized void chunkChanged(int chunkX, int chunkZ) {
        // Only a chunk that already has a mesh is marked; a chunk without one is built by update
        // anyway once it is wanted and loaded.
        if (meshes.containsKey(AftermathClient.chunk(chunkX, chunkZ))) dirty.add(AftermathClient.chunk(chunkX, chunkZ));
    }

    /** A block changed in section (x, y, z): the mesh of its chunk is rebuilt. */
    static void invalidate(int x, int y, int z) { chunkChanged(x, z); }

    static void reset() {
        clear();
        if (program != 0) glDeleteProgram(program);
        if (query != 0) glDeleteQueries(query);
        program = query = 0;
        layers.close();
    }

    /**
     * Takes the same class lock as chunkChanged and update, so meshes and dirty are emptied
     * together.
     */
    private static synchronized void clear() {
        meshes.values().forEach(Mesh::close);
        meshes.clear();
        dirty.clear();
    }

    static int texture() { return layers.texture(); }

    /**
     * Puts the layer array on texture unit 7 for another program and passes count as
     * GlassLayerCount.
     */
    static void bindLayers(int program, int count) {
        glActiveTexture(GL_TEXTURE7);
        glBindTexture(GL_TEXTURE_2D_ARRAY, layers.texture());
        glUniform1i(EffectRenderer.location(program, "GlassLayers"), 7);
        glUniform1i(EffectRenderer.location(program, "GlassLayerCount"), count);
    }

    /** Peels the glass in front of the scene into the layers; returns how many layers hold glass. */
    static int render(Matrix4f viewProjection, Vec3 camera, int sceneDepthTexture, int width, int height) throws IOException {
        var current = Minecraft.getInstance().level;
        // A new or absent level makes every mesh stale, so all meshes are dropped before anything
        // is built for the new level.
        if (current != level.get()) { clear(); level = new WeakReference<>(current); }
        if (current == null) return 0;
        RenderMetrics.begin(RenderMetrics.GLASS_BUILD);
        // The finally keeps the metric's begin and end paired even if building throws.
        try { update(current, camera); } finally { RenderMetrics.end(RenderMetrics.GLASS_BUILD); }
        frustum.set(viewProjection);
        drawn.clear();
        for (var entry : meshes.long2ObjectEntrySet()) {
            Mesh mesh = entry.getValue();
            // Chunk corner relative to the camera: for a key x of 2 and a camera x of 40, x = 32 -
            // 40 = -8.
            float x = (float) (((int) (entry.getLongKey() >> 32)) * 16 - camera.x), z = (float) (((int) entry.getLongKey()) * 16 - camera.z);
            if (mesh.count > 0 && frustum.testAab(x, (float) (mesh.minY - camera.y), z, x + 16, (float) (mesh.maxY - camera.y), z + 16))
                drawn.add(entry.getLongKey());
        }
        // Nothing visible: zero layers, and no GL state has been touched yet.
        if (drawn.isEmpty()) return 0;
        drawn.sort((long a, long b) -> Double.compare(distance(a, camera), distance(b, camera)));
        RenderMetrics.begin(RenderMetrics.GLASS_DRAW);
        // The caller's framebuffer, VAO, depth function, enables and depth mask are saved here and
        // put back in finally.
        int oldFramebuffer = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING), oldVao = glGetInteger(GL_VERTEX_ARRAY_BINDING), oldFunc = glGetInteger(GL_DEPTH_FUNC);
        boolean cull = glIsEnabled(GL_CULL_FACE), depth = glIsEnabled(GL_DEPTH_TEST), blend = glIsEnabled(GL_BLEND), mask = glGetBoolean(GL_DEPTH_WRITEMASK);
        glGetIntegerv(GL_VIEWPORT, viewport);
        int count = 0;
        try {
            if (program == 0) program = EffectRenderer.program("glass.vsh", "glass.fsh");
            if (query == 0) query = glGenQueries();
            layers.resize(width, height);
            layers.begin();
            glUseProgram(program);
            // With blending off, the depth test alone decides which fragment each pass keeps.
            glDisable(GL_SCISSOR_TEST); glDisable(GL_BLEND);
            // Back faces are culled with counter-clockwise fronts, which is the winding faces
            // emits as seen from outside.
            glEnable(GL_CULL_FACE); glCullFace(GL_BACK); glFrontFace(GL_CCW);
            // GL_LESS with depth writes keeps the nearest surviving fragment in each pass.
            glEnable(GL_DEPTH_TEST); glDepthFunc(GL_LESS); glDepthMask(true);
            glUniformMatrix4fv(EffectRenderer.location(program, "VP"), false, viewProjection.get(matrix));
            glUniform1i(EffectRenderer.location(program, "PreviousDepth"), 0);
            glUniform1i(EffectRenderer.location(program, "SceneDepth"), 1);
            glActiveTexture(GL_TEXTURE1);
            glBindTexture(GL_TEXTURE_2D, sceneDepthTexture);
            int offset = EffectRenderer.location(program, "Offset");
            // Every pass draws all visible chunks against the previous layer's distance, and count
            // stops at the last pass that produced a sample, anywhere from 0 to GlassLayers.COUNT.
            // With two panes one behind the other, passes 0 and 1 pass samples, pass 2 draws
            // nothing and count ends at 2.
            for (int layer = 0; layer < GlassLayers.COUNT; layer++) {
                int previous = layers.layer(layer);
                glActiveTexture(GL_TEXTURE0);
                glBindTexture(GL_TEXTURE_2D, previous);
                glBeginQuery(GL_ANY_SAMPLES_PASSED, query);
                for (int i = 0; i < drawn.size(); i++) {
                    long k = drawn.getLong(i);
                    Mesh mesh = meshes.get(k);
                    // The Y offset is just -camera.y because the Position y is already absolute,
                    // while x and z are chunk-local.
                    glUniform3f(offset, (float) ((int) (k >> 32) * 16 - camera.x), (float) -camera.y, (float) ((int) k * 16 - camera.z));
                    glBindVertexArray(mesh.vao);
                    glDrawArrays(GL_TRIANGLES, 0, mesh.count);
                }
                glEndQuery(GL_ANY_SAMPLES_PASSED);
                // Reading GL_QUERY_RESULT waits until the GPU finishes this pass; a pass with no
                // samples leaves nothing deeper to peel, so the loop stops.
                if (glGetQueryObjecti(query, GL_QUERY_RESULT) == 0) break;
                count = layer + 1;
            }
        } finally {
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, oldFramebuffer);
            glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            glBindVertexArray(oldVao);
            glDepthFunc(oldFunc); glDepthMask(mask);
            set(GL_CULL_FACE, cull); set(GL_DEPTH_TEST, depth); set(GL_BLEND, blend);
            RenderMetrics.end(RenderMetrics.GLASS_DRAW);
        }
        return count;
    }

    private static void set(int cap, boolean on) { if (on) glEnable(cap); else glDisable(cap); }

    /**
     * Squared distance in X and Z from the chunk centre (corner + 8) to the camera, which is
     * enough for ordering: chunk (1, 0) with the camera at x 0, z 0 gives 24² + 8² = 640.
     */
    private static double distance(long k, Vec3 camera) {
        double dx = (int) (k >> 32) * 16 + 8 - camera.x, dz = (int) k * 16 + 8 - camera.z;
        return dx * dx + dz * dz;
    }

    /** Keeps one mesh per loaded chunk in the strike's range and under the visible aftermath sites, nearest rebuilt first. */
    private static void update(Level level, Vec3 camera) {
        wanted.clear();
        if (StrikeClient.active()) {
            Vec3 o = StrikeClient.origin();
            double r = StrikeClient.preset().number("screen", "range");
            // Chunk span of the square around the circle; flooring before >> 4 also gives the
            // right index for negative coordinates, for example -0.5 floors to -1 and -1 >> 4 is
            // -1.
            for (int x = (int) Math.floor(o.x - r) >> 4; x <= (int) Math.floor(o.x + r) >> 4; x++)
                for (int z = (int) Math.floor(o.z - r) >> 4; z <= (int) Math.floor(o.z + r) >> 4; z++) {
                    // Distance from the origin to the chunk's 16-block square, zero inside it, so
                    // a chunk is kept when any part of it lies within r: for o.x 40.5 and chunk 1,
                    // |24 - 40.5| - 8 = 8.5.
                    double dx = Math.max(0, Math.abs(x * 16 + 8 - o.x) - 8), dz = Math.max(0, Math.abs(z * 16 + 8 - o.z) - 8);
                    if (dx * dx + dz * dz <= r * r && level.hasChunk(x, z)) wanted.add(AftermathClient.chunk(x, z));
                }
        }
        for (var site : AftermathClient.visibleSites()) {
            var p = site.data;
            // A site covers width by width blocks starting at (minX, minZ); its last block is at
            // minX + width - 1, so the chunk holding that block is included but not the next one.
            for (int x = p.minX() >> 4; x <= (p.minX() + p.width() - 1) >> 4; x++)
                for (int z = p.minZ() >> 4; z <= (p.minZ() + p.width() - 1) >> 4; z++)
                    if (level.hasChunk(x, z)) wanted.add(AftermathClient.chunk(x, z));
        }
        todo.clear();
        synchronized (GlassPass.class) {
            for (var it = meshes.long2ObjectEntrySet().fastIterator(); it.hasNext(); ) {
                var entry = it.next();
                // A mesh no longer wanted frees its GL objects and loses its dirty mark, so if the
                // chunk is wanted again it is rebuilt as a missing key.
                if (!wanted.contains(entry.getLongKey())) { entry.getValue().close(); dirty.remove(entry.getLongKey()); it.remove(); }
            }
            // Wanted chunks that are missing or dirty are queued; a clean existing mesh is kept.
            for (long k : wanted) if (!meshes.containsKey(k) || dirty.contains(k)) todo.add(k);
        }
        todo.sort((long a, long b) -> Double.compare(distance(a, camera), distance(b, camera)));
        // About 2 ms of building per frame. The i == 0 case builds at least one chunk even past
        // the deadline. Chunks left over stay missing or dirty, so the next frame queues them
        // again.
        long deadline = System.nanoTime() + 2_000_000L;
        for (int i = 0; i < todo.size() && (i == 0 || System.nanoTime() < deadline); i++) {
            long k = todo.getLong(i);
            Mesh mesh = build(level, (int) (k >> 32), (int) k);
            synchronized (GlassPass.class) {
                dirty.remove(k);
                // The mesh is built outside the lock, and only the swap holds it; the old mesh is
                // closed after the new one is in the map.
                Mesh old = meshes.put(k, mesh);
                if (old != null) old.close();
            }
        }
    }

    private static boolean glass(BlockState state) { return state.is(GLASS); }

    private static Mesh build(Level level, int cx, int cz) {
        var points = new FloatArrayList();
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        var sections = level.getChunk(cx, cz).getSections();
        for (int s = 0; s < sections.length; s++) {
            // maybeHas lets a section with no glass be skipped without reading its 4096 states.
            if (sections[s] == null || !sections[s].maybeHas(GlassPass::glass)) continue;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                BlockState state = sections[s].getBlockState(x, y, z);
                if (!glass(state)) continue;
                var pos = new BlockPos(cx * 16 + x, level.getMinBuildHeight() + s * 16 + y, cz * 16 + z);
                int col = state.getMapColor(level, pos).col;
                // A map colour of 0 gives white at opacity 0.12. Any other colour is unpacked from
                // RGB, so 0x6699CC gives (0.4, 0.6, 0.8) at 0.45. Tinted glass takes 0.85 in both
                // cases.
                float[] tint = col == 0 ? new float[]{1, 1, 1, state.is(TINTED) ? .85f : .12f}
                        : new float[]{(col >> 16 & 255) / 255f, (col >> 8 & 255) / 255f, (col & 255) / 255f, state.is(TINTED) ? .85f : .45f};
                // Each collision box is meshed on its own, so a block with several boxes yields
                // several sets of faces, and one with no boxes adds nothing.
                for (AABB box : state.getCollisionShape(level, pos).toAabbs()) {
                    // The corner mixes chunk-local x and z with an absolute y, matching the
                    // Position attribute.
                    faces(points, level, state, pos, new float[]{x, pos.getY(), z}, box, tint);
                    minY = Math.min(minY, (float) (pos.getY() + box.minY));
                    maxY = Math.max(maxY, (float) (pos.getY() + box.maxY));
                }
            }
        }
        // No glass: an empty mesh with no GL objects, which render skips.
        if (points.isEmpty()) return new Mesh(0, 0, 0, 0, 0);
        // The current VAO and array-buffer bindings are saved here and put back after setup.
        int oldVao = glGetInteger(GL_VERTEX_ARRAY_BINDING), oldBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        int vao = glGenVertexArrays(), vbo = glGenBuffers();
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glBufferData(GL_ARRAY_BUFFER, points.toFloatArray(), GL_STATIC_DRAW);
        // Attributes 0, 1 and 2 hold 3, 2 and 4 floats at float offsets 0, 3 and 5, because at
        // grows by the previous size after each step; attribute 1 therefore starts at byte 12.
        for (int a = 0, size, at = 0; a < 3; a++, at += size) {
            size = a == 0 ? 3 : a == 1 ? 2 : 4;
            glEnableVertexAttribArray(a);
            glVertexAttribPointer(a, size, GL_FLOAT, false, STRIDE * 4, at * 4L);
        }
        glBindVertexArray(oldVao);
        glBindBuffer(GL_ARRAY_BUFFER, oldBuffer);
        return new Mesh(vao, vbo, points.size() / STRIDE, minY, maxY);
    }

    /** The six faces of a box (block-local 0..1), counter-clockwise seen from outside; a face against the same block is left out. */
    private static void faces(FloatArrayList points, Level level, BlockState state, BlockPos pos, float[] corner, AABB box, float[] tint) {
        float[] lo = {(float) box.minX, (float) box.minY, (float) box.minZ}, hi = {(float) box.maxX, (float) box.maxY, (float) box.maxZ};
        for (int a = 0; a < 3; a++) for (int side = 0; side < 2; side++) {
            // Only a face on the block's outer boundary can touch a neighbour; faces inside the
            // block are always kept.
            if (side == 0 ? lo[a] <= 0 : hi[a] >= 1) {
                int[] d = new int[3];
                d[a] = side == 0 ? -1 : 1;
                // A face against the same block is skipped, so joined glass of one kind shows no
                // inner walls; two different glass blocks still keep both faces.
                if (level.getBlockState(pos.offset(d[0], d[1], d[2])).getBlock() == state.getBlock()) continue;
            }
            // u and w are the other two axes in cyclic order: for a = 0 (x), u is y and w is z.
            int u = (a + 1) % 3, w = (a + 2) % 3;
            float[][] quad = {{lo[u], lo[w]}, {hi[u], lo[w]}, {hi[u], hi[w]}, {lo[u], hi[w]}};
            // With (u, w, a) in cyclic order, going lo-lo, hi-lo, hi-hi turns counter-clockwise as
            // seen from +a. The max face therefore uses 0,1,2 and 0,2,3, and the min face uses the
            // reverse order, giving two triangles per face.
            for (int c : side == 1 ? new int[]{0, 1, 2, 0, 2, 3} : new int[]{0, 2, 1, 0, 3, 2}) {
                float[] p = new float[3];
                p[a] = side == 0 ? lo[a] : hi[a];
                p[u] = quad[c][0];
                p[w] = quad[c][1];
                points.add(corner[0] + p[0]); points.add(corner[1] + p[1]); points.add(corner[2] + p[2]);
                // UVs run from 0 to 1 across the face; the 1e-4 floor avoids dividing by zero for
                // a flat box.
                points.add((quad[c][0] - lo[u]) / Math.max(1e-4f, hi[u] - lo[u]));
                points.add((quad[c][1] - lo[w]) / Math.max(1e-4f, hi[w] - lo[w]));
                points.addElements(points.size(), tint);
            }
        }
    }
}
