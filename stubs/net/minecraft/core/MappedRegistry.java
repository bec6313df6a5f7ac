// Stand-in for net.minecraft.core.MappedRegistry (Minecraft 1.21.1): the registry implementation (insertion-ordered maps).
package net.minecraft.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public Holder.Reference<T> register(ResourceKey<T> id, T value) {
        // Only a duplicate id is refused, and a value registered twice just points byValue at the
        // newer reference; Minecraft also throws on a duplicate value and on registering into a
        // frozen registry.
        if (byId.containsKey(id.location())) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry");
        var ref = new Holder.Reference<>(id, value);
        byId.put(id.location(), ref); byValue.put(value, ref);
        return ref;
    }
    /** host: binds the tags of one value (data packs bind tags in the real game). */
    public void bindTags(T value, Collection<TagKey<T>> tags) { byValue.get(value).bindTags(tags); }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public ResourceLocation getKey(T value) { var r = byValue.get(value); return r == null ? null : r.key().location(); }
    @Override public T get(ResourceLocation id) { var r = id == null ? null : byId.get(id); return r == null ? null : r.value(); }
    @Override public T get(ResourceKey<T> id) { return id == null ? null : get(id.location()); }
    @Override public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) { return Optional.ofNullable(byId.get(id.location())); }
    @Override public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> id) { return getHolder(id).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + id)); }
    @Override public Holder<T> wrapAsHolder(T value) { var r = byValue.get(value); if (r == null) throw new IllegalStateException("Unregistered value " + value); return r; }
    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> id) { return getHolder(id); }
            @Override public Stream<Holder.Reference<T>> listElements() { return byId.values().stream(); }
        };
    }
    @Override public Iterator<T> iterator() { return byId.values().stream().map(Holder.Reference::value).iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
