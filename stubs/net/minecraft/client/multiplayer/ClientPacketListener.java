// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (Minecraft 1.21.1 + NeoForge 21.1): the client's connection to the integrated server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener {
    private final MinecraftServer server;
    private final ServerPlayer twin;

    // host constructor: the client end of twin's connection; payloads sent to twin reach the mod's client handlers
    public ClientPacketListener(Minecraft minecraft, MinecraftServer server, ServerPlayer twin) {
        this.server = server;
        this.twin = twin;
        PacketDistributor.serverPlayer = twin;
        twin.connection.client = payload -> NetworkRegistry.handleClientbound(payload, minecraft.player);
    }

    // host: the server's player of this connection
    public ServerPlayer twin() { return twin; }

    // the command runs on the server thread as the player, as a ServerboundChatCommandPacket would
    public void sendCommand(String command) { server.execute(() -> server.runCommand(twin, command)); }

    public void close() {
        twin.connection.client = null;
        if (PacketDistributor.serverPlayer == twin) PacketDistributor.serverPlayer = null;
    }
}
