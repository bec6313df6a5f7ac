// Stand-in for net.neoforged.fml.ModList (NeoForge 21.1): the loaded mods.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    public static ModList get() { return INSTANCE; }
    public boolean isLoaded(String modId) { return mods.containsKey(modId); }
    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
    void add(ModContainer container) { mods.put(container.getModId(), container); }
}
