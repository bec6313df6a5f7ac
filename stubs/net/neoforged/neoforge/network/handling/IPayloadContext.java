// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext (NeoForge 21.1): the receiving side of a payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
    CompletableFuture<Void> enqueueWork(Runnable task);
    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);
}
