/*
 * Draws aftermath site meshes into a render target, then blends the detail and soft targets onto
 * the main target. Each draw call renders one pass. Pass 0 is depth-tested alpha blending, and
 * other passes are additive with no depth test. The blend factors and blend enable are saved on
 * entry and restored in a finally block. compose draws a single three-vertex triangle that mixes
 * detail colour, soft colour and scene depth into main. Both shader programs are created lazily,
 * and reset deletes them so the next call rebuilds them.
 */
package local.thaumicstrike.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.util.Map;

import local.thaumicstrike.AftermathPayload;
import local.thaumicstrike.ClientConfig;
import local.thaumicstrike.api.RitualPreset;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;

final class AftermathRenderer {
    /**
     * A zero value means "not yet created". reset deletes the two programs but leaves vao in
     * place.
     */
    private static int program, compose, vao;
    /**
     * This scratch array is reused for both matrix uploads. That works because glUniformMatrix4fv
     * reads the values during the call.
     */
    private static final float[] matrix = new float[16];
    private static final Matrix4f inverse = new Matrix4f();

    private AftermathRenderer() {
    }

    static void reset() {
        if (program != 0) GL33C.glDeleteProgram(program);
        if (compose != 0) GL33C.glDeleteProgram(compose);
        compose = 0;
        program = 0;
    }

    static void draw(RenderTarget target, int pass, Matrix4f vp, Vec3 camera, int cache, int depth, int relief,
            int glass, boolean active, float partial) throws IOException {
        // Returns before any GL state changes when no site is present.
        if (!AftermathClient.present()) return;
        if (program == 0) program = EffectRenderer.program("aftermath.vsh", "aftermath.fsh");
        // Only the blend factors and the blend enable flag are captured for restoring. Depth mask,
        // depth test, cull face, program and framebuffer stay as this method sets them.
        int src = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB), dst = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB);
        int sa = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA), da = GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA);
        boolean blend = GL33C.glIsEnabled(GL33C.GL_BLEND);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, target.frameBufferId);
        GL33C.glViewport(0, 0, target.width, target.height);
        GL33C.glUseProgram(program);
        ThemePalette.bind(program);
        GL33C.glDisable(GL33C.GL_CULL_FACE);
        // Depth writes are off in every pass, so the meshes are tested against scene depth in pass
        // 0 but never change it.
        GL33C.glDepthMask(false);
        GL33C.glEnable(GL33C.GL_BLEND);
        // Pass 0 uses standard alpha-over for colour with LEQUAL depth testing. Later passes add
        // colour and skip depth testing. Both keep the destination alpha through (ZERO, ONE).
        if (pass == 0) { GL33C.glEnable(GL33C.GL_DEPTH_TEST); GL33C.glDepthFunc(GL33C.GL_LEQUAL); GL33C.glBlendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ZERO, GL33C.GL_ONE); }
        else { GL33C.glDisable(GL33C.GL_DEPTH_TEST); GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE, GL33C.GL_ZERO, GL33C.GL_ONE); }
        try {
            GL33C.glUniformMatrix4fv(loc("VP"), false, vp.get(matrix));
            // The inverse is computed into the reusable field, so vp itself is not modified.
            GL33C.glUniformMatrix4fv(loc("InverseVP"), false, inverse.set(vp).invert().get(matrix));
            GL33C.glUniform2f(loc("Size"), target.width, target.height);
            GL33C.glUniform1i(loc("Pass"), pass);
            GL33C.glUniform1i(loc("ActiveRelief"), active ? 1 : 0);
            tex("RuneCache", 0, cache);
            tex("SceneDepth", 1, depth);
            tex("ReliefMeta", 2, relief);
            PatternCache.bind(program);
            // Pass 0 binds glass layer 0 instead of the given glass texture.
            GlassPass.bindLayers(program, pass == 0 ? 0 : glass);
            GL33C.glUniform1f(loc("Bloom"), ClientConfig.BLOOM.get().floatValue());
            for (AftermathClient.Site s : AftermathClient.visibleSites()) {
                AftermathPayload p = s.data;
                GL33C.glUniform3f(loc("Offset"), (float) (p.origin().x - camera.x), (float) (p.origin().y - camera.y), (float) (p.origin().z - camera.z));
                GL33C.glUniform2f(loc("Rotation"), (float) s.outerSpin, (float) s.innerSpin);
                GL33C.glUniform1f(loc("Radius"), (float) s.radius);
                GL33C.glUniform1i(loc("Pattern"), PatternCache.index(s.pattern));
                GL33C.glUniform1i(loc("Detail"), s.detail);
                // Red is scaled by 0.55 and green by 0.045, while blue is kept as is. For example,
                // a primary colour of (1, 1, 1) becomes (0.55, 0.045, 1.0).
                GL33C.glUniform3f(loc("Tint"), (float) RitualPreset.v(s.primary, "color", 0) * 0.55F, (float) RitualPreset.v(s.primary, "color", 1) * 0.045F, (float) RitualPreset.v(s.primary, "color", 2));
                GL33C.glUniform1f(loc("Glow"), (float) p.preset().number("aftermath", "glow"));
                // The low 16 bits of the seed are mapped to the range 0 to 1. For example, 0xffff
                // gives 1.0.
                GL33C.glUniform1f(loc("Seed"), (p.seed() & 0xffffL) / 65535.0F);
                GL33C.glUniform1f(loc("Age"), (Minecraft.getInstance().level.getGameTime() - p.born() + partial) / 20.0F);
                for (Map.Entry<Long, AftermathClient.Mesh> entry : s.meshes.entrySet()) {
                    // Empty meshes and meshes that meshVisible rejects are skipped without binding
                    // their VAO.
                    if (entry.getValue().count() <= 0
                            || !AftermathClient.meshVisible(entry.getKey(), entry.getValue(), camera)) continue;
                    GL33C.glBindVertexArray(entry.getValue().vao());
                    GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, entry.getValue().count());
                }
            }
        } finally {
            GL33C.glBlendFuncSeparate(src, dst, sa, da);
            if (!blend) GL33C.glDisable(GL33C.GL_BLEND);
        }
    }

    static void compose(RenderTarget main, RenderTarget detail, RenderTarget soft, int depth) throws IOException {
        if (compose == 0) compose = EffectRenderer.program("fullscreen.vsh", "aftermath_compose.fsh");
        // This VAO has no vertex attributes. It is bound because core-profile glDrawArrays
        // requires a bound vertex array.
        if (vao == 0) vao = GL33C.glGenVertexArrays();
        int sr = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB), dr = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB);
        int sa = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA), da = GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, main.frameBufferId);
        GL33C.glViewport(0, 0, main.width, main.height);
        GL33C.glUseProgram(compose);
        GL33C.glBindVertexArray(vao);
        GL33C.glDisable(GL33C.GL_DEPTH_TEST);
        GL33C.glDisable(GL33C.GL_CULL_FACE);
        GL33C.glEnable(GL33C.GL_BLEND);
        // Colour is blended as source plus destination times one minus source, and the destination
        // alpha is kept.
        GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_COLOR, GL33C.GL_ZERO, GL33C.GL_ONE);
        for (int i = 0; i < 3; i++) {
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + i);
            // Units 0, 1 and 2 receive detail colour, soft colour and scene depth, matching the
            // sampler names on the next line.
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, i == 0 ? detail.getColorTextureId() : i == 1 ? soft.getColorTextureId() : depth);
            GL33C.glUniform1i(EffectRenderer.location(compose, new String[]{"DetailColor", "SoftColor", "SceneDepth"}[i]), i);
        }
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
        // Restores the saved blend factors, then leaves blending disabled whatever its earlier
        // state was.
        GL33C.glBlendFuncSeparate(sr, dr, sa, da);
        GL33C.glDisable(GL33C.GL_BLEND);
    }

    /**
     * Looks up names only in the draw program, never in compose.
     */
    private static int loc(String name) {
        return EffectRenderer.location(program, name);
    }

    private static void tex(String name, int unit, int texture) {
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
        GL33C.glUniform1i(loc(name), unit);
    }
}
