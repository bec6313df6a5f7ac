// Stand-in for net.neoforged.neoforge.network.PacketDistributor (NeoForge 21.1): sends payloads to players or to the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    /** host: the server-side player of this process's client (the integrated client's connection); sendToServer acts as this player. */
    public static ServerPlayer serverPlayer;

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (var p : payloads) NetworkRegistry.sendToServer(p);
    }
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(payload);
        for (var p : payloads) player.connection.send(p);
    }
    private PacketDistributor() {}
}
