// Stand-in for net.minecraft.server.MinecraftServer (Minecraft 1.21.1): levels, ticks, players, commands and data-pack reloads, driven by the host.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements Executor {
    private final Path gameDir;
    private final List<Path> dataPackDirs;
    private final Thread serverThread = Thread.currentThread();
    private final RegistryAccess registryAccess = new RegistryAccess.ImmutableRegistryAccess(List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ENTITY_TYPE, DamageTypes.bootstrap()));
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Map<UUID, Integer> operators = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Commands commands = new Commands();
    private int spawnProtection = 16, tickCount;
    private boolean running = true;

    /** host constructor: a server over a new flat world; FMLPaths point under gameDir; dataPackDirs are extra data packs (each <dir>/data/<ns>/...). */
    public MinecraftServer(Path gameDir, List<Path> dataPackDirs) { this(gameDir, dataPackDirs, null); }

    private MinecraftServer(Path gameDir, List<Path> dataPackDirs, MinecraftServer previous) {
        this.gameDir = gameDir; this.dataPackDirs = List.copyOf(dataPackDirs);
        FMLPaths.loadAbsolutePaths(gameDir);
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key, previous == null ? null : previous.levels.get(key)));
        if (previous != null) spawnProtection = previous.spawnProtection;
        reloadResources();
    }

    /** host: runs the data-pack reload: new commands (RegisterCommandsEvent), then the AddReloadListenerEvent listeners over the classpath and the data-pack dirs. */
    public void reloadResources() {
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        var event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(registryAccess));
        var manager = new MultiPackResourceManager(PackType.SERVER_DATA, dataPackDirs);
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override public <T> CompletableFuture<T> wait(T value) { return CompletableFuture.completedFuture(value); }
        };
        Executor direct = Runnable::run;
        for (var listener : event.getListeners()) listener.reload(barrier, manager, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, direct, direct).join();
    }

    /** host: one server tick (ServerTickEvent.Pre, each level's LevelTickEvent.Pre, tick, LevelTickEvent.Post, then ServerTickEvent.Post). */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        BooleanSupplier hasTime = () -> true;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, level));
            level.tick(hasTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, level));
        }
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
    }

    /** host: a player joins the overworld at position (modded: its client has this mod's payload channels). */
    public ServerPlayer join(String name, int permissionLevel, boolean modded, Vec3 position) {
        var profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        operators.put(profile.getId(), permissionLevel);
        var player = new ServerPlayer(this, overworld(), profile);
        player.setPos(position);
        player.connection = new ServerGamePacketListenerImpl(this, player, modded);
        overworld().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }
    /** host: the player logs out. */
    public void leave(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }
    /** host: runs a command as the player types it (without the slash); errors go to the player as messages; returns the command's result (0 on failure). */
    public int runCommand(ServerPlayer player, String command) { return commands.performCommand(player.createCommandSourceStack(), command); }

    /** Posts ServerStoppingEvent, logs the players out and saves every level's dirty data. */
    public void stopServer() {
        if (!running) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerLevel level : levels.values()) for (ServerPlayer p : level.players()) leave(p);
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        running = false;
    }
    /** host: stops this server and starts a new one on the same world (placed blocks, saved data, time); players must join again. */
    public MinecraftServer restart() { stopServer(); return new MinecraftServer(gameDir, dataPackDirs, this); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public RegistryAccess registryAccess() { return registryAccess; }
    public int getSpawnProtectionRadius() { return spawnProtection; }
    /** host: the spawn protection radius (server.properties spawn-protection; 16 by default). */
    public void setSpawnProtectionRadius(int radius) { spawnProtection = radius; }
    public int getProfilePermissions(GameProfile profile) { return operators.getOrDefault(profile.getId(), 0); }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    /** Runs the task now on the server thread, else queues it for the next tick. */
    @Override public void execute(Runnable task) { if (isSameThread()) task.run(); else tasks.add(task); }

}
