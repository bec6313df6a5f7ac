// Stand-in for net.minecraft.util.profiling.ProfilerFiller (Minecraft 1.21.1): the profiler sections interface.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);
    void pop();
    default void popPush(String name) { pop(); push(name); }
}
