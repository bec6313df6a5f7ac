// Stand-in for net.minecraft.locale.Language (Minecraft 1.21.1): en_us translations of every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

public abstract class Language {
    private static volatile Language instance;

    public static Language getInstance() {
        // Loaded lazily on the first call here, whereas Minecraft fills the instance when the
        // class initializes.
        if (instance == null) instance = loadDefault();
        return instance;
    }
    public abstract String getOrDefault(String key, String fallback);
    public abstract boolean has(String key);
    public String getOrDefault(String key) { return getOrDefault(key, key); }

    /**
     * Merges en_us.json from every namespace the manager reports, with a later file overwriting an
     * earlier key, unlike Minecraft's default, which reads only its own bundled en_us.json.
     */
    private static Language loadDefault() {
        Map<String, String> map = new HashMap<>();
        var manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of());
        for (String ns : manager.getNamespaces()) {
            for (var resource : manager.getResourceStack(ResourceLocation.fromNamespaceAndPath(ns, "lang/en_us.json"))) {
                try (var reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
                } catch (Exception e) { com.mojang.logging.LogUtils.getLogger().warn("Couldn't read language file of {}", ns, e); }
            }
        }
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return map.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return map.containsKey(key); }
        };
    }
}
