/*
 * Builds one OpenGL 2D texture array with a 512×512 RGB16F layer for each distinct pattern used by
 * the given preset and the aftermath presets, and binds it to texture unit 6 for shaders. Each
 * layer's three channels hold distance fields that MaskDistance computes from three masks. The
 * masks come from a registered PatternProvider or from a JSON definition naming outer, internal
 * and runes images. rebuild must run with a current GL context before index or bind give useful
 * results.
 */
package local.thaumicstrike.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import local.thaumicstrike.MaskDistance;
import local.thaumicstrike.api.RitualPreset;
import local.thaumicstrike.api.client.VisualRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL33C;

public final class PatternCache {
    private static final int SIZE = 512;
    /**
     * Pattern name to layer; names that failed to load are absent, so index returns -1 for them.
     */
    private static final Map<String, Integer> indices = new LinkedHashMap<>();
    /**
     * 0 means no texture yet, since glGenTextures never returns 0.
     */
    private static int texture;

    public static int index(String name) { return indices.getOrDefault(name, -1); }

    public static void rebuild(RitualPreset preset) {
        indices.clear();
        // Deletes the previous array so repeated rebuilds do not leak GPU memory.
        if (texture != 0) GL33C.glDeleteTextures(texture);
        texture = GL33C.glGenTextures();
        ArrayList<RitualPreset> all = new ArrayList<>();
        all.add(preset); all.addAll(AftermathClient.presets());
        // The builtin pattern gets no layer; distinct gives each name a single layer.
        List<String> names = all.stream().flatMap(item -> item.arrays().stream())
            .map(arrayDef -> arrayDef.get("pattern").getAsString())
            .filter(pattern -> !pattern.equals("thaumicstrike:builtin")).distinct().toList();
        GL33C.glActiveTexture(GL33C.GL_TEXTURE6);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, texture);
        // Allocates storage without data, with at least one layer so the allocation is valid when
        // no patterns are named.
        GL33C.glTexImage3D(GL33C.GL_TEXTURE_2D_ARRAY, 0, GL33C.GL_RGB16F, SIZE, SIZE,
            Math.max(1, names.size()), 0, GL33C.GL_RGB, GL33C.GL_FLOAT, (ByteBuffer) null);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        int layer = 0;
        for (String name : names) {
            try {
                float[][] masks = read(name); float[] data = new float[SIZE * SIZE * 3];
                for (int channel = 0; channel < 3; channel++) {
                    float[] distance = MaskDistance.build(masks[channel], SIZE);
                    // Interleaves the channels: pixel i's channel c goes to data[i*3+c].
                    for (int i = 0; i < distance.length; i++) data[i * 3 + channel] = distance[i];
                }
                GL33C.glTexSubImage3D(GL33C.GL_TEXTURE_2D_ARRAY, 0, 0, 0, layer, SIZE, SIZE, 1,
                    GL33C.GL_RGB, GL33C.GL_FLOAT, data);
                // layer only advances on success, so failed patterns leave no empty layer behind.
                indices.put(name, layer++);
            } catch (Exception ex) {
                LogUtils.getLogger().error("Thaumic Strike pattern {} failed; using builtin pattern", name, ex);
            }
        }
    }

    private static float[][] read(String name) throws IOException {
        // A registered provider takes precedence over resource files.
        VisualRegistry.PatternProvider provider = VisualRegistry.pattern(name);
        if (provider != null) { VisualRegistry.Masks masks = provider.create(name);
            if (masks.width() != SIZE || masks.height() != SIZE || masks.alpha().length != 3)
                throw new IOException("PatternProvider requires 3 x 512 x 512 masks");
            return masks.alpha(); }
        ResourceLocation id = ResourceLocation.parse(name); ResourceManager manager = Minecraft.getInstance().getResourceManager(); JsonObject definition;
        // A name "ns:path" reads ns:thaumicstrike/patterns/path.json; for example, "foo:ring"
        // reads foo:thaumicstrike/patterns/ring.json.
        try (InputStream in = manager.getResourceOrThrow(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "thaumicstrike/patterns/" + id.getPath() + ".json")).open()) {
            definition = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        float[][] result = new float[3][SIZE * SIZE]; String[] keys = new String[]{"outer", "internal", "runes"};
        for (int channel = 0; channel < 3; channel++) {
            // A missing key leaves that channel all zero.
            if (!definition.has(keys[channel])) continue;
            try (InputStream in = manager.getResourceOrThrow(ResourceLocation.parse(definition.get(keys[channel]).getAsString())).open()) {
                // ImageIO.read returns null when no reader recognises the data.
                BufferedImage original = ImageIO.read(in); if (original == null) throw new IOException("Not a PNG mask");
                for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
                 // Nearest-neighbour resampling to 512; for a 256-wide image, x = 511 samples
                 // column 255.
                 int rgba = original.getRGB(x * original.getWidth() / SIZE, y * original.getHeight() / SIZE);
                 float alpha = ((rgba >>> 24) & 255) / 255F;
                 // The mask value is alpha times the brightest RGB channel, so transparent or
                 // black pixels give 0 and opaque white gives 1.
                 float white = Math.max((rgba >> 16) & 255, Math.max((rgba >> 8) & 255, rgba & 255)) / 255F;
                 result[channel][y * SIZE + x] = alpha * white;
                }
            }
        }
        return result;
    }

    public static void bind(int program) {
        GL33C.glActiveTexture(GL33C.GL_TEXTURE6); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, texture);
        // Points the PatternMasks sampler at unit 6, the unit the array was just bound to.
        GL33C.glUniform1i(EffectRenderer.location(program, "PatternMasks"), 6);
    }
}
