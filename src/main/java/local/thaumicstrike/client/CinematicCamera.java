/*
 * Produces a scripted camera view each frame from a keyframed path, placed relative to the strike
 * origin and sampled at the current preset's animation time. The path is loaded by begin, or
 * lazily by view, from a JSON file in the config directory; that file is seeded from a bundled
 * default when absent. While view returns a pose it hides the GUI, remembering the player's
 * previous setting once, and restore puts that setting back when the camera is cancelled, reset or
 * no longer active. cancel keeps the camera off until begin or reset clears the suppression.
 */
package local.thaumicstrike.client;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import local.thaumicstrike.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

public final class CinematicCamera {
    public record View(Vec3 position, float yaw, float pitch) {}

    private static CinematicPath path;
    /**
     * ownedGui is true only while hideGui holds a value this class forced, so restore writes
     * previousGui back at most once per takeover.
     */
    private static boolean suppressed, ownedGui;
    private static boolean previousGui;
    /**
     * Last field of view sampled from the path; it keeps its previous value on frames where view
     * returns null.
     */
    private static double fov = 75.0;

    public static boolean active() { return ClientConfig.CINEMATIC.get() && !suppressed && StrikeClient.active() && !StrikeClient.stopping(); }
    public static void begin() { suppressed = false; reload(); }
    public static void cancel() { suppressed = true; restore(); }
    public static void reset() { suppressed = false; restore(); }
    public static void tick() { if (!active()) restore(); }

    private static void restore() {
        if (ownedGui) { Minecraft.getInstance().options.hideGui = previousGui; ownedGui = false; }
    }

    /**
     * Returns a status message for display; on any read or parse failure it falls back to the
     * bundled default, and leaves path null if even that fails.
     */
    public static String reload() {
        try {
            Path file = FMLPaths.CONFIGDIR.get().resolve("thaumicstrike-camera.json");
            if (!Files.exists(file)) {
                try (InputStream in = CinematicCamera.class.getResourceAsStream("/assets/thaumicstrike/camera/default.json")) {
                    Files.write(file, in.readAllBytes());
                }
            }
            path = CinematicPath.parse(Files.readString(file));
            return "镜头路径已加载";
        } catch (Exception ex) {
            LogUtils.getLogger().warn("Invalid thaumicstrike camera path: {}", ex.getMessage());
            try (InputStream in = CinematicCamera.class.getResourceAsStream("/assets/thaumicstrike/camera/default.json")) {
                path = CinematicPath.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception fatal) {
                path = null;
            }
            return "路径无效，使用内置镜头：" + ex.getMessage();
        }
    }
    public static double fov() { return fov; }

    public static View view(float partial) {
        if (!active()) return null;
        // The retry happens every frame while the path stays null.
        if (path == null) reload();
        if (path == null) return null;
        Minecraft mc = Minecraft.getInstance();
        CinematicPath.Pose p = path.at(StrikeClient.preset().animationTime(StrikeClient.seconds(partial)));
        Vec3 origin = StrikeClient.origin();
        Vec3 position = origin.add(p.position()[0], p.position()[1], p.position()[2]);
        Vec3 target = origin.add(p.target()[0], p.target()[1], p.target()[2]);
        // An unloaded chunk at the camera position cancels the camera, so it stays off until begin
        // or reset.
        if (!mc.level.hasChunkAt(BlockPos.containing(position))) { cancel(); return null; }
        BlockHitResult hit = mc.level.clip(new ClipContext(target, position,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // A ray cast from the target back to the camera stops at the first solid block; the camera
        // then sits 0.40 blocks in front of that hit, toward the target, so it never renders from
        // inside a wall.
        if (hit.getType() != HitResult.Type.MISS) position = hit.getLocation().subtract(position.subtract(target).normalize().scale(0.40));
        Vec3 d = target.subtract(position);
        // Under 0.1 blocks apart the direction is too unstable to aim, so the frame falls back to
        // the normal camera.
        if (d.lengthSqr() < 0.01) return null;
        if (!ownedGui) { previousGui = mc.options.hideGui; ownedGui = true; }
        mc.options.hideGui = true;
        fov = p.fov();
        // Yaw is measured from +Z: looking along d=(0,0,1) gives atan2(1,0)=90°, minus 90 gives
        // yaw 0. Pitch is negated so upward is negative, so d=(0,1,0) gives -90.
        return new View(position,
                (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0),
                (float) -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z))));
    }
}
