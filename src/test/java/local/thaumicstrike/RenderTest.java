/*
 * Renders real 256×144 frames of a client host and compares them pixel by pixel. The tests check
 * four things: a strike's effect draws around its origin, the near ground stays as it was, a
 * physical strike's scar stays drawn after the strike ends, and a broken shader leaves the scene
 * untouched until a reload brings the effect back. Each test first captures a baseline frame with
 * frame(), then advances ticks and measures the difference with changed(). start() turns off the
 * screen-wide effects before the host exists, and stop() closes the host and restores the config
 * for other tests.
 */
package local.thaumicstrike;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import local.thaumicstrike.api.AftermathAPI;
import local.thaumicstrike.api.ThaumicStrikeAPI;
import local.thaumicstrike.client.EffectRenderer;
import local.thaumicstrike.client.IrisCompat;
import local.thaumicstrike.client.StrikeClient;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL33C;

class RenderTest {
    /**
     * W and H size both the host window and the pixel buffer, and changed() uses W as the row
     * stride, so the host must be built with exactly these values.
     */
    static final int W = 256, H = 144;
    /**
     * Registered once when the class loads, through TestHost.fast: a timeline ten times faster
     * with a physical aftermath, so a scar is left behind.
     */
    static final String SCAR = TestHost.fast("test:render-scar", "\"aftermath\":{\"physical\":true}");
    private ClientHost host;

    /** Darkening, flash, shake and distortion would change the whole screen: off, so the scene away from the effect stays. */
    @BeforeEach void start() {
        ClientConfig.DARKNESS.set(0.0);
        ClientConfig.FLASH.set(false);
        ClientConfig.SHAKE.set(false);
        ClientConfig.DISTORTION.set(false);
        // With level 2 the player may run "thaumicstrike play"; CameraTest shows level 0 being
        // refused.
        host = new ClientHost(2, W, H);
    }

    @AfterEach void stop() {
        host.close();
        ClientConfig.DARKNESS.set(ClientConfig.DARKNESS.getDefault());
        // FLASH, SHAKE and DISTORTION go back to true here, while DARKNESS takes its declared
        // default.
        for (var v : List.of(ClientConfig.FLASH, ClientConfig.SHAKE, ClientConfig.DISTORTION)) v.set(true);
    }

    /** The camera 70 blocks south of the strike origin (0.5, 64, 40.5), looking north and a little up. */
    private void watch() {
        host.player.setPos(0.5, 64, 110.5);
        host.player.setYRot(180);
        host.player.setXRot(-15);
        // One tick lets the client apply the new pose before the next frame is rendered.
        host.tick(1);
    }

    private int[] frame() {
        host.mc.renderFrame(0);
        var target = host.mc.getMainRenderTarget();
        int[] pixels = new int[W * H];
        // Binding the main target for reading makes glReadPixels copy that target, whatever
        // framebuffer was bound last; OpenGL's origin is the lower left, so row 0 is the bottom of
        // the screen.
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, target.frameBufferId);
        GL33C.glReadPixels(0, 0, W, H, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels);
        return pixels;
    }

    /** The share of pixels in columns x0..x1, rows y0..y1 (from the bottom) that differ by more than 8 levels in a channel. */
    private static double changed(int[] a, int[] b, int x0, int x1, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int p = a[y * W + x], q = b[y * W + x];
                // Only the three low bytes of each packed pixel are compared and the top byte is
                // ignored; the break counts a pixel once even when several channels differ.
                for (int c = 0; c < 24; c += 8) if (Math.abs((p >> c & 255) - (q >> c & 255)) > 8) { n++; break; }
            }
        // Bounds are exclusive; for example, the middle region 96..160 by 48..144 holds 6144
        // pixels, so 2000 differing pixels give about 0.33.
        return n / (double) ((x1 - x0) * (y1 - y0));
    }

    /**
     * There is no tick cap, so this relies on the client's strike clock advancing.
     */
    private void until(double seconds) { while (StrikeClient.seconds(0) < seconds) host.tick(1); }

    @Test void aStrikeFromTheCommandDrawsAlongItsTimelineAndKeepsTheSceneElsewhere() throws Exception {
        // The glass sits at z 100, between the camera at z 110.5 and the origin at z 40.5.
        for (int x = -1; x <= 1; x++) for (int y = 68; y <= 70; y++) // glass in view, so the glass pass draws too
            host.server.overworld().setBlock(new BlockPos(x, y, 100), Blocks.GLASS.defaultBlockState(), 3);
        watch();
        int[] scene = frame();
        assertFalse(EffectRenderer.failed(), "the warm-up compiles every fullscreen program");
        // The command takes the player's position as the origin, so the player stands there for it
        // and watch() then moves back.
        host.player.setPos(0.5, 64, 40.5);
        host.mc.getConnection().sendCommand("thaumicstrike play");
        watch();
        assertTrue(StrikeClient.active());
        // These are three moments on the default timeline, the last near its end.
        for (double t : new double[]{20, 40, 71.5}) {
            until(t);
            int[] shot = frame();
            // The middle quarter of the columns, from a third of the height up to the top, must
            // differ in more than 30% of its pixels.
            assertTrue(changed(scene, shot, W * 3 / 8, W * 5 / 8, H / 3, H) > 0.3, "the effect draws around the strike at " + t);
            // The bottom sixth must match the baseline exactly, within the threshold of 8 levels.
            assertEquals(0, changed(scene, shot, 0, W, 0, H / 6), "the near ground stays as it was at " + t);
            assertFalse(EffectRenderer.failed());
            assertFalse(IrisCompat.deferHand(), "no Iris, so the hand is never deferred");
        }
        // job 20: the tests run with -Dthaumicstrike.profile=true (pom.xml), so per-stage timings are logged
        var log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Standard error is captured while 140 frames render and is restored in finally even if a
        // frame throws; (?s) lets the pattern's dots span lines.
        System.setErr(new PrintStream(log, true));
        try { for (int i = 0; i < 140; i++) frame(); } finally { System.setErr(err); }
        assertTrue(log.toString().matches("(?s).*Thaumic render profile.*relief=[0-9.]+/[0-9.]+ .*compose=.*"), log.toString());
    }

    @Test void theScarOfAPhysicalStrikeDrawsAfterItEnded() throws Exception {
        host.player.setPos(0.5, 64, 70.5);
        host.player.setYRot(180);
        // The camera is 30 blocks south, looking down 20 degrees toward the origin.
        host.player.setXRot(20);
        host.tick(1);
        int[] scene = frame();
        var level = host.server.overworld();
        ThaumicStrikeAPI.start(level, new Vec3(0.5, 64, 40.5), SCAR);
        // The loop ticks until neither the strike nor any working aftermath remains, capped at
        // 2000 ticks.
        for (int i = 0; i < 2000 && (ThaumicStrikeAPI.current(level).isPresent()
                || AftermathAPI.list(level).stream().anyMatch(AftermathAPI.Info::working)); i++) host.tick(1);
        // One more tick lets the client learn that the strike is over.
        host.tick(1);
        assertFalse(StrikeClient.active());
        // present is not public, so it is reached by reflection on AftermathClient.
        var present = Class.forName("local.thaumicstrike.client.AftermathClient").getDeclaredMethod("present");
        present.setAccessible(true);
        assertTrue((boolean) present.invoke(null));
        for (int i = 0; i < 10; i++) frame(); // a few chunk meshes are built per frame
        int[] shot = frame();
        assertTrue(changed(scene, shot, 0, W, 0, H) > 0.1, "the scar draws");
        assertFalse(EffectRenderer.failed());
        assertTrue(AftermathAPI.clear(level, AftermathAPI.list(level).getFirst().id()));
        host.tick(1);
        // A single tick after the clear is enough for the frame to match the baseline again.
        assertEquals(0, changed(scene, frame(), 0, W, 0, H), "a cleared scar goes");
    }

    @Test void aBrokenShaderGivesTheChatMessageAndAReloadRearmsTheEffect() throws Exception {
        Path pack = Files.createTempDirectory("thaumicstrike-pack");
        // A temporary resource pack replaces compose.fsh with source that cannot compile.
        Path broken = pack.resolve("assets/thaumicstrike/shaders/compose.fsh");
        Files.createDirectories(broken.getParent());
        Files.writeString(broken, "#version 330 core\nvoid main() { not glsl }\n");
        watch();
        // The baseline is taken before the pack is added, so it shows the scene as it normally
        // looks.
        int[] scene = frame();
        host.mc.resourcePacks.add(pack);
        host.mc.reloadResourcePacks().join();
        host.player.setPos(0.5, 64, 40.5);
        host.mc.getConnection().sendCommand("thaumicstrike play");
        watch();
        until(40);
        int[] shot = frame();
        assertTrue(EffectRenderer.failed());
        assertTrue(host.mc.player.messages.contains(Component.translatable("thaumicstrike.shader_error")));
        // The whole frame must match the baseline, not just the effect's region.
        assertEquals(0, changed(scene, shot, 0, W, 0, H), "a failed effect leaves the scene alone");
        host.mc.resourcePacks.clear();
        host.mc.reloadResourcePacks().join();
        // Removing the pack and reloading clears the failed flag before any frame is drawn.
        assertFalse(EffectRenderer.failed());
        shot = frame();
        assertFalse(EffectRenderer.failed());
        assertTrue(changed(scene, shot, W * 3 / 8, W * 5 / 8, H / 3, H) > 0.3, "the effect draws again");
    }
}
