// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft 1.21.1 + NeoForge 21.1 extension): a player's connection and its negotiated payload channels.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** host: the client side of this connection (null: no client attached); gets every payload after its codec round trip. */
    public Consumer<CustomPacketPayload> client;
    private final boolean modded;

    /** host constructor: modded = the client has this mod, so it registered every payload channel of it. */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, boolean modded) { this.player = player; this.modded = modded; }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return hasChannel(type.id()); }
    public boolean hasChannel(ResourceLocation id) { return modded && NetworkRegistry.isRegistered(id); }
    public void send(CustomPacketPayload payload) { NetworkRegistry.sendToClient(player, payload); }
}
