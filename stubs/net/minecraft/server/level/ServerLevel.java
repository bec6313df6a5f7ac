// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft 1.21.1): a server dimension over the flat world, with its players and saved data.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    /** host constructor: previous (nullable) is this dimension's level of the server before a restart, whose world (blocks, stored data, time, spawn, border) it continues. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ServerLevel previous) {
        super(dimension, server.registryAccess(), false, null);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(previous == null ? new HashMap<>() : new HashMap<>(previous.dataStorage.disk()), server.registryAccess());
        if (previous != null) copyWorldState(previous);
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    @Override public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer && !e.isRemoved()).map(e -> (ServerPlayer) e).toList();
    }
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) { player.remove(reason); entities.remove(player); }
    /** One game tick: advances the game time and drops removed entities. */
    public void tick(BooleanSupplier hasTimeLeft) { tickTime(); entities.removeIf(Entity::isRemoved); }
    /**
     * Only game time moves here; in Minecraft the tick also advances day time, weather, chunks and
     * entities.
     */
    protected void tickTime() { gameTime++; }
    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
