package local.thaumicstrike.api;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import local.thaumicstrike.PresetRegistry;
import local.thaumicstrike.StrikeServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Integration surface for other mods. */
public final class ThaumicStrikeAPI {
    public static final String VERSION = "1.1.0";
    private static final Map<String, ProtectionChecker> PROTECTION = new ConcurrentSkipListMap<>();

    @FunctionalInterface
    public interface ProtectionChecker {
        boolean canBreak(StrikeEvents.Context context, BlockPos pos);
    }

    public static void registerPreset(RitualPreset preset) {
        PresetRegistry.register(preset);
    }

    /**
     * Adds a check that must pass, together with every other registered check, before a block
     * may be broken. Registering again under the same id replaces the previous check.
     */
    public static void registerProtection(String id, ProtectionChecker checker) {
        PROTECTION.put(id, Objects.requireNonNull(checker));
    }

    /** True only when every registered checker allows breaking the block. */
    public static boolean mayBreak(StrikeEvents.Context context, BlockPos pos) {
        return PROTECTION.values().stream().allMatch(checker -> checker.canBreak(context, pos));
    }

    public static Set<String> protectionProviders() {
        return Set.copyOf(PROTECTION.keySet());
    }

    public static UUID start(ServerLevel level, Vec3 entityPosition, String presetId) {
        return StrikeServer.start(level, entityPosition, PresetRegistry.get(presetId));
    }

    public static boolean stop(ServerLevel level) {
        return StrikeServer.stop(level);
    }

    public static Optional<StrikeEvents.Context> current(ServerLevel level) {
        return StrikeServer.current(level);
    }

    public static Set<String> presets() {
        return PresetRegistry.ids();
    }

    private ThaumicStrikeAPI() {}
}
