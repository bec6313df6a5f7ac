// Stand-in for net.minecraft.util.profiling.InactiveProfiler (Minecraft 1.21.1): the profiler that records nothing.
package net.minecraft.util.profiling;

public enum InactiveProfiler implements ProfilerFiller {
    INSTANCE;
    @Override public void push(String name) {}
    @Override public void pop() {}
}
