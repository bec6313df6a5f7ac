// Stand-in for net.minecraft.client.Minecraft (Minecraft 1.21.1): the integrated client with a hidden GLFW window (GL 3.3 core), joined to the stand-in server.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.InputConstants;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static Minecraft instance;
    private static final List<IEventBus> MOD_BUSES = new ArrayList<>();
    public final Options options = new Options();
    public final Font font = new Font();
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public final GameRenderer gameRenderer;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    private Entity cameraEntity;
    // the game's one window and GL context, kept for the JVM: the mods' static GL objects stay valid when the host starts a new client
    private static long window;
    private final RenderTarget mainRenderTarget;
    // host: resource pack folders (<dir>/assets/...) over the classpath, applied by reloadResourcePacks()
    public final List<Path> resourcePacks = new ArrayList<>();
    private ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of());
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    // a block changed in the level the client shows (the server's block update packet): the level renderer hears of it
    private final LevelChunk.SetBlockHook blockUpdates = (chunk, pos, state, isMoving, old) -> {
        if (old != null && level != null && (chunk.getLevel() == level || chunk.getLevel() == level.server()))
            levelRenderer.blockChanged(level, pos, old, state, 3);
    };
    private float partialTick;
    private final DeltaTracker timer = runsNormally -> partialTick;

    private Minecraft(int width, int height) {
        instance = this;
        mainRenderTarget = new TextureTarget(width, height, true, ON_OSX);
        gameRenderer = new GameRenderer(this, new ItemInHandRenderer(), resourceManager, new RenderBuffers());
        LevelChunk.afterSetBlockState.add(blockUpdates);
        for (IEventBus bus : MOD_BUSES) postRegistration(bus);
    }

    public static Minecraft getInstance() { return instance; }

    // host: opens (once per JVM) a hidden GLFW window with a GL 3.3 core context, and a width x height main target (the mods may load before or after)
    public static Minecraft start(int width, int height) {
        if (instance != null) throw new IllegalStateException("the client is already running");
        if (window != 0) return new Minecraft(width, height);
        GLFW.glfwSetErrorCallback((code, description) -> System.err.println("GLFW error " + code + ": " + GLFWErrorCallback.getDescription(description)));
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(width, height, "Minecraft* 1.21.1", 0, 0);
        if (window == 0) { GLFW.glfwTerminate(); throw new IllegalStateException("no GL 3.3 core context"); }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        return new Minecraft(width, height);
    }

    // host: start(width, height), then join(server, player)
    public static Minecraft start(MinecraftServer server, ServerPlayer player, int width, int height) {
        Minecraft minecraft = start(width, height);
        minecraft.join(server, player);
        return minecraft;
    }

    // host: the loader hands each client mod's bus here; its registration events (key mappings, client reload listeners) are posted now, or when the client starts
    public static void registerModBus(IEventBus modBus) {
        MOD_BUSES.add(modBus);
        if (instance != null) instance.postRegistration(modBus);
    }

    private void postRegistration(IEventBus modBus) {
        modBus.post(new RegisterKeyMappingsEvent(options));
        modBus.post(new RegisterClientReloadListenersEvent(reloadListeners));
    }

    // host: joins the integrated server as the given player (same UUID, permission and position) and posts LoggingIn
    public void join(MinecraftServer server, ServerPlayer serverPlayer) {
        if (player != null) leave();
        ClientPacketListener connection = new ClientPacketListener(this, server, serverPlayer);
        level = new ClientLevel(serverPlayer.serverLevel());
        player = new LocalPlayer(this, level, connection, serverPlayer);
        level.players().add(player);
        gameMode = new MultiPlayerGameMode(this, connection);
        cameraEntity = player;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player));
        chunks(true);
    }

    // the chunks within the view distance (12) that the server has loaded arrive on the client
    private void chunks(boolean load) {
        ChunkPos center = new ChunkPos(player.blockPosition());
        for (int x = center.x - 12; x <= center.x + 12; x++)
            for (int z = center.z - 12; z <= center.z + 12; z++)
                if (level.hasChunk(x, z))
                    NeoForge.EVENT_BUS.post(load ? new ChunkEvent.Load(level.getChunk(x, z), level, false) : new ChunkEvent.Unload(level.getChunk(x, z), level));
    }

    // host: leaves the server: posts LoggingOut and drops the level and player
    public void leave() {
        if (player == null) return;
        chunks(false);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        player.connection.close();
        level = null;
        player = null;
        gameMode = null;
        cameraEntity = null;
    }

    // host: one client tick: ClientTickEvent.Pre, the open screen, the player following its server twin, sounds, ClientTickEvent.Post
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (player != null) player.tick();
        soundManager.tick(false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // host: draws one frame into the main target (sky, flat ground, then the RenderLevelStageEvent stages)
    public void renderFrame(float partialTick) {
        if (level == null || player == null) throw new IllegalStateException("no level to draw");
        this.partialTick = partialTick;
        gameRenderer.renderLevel(timer);
    }

    // host: reads the main target back and writes it as a PNG
    public void saveFrame(Path png) throws IOException {
        int w = mainRenderTarget.width, h = mainRenderTarget.height;
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, mainRenderTarget.frameBufferId);
        GL33C.glPixelStorei(GL33C.GL_PACK_ALIGNMENT, 1);
        GL33C.glReadPixels(0, 0, w, h, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = ((h - 1 - y) * w + x) * 4;
                image.setRGB(x, y, (pixels.get(i) & 255) << 16 | (pixels.get(i + 1) & 255) << 8 | pixels.get(i + 2) & 255);
            }
        if (png.getParent() != null) Files.createDirectories(png.getParent());
        ImageIO.write(image, "png", png.toFile());
    }

    // host: a key press as the window reports it: InputEvent.Key, and the key goes to the open screen or clicks its key mappings
    public void pressKey(int glfwKey) {
        if (screen != null) screen.keyPressed(glfwKey, 0, 0);
        else KeyMapping.click(InputConstants.getKey(glfwKey, 0));
        NeoForge.EVENT_BUS.post(new InputEvent.Key(glfwKey, 0, GLFW.GLFW_PRESS, 0));
    }

    // host: leaves the server and frees the main target (the GL context stays for the next client)
    public void close() {
        leave();
        if (screen != null) screen.removed();
        LevelChunk.afterSetBlockState.remove(blockUpdates);
        mainRenderTarget.destroyBuffers();
        instance = null;
    }

    // the client's reload listeners run one after another on this thread; the future completes when all have
    public CompletableFuture<Void> reloadResourcePacks() {
        resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, resourcePacks);
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override public <T> CompletableFuture<T> wait(T value) { return CompletableFuture.completedFuture(value); }
        };
        Executor direct = Runnable::run;
        CompletableFuture<Void> all = CompletableFuture.completedFuture(null);
        for (PreparableReloadListener listener : reloadListeners)
            all = all.thenCompose(v -> listener.reload(barrier, resourceManager, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, direct, direct));
        return all;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            int scale = 1;
            while (mainRenderTarget.width / (scale + 1) >= 320 && mainRenderTarget.height / (scale + 1) >= 240) scale++;
            screen.init(this, mainRenderTarget.width / scale, mainRenderTarget.height / scale);
        }
    }

    public DeltaTracker getTimer() { return timer; }
    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public Entity getCameraEntity() { return cameraEntity; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
}
