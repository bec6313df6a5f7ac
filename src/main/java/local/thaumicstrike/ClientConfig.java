/*
 * Builds the client-side NeoForge config spec once, in a static initializer, and exposes each
 * option as a public handle that other code reads. Toggles and numeric options go through two
 * helpers that attach a translation key of the form "thaumicstrike.config.<key>". Options are
 * registered in the order written, and SPEC is built only after the last one is defined.
 */
package local.thaumicstrike;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-only presentation options. */
public final class ClientConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.ConfigValue<String> THEME_COLOR;
    public static final ModConfigSpec.BooleanValue THEME_OVERRIDE, CINEMATIC, ENABLED, FLASH, DISTORTION, SHAKE, AUDIO, SIREN, MUSIC;
    public static final ModConfigSpec.DoubleValue BLOOM, MIST, PARTICLES, FLASH_POWER, DISTORTION_POWER, SHAKE_POWER, DARKNESS, AUDIO_VOLUME, SIREN_VOLUME, MUSIC_VOLUME;
    public static final ModConfigSpec.IntValue QUALITY, PARTICLE_BUDGET;

    static {
        // One builder is shared by every define call, and b.build() runs after all of them so the
        // resulting SPEC contains every option above.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        ENABLED = b.comment("Enable the local visual effect; does not affect server playback.")
                .translation("thaumicstrike.config.enabled")
                .define("enabled", true);
        QUALITY = b.comment("Detail/soft resolution: 1=50%/25%, 2=75%/50%, 3=100%/50%. Default high quality.")
                .translation("thaumicstrike.config.quality")
                .defineInRange("quality", 3, 1, 3);
        // The upper bound is tied to ParticleBatch.MAX_BUDGET, so changing that constant changes
        // the allowed range; this entry sets no translation key.
        PARTICLE_BUDGET = b.comment("High quality particle budget; medium uses half, low one quarter. Default 320.")
                .defineInRange("particleBudget", 320, 0, ParticleBatch.MAX_BUDGET);
        BLOOM = number(b, "bloom", 1.0, 0.0, 2.0);
        MIST = number(b, "mist", 1.0, 0.0, 1.5);
        PARTICLES = number(b, "particles", 1.0, 0.0, 1.5);
        DARKNESS = number(b, "darkness", 0.85, 0.0, 1.0);
        FLASH = toggle(b, "flash");
        FLASH_POWER = number(b, "flashStrength", 1.0, 0.0, 1.0);
        DISTORTION = toggle(b, "distortion");
        DISTORTION_POWER = number(b, "distortionStrength", 0.7, 0.0, 1.5);
        SHAKE = toggle(b, "shake");
        SHAKE_POWER = number(b, "shakeStrength", 0.5, 0.0, 1.5);
        AUDIO = toggle(b, "audio"); AUDIO_VOLUME = number(b, "audioVolume", 0.8, 0.0, 1.0);
        SIREN = toggle(b, "siren"); SIREN_VOLUME = number(b, "sirenVolume", 0.20, 0.0, 1.0);
        MUSIC = toggle(b, "music"); MUSIC_VOLUME = number(b, "musicVolume", 0.65, 0.0, 1.0);
        THEME_OVERRIDE = b.comment("Override local magic hue; hot cores stay pale and glass keeps its transmission.")
                .define("themeOverride", false);
        THEME_COLOR = b.comment("Local magic palette, #RRGGBB.")
                .define("themeColor", "#A855FF", value -> value instanceof String text && text.matches("#[0-9a-fA-F]{6}"));
        CINEMATIC = b.comment("Built-in camera rail; never teleports the player. Escape exits the current shot.")
                .define("cinematic", false);
        SPEC = b.build();
    }

    /**
     * The key doubles as the translation suffix, so "bloom" gets "thaumicstrike.config.bloom"; min
     * and max are inclusive bounds.
     */
    private static ModConfigSpec.DoubleValue number(ModConfigSpec.Builder b, String key, double value, double min, double max) {
        return b.translation("thaumicstrike.config." + key).defineInRange(key, value, min, max);
    }

    /**
     * Every toggle defaults to true, so each effect switch built here starts enabled.
     */
    private static ModConfigSpec.BooleanValue toggle(ModConfigSpec.Builder b, String key) {
        return b.translation("thaumicstrike.config." + key).define(key, true);
    }

    private ClientConfig() {
    }
}
