/*
 * Checks the client side of the visual effect. AftermathClient must keep a scar from a played
 * strike until the server clears it, the level turns to another dimension or the player leaves.
 * Trajectories, patterns and layers registered through VisualRegistry, plus a test:mask pattern
 * not registered here, must all feed a running strike. The pure builders MaskDistance, AccentBatch
 * and ParticleBatch and the two renderers' texture-unit handling are tested directly. disc() gives
 * the binary masks several tests share, and outer() reads a pattern layer's distance field back
 * from GL.
 */
package local.thaumicstrike.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import local.thaumicstrike.AccentBatch;
import local.thaumicstrike.AftermathPayload;
import local.thaumicstrike.ClientHost;
import local.thaumicstrike.MaskDistance;
import local.thaumicstrike.ParticleBatch;
import local.thaumicstrike.TestHost;
import local.thaumicstrike.api.AftermathAPI;
import local.thaumicstrike.api.RitualPreset;
import local.thaumicstrike.api.client.VisualRegistry;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL33C;

/** Jobs 18 and 19: the scars the client holds, and what other mods register for the effect; the rules under them. */
class VisualTest {
    static float[] disc(int size, double radius) {
        float[] mask = new float[size * size];
        // Row-major: index i is column i % size and row i / size, and a pixel is 1 when its
        // centre, at +0.5, lies within radius of (size/2, size/2); for disc(64, 16) pixel (47, 32)
        // sits at hypot(15.5, 0.5) ≈ 15.51 and is set, while (48, 32) at ≈ 16.51 is not.
        for (int i = 0; i < mask.length; i++) mask[i] = Math.hypot(i % size + .5 - size / 2, i / size + .5 - size / 2) <= radius ? 1 : 0;
        return mask;
    }

    /** The outer distance field of a pattern layer, read back from the texture that PatternCache binds for the shaders. */
    static float[] outer(int layer) {
        GL33C.glUseProgram(0);
        PatternCache.bind(0);
        GL33C.glGetError();
        // glGetTexImage writes every layer of the level, so the buffer holds 512 × 512 floats
        // times the array's layer count, its depth.
        float[] all = new float[512 * 512 * GL33C.glGetTexLevelParameteri(GL33C.GL_TEXTURE_2D_ARRAY, 0, GL33C.GL_TEXTURE_DEPTH)];
        GL33C.glGetTexImage(GL33C.GL_TEXTURE_2D_ARRAY, 0, GL33C.GL_RED, GL33C.GL_FLOAT, all);
        // Layer n is the n-th block of 512 × 512 floats; layer 2 spans indices 524288 to 786431.
        return Arrays.copyOfRange(all, layer * 512 * 512, (layer + 1) * 512 * 512);
    }

    @Test void aScarStaysAfterTheStrikeUntilClearedTheDimensionChangesOrLogout() {
        String scar = TestHost.fast("test:clientscar", "\"aftermath\":{\"physical\":true}");
        try (var host = new ClientHost(2, 320, 240)) {
            host.mc.getConnection().sendCommand("thaumicstrike play " + scar);
            // Ticks until the strike is gone and a scar is held, giving up after 400 ticks so a
            // broken case fails in the assertions instead of looping.
            for (int i = 0; i < 400 && (StrikeClient.present() || !AftermathClient.present()); i++) host.tick(1);
            var level = host.server.overworld();
            var id = AftermathAPI.list(level).getFirst().id();
            assertEquals(List.of(id), List.copyOf(AftermathClient.sites.keySet()), "held after the strike ended");
            host.mc.renderFrame(0);
            assertEquals(1, AftermathClient.visibleSites().size());
            AftermathAPI.clear(level, id);
            assertFalse(AftermathClient.present());

            // The last non-removal AftermathPayload the player received is replayed to restore the
            // scar without another strike.
            var sent = host.player.received.stream().filter(p -> p instanceof AftermathPayload a && !a.removed()).toList().getLast();
            PacketDistributor.sendToPlayer(host.player, sent);
            assertTrue(AftermathClient.present());
            // Swapping in a ClientLevel for the Nether is enough to hide the scar, and the same
            // payload resent after returning brings it back.
            host.mc.level = new ClientLevel(host.server.getLevel(Level.NETHER));
            assertFalse(AftermathClient.present(), "another dimension");
            host.mc.level = new ClientLevel(level);
            PacketDistributor.sendToPlayer(host.player, sent);
            assertTrue(AftermathClient.present());
            host.mc.leave();
            assertFalse(AftermathClient.present(), "logged out");
        }
    }

    @Test void trajectoriesPatternsAndLayersOfOtherModsAndPngMasksAreUsedByTheEffect() {
        var sampled = new CopyOnWriteArrayList<Double>();
        var passes = new CopyOnWriteArrayList<Boolean>();
        VisualRegistry.registerLayer("test:layer", c -> passes.add(c.detail()));
        var made = new CopyOnWriteArrayList<String>();
        VisualRegistry.registerTrajectory("test:orbit", (c, p) -> {
            sampled.add(c.seconds());
            // 6.3 is just above 2π, so each unit of phase takes a sprite about once round a circle
            // of radius 4 at y = 2; every other field is set to 1.
            p.x = 4 * Math.cos(c.phase() * 6.3); p.y = 2; p.z = 4 * Math.sin(c.phase() * 6.3);
            p.life = p.width = p.length = p.red = p.green = p.blue = p.glow = 1;
        });
        VisualRegistry.registerPattern("test:disc", name -> {
            made.add(name);
            return new VisualRegistry.Masks(512, 512, new float[][] {disc(512, 100), new float[512 * 512], new float[512 * 512]});
        });
        var arrays = new JsonArray();
        // test:mask is not registered here, so the provider above is asked only for test:disc,
        // which the assertion on made checks.
        for (String pattern : List.of("test:disc", "test:mask")) {
            var array = RitualPreset.defaults().arrays().getFirst().deepCopy();
            array.addProperty("pattern", pattern);
            arrays.add(array);
        }
        var group = RitualPreset.defaults().particles().getFirst().deepCopy();
        group.addProperty("trajectory", "test:orbit");
        group.addProperty("attach", -1);
        String id = TestHost.fast("test:visual", "\"arrays\":" + arrays + ",\"particles\":[" + group + "]");
        try (var host = new ClientHost(2, 320, 240)) {
            host.mc.getConnection().sendCommand("thaumicstrike play " + id);
            host.tick(40);
            host.mc.renderFrame(0);
            assertFalse(EffectRenderer.failed());
            assertTrue(!sampled.isEmpty() && ParticleRenderer.count() > 0, "the trajectory places the group's sprites");
            assertEquals(List.of("test:disc"), made);
            assertTrue(passes.contains(true) && passes.contains(false), "a visual layer draws in the detail and the soft pass");
            for (String pattern : List.of("test:disc", "test:mask")) {
                float[] field = outer(PatternCache.index(pattern));
                // Index 256 * 512 + 256 is the centre pixel and index 0 a corner pixel of the
                // layer.
                assertTrue(field[256 * 512 + 256] < -0.15f && field[0] > 0.2f, pattern + ": negative inside, positive outside");
            }
        }
    }

    @Test void maskDistanceOfADisc() {
        float[] d = MaskDistance.build(disc(64, 16), 64);
        // The expected distances are in units of the mask width: the centre is -16 / 64 = -0.25,
        // the corner (hypot(31.5, 31.5) - 16) / 64 ≈ 0.446, each within one pixel, 1 / 64.
        assertEquals(-16 / 64.0, d[32 * 64 + 32], 1 / 64.0, "minus the radius at the centre");
        assertEquals((Math.hypot(31.5, 31.5) - 16) / 64, d[0], 1 / 64.0, "the distance to the rim outside");
        assertTrue(d[32 * 64 + 47] < 0 && d[32 * 64 + 48] > 0);
    }

    @Test void accentsKeepToTheirBudgetDuringTheCharge() {
        float[] ground = new float[17], found = new float[17], out = new float[16 * 4096];
        Arrays.fill(found, 1);
        var batch = new AccentBatch(RitualPreset.defaults(), 7);
        // Each accent takes 16 floats of out, so first keeps exactly the all accents written.
        int all = batch.fill(25, 4096, 1, ground, found, out);
        float[] first = Arrays.copyOf(out, all * 16);
        assertTrue(all > 10);
        // The count is capped by the budget argument and, on the next line, by the room in out: 16
        // × 5 floats hold 5.
        assertEquals(10, batch.fill(25, 10, 1, ground, found, out));
        assertEquals(5, batch.fill(25, 4096, 1, ground, found, new float[16 * 5]));
        assertEquals(0, batch.fill(10, 4096, 1, ground, found, out), "before the charge");
        assertEquals(0, batch.fill(40, 4096, 1, ground, found, out), "after settle");
        new AccentBatch(RitualPreset.defaults(), 7).fill(25, 4096, 1, ground, found, out);
        assertArrayEquals(first, Arrays.copyOf(out, all * 16), "the same seed gives the same accents");
    }

    @Test void spiralStreaksLeanBetweenUpAndLevel() {
        float[] ground = new float[17], found = new float[17], out = new float[ParticleBatch.MAX_BUDGET * ParticleBatch.STRIDE];
        Arrays.fill(found, 1);
        int n = new ParticleBatch(RitualPreset.defaults(), 7).fill(40, ParticleBatch.MAX_BUDGET, 1, ground, found, out);
        double steepest = 0;
        for (int i = 0; i < n; i++) {
            // Offset 11 of each STRIDE-float record holds the streak's pitch in radians; 1e-6
            // allows for float rounding of π/2.
            float pitch = out[i * ParticleBatch.STRIDE + 11];
            assertTrue(pitch >= 0 && pitch <= Math.PI / 2 + 1e-6, "pitch " + pitch);
            steepest = Math.max(steepest, pitch);
        }
        assertTrue(steepest > 0, "the spiral surge streaks are tilted");
    }

    @Test void accentAndParticleDrawsGiveTheActiveTextureUnitBack() throws Exception {
        float[] ground = new float[17], found = new float[17];
        Arrays.fill(found, 1);
        var vp = new Matrix4f().scale(1e-3f);
        var inverse = new Matrix4f().scale(1e3f);
        try (var host = new ClientHost(2, 64, 64)) {
            int target = host.mc.getMainRenderTarget().frameBufferId;
            AccentRenderer.prepare(RitualPreset.defaults(), 7, 25, 512, 1, ground, found, vp, new Vector3f());
            ParticleRenderer.prepare(RitualPreset.defaults(), 7, 25, 4096, 1, ground, found, vp, new Vector3f());
            assertTrue(AccentRenderer.count() > 0 && ParticleRenderer.count() > 0);
            // Unit 2 is chosen beforehand so a draw that merely falls back to unit 0 is caught.
            GL33C.glActiveTexture(GL33C.GL_TEXTURE2);
            AccentRenderer.draw(target, 64, 64, true, vp, inverse, new Vector3f(), 0, 0, 0, 0, 1, 1);
            assertEquals(GL33C.GL_TEXTURE2, GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE), "after the accents");
            ParticleRenderer.draw(target, 64, 64, true, vp, inverse, new Vector3f(), 0, 0, 0, 0, 1, 1);
            assertEquals(GL33C.GL_TEXTURE2, GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE), "after the particles");
        }
    }
}
