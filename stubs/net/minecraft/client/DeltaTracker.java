// Stand-in for net.minecraft.client.DeltaTracker (Minecraft 1.21.1): how far the current frame lies between two game ticks.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
