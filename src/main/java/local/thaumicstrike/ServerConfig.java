/*
 * Builds a one-entry NeoForge config spec whose string value names the preset chosen by default.
 */
package local.thaumicstrike;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ServerConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_PRESET;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        DEFAULT_PRESET = b.comment("Preset selected by play and the trigger key. Explicit preset commands override this.")
                .define("defaultPreset", "thaumicstrike:default");
        // build() comes after define, so the spec includes defaultPreset.
        SPEC = b.build();
    }

    private ServerConfig() {}
}
