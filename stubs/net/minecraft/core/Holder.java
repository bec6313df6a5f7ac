// Stand-in for net.minecraft.core.Holder (Minecraft 1.21.1): a registered value with its key and tags.
package net.minecraft.core;

import java.util.Collection;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    boolean is(ResourceLocation location);
    boolean is(ResourceKey<T> key);
    boolean is(TagKey<T> tag);

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        /**
         * Starts empty, so is(TagKey) answers false before any tags are bound, where Minecraft's
         * Reference throws an IllegalStateException for unbound tags.
         */
        private Set<TagKey<T>> tags = Set.of();

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }
        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public boolean is(ResourceLocation location) { return key.location().equals(location); }
        @Override public boolean is(ResourceKey<T> key) { return this.key == key; }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        void bindTags(Collection<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
