// Stand-in for net.minecraft.util.valueproviders.ConstantFloat (Minecraft 1.21.1): a float provider with one value.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class ConstantFloat implements SampledFloat {
    private final float value;
    private ConstantFloat(float value) { this.value = value; }
    public static ConstantFloat of(float value) { return new ConstantFloat(value); }
    public float getValue() { return value; }
    @Override public float sample(RandomSource random) { return value; }
}
