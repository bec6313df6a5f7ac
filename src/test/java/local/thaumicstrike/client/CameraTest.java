/*
 * Checks the play and camera key bindings, the refusal for a player without rights, and the
 * cinematic camera. For the camera it covers the file copied into the config folder, the messages
 * from reload, and the pose and FOV that CinematicCamera reports. expected() and at() rebuild the
 * pose from the parsed path and the strike origin independently, so each check compares
 * CinematicCamera with a separate computation at the same strike time. defaults() turns cinematic
 * mode off after each test.
 */
package local.thaumicstrike.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import local.thaumicstrike.ClientConfig;
import local.thaumicstrike.ClientHost;
import local.thaumicstrike.api.ThaumicStrikeAPI;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 16 and 17: the keys, and the cinematic camera as its mixins ask it for the pose and the FOV. */
class CameraTest {
    @AfterEach void defaults() { ClientConfig.CINEMATIC.set(false); }

    static void bind(ClientHost host, String name, int key) {
        // Finds the mapping by its registered name (orElseThrow fails if it is missing) and binds
        // the given GLFW key.
        Arrays.stream(host.mc.options.keyMappings).filter(k -> k.getName().equals(name)).findFirst().orElseThrow()
            .setKey(InputConstants.getKey(key, 0));
    }
    static Path file() { return FMLPaths.CONFIGDIR.get().resolve("thaumicstrike-camera.json"); }
    static String builtin() throws Exception {
        return new String(CameraTest.class.getResourceAsStream("/assets/thaumicstrike/camera/default.json").readAllBytes(), StandardCharsets.UTF_8);
    }
    /** What the mixins call: CinematicCameraMixin in Camera.setup, GameRendererMixin in getFov. */
    static CinematicPath.Pose expected(String path) {
        // The path is evaluated at the preset's animation time for the client's current strike
        // seconds.
        return CinematicPath.parse(path).at(StrikeClient.preset().animationTime(StrikeClient.seconds(0)));
    }
    /**
     * Path offsets are relative to the strike origin.
     */
    static Vec3 at(double[] offset) { return StrikeClient.origin().add(offset[0], offset[1], offset[2]); }

    @Test void thePlayAndCameraKeysAndEscape() {
        try (var host = new ClientHost(2, 320, 240)) {
            bind(host, "key.thaumicstrike.play", GLFW.GLFW_KEY_K);
            bind(host, "key.thaumicstrike.camera", GLFW.GLFW_KEY_C);
            host.mc.pressKey(GLFW.GLFW_KEY_K);
            host.tick(1);
            assertTrue(ThaumicStrikeAPI.current(host.server.overworld()).isPresent());
            host.mc.pressKey(GLFW.GLFW_KEY_C);
            host.tick(1);
            assertTrue(ClientConfig.CINEMATIC.get() && CinematicCamera.active());
            // The toggle message is compared as its literal Chinese text.
            assertEquals("奇术运镜：开启", host.mc.player.messages.getLast().getString());
            host.mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
            // Escape ends the shot at once, with no tick, but leaves the cinematic setting on.
            assertFalse(CinematicCamera.active(), "Escape ends the current shot");
            assertTrue(ClientConfig.CINEMATIC.get());
        }
        // A level 0 host gets the op_only message, and no strike starts.
        try (var host = new ClientHost(0, 320, 240)) {
            host.mc.pressKey(GLFW.GLFW_KEY_K);
            host.tick(1);
            assertEquals(Component.translatable("thaumicstrike.op_only").getString(), host.mc.player.messages.getLast().getString());
            assertTrue(ThaumicStrikeAPI.current(host.server.overworld()).isEmpty());
        }
    }

    @Test void theCameraFileIsCopiedOnFirstUseAndDrivesPoseAndFov() throws Exception {
        ClientConfig.CINEMATIC.set(true);
        try (var host = new ClientHost(2, 320, 240)) {
            // Deleting the file first makes this strike the first use, so the built-in path is
            // copied out.
            Files.deleteIfExists(file());
            host.mc.getConnection().sendCommand("thaumicstrike play " + AudioTest.FAST);
            host.tick(30);
            assertEquals(builtin(), Files.readString(file()));
            // Both keyframes share position and target; only the FOV changes, from 40 at time 0 to
            // 100 at time 75.
            String path = "{\"version\":1,\"keyframes\":[{\"time\":0,\"position\":[0,12,-20],\"target\":[0,2,0],\"fov\":40},"
                + "{\"time\":75,\"position\":[0,12,-20],\"target\":[0,2,0],\"fov\":100}]}";
            Files.writeString(file(), path);
            assertEquals("镜头路径已加载", CinematicCamera.reload());
            var view = CinematicCamera.view(0);
            assertEquals(0, at(new double[] {0, 12, -20}).distanceTo(view.position()), 1e-9);
            // The offset from position to target is (0, −10, 20): yaw 0 faces +Z, and the pitch is
            // atan2(10, 20) ≈ 26.57° downward.
            assertEquals(0, view.yaw(), 1e-4);
            assertEquals(Math.toDegrees(Math.atan2(10, 20)), view.pitch(), 1e-4);
            assertEquals(expected(path).fov(), CinematicCamera.fov());
            // 30 ticks in, the time lies strictly between the keyframes, so the FOV is strictly
            // between 40 and 100; the GUI is also hidden.
            assertTrue(CinematicCamera.fov() > 40 && CinematicCamera.fov() < 100 && host.mc.options.hideGui);
        }
    }

    @Test void aBrokenCameraFileFallsBackToTheBuiltInPath() throws Exception {
        ClientConfig.CINEMATIC.set(true);
        try (var host = new ClientHost(2, 320, 240)) {
            host.mc.getConnection().sendCommand("thaumicstrike play " + AudioTest.FAST);
            host.tick(50);
            // A path with no keyframes is invalid, so reload reports the fallback and uses the
            // built-in path.
            Files.writeString(file(), "{\"version\":1,\"keyframes\":[]}");
            assertTrue(CinematicCamera.reload().startsWith("路径无效，使用内置镜头"));
            var view = CinematicCamera.view(0);
            var pose = expected(builtin());
            assertEquals(0, at(pose.position()).distanceTo(view.position()), 1e-9);
            assertEquals(pose.fov(), CinematicCamera.fov());
        }
    }
}
