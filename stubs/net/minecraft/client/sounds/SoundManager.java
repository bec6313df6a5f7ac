// Stand-in for net.minecraft.client.sounds.SoundManager (Minecraft 1.21.1): a plain device. Events come from assets/<ns>/sounds.json on the classpath; each playing instance has a channel that reads its stream a tick's worth at a time.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.fromNamespaceAndPath("minecraft", "empty"),
        ConstantFloat.of(1f), ConstantFloat.of(1f), 1, Sound.Type.FILE, false, false, 16);
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundManager.class);
    private final SoundBufferLibrary buffers = new SoundBufferLibrary();
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<String> loaded = new HashSet<>();
    private final Map<SoundInstance, Channel> channels = new LinkedHashMap<>();

    /** Host constructor (the real one takes the Options). */
    public SoundManager() {}

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        // Events load lazily, one namespace at a time on its first lookup, unlike Minecraft, which
        // reads every sounds.json during the resource reload before any lookup.
        if (loaded.add(location.getNamespace())) load(location.getNamespace());
        return registry.get(location);
    }

    private void load(String namespace) {
        try {
            for (URL url : Collections.list(SoundManager.class.getClassLoader().getResources("assets/" + namespace + "/sounds.json")))
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    for (var entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, entry.getKey());
                        WeighedSoundEvents events = registry.computeIfAbsent(id, key -> new WeighedSoundEvents(key, null));
                        for (JsonElement e : entry.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                            // Every entry is taken as a sound file, and "type", "replace",
                            // "subtitle", "preload" and "attenuation_distance" are ignored, unlike
                            // Minecraft, where an entry of "type": "event" points at another
                            // event.
                            JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                            String name = e.isJsonObject() ? o.get("name").getAsString() : e.getAsString();
                            events.addSound(new Sound(ResourceLocation.parse(name), ConstantFloat.of(number(o, "volume")),
                                ConstantFloat.of(number(o, "pitch")), (int) number(o, "weight"), Sound.Type.FILE,
                                o.has("stream") && o.get("stream").getAsBoolean(), false, 16));
                        }
                    }
                }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Invalid sounds.json of {}", namespace, e);
        }
    }
    private static float number(JsonObject o, String key) { return o.has(key) ? o.get(key).getAsFloat() : 1f; }

    public void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        if (sound.resolve(this) == null) { LOGGER.warn("Unable to play unknown soundEvent: {}", sound.getLocation()); return; }
        Sound chosen = sound.getSound();
        if (chosen == EMPTY_SOUND) return;
        float volume = level(sound);
        if (volume == 0f && !sound.canStartSilent()) return;
        stop(sound);
        channels.put(sound, new Channel(chosen.shouldStream() ? sound.getStream(buffers, chosen, sound.isLooping())
            : buffers.getStream(chosen.getPath(), sound.isLooping()), volume));
    }

    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : new ArrayList<>(channels.keySet())) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (tickable.canPlaySound()) tickable.tick();
                if (tickable.isStopped()) { stop(sound); continue; }
            }
            Channel channel = channels.get(sound);
            if (channel == null) continue;
            if (sound instanceof TickableSoundInstance) channel.volume = level(sound);
            if (!channel.pump(Math.max(.5f, Math.min(2f, sound.getPitch())))) stop(sound);
        }
    }

    public void stop(SoundInstance sound) {
        Channel channel = channels.remove(sound);
        if (channel != null) channel.future.thenAccept(SoundManager::close);
    }

    public boolean isActive(SoundInstance sound) { return channels.containsKey(sound); }

    /** Host: the instances that the device plays now, in the order they started. */
    public List<SoundInstance> playing() { return List.copyOf(channels.keySet()); }

    /** Host: the PCM bytes the device has read from the instance's stream so far (0 when not playing). */
    public long bytesRead(SoundInstance sound) { Channel c = channels.get(sound); return c == null ? 0 : c.bytes; }

    /** Host: the volume (0..1) the device applies to the instance now (0 when not playing). */
    public float volume(SoundInstance sound) {
        Channel c = channels.get(sound);
        return c == null ? 0f : c.volume;
    }
    /**
     * The volume is only clamped to 0..1, whereas Minecraft also multiplies it by the volume that
     * the options set for the sound's source category.
     */
    private static float level(SoundInstance sound) { return Math.max(0f, Math.min(1f, sound.getVolume())); }

    private static void close(AudioStream stream) {
        try { if (stream != null) stream.close(); } catch (IOException ignored) {}
    }

    private static final class Channel {
        final CompletableFuture<AudioStream> future;
        AudioStream stream;
        float volume;
        long bytes;

        Channel(CompletableFuture<AudioStream> future, float volume) { this.future = future; this.volume = volume; }

        /** Reads one tick (1/20 s at the pitch) of the stream; false when it ended or failed. */
        boolean pump(float pitch) {
            if (stream == null) {
                if (!future.isDone()) return true;
                try { stream = future.join(); } catch (RuntimeException e) { LOGGER.warn("Failed to open audio stream: {}", String.valueOf(e.getCause() == null ? e : e.getCause())); return false; }
                if (stream == null) return false;
            }
            try {
                AudioFormat format = stream.getFormat();
                int frame = Math.max(1, format.getFrameSize());
                ByteBuffer data = stream.read(Math.max(1, (int) (format.getSampleRate() * pitch / 20f)) * frame);
                if (data == null || !data.hasRemaining()) return false;
                bytes += data.remaining();
                return true;
            } catch (IOException e) {
                LOGGER.warn("Failed to read audio stream", e);
                return false;
            }
        }
    }
}
