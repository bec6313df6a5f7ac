// Stand-in for net.minecraft.client.resources.sounds.Sound (Minecraft 1.21.1): one file of a sound event (sounds/<path>.ogg) with its volume, pitch and weight.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.SampledFloat;

public class Sound implements Weighted<Sound> {
    private final ResourceLocation location;
    private final SampledFloat volume, pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;

    /**
     * Drops preload and attenuationDistance, which the real Sound keeps and returns through
     * shouldPreload and getAttenuationDistance.
     */
    public Sound(ResourceLocation location, SampledFloat volume, SampledFloat pitch, int weight, Type type,
                 boolean stream, boolean preload, int attenuationDistance) {
        this.location = location; this.volume = volume; this.pitch = pitch; this.weight = weight; this.type = type; this.stream = stream;
    }

    public ResourceLocation getLocation() { return location; }
    public ResourceLocation getPath() { return ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg"); }
    public SampledFloat getVolume() { return volume; }
    public SampledFloat getPitch() { return pitch; }
    @Override public int getWeight() { return weight; }
    @Override public Sound getSound(RandomSource random) { return this; }
    public Type getType() { return type; }
    public boolean shouldStream() { return stream; }

    public enum Type { FILE, SOUND_EVENT }
}
