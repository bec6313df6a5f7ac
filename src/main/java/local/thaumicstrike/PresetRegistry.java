/*
 * Holds ritual presets from two sources: code calls register, and each data reload runs apply on
 * every JSON file under the thaumicstrike folder. Lookups read a snapshot that apply replaces
 * whole, with REGISTERED as a fallback. Reload failures are kept for errors to report.
 */
package local.thaumicstrike;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

import local.thaumicstrike.api.RitualPreset;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

public final class PresetRegistry extends SimpleJsonResourceReloadListener {
    private static final Map<String, RitualPreset> REGISTERED = new ConcurrentSkipListMap<>();
    /**
     * Until the first reload, only the built-in default is visible here.
     */
    private static volatile Map<String, RitualPreset> loaded = Map.of(
            "thaumicstrike:default", RitualPreset.defaults());
    private static volatile List<String> errors = List.of();

    public PresetRegistry() { super(new Gson(), "thaumicstrike"); }

    public static void reload(AddReloadListenerEvent e) { e.addListener(new PresetRegistry()); }

    public static void register(RitualPreset p) { REGISTERED.put(p.id(), p); }

    public static RitualPreset get(String id) {
        RitualPreset p = loaded.get(id);
        // The fallback finds a preset registered after the last reload.
        if (p == null) p = REGISTERED.get(id);
        if (p == null) throw new IllegalArgumentException("Unknown preset: " + id);
        return p;
    }

    public static Set<String> ids() {
        TreeSet<String> ids = new TreeSet<>(loaded.keySet());
        ids.addAll(REGISTERED.keySet());
        return ids;
    }

    public static List<String> errors() { return errors; }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        // The order sets precedence: registered entries first, then the built-in default replaces
        // any registered entry with its id, then JSON files replace either by matching id.
        Map<String, RitualPreset> next = new LinkedHashMap<>(REGISTERED);
        next.put("thaumicstrike:default", RitualPreset.defaults());
        List<String> failures = new ArrayList<>();
        resources.forEach((id, json) -> {
            try {
                next.put(id.toString(), RitualPreset.parse(id.toString(), json.getAsJsonObject()));
            } catch (RuntimeException ex) {
                failures.add(id + ": " + ex.getMessage());
                LogUtils.getLogger().error("Preset rejected: {}", failures.getLast());
            }
        });
        // Each field is replaced in one volatile write with an immutable copy, so readers never
        // see a half-built map.
        loaded = Map.copyOf(next);
        errors = List.copyOf(failures);
    }
}
