// Stand-in for net.minecraft.server.packs.resources.PreparableReloadListener (Minecraft 1.21.1): a listener run on a resource reload.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler,
                                   ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor);
    default String getName() { return getClass().getSimpleName(); }

    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
