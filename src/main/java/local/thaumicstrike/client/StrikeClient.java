/*
 * Client side of a strike effect. Server payloads drive one strike at a time, and its start is
 * tied to the level's game time so that seconds() gives a smooth playback clock for rendering,
 * camera and audio. install hooks receivers, key mappings, reload, chunk, tick, render and
 * login/logout listeners onto the mod and game event buses. Each client tick ends the strike once
 * it leaves the dimension, runs past the preset's duration or finishes its stop fade, and eases a
 * line-of-sight visibility factor. Ground heights under each beam are ray-sampled into shared
 * float arrays, which other client classes read through static getters.
 */
package local.thaumicstrike.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;
import java.util.List;

import local.thaumicstrike.ClientConfig;
import local.thaumicstrike.RitualGeometry;
import local.thaumicstrike.RitualMath;
import local.thaumicstrike.StrikePayload;
import local.thaumicstrike.ThaumicStrike;
import local.thaumicstrike.api.RitualPreset;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.lwjgl.glfw.GLFW;

public final class StrikeClient {
    /**
     * The strike now playing, or null. Every other timing field only means something while this is
     * set.
     */
    private static StrikePayload strike;
    private static final RitualPreset DEFAULT = RitualPreset.defaults();
    private static JsonObject mainBeam;
    private static List<JsonObject> arrays = List.of();
    /**
     * anchorTick is the level game time when the latest payload arrived, and anchorAge is the
     * strike's age in seconds at that moment. stopNanos is the System.nanoTime of a stop request,
     * with 0 meaning none, and stopAge is the age frozen from then on.
     */
    private static long anchorTick, stopNanos;
    private static double anchorAge, stopAge;
    private static double visibility = 1;

    /**
     * One slot per beam array in list order, plus slot 16 for the main beam. ground holds heights
     * relative to the strike origin; groundFound holds 1 where a block was hit and 0 otherwise.
     */
    private static final float[] ground = new float[17];
    private static final float[] groundFound = new float[17];
    /**
     * Interleaved x, z offsets from the origin, two floats per ground slot.
     */
    private static final float[] centers = new float[34];
    private static final KeyMapping CAMERA_KEY = new KeyMapping(
        "key.thaumicstrike.camera", InputConstants.UNKNOWN.getValue(),
        "key.categories.thaumicstrike");
    private static final KeyMapping PLAY_KEY = new KeyMapping(
        "key.thaumicstrike.play", InputConstants.UNKNOWN.getValue(),
        "key.categories.thaumicstrike");

    private StrikeClient() {}

    public static void install(IEventBus bus, ModContainer container) {
        ThaumicStrike.clientReceiver = StrikeClient::receive;
        ThaumicStrike.aftermathReceiver = AftermathClient::receive;
        container.registerExtensionPoint(IConfigScreenFactory.class,
            VisualSettingsScreen::new);
        bus.addListener((RegisterKeyMappingsEvent event) -> {
            event.register(PLAY_KEY);
            event.register(CAMERA_KEY);
        });
        // Escape aborts a running cinematic camera, but only on the press action, not on repeat or
        // release.
        NeoForge.EVENT_BUS.addListener((InputEvent.Key event) -> {
            if (event.getKey() == GLFW.GLFW_KEY_ESCAPE
                && event.getAction() == GLFW.GLFW_PRESS
                && CinematicCamera.active()) CinematicCamera.cancel();
        });
        // On a resource reload the effect renderer's cached state is dropped and the music is
        // reloaded.
        bus.addListener((RegisterClientReloadListenersEvent event) ->
            event.registerReloadListener(new ResourceManagerReloadListener() {
                @Override
                public void onResourceManagerReload(ResourceManager manager) {
                    EffectRenderer.invalidate();
                    StrikeAudio.reloadMusic();
                }
            }));
        // Loading or unloading a client chunk reports its chunk coordinates to GlassPass.
        // Server-side levels are skipped.
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
            if (event.getLevel().isClientSide()) {
                var p = event.getChunk().getPos();
                GlassPass.chunkChanged(p.x, p.z);
            }
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload event) -> {
            if (event.getLevel().isClientSide()) {
                var p = event.getChunk().getPos();
                GlassPass.chunkChanged(p.x, p.z);
            }
        });
        NeoForge.EVENT_BUS.addListener(StrikeClient::tick);
        NeoForge.EVENT_BUS.addListener(StrikeClient::render);
        // Leaving a server drops the current strike and the aftermath, so neither carries into the
        // next world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            reset();
            AftermathClient.clear();
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) ->
            MusicLibrary.scan());
    }

    private static void receive(StrikePayload payload) {
        var minecraft = Minecraft.getInstance();
        // Payloads for another dimension, or that arrive with no level loaded, are dropped.
        if (minecraft.level == null
            || !minecraft.level.dimension().location().equals(payload.dimension())) return;
        if (payload.stopped()) {
            // A stop applies only to the strike it names, and only once. stopAge is taken while
            // stopNanos is still 0, so seconds() returns the live age, and stopFactor then fades
            // from that instant.
            if (strike != null && strike.id().equals(payload.id()) && stopNanos == 0) {
                stopAge = seconds(minecraft.getTimer().getGameTimeDeltaPartialTick(true));
                stopNanos = System.nanoTime();
            }
            return;
        }
        // age is in ticks and must lie in [0, duration*20). For example, a 12-second preset
        // accepts ages 0 through 239.
        if (payload.age() < 0
            || payload.age() >= payload.preset().duration() * 20.0) return;
        // A repeat of the same id only re-anchors the clock and clears any stop, leaving camera,
        // audio and preset running. A new id restarts all three.
        boolean fresh = strike == null || !strike.id().equals(payload.id());
        if (fresh) EffectRenderer.selectPreset(payload.preset());
        strike = payload;
        arrays = payload.preset().arrays();
        mainBeam = payload.preset().section("beam");
        // Example: age 40 arrives at game time 1000, so anchorAge is 2.0. At game time 1010 with
        // partial tick 0.5, seconds() gives 2.0 + 10.5/20 = 2.525.
        anchorTick = minecraft.level.getGameTime();
        anchorAge = payload.age() / 20.0;
        stopNanos = 0;
        if (fresh) {
            CinematicCamera.begin();
            // visibility jumps straight to the raw sight value rather than easing from its old
            // level. updateGround relies on arrays, mainBeam and strike, which are set above.
            visibility = visible(minecraft);
            updateGround(anchorAge);
            StrikeAudio.begin(anchorAge);
        }
    }

    public static void reset() {
        CinematicCamera.reset();
        StrikeAudio.reset();
        strike = null;
        stopNanos = 0;
        visibility = 1;
    }

    /**
     * present() tells whether a strike is playing. active() also needs the effect enabled in the
     * client config, and render uses active().
     */
    public static boolean active() {
        return present() && ClientConfig.ENABLED.get();
    }

    public static boolean present() {
        var minecraft = Minecraft.getInstance();
        return strike != null && minecraft.level != null && minecraft.player != null
            && minecraft.level.dimension().location().equals(strike.dimension())
            && seconds(0) < preset().duration() && stopFactor() > 0;
    }

    public static double seconds(float partialTick) {
        // Without a strike or a level the full duration is returned, which reads as finished. Once
        // stopped, the age stays frozen at stopAge.
        if (strike == null || Minecraft.getInstance().level == null) return RitualMath.DURATION_SECONDS;
        if (stopNanos != 0) return stopAge;
        return anchorAge + (Minecraft.getInstance().level.getGameTime() - anchorTick + partialTick)
            / 20.0;
    }

    /**
     * Falls from 1 to 0 through RitualMath.smooth over a 0.3-second window, measured in wall-clock
     * nanoseconds rather than game ticks.
     */
    public static double stopFactor() {
        return stopNanos == 0
            ? 1
            : 1 - RitualMath.smooth(0, 0.3, (System.nanoTime() - stopNanos) / 1_000_000_000.0);
    }
    public static boolean stopping() { return stopNanos != 0; }
    public static Vec3 origin() { return strike.origin(); }
    public static double visibility() { return visibility; }
    public static float[] groundHeights() { return ground; }
    public static float[] groundFound() { return groundFound; }
    public static float[] beamCenters() { return centers; }

    /**
     * Clears groundFound, then samples under each array flagged "beam" at its center for the given
     * time. Last it samples under the main beam's cloud x, z at the beam's top height, into slot
     * 16.
     */
    public static void updateGround(double time) {
        var minecraft = Minecraft.getInstance();
        Arrays.fill(groundFound, 0);
        int beam = 0;
        for (var array : arrays) {
            if (array.get("beam").getAsBoolean()) {
                double[] center = RitualGeometry.center(preset(), array, time);
                sampleGround(minecraft, beam++, center[0], center[1], center[2]);
            }
        }
        sampleGround(minecraft, 16, RitualPreset.v(mainBeam, "cloudPosition", 0),
            preset().number("beam", "top"),
            RitualPreset.v(mainBeam, "cloudPosition", 2));
    }

    /**
     * Casts a ray straight down from origin plus offset to the level's minimum build height,
     * ignoring fluids. On a miss the height falls back to the minimum build height, still stored
     * relative to the origin's y.
     */
    private static void sampleGround(Minecraft minecraft, int index,
        double x, double y, double z) {
        centers[index * 2] = (float) x;
        centers[index * 2 + 1] = (float) z;
        var from = strike.origin().add(x, y, z);
        var to = new Vec3(from.x, minecraft.level.getMinBuildHeight(), from.z);
        var hit = minecraft.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, minecraft.player));
        groundFound[index] = hit.getType() == HitResult.Type.MISS ? 0 : 1;
        ground[index] = (float) ((groundFound[index] == 0 ? to.y : hit.getLocation().y)
            - strike.origin().y);
    }

    public static RitualPreset preset() {
        return strike == null ? DEFAULT : strike.preset();
    }

    public static long seed() { return strike == null ? 0 : strike.seed(); }

    private static void tick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        CinematicCamera.tick();
        // Key clicks are drained in loops, so several presses queued within one tick each take
        // effect.
        while (CAMERA_KEY.consumeClick()) {
            // The camera key flips and saves the cinematic setting at once, then starts or cancels
            // the camera to match.
            boolean enabled = !ClientConfig.CINEMATIC.get();
            ClientConfig.CINEMATIC.set(enabled);
            ClientConfig.SPEC.save();
            if (enabled) CinematicCamera.begin(); else CinematicCamera.cancel();
            if (minecraft.player != null) minecraft.player.displayClientMessage(
                Component.literal("奇术运镜：" + (enabled ? "开启" : "关闭")), true);
        }
        while (PLAY_KEY.consumeClick()) {
            if (minecraft.player == null || minecraft.getConnection() == null) continue;
            // Permission level 2 is needed before the play command is sent. Other players get a
            // translated notice instead.
            if (minecraft.player.hasPermissions(2)) {
                minecraft.getConnection().sendCommand("thaumicstrike play");
            } else {
                minecraft.player.displayClientMessage(
                    Component.translatable("thaumicstrike.op_only"), true);
            }
        }
        if (strike == null) return;
        // These end conditions mirror present(), so the strike is cleared as soon as it would stop
        // counting as present.
        if (minecraft.level == null
            || !minecraft.level.dimension().location().equals(strike.dimension())
            || seconds(0) >= preset().duration() || stopFactor() <= 0) {
            reset();
            return;
        }
        // Closes 30% of the gap each tick. Going from 1 toward 0.15 gives 1 + (0.15 − 1)·0.3 =
        // 0.745 after one tick.
        if (minecraft.player != null)
            visibility += (visible(minecraft) - visibility) * 0.30;
        StrikeAudio.tick();
    }

    /**
     * Casts a ray from the camera to a point 8 blocks above the origin. Any block in the way gives
     * 0.15; a clear line gives 1.
     */
    private static double visible(Minecraft minecraft) {
        if (strike == null || minecraft.player == null || minecraft.level == null)
            return 1;
        var eye = minecraft.gameRenderer.getMainCamera().getPosition();
        var target = strike.origin().add(0, 8, 0);
        var hit = minecraft.level.clip(new ClipContext(eye, target,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player));
        return hit.getType() == HitResult.Type.MISS ? 1 : 0.15;
    }

    private static void render(RenderLevelStageEvent event) {
        // && binds tighter than ||. The effect draws in AFTER_LEVEL and AFTER_BLOCK_ENTITIES while
        // a strike is active or an aftermath is present. It also draws in AFTER_LEVEL alone
        // whenever the effect is enabled and the renderer asks for warm-up.
        if ((event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL
                || event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES)
                && (active() || AftermathClient.present())
            || event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL
                && ClientConfig.ENABLED.get() && EffectRenderer.needsWarmup())
            EffectRenderer.render(event);
    }
}
