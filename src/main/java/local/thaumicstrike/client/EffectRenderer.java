/*
 * Renders the ritual strike effect and any aftermath sites over the main Minecraft framebuffer
 * with raw OpenGL 3.3 calls. `prepare` lazily rebuilds the shader programs and offscreen float
 * targets, sized from the main target and the quality setting. `render` saves the GL state it
 * touches and copies world depth. It then runs relief, detail, soft, sky, particle, accent,
 * aftermath and registered-layer passes into scaled targets, and composes them over a snapshot of
 * the scene color. The static flags `dirty`, `failed` and `captured` coordinate rebuilds, shutdown
 * after an exception, and depth capture across the two render stages.
 */
package local.thaumicstrike.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import local.thaumicstrike.ClientConfig;
import local.thaumicstrike.RitualMath;
import local.thaumicstrike.api.RitualPreset;
import local.thaumicstrike.api.client.VisualRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

/**
 * All members are static, so every GL call here runs against whatever context is current on the
 * calling thread.
 */
public final class EffectRenderer {
    /**
     * Program ids use 0 for "not built"; `prepare` deletes only nonzero ids before rebuilding,
     * while `vao` is created once and then kept.
     */
    private static int softProgram, effectProgram, composeProgram, reliefProgram, cacheProgram, depthProgram, vao;
    /**
     * `snapshot` and `worldDepth` are full resolution, `effect`, `relief` and `reliefMeta` follow
     * the quality scale, `soft` uses a fixed fraction and `runeCache` is 4096 square.
     */
    private static RenderTarget snapshot, effect, soft, relief, reliefMeta, runeCache, worldDepth;
    /**
     * `captured` means `worldDepth` and `worldVP` already hold this frame's depth; `failed` makes
     * `render` return at once until `invalidate` or `selectPreset` clears it.
     */
    private static boolean captured, failed;
    /**
     * Volatile so a `true` written by `patternsChanged` or `invalidate` from another thread is
     * seen by `render`; it starts `true` so the first frame builds everything.
     */
    private static volatile boolean dirty = true;
    /**
     * View-projection saved at the moment depth was copied, so later passes reconstruct positions
     * from `worldDepth` with the matching matrix.
     */
    private static final Matrix4f worldVP = new Matrix4f();
    public static void glassChanged(int x, int y, int z) {
        GlassPass.invalidate(x, y, z);
        AftermathClient.changed(x, y, z);
    }
    /**
     * `vp` holds the current stage's matrix; `inverse` is recomputed from `worldVP` before each
     * use.
     */
    private static final Matrix4f vp = new Matrix4f(), inverse = new Matrix4f();
    /**
     * Scratch storage for the saved texture and sampler bindings of units 0–7 and the viewport,
     * reused every frame, so `render` must not be reentered.
     */
    private static final int[] oldTextures = new int[8], oldSamplers = new int[8], viewport = new int[4];
    /**
     * Signature of the preset the current programs were built for, compared against fresh
     * signatures to decide whether shaders must be rebuilt.
     */
    private static String preparedSignature = "";
    /**
     * Uniform locations keyed by "programId:name"; it must be cleared whenever programs are
     * deleted, because GL may hand a new program a deleted program's id.
     */
    private static final Map<String, Integer> LOCATIONS = new HashMap<>();

    private EffectRenderer() {}
    /**
     * Forces a full rebuild on the next frame, lets rendering retry after a failure and forces a
     * fresh depth copy.
     */
    public static void invalidate() {
        dirty = true;
        failed = false;
        captured = false;
    }

    public static boolean failed() {
        return failed;
    }

    /**
     * True while a rebuild is pending that a previous failure has not stopped.
     */
    public static boolean needsWarmup() {
        return dirty && !failed;
    }

     /**
      * Key built from the base preset's array count plus the sorted, distinct pattern names of the
      * base and aftermath presets. Example: base with 3 arrays using "b","a","a" and one aftermath
      * array "c" gives "3:a,b,c". The count matters because `relief.fsh` is compiled with a
      * capacity derived from it.
      */
     private static String signature(RitualPreset base) { var presets = new ArrayList<RitualPreset>(); presets.add(base); presets.addAll(AftermathClient.presets());
         return base.arrays().size() + ":" + presets.stream().flatMap(v -> v.arrays().stream()).map(a -> a.get("pattern").getAsString()).distinct().sorted().collect(Collectors.joining(",")); }
    /**
     * Marks a rebuild only when the pattern set or array count differs from what the programs were
     * compiled for.
     */
    public static void patternsChanged() { if (!preparedSignature.equals(signature(StrikeClient.preset()))) dirty = true; }

    public static void selectPreset(RitualPreset preset) {
        // A prior failure also forces a rebuild, because the programs may have been left partly
        // built.
        dirty |= failed || !preparedSignature.equals(signature(preset));
        failed = false;
        captured = false;
    }

    /**
     * Loads a shader source from the thaumicstrike namespace under "shaders/". For `relief.fsh`
     * the capacity define is rewritten to the current array count, at least 1: 4 arrays give
     * "#define ARRAY_CAPACITY 4", none gives 1. The rewrite only happens when the source contains
     * exactly the text "#define ARRAY_CAPACITY 9".
     */
    private static String resource(String name) throws IOException {
        try (var input = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("thaumicstrike", "shaders/" + name)).open()) {
            var code = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            if (name.equals("relief.fsh"))
                code = code.replace("#define ARRAY_CAPACITY 9", "#define ARRAY_CAPACITY " + Math.max(1, StrikeClient.preset().arrays().size()));
            // Include lines for these three headers are replaced textually by the header's source,
            // loaded through this same method, so a header may itself include one of the others.
            for (var header : new String[]{"geometry.glsl", "relief_common.glsl", "occlusion.glsl"})
                if (code.contains("#include \"" + header + "\""))
                    code = code.replace("#include \"" + header + "\"", resource(header));
            return code;
        }
    }

    /**
     * Compiles one stage; on failure the shader is deleted and the info log is thrown, which
     * `render`'s catch turns into `failed`.
     */
    private static int shader(int type, String code) {
        int id = GL33C.glCreateShader(type);
        GL33C.glShaderSource(id, code);
        GL33C.glCompileShader(id);
        if (GL33C.glGetShaderi(id, GL33C.GL_COMPILE_STATUS) == GL33C.GL_FALSE) {
            var error = GL33C.glGetShaderInfoLog(id); GL33C.glDeleteShader(id); throw new IllegalStateException(error);
        }
        return id;
    }

    private static int program(String fragment) throws IOException { return program("fullscreen.vsh", fragment); }
    /**
     * Package-visible overload so other renderers can build programs without extra defines.
     */
    static int program(String vertex, String fragment) throws IOException { return program(vertex, fragment, ""); }
    /**
     * Defines are inserted after the first line so a leading "#version" line stays first. Example:
     * "#version 330\nvoid main..." with "#define FIXED_DETAIL_PASS 1\n" yields version, define,
     * then the rest. With no newline, `indexOf` returns -1, `insert` is 0 and the defines go
     * first.
     */
    private static int program(String vertex, String fragment, String defines) throws IOException {
        int vertexShader = shader(GL33C.GL_VERTEX_SHADER, resource(vertex));
        int fragmentShader;
        try {
            var code = resource(fragment);
            int insert = code.indexOf('\n') + 1;
            fragmentShader = shader(GL33C.GL_FRAGMENT_SHADER, code.substring(0, insert) + defines + code.substring(insert));
        } catch (RuntimeException | IOException ex) {
            GL33C.glDeleteShader(vertexShader);
            throw ex; }
        int programId = GL33C.glCreateProgram();
        GL33C.glAttachShader(programId, vertexShader);
        GL33C.glAttachShader(programId, fragmentShader);
        // Attribute locations only take effect at link time, so they are bound here for the vertex
        // layouts that `aftermath.vsh` and `glass.vsh` expect.
        if (vertex.equals("aftermath.vsh")) GL33C.glBindAttribLocation(programId, 0, "Position");
        if (vertex.equals("glass.vsh")) { GL33C.glBindAttribLocation(programId, 0, "Position"); GL33C.glBindAttribLocation(programId, 1, "UV"); GL33C.glBindAttribLocation(programId, 2, "Tint"); }
        // Output 1 feeds the second draw buffer that the relief pass writes into `reliefMeta`.
        GL33C.glBindFragDataLocation(programId, 0, "fragColor");
        GL33C.glBindFragDataLocation(programId, 1, "surfaceData");
        GL33C.glLinkProgram(programId);
        // Deleting after linking only flags the shaders; GL keeps them while they are attached to
        // the program.
        GL33C.glDeleteShader(vertexShader);
        GL33C.glDeleteShader(fragmentShader);
        if (GL33C.glGetProgrami(programId, GL33C.GL_LINK_STATUS) == GL33C.GL_FALSE) {
            var error = GL33C.glGetProgramInfoLog(programId); GL33C.glDeleteProgram(programId); throw new IllegalStateException(error);
        }
        return programId;
    }

    static void clearLocations() { LOCATIONS.clear(); }

    /**
     * Results are cached even when GL returns -1 for a missing or unused uniform, and GL ignores
     * uploads to location -1.
     */
    static int location(int program, String name) { return LOCATIONS.computeIfAbsent(program + ":" + name, k -> GL33C.glGetUniformLocation(program, name)); }
    private static void one(int program, String name, double value) { GL33C.glUniform1f(location(program, name), (float) value); }
    private static void integer(int program, String name, int value) { GL33C.glUniform1i(location(program, name), value); }
    /**
     * Leaves `unit` as the active texture unit, which later state restoration relies on resetting.
     */
    private static void tex(int unit, int texture) { GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture); }

    /**
     * Returns `target` unchanged when its size matches; otherwise it destroys it and makes a new
     * target whose color texture is reallocated as RGBA16F with nearest filtering. Callers that
     * need another format reallocate it themselves, and only when the target was recreated, since
     * a reused target keeps its format. The texture stays bound on the active unit.
     */
    private static RenderTarget energyTarget(RenderTarget target, int w, int h) {
        if (target != null && target.width == w && target.height == h) return target;
        if (target != null) target.destroyBuffers();
        target = new TextureTarget(w, h, false, Minecraft.ON_OSX);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, target.getColorTextureId());
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA16F, w, h, 0,
                GL33C.GL_RGBA, GL33C.GL_FLOAT, (ByteBuffer) null);
        target.setFilterMode(GL33C.GL_NEAREST);
        return target;
    }

    private static void prepare(int w, int h) throws IOException {
        // The rebuild resets the dependent renderers first so they drop resources tied to the old
        // programs or preset.
        if (dirty) { GlassPass.reset();
        SkyRenderer.reset(); AftermathRenderer.reset(); AftermathEmbers.reset(); ParticleRenderer.reset(); AccentRenderer.reset();
        GeometryUniforms.invalidate();
            if (effectProgram != 0) GL33C.glDeleteProgram(effectProgram);
            if (softProgram != 0) GL33C.glDeleteProgram(softProgram);
            if (composeProgram != 0) GL33C.glDeleteProgram(composeProgram);
            if (reliefProgram != 0) GL33C.glDeleteProgram(reliefProgram);
            if (cacheProgram != 0) GL33C.glDeleteProgram(cacheProgram);
            if (depthProgram != 0) GL33C.glDeleteProgram(depthProgram);
            // Ids are zeroed before compiling, so if a later compile throws, the next rebuild does
            // not delete the same ids a second time.
            depthProgram=cacheProgram=reliefProgram=composeProgram=effectProgram=softProgram=0;
            LOCATIONS.clear();
            // The same `ritual.fsh` is compiled twice, differing only in `FIXED_DETAIL_PASS`, for
            // the effect and soft passes.
            effectProgram = program("fullscreen.vsh", "ritual.fsh", "#define FIXED_DETAIL_PASS 1\n");
            softProgram = program("fullscreen.vsh", "ritual.fsh", "#define FIXED_DETAIL_PASS 0\n");
            composeProgram = program("compose.fsh");
            reliefProgram = program("relief.fsh");
            cacheProgram = program("rune_cache.fsh");
            depthProgram = program("depth_copy.fsh");
            if (vao == 0) vao = GL33C.glGenVertexArrays();
            // The rune cache gets linear filtering and is filled once per rebuild by a single
            // three-vertex draw with no attribute arrays set on `vao`.
            runeCache = energyTarget(runeCache, 4096, 4096); runeCache.setFilterMode(GL33C.GL_LINEAR);
            // Scissor, depth, blend and culling are disabled so the cache draw covers and
            // overwrites the whole 4096×4096 target.
            GL33C.glDisable(GL33C.GL_SCISSOR_TEST); GL33C.glDisable(GL33C.GL_DEPTH_TEST); GL33C.glDisable(GL33C.GL_BLEND); GL33C.glDisable(GL33C.GL_CULL_FACE);
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, runeCache.frameBufferId); GL33C.glViewport(0, 0, 4096, 4096); GL33C.glBindVertexArray(vao); GL33C.glUseProgram(cacheProgram); GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
            // The signature is recorded and `dirty` cleared only after every step succeeded; if
            // anything throws, `dirty` stays true and `render`'s catch sets `failed`.
            PatternCache.rebuild(StrikeClient.preset());
            preparedSignature = signature(StrikeClient.preset());
            dirty = false;
        }

        // Quality 1 gives .5, quality 2 gives .75, anything else gives 1; at 1920×1080 and quality
        // 1 the effect targets are 960×540, never below 1×1.
        float scale = switch (ClientConfig.QUALITY.get()) { case 1 -> .5f; case 2 -> .75f; default -> 1; };
        int ew = Math.max(1, (int) (w * scale)), eh = Math.max(1, (int) (h * scale));
        // Full-resolution copy of the scene color; the compose pass reads it while drawing into
        // `main`.
        if (snapshot == null || snapshot.width != w || snapshot.height != h) {
            if (snapshot != null) snapshot.destroyBuffers();
            snapshot = new TextureTarget(w, h, false, Minecraft.ON_OSX);
        }
        // The size check happens before `energyTarget`, because afterwards the sizes always match;
        // a recreated depth target is reallocated as single-channel R32F and `captured` is cleared
        // so depth is copied again.
        boolean reset = worldDepth == null || worldDepth.width != w || worldDepth.height != h;
        worldDepth = energyTarget(worldDepth, w, h);
        if (reset) { GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, worldDepth.getColorTextureId()); GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_R32F, w, h, 0, GL33C.GL_RED, GL33C.GL_FLOAT, (ByteBuffer) null); captured = false; }
        effect = energyTarget(effect, ew, eh);
        relief = energyTarget(relief, ew, eh);
        var oldMeta = reliefMeta; reliefMeta = energyTarget(reliefMeta, ew, eh);
        // Comparing against the old target detects recreation, and only then is the metadata
        // texture reallocated as RGBA32F.
        if (oldMeta == null || oldMeta.width != ew || oldMeta.height != eh) { GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, reliefMeta.getColorTextureId()); GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA32F, ew, eh, 0, GL33C.GL_RGBA, GL33C.GL_FLOAT, (ByteBuffer) null); }
        // Quality 1 gives a quarter-size soft target and any other quality half size: 1920×1080
        // becomes 480×270 or 960×540.
        float fixedScale = ClientConfig.QUALITY.get() == 1 ? .25f : .5f;
        soft = energyTarget(soft, Math.max(1, (int)(w * fixedScale)), Math.max(1, (int)(h * fixedScale)));
    }

    public static void render(RenderLevelStageEvent event) {
        if (failed) return;
        var mc = Minecraft.getInstance();
        var main = mc.getMainRenderTarget();
        // Main is bound before the state snapshot, so the draw framebuffer restored at the end is
        // main's.
        main.bindWrite(true);
        int oldProgram = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
        int oldVao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING), oldRead = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING), oldDraw = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
        int oldActive = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE), oldBuffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING), oldRenderbuffer = GL33C.glGetInteger(GL33C.GL_RENDERBUFFER_BINDING), oldDepthFunction = GL33C.glGetInteger(GL33C.GL_DEPTH_FUNC);
        // Units 6 and 7 have their 2D-array bindings saved as well, because some passes bind array
        // textures there.
        GL33C.glActiveTexture(GL33C.GL_TEXTURE6); int oldCacheBinding = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D_ARRAY); GL33C.glActiveTexture(GL33C.GL_TEXTURE7); int oldMetadataBinding = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D_ARRAY);
            // Samplers are unbound on units 0–7 so the textures' own filter and wrap parameters
            // apply during the passes; the originals are rebound in the finally block.
            for (int i = 0; i < 8; i++) { GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + i); oldTextures[i] = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D); oldSamplers[i] = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING); GL33C.glBindSampler(i, 0); }
            boolean depth = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST), blend = GL33C.glIsEnabled(GL33C.GL_BLEND), cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE), scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
        boolean wroteDepth = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK); GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // `prepare`'s texture binds land on unit 5, whose previous binding is restored right
            // after; going through `GlStateManager` keeps its cached state in step with the real
            // one.
            GlStateManager._activeTexture(GL33C.GL_TEXTURE5);
            try {
                prepare(main.width, main.height);
            } finally {
                GlStateManager._bindTexture(oldTextures[5]);
                GlStateManager._activeTexture(oldActive);
            }
            // This returns after `prepare`, so shaders are still built while nothing is visible;
            // the finally block still restores state.
            if (!StrikeClient.active() && !AftermathClient.present()) return;
            GL33C.glDisable(GL33C.GL_SCISSOR_TEST); GL33C.glBindVertexArray(vao);
            // The method runs at two stages. At `AFTER_BLOCK_ENTITIES` it copies depth and draws
            // aftermath straight into `main`. At any other stage it draws the effect layers.
            boolean afterBlockEntities = event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES;
            vp.set(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
            // Depth is also copied when the block-entity stage did not run first; `worldVP` is
            // frozen together with it.
            if (afterBlockEntities || !captured) {
                DepthSnapshot.copy(depthProgram, main.getDepthTextureId(), worldDepth.frameBufferId, main.width, main.height);
                worldVP.set(vp);
                captured = true;
                AftermathClient.prepare(worldVP, event.getCamera().getPosition());
            }
            if (afterBlockEntities) {
                AftermathRenderer.draw(main, 0, worldVP, event.getCamera().getPosition(),
                        runeCache.getColorTextureId(), worldDepth.getColorTextureId(), reliefMeta.getColorTextureId(), 0, false, event.getPartialTick().getGameTimeDeltaPartialTick(true));
                return;
            }
            // Cleared so the next frame copies depth again.
            captured = false;
            if (!StrikeClient.active() && AftermathClient.visibleSites().isEmpty()) return;
            RenderMetrics.beginFrame();
            // The returned value identifies the glass layers and is passed to every later pass and
            // bound on each program.
            int glass = GlassPass.render(worldVP, event.getCamera().getPosition(), worldDepth.getColorTextureId(), main.width, main.height);
            // Path for aftermath sites without an active strike: effect and soft are cleared to
            // transparent, and relief metadata is cleared to fixed values because no relief pass
            // writes it. Aftermath passes 1 and 2 and embers are drawn, then
            // `AftermathRenderer.compose` replaces `composeProgram`.
            if (!StrikeClient.active()) {
                RenderMetrics.begin(RenderMetrics.AFTERMATH);
                GL33C.glDisable(GL33C.GL_SCISSOR_TEST); GL33C.glDisable(GL33C.GL_DEPTH_TEST); GL33C.glDepthMask(false);
                GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, reliefMeta.frameBufferId);
                GL33C.glClearBufferfv(GL33C.GL_COLOR, 0, new float[]{1024f, 1f, 1024f, 0f});
                for (RenderTarget t : new RenderTarget[]{effect, soft}) { GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, t.frameBufferId); GL33C.glClearBufferfv(GL33C.GL_COLOR, 0, new float[]{0,0,0,0}); }
                for (int pass = 1; pass <= 2; pass++)
                    AftermathRenderer.draw(pass == 1 ? effect : soft, pass, worldVP, event.getCamera().getPosition(), runeCache.getColorTextureId(), worldDepth.getColorTextureId(), reliefMeta.getColorTextureId(), glass, false, event.getPartialTick().getGameTimeDeltaPartialTick(true));
                inverse.set(worldVP).invert();
                AftermathEmbers.prepare(AftermathClient.visibleSites(), event.getCamera().getPosition(), event.getPartialTick().getGameTimeDeltaPartialTick(true));
                AftermathEmbers.draw(effect, true, worldVP, inverse, worldDepth.getColorTextureId(), reliefMeta.getColorTextureId(), glass);
                AftermathEmbers.draw(soft, false, worldVP, inverse, worldDepth.getColorTextureId(), reliefMeta.getColorTextureId(), glass);
                AftermathRenderer.compose(main, effect, soft, worldDepth.getColorTextureId());
                RenderMetrics.end(RenderMetrics.AFTERMATH);
                return;
            }
            // The scene color is copied first because compose samples it while writing into
            // `main`, and one texture cannot be sampled and drawn to at once.
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, main.frameBufferId); GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, snapshot.frameBufferId);
            GL33C.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, main.width, main.height, GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_NEAREST);
            GL33C.glDisable(GL33C.GL_DEPTH_TEST);
            GL33C.glDepthMask(false);
            GL33C.glDisable(GL33C.GL_BLEND); GL33C.glDisable(GL33C.GL_CULL_FACE); GL33C.glBindVertexArray(vao);
            inverse.set(worldVP).invert();

            Vec3 origin = StrikeClient.origin();
            Vec3 camera = event.getCamera().getPosition();
            // Shaders receive the camera as an offset from the ritual origin, not in world
            // coordinates.
            Vec3 rel = camera.subtract(origin);
            double actualTime = StrikeClient.seconds(event.getPartialTick().getGameTimeDeltaPartialTick(true));
            RitualPreset preset = StrikeClient.preset();
            // Curves from `RitualMath` use the preset's animation time, while ground, audio,
            // bounds and geometry use the real elapsed seconds.
            double time = preset.animationTime(actualTime);
            StrikeClient.updateGround(actualTime);
            EffectBounds.prepare(preset, actualTime, StrikeClient.groundHeights(), StrikeClient.beamCenters(), worldVP,
                    new Vector3f((float) rel.x, (float) rel.y, (float) rel.z));

            // Uniforms belong to each program, so shared values are set on all three; only
            // `reliefProgram` gets view geometry and only the other two get the effect bounds.
            for (int prog : new int[]{reliefProgram, effectProgram, softProgram}) {
                GL33C.glUseProgram(prog); ThemePalette.bind(prog);
                GlassPass.bindLayers(prog, glass);
                tex(0, worldDepth.getColorTextureId()); integer(prog, "SceneDepth", 0); tex(2, runeCache.getColorTextureId()); integer(prog, "RuneCache", 2); integer(prog, "OnlyArray", -1);
                GL33C.glUniformMatrix4fv(location(prog, "InverseVP"), false, inverse.get(stack.mallocFloat(16)));
                GL33C.glUniform3f(location(prog, "CameraRelative"), (float) rel.x, (float) rel.y, (float) rel.z);
                // Set to the effect size here; the soft pass overrides it later with its own size.
                GL33C.glUniform2f(location(prog, "Resolution"), effect.width, effect.height);
                one(prog, "Time", time); one(prog, "MainHit", RitualMath.MAIN_HIT); one(prog, "Blast", RitualMath.BLAST); one(prog, "End", RitualMath.DURATION_SECONDS);
                one(prog, "Charge", RitualMath.charge(time)); one(prog, "MainTravel", RitualMath.mainTravel(time));
                // Contact radii are rescaled by the preset: if the beam radius equals
                // `MAIN_RADIUS` and `contactScale` is 1.5, `MainContact` equals
                // `contactRadius(time, true)` unchanged.
                one(prog, "MainRadius", preset.number("beam", "radius")); one(prog, "MainContact", RitualMath.contactRadius(time, true) * preset.number("beam", "radius") / RitualMath.MAIN_RADIUS * preset.number("beam", "contactScale") / 1.5); one(prog, "SatelliteContact", RitualMath.contactRadius(time, false) * preset.number("beam", "satelliteRadius") / 1.5);
                one(prog, "CloudEnvelope", RitualMath.cloudEnvelope(time)); one(prog, "SpinClock", RitualMath.spinClock(time));
                one(prog, "MusicPulse", StrikeAudio.musicPulse(actualTime));
                GeometryUniforms.upload(prog, preset, actualTime); if (prog != reliefProgram) EffectBounds.upload(prog); if (prog == reliefProgram) GeometryUniforms.uploadView(prog, preset, actualTime, worldVP, new Vector3f((float) rel.x, (float) rel.y, (float) rel.z));
                GL33C.glUniform1fv(location(prog, "GroundHeights"), StrikeClient.groundHeights());
                GL33C.glUniform1fv(location(prog, "GroundFound"), StrikeClient.groundFound());
                GL33C.glUniform2fv(location(prog, "BeamCenters"), StrikeClient.beamCenters());
                // The camera distance is run through `smooth` between 0.875×range and range (range
                // 200 gives 175 and 200); `Geometry` is forced to 0 while the strike is stopping.
                one(prog, "Geometry", StrikeClient.stopping() ? 0 : 1 - RitualMath.smooth(preset.number("screen", "range") * .875, preset.number("screen", "range"), rel.length()));
                one(prog, "Bloom", ClientConfig.BLOOM.get()); one(prog, "Mist", ClientConfig.MIST.get());
                one(prog, "Particles", ClientConfig.PARTICLES.get());
                // Quality 2 uses 16 steps, quality 1 uses 10, and any other value uses 24.
                int steps = switch (ClientConfig.QUALITY.get()) { case 2 -> 16; case 1 -> 10; default -> 24; };
                integer(prog, "Steps", steps);
            }
            RenderMetrics.begin(RenderMetrics.RELIEF);
            // The relief pass writes its color and surface metadata into two attachments.
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, relief.frameBufferId);
            // The metadata texture is attached as the second color attachment each frame, matching
            // the "surfaceData" output bound to location 1.
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT1, GL33C.GL_TEXTURE_2D, reliefMeta.getColorTextureId(), 0);
            GL33C.glDrawBuffers(new int[]{GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_COLOR_ATTACHMENT1});
            GL33C.glViewport(0, 0, relief.width, relief.height);
            GL33C.glUseProgram(reliefProgram);
            GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
            RenderMetrics.end(RenderMetrics.RELIEF);
            RenderMetrics.begin(RenderMetrics.DETAIL);
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, effect.frameBufferId); GL33C.glViewport(0, 0, effect.width, effect.height);
            // Detail pass at effect resolution, sampling the relief metadata on unit 1.
            GL33C.glUseProgram(effectProgram); tex(1, reliefMeta.getColorTextureId()); integer(effectProgram, "ReliefMeta", 1); integer(effectProgram, "DetailPass", 1);
            GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3); RenderMetrics.end(RenderMetrics.DETAIL);
            RenderMetrics.begin(RenderMetrics.SOFT);
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, soft.frameBufferId); GL33C.glViewport(0, 0, soft.width, soft.height);
            // `Resolution` is reset to the smaller soft size, overriding the effect size uploaded
            // in the shared loop.
            GL33C.glUseProgram(softProgram); tex(1, reliefMeta.getColorTextureId()); integer(softProgram, "ReliefMeta", 1); GL33C.glUniform2f(location(softProgram, "Resolution"), soft.width, soft.height); integer(softProgram, "DetailPass", 0);
            GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
            RenderMetrics.end(RenderMetrics.SOFT);

            // Same distance curve as `Geometry`, but not zeroed when stopping; it scales sky,
            // particles, accents and registered layers.
            double fade = 1 - RitualMath.smooth(preset.number("screen", "range") * .875, preset.number("screen", "range"), rel.length());
            RenderMetrics.begin(RenderMetrics.SKY);
            SkyRenderer.draw(soft, preset, time, inverse, new Vector3f((float) rel.x, (float) rel.y, (float) rel.z), worldDepth.getColorTextureId(), reliefMeta.getColorTextureId(), glass,
                    (float) (ClientConfig.BLOOM.get() * StrikeClient.stopFactor() * fade));
            RenderMetrics.end(RenderMetrics.SKY);
            RenderMetrics.begin(RenderMetrics.PARTICLES);
            Vector3f relativeCamera = new Vector3f((float) rel.x, (float) rel.y, (float) rel.z);
            // The configured budget is quartered at quality 1 and halved at quality 2: 8000
            // becomes 2000 or 4000.
            int budget = ClientConfig.PARTICLE_BUDGET.get() / (ClientConfig.QUALITY.get() == 1 ? 4 : ClientConfig.QUALITY.get() == 2 ? 2 : 1);
            if (ClientConfig.PARTICLES.get() > 0 && budget > 0 && !StrikeClient.stopping()) {
                ParticleRenderer.prepare(preset, StrikeClient.seed(), actualTime, budget, ClientConfig.PARTICLES.get(),
                        StrikeClient.groundHeights(), StrikeClient.groundFound(), worldVP, relativeCamera);
                // Layer 0 draws into `effect` with the detail flag set; layer 1 draws into `soft`.
                for (int layer = 0; layer < 2; layer++) {
                    var t = layer == 0 ? effect : soft;
                    ParticleRenderer.draw(t.frameBufferId, t.width, t.height,
                            layer == 0, worldVP, inverse, relativeCamera, worldDepth.getColorTextureId(),
                            reliefMeta.getColorTextureId(), GlassPass.texture(), glass, ClientConfig.BLOOM.get().floatValue(),
                            (float) fade);
                }
            }
            RenderMetrics.end(RenderMetrics.PARTICLES);
            RenderMetrics.begin(RenderMetrics.ACCENTS);
            if (!StrikeClient.stopping() && time < 34.6) {
                AccentRenderer.prepare(preset, StrikeClient.seed(), actualTime, 512,
                        1.0, StrikeClient.groundHeights(), StrikeClient.groundFound(), worldVP, relativeCamera);
                for (int layer = 0; layer < 2; layer++) {
                    var t = layer == 0 ? effect : soft;
                    AccentRenderer.draw(t.frameBufferId, t.width, t.height, layer == 0, worldVP, inverse, relativeCamera,
                            worldDepth.getColorTextureId(), reliefMeta.getColorTextureId(), GlassPass.texture(), glass,
                            ClientConfig.BLOOM.get().floatValue(),
                            (float) fade);
                }
            }
            RenderMetrics.end(RenderMetrics.ACCENTS);

            RenderMetrics.begin(RenderMetrics.AFTERMATH);
            // Same aftermath passes as the aftermath-only path, but with its flag set to true
            // while a strike is active.
            for (int pass = 1; pass <= 2; pass++)
                AftermathRenderer.draw(pass == 1 ? effect : soft, pass, worldVP, event.getCamera().getPosition(), runeCache.getColorTextureId(), worldDepth.getColorTextureId(), reliefMeta.getColorTextureId(), glass, true, event.getPartialTick().getGameTimeDeltaPartialTick(true));
            if (!AftermathClient.visibleSites().isEmpty()) {
                AftermathEmbers.prepare(AftermathClient.visibleSites(), event.getCamera().getPosition(), event.getPartialTick().getGameTimeDeltaPartialTick(true));
                AftermathEmbers.draw(effect, true, worldVP, inverse, worldDepth.getColorTextureId(), reliefMeta.getColorTextureId(), glass);
                AftermathEmbers.draw(soft, false, worldVP, inverse, worldDepth.getColorTextureId(), reliefMeta.getColorTextureId(), glass);
            }
            RenderMetrics.end(RenderMetrics.AFTERMATH);
            var visualLayers = VisualRegistry.layers();
            // Each registered layer is called twice with its target already bound and sized; the
            // matrices are passed as new copies, so a layer cannot alter `worldVP` or `inverse`.
            if (!StrikeClient.stopping()) for (var layer : visualLayers) for (int pass = 0; pass < 2; pass++) { var t = pass == 0 ? effect : soft; GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, t.frameBufferId); GL33C.glViewport(0, 0, t.width, t.height);
                layer.render(new VisualRegistry.LayerContext(preset, actualTime, StrikeClient.seed(), t.frameBufferId, t.width, t.height, pass == 0,
                    worldDepth.getColorTextureId(), reliefMeta.getColorTextureId(), GlassPass.texture(), glass, new Matrix4f(worldVP), new Matrix4f(inverse), rel,
                    (float) fade));
            }
            // Blending and the VAO are reset because the particle, accent and layer passes may
            // have changed them.
            GL33C.glDisable(GL33C.GL_BLEND); GL33C.glBindVertexArray(vao);
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, main.frameBufferId); GL33C.glViewport(0, 0, main.width, main.height);
            RenderMetrics.begin(RenderMetrics.COMPOSE);
            // Tells the compose shader whether any registered layers exist.
            GL33C.glUseProgram(composeProgram); integer(composeProgram, "SeparateRelief", visualLayers.isEmpty() ? 0 : 1);
            GlassPass.bindLayers(composeProgram, glass);
            // Unit map for compose: 0 scene snapshot, 1 effect, 2 depth, 3 soft, 4 relief color, 5
            // relief metadata.
            tex(0, snapshot.getColorTextureId()); tex(1, effect.getColorTextureId()); tex(2, worldDepth.getColorTextureId());
            tex(3, soft.getColorTextureId()); integer(composeProgram, "SoftColor", 3); tex(4, relief.getColorTextureId()); integer(composeProgram, "ReliefColor", 4);
            tex(5, reliefMeta.getColorTextureId()); integer(composeProgram, "ReliefMeta", 5);
            GL33C.glUniformMatrix4fv(location(composeProgram, "InverseVP"), false, inverse.get(stack.mallocFloat(16)));
            integer(composeProgram, "SceneColor", 0); integer(composeProgram, "RitualColor", 1); integer(composeProgram, "SceneDepth", 2);
            double proximity = 1 - RitualMath.smooth(preset.number("screen", "near"), preset.number("screen", "far"), rel.length());
            // Direction from the camera to a point 8 blocks above the origin; its dot product with
            // the look vector drives `facing`, offset by a .06 base term.
            Vec3 toEffect = rel.scale(-1).add(0, 8, 0).normalize();
            Vec3 look = Vec3.directionFromRotation(event.getCamera().getXRot(), event.getCamera().getYRot());
            double facing = .06 + .94 * RitualMath.smooth(-.15, .7, look.dot(toEffect));
            // Shared factor for flash, distortion and impact, combining distance, facing, strike
            // visibility and the stop fade.
            double protectedPresence = proximity * facing * StrikeClient.visibility() * StrikeClient.stopFactor();
            one(composeProgram, "Time", time);
            var beam = preset.section("beam");
            GL33C.glUniform3f(location(composeProgram, "CameraRelative"), relativeCamera.x, relativeCamera.y, relativeCamera.z);
            GL33C.glUniform4f(location(composeProgram, "DistortionBeam"), (float) RitualPreset.v(beam, "cloudPosition", 0), 0,
                    (float) RitualPreset.v(beam, "cloudPosition", 2), (float) (preset.number("beam", "radius") * RitualMath.mainBeamScale(time)));
            // Reads entry 16 of the ground heights, so that array needs at least 17 entries.
            GL33C.glUniform2f(location(composeProgram, "DistortionHeight"), StrikeClient.groundHeights()[16], (float) preset.number("beam", "top"));
            one(composeProgram, "LocalDistortion", preset.number("accents", "localDistortion"));
            double atmosphere = 1 - RitualMath.smooth(preset.number("screen", "range") * .75, preset.number("screen", "range"), rel.length());
            one(composeProgram, "Darken", preset.number("screen", "darkness") * ClientConfig.DARKNESS.get() * atmosphere * RitualMath.appear(time) * (.85 + .15 * RitualMath.smooth(RitualMath.CHARGE_START, 31.4, time)) * StrikeClient.stopFactor());
            one(composeProgram, "Flash", ClientConfig.FLASH.get() ? preset.number("screen", "flash") * RitualMath.flash(time) * protectedPresence * ClientConfig.FLASH_POWER.get() : 0);
            one(composeProgram, "Distortion", ClientConfig.DISTORTION.get() ? preset.number("screen", "distortion") * RitualMath.pillar(time) * protectedPresence * ClientConfig.DISTORTION_POWER.get() : 0);
            // During the cinematic camera, shake distance uses the player's position instead of
            // the camera's, and the shake is scaled by .7.
            double shakeProximity = CinematicCamera.active() ? 1 - RitualMath.smooth(preset.number("screen", "near"), preset.number("screen", "far"), mc.player.position().distanceTo(StrikeClient.origin())) : proximity;
            one(composeProgram, "Shake", ClientConfig.SHAKE.get() ? RitualMath.shake(time) * shakeProximity * (CinematicCamera.active() ? .7 : 1) * StrikeClient.stopFactor() * ClientConfig.SHAKE_POWER.get() * preset.number("screen", "shake") : 0);
            one(composeProgram, "Impact", RitualMath.impact(time) * protectedPresence);
            GL33C.glUniform2f(location(composeProgram, "Resolution"), main.width, main.height);
            GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
            RenderMetrics.end(RenderMetrics.COMPOSE);
        } catch (Exception exception) {
            failed = true;
            LogUtils.getLogger().error("Thaumic Strike rendering failed", exception);
            if (mc.player != null) mc.player.displayClientMessage(Component.translatable("thaumicstrike.shader_error"), false);
        } finally {
            // Runs on every exit, including early returns that happen before `beginFrame` was
            // called.
            RenderMetrics.endFrame();
            GL33C.glUseProgram(oldProgram); GL33C.glBindVertexArray(oldVao);
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, oldRead); GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, oldDraw);
            GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            set(GL33C.GL_DEPTH_TEST, depth); set(GL33C.GL_BLEND, blend); set(GL33C.GL_CULL_FACE, cull); set(GL33C.GL_SCISSOR_TEST, scissor); GL33C.glDepthMask(wroteDepth);
            // `tex` changes the active unit, so the array bindings on units 6 and 7 are restored
            // afterwards and the active unit is restored last.
            for (int i = 0; i < 8; i++) { tex(i, oldTextures[i]); GL33C.glBindSampler(i, oldSamplers[i]); }
            GL33C.glActiveTexture(GL33C.GL_TEXTURE6); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, oldCacheBinding);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE7); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, oldMetadataBinding);
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, oldBuffer); GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, oldRenderbuffer); GL33C.glDepthFunc(oldDepthFunction); GL33C.glActiveTexture(oldActive);
        }
    }
    /**
     * Sets a GL capability to a boolean saved earlier.
     */
    private static void set(int cap, boolean enabled) { if (enabled) GL33C.glEnable(cap); else GL33C.glDisable(cap); }
}
