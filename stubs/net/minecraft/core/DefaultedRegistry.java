// Stand-in for net.minecraft.core.DefaultedRegistry (Minecraft 1.21.1): a registry answering unknown ids with its default value.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
