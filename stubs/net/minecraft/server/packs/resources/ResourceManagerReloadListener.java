// Stand-in for net.minecraft.server.packs.resources.ResourceManagerReloadListener (Minecraft 1.21.1): a reload listener with one game-thread step.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.Unit;
import net.minecraft.util.profiling.ProfilerFiller;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    @Override default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler,
                                                     ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        // The real default also wraps this call in sections on reloadProfiler; this stub never
        // touches either profiler.
        return barrier.wait(Unit.INSTANCE).thenRunAsync(() -> onResourceManagerReload(manager), gameExecutor);
    }
    void onResourceManagerReload(ResourceManager manager);
}
