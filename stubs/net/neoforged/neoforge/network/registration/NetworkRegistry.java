// Stand-in for net.neoforged.neoforge.network.registration.NetworkRegistry (NeoForge 21.1): the registered payloads; every payload crosses "the wire" as bytes through its codec.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Unlike NeoForge, payloads never leave the process: each one is encoded by its codec, checked
 * against the size limit for its direction, and decoded again at once, so a codec that does not
 * round-trip fails here as it would over a real connection.
 */
public class NetworkRegistry {
    private static final int MAX_TO_CLIENT = 1048576, MAX_TO_SERVER = 32767;
    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean optional) {}
    private static final Map<ResourceLocation, Entry> TO_CLIENT = new ConcurrentHashMap<>(), TO_SERVER = new ConcurrentHashMap<>();

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toClient, boolean optional) {
        (toClient ? TO_CLIENT : TO_SERVER).put(type.id(), new Entry(codec, handler, optional));
    }
    /** host: whether a mod registered a payload with this id (either direction). */
    public static boolean isRegistered(ResourceLocation id) { return TO_CLIENT.containsKey(id) || TO_SERVER.containsKey(id); }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload transmit(CustomPacketPayload payload, Entry entry, int limit, RegistryAccess access) {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec;
        var out = new RegistryFriendlyByteBuf(access);
        codec.encode(out, payload);
        if (out.readableBytes() > limit) throw new IllegalArgumentException("Payload " + payload.type().id() + " may not be larger than " + limit + " bytes (was " + out.readableBytes() + ")");
        var in = new RegistryFriendlyByteBuf(access);
        in.writeBytes(out.readableArray());
        CustomPacketPayload decoded = codec.decode(in);
        if (in.readableBytes() > 0) throw new IllegalStateException("Payload " + payload.type().id() + " was larger than I expected, found " + in.readableBytes() + " bytes extra whilst reading");
        return decoded;
    }

    /** host: sends a payload to a player's client: its codec encodes and decodes it, the result goes to player.received and to player.connection.client if set. */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        Entry entry = TO_CLIENT.get(id);
        if (entry == null) throw new UnsupportedOperationException("Payload " + id + " is not registered to be sent to the client");
        if (!player.connection.hasChannel(payload.type())) throw new UnsupportedOperationException("Payload " + id + " may not be sent to the client " + player.getScoreboardName() + ": the client does not have the channel");
        CustomPacketPayload decoded = transmit(payload, entry, MAX_TO_CLIENT, player.server.registryAccess());
        player.received.add(decoded);
        if (player.connection.client != null) player.connection.client.accept(decoded);
    }
    /** host: the client side handles a payload that arrived (call it from ServerGamePacketListenerImpl.client); player is the client's player. */
    @SuppressWarnings("unchecked")
    public static void handleClientbound(CustomPacketPayload payload, Player player) {
        Entry entry = TO_CLIENT.get(payload.type().id());
        if (entry == null) throw new UnsupportedOperationException("Payload " + payload.type().id() + " has no client handler");
        ((IPayloadHandler<CustomPacketPayload>) entry.handler).handle(payload, context(player, false));
    }
    /** host: sends a payload from the client of PacketDistributor.serverPlayer to the server handler. */
    @SuppressWarnings("unchecked")
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer player = PacketDistributor.serverPlayer;
        if (player == null) throw new IllegalStateException("No connection to a server (PacketDistributor.serverPlayer is not set)");
        Entry entry = TO_SERVER.get(payload.type().id());
        if (entry == null) throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered to be sent to the server");
        CustomPacketPayload decoded = transmit(payload, entry, MAX_TO_SERVER, player.server.registryAccess());
        player.server.execute(() -> ((IPayloadHandler<CustomPacketPayload>) entry.handler).handle(decoded, context(player, true)));
    }

    private static IPayloadContext context(Player player, boolean serverSide) {
        return new IPayloadContext() {
            @Override public Player player() { return player; }
            // On the client side the task runs at once on the calling thread in this stub, whereas
            // NeoForge queues it onto the client's main thread.
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, serverSide ? ((ServerPlayer) player).server : Runnable::run); }
            @Override public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) { return CompletableFuture.supplyAsync(task, serverSide ? ((ServerPlayer) player).server : Runnable::run); }
        };
    }
}
