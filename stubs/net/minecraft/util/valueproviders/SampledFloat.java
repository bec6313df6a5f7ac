// Stand-in for net.minecraft.util.valueproviders.SampledFloat (Minecraft 1.21.1): a float drawn from a random source.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public interface SampledFloat {
    float sample(RandomSource random);
}
