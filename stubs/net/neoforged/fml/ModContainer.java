// Stand-in for net.neoforged.fml.ModContainer (NeoForge 21.1): a loaded mod: id, mod bus, configs, extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();
    private final List<ModConfig> configs = new ArrayList<>();

    /** host constructor (the loader builds containers). */
    public ModContainer(String modId, IEventBus eventBus) { this.modId = modId; this.eventBus = eventBus; }

    public String getModId() { return modId; }
    public String getNamespace() { return modId; }
    public IEventBus getEventBus() { return eventBus; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) { registerConfig(type, spec, modId + "-" + type.extension() + ".toml"); }
    /** Registers and loads the config from FMLPaths.CONFIGDIR/fileName. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
        // Loads at once from the config folder for every type; NeoForge loads server configs per
        // world from serverconfig when a server starts.
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) { registerExtensionPoint(point, (Supplier<T>) () -> extension); }
    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, Supplier<T> extension) { extensionPoints.put(point, extension); }
    @SuppressWarnings("unchecked")
    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) { return Optional.ofNullable((Supplier<T>) extensionPoints.get(point)).map(Supplier::get); }
}
