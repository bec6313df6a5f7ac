// Stand-in for net.minecraft.client.sounds.Weighted (Minecraft 1.21.1): an entry of a sound event's weighted list.
package net.minecraft.client.sounds;

import net.minecraft.util.RandomSource;

public interface Weighted<T> {
    int getWeight();
    T getSound(RandomSource random);
}
