// Stand-in for net.minecraft.util.RandomSource (Minecraft 1.21.1): a random number source.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

public interface RandomSource {
    static RandomSource create() { return new LegacyRandomSource(System.nanoTime() ^ 0x5DEECE66DL * Thread.currentThread().getId()); }
    static RandomSource create(long seed) { return new LegacyRandomSource(seed); }
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
}
