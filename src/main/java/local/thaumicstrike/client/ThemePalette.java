/*
 * Packs the configured hex theme colour and its override flag into the shader's Theme vec4.
 */
package local.thaumicstrike.client;

import local.thaumicstrike.ClientConfig;

import org.lwjgl.opengl.GL33C;

/** Uploads the player-selected palette consumed by the ritual shader. */
final class ThemePalette {
    static void bind(int program) {
        // Before the config loads, an all-zero Theme is uploaded, so the flag in w reads as off.
        if (!ClientConfig.SPEC.isLoaded()) {
        GL33C.glUniform4f(EffectRenderer.location(program, "Theme"), 0, 0, 0, 0);
        return;
        }
        boolean enabled = ClientConfig.THEME_OVERRIDE.get();
        // The first character is dropped before parsing as hex, so "#FF8000" gives red 1, green
        // 128/255 and blue 0.
        int color = Integer.parseInt(
            ClientConfig.THEME_COLOR.get().substring(1), 16);
        // The fourth component carries the override flag as 1 or 0, not an opacity.
        GL33C.glUniform4f(EffectRenderer.location(program, "Theme"),
            ((color >> 16) & 255) / 255f,
            ((color >> 8) & 255) / 255f,
            (color & 255) / 255f,
            enabled ? 1 : 0);
    }
}
