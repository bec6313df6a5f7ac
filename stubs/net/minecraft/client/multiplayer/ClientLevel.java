// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft 1.21.1): the client's view of a dimension, reading the block storage, loaded area and time of the integrated server's level.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel server;
    private final List<LocalPlayer> players = new ArrayList<>();

    // host constructor: the real one takes the connection, level data, dimension type and renderer
    public ClientLevel(ServerLevel server) {
        super(server.dimension(), server.registryAccess(), true, server);
        this.server = server;
    }

    // host: the server level this client level shows
    public ServerLevel server() { return server; }
    @Override public List<LocalPlayer> players() { return players; }
    @Override public long getGameTime() { return server.getGameTime(); }
    @Override public boolean hasChunk(int x, int z) { return server.hasChunk(x, z); }
    @Override public String toString() { return "ClientLevel[" + dimension().location() + "]"; }
}
