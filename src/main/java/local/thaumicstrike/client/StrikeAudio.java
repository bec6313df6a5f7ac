/*
 * Plays a preset's timed audio cues, plus an optional external music track, against the ritual
 * clock. begin loads the cue definitions. tick, called repeatedly, picks the external track once
 * and then starts each cue when the clock enters its window. Each Cue recomputes its own volume on
 * every sound tick and stops itself when its window ends or the audio settings turn off.
 * Effect-channel cues fire only as the clock crosses their start, while other channels may join
 * late by seeking into the file.
 */
package local.thaumicstrike.client;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import local.thaumicstrike.ClientConfig;
import local.thaumicstrike.RitualMath;
import local.thaumicstrike.api.RitualPreset;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class StrikeAudio {
    private static ExternalMusicSound external;
    private static MusicLibrary.Track musicTrack;
    private static double musicStart;
    private static boolean musicAttempted;
    private static final List<Cue> playing = new ArrayList<>();
    /**
     * Holds the indices of cues already started. An index is removed when its sound stops or audio
     * is muted, so the cue can fire again.
     */
    private static final Set<Integer> triggered = new HashSet<>();
    private static List<JsonObject> definitions = List.of();
    private static double previous;

    private StrikeAudio() {
    }

    public static void begin(double age) {
        reset();
        definitions = StrikeClient.preset().audio();
        // Set one millisecond before age, so a cue starting exactly at age still counts as crossed
        // on the first tick.
        previous = age - 1.0 / 1000.0;
        for (int i = 0; i < definitions.size(); i++) {
            var definition = definitions.get(i);
            // Effect cues that started more than 50 ms before age are marked as fired. Persistent
            // channels stay unmarked so they can join late.
            if (start(definition) < age - 0.05
                && RitualPreset.s(definition, "channel").equals("effect")) triggered.add(i);
        }
    }

    public static void reset() {
        for (var cue : playing) Minecraft.getInstance().getSoundManager().stop(cue);
        if (external != null) Minecraft.getInstance().getSoundManager().stop(external);
        external = null;
        musicTrack = null;
        musicAttempted = false;
        playing.clear();
        triggered.clear();
        definitions = List.of();
    }

    public static double musicPulse(double age) {
        // The pulse is read at the track's own position, musicStart plus the ritual age.
        return musicTrack == null || !ClientConfig.MUSIC.get() || !ClientConfig.AUDIO.get()
            ? 0.0 : musicTrack.analysis().pulse(musicStart + age);
    }

    /** Stops the external music track so that it is chosen again on the next tick. */
    public static void reloadMusic() {
        if (external != null) Minecraft.getInstance().getSoundManager().stop(external);
        external = null;
        musicAttempted = false;
    }

    private static void tickExternal() {
        if (!ClientConfig.AUDIO.get() || !ClientConfig.MUSIC.get() || StrikeClient.stopping()) {
            if (external != null) Minecraft.getInstance().getSoundManager().stop(external);
            external = null;
            musicAttempted = false;
            return;
        }
        // Picks a track at most once per attempt and waits while the library is busy. If no track
        // is found, musicAttempted stays true, so nothing is retried until reloadMusic, reset or
        // the settings branch above clears it.
        if (!musicAttempted && !MusicLibrary.busy()) {
            musicTrack = MusicLibrary.forPreset();
            musicAttempted = true;
            if (musicTrack != null) {
                musicStart = MusicLibrary.startForPreset(musicTrack);
                external = new ExternalMusicSound(musicTrack, musicStart, StrikeClient.seconds(0f), false);
                Minecraft.getInstance().getMusicManager().stopPlaying();
                Minecraft.getInstance().getSoundManager().play(external);
            }
        }
    }

    private static double start(JsonObject definition) {
        // Stage time plus the cue's offset in seconds; for example, a stage at 4.0 with an offset
        // of 0.5 gives 4.5.
        return StrikeClient.preset().time(RitualPreset.s(definition, "stage"))
            + RitualPreset.n(definition, "offset");
    }

    public static void tick() {
        tickExternal();
        var age = StrikeClient.seconds(0f);
        // A stopped cue may start again: a persistent one joins late when its setting is back on.
        for (var cue : playing) if (cue.isStopped()) triggered.remove(cue.index);
        playing.removeIf(AbstractTickableSoundInstance::isStopped);
        // With audio off, every playing cue is stopped and unmarked. previous still advances, so
        // effect cues passed while muted are not fired later.
        if (!ClientConfig.AUDIO.get()) {
            for (var cue : playing) { Minecraft.getInstance().getSoundManager().stop(cue); triggered.remove(cue.index); }
            playing.clear();
            previous = age;
            return;
        }
        if (!StrikeClient.stopping()) {
            for (int i = 0; i < definitions.size(); i++) {
                var definition = definitions.get(i);
                var start = start(definition);
                var stop = StrikeClient.preset().time(RitualPreset.s(definition, "stop"));
                var persistent = !RitualPreset.s(definition, "channel").equals("effect");
                // A cue starts inside [start, stop) when it is not marked. An effect cue also
                // needs previous < start: with start 5.0, previous 4.98 and age 5.03 it fires, and
                // it never fires again once previous has passed 5.0.
                if (age >= start && age < stop && !triggered.contains(i)
                    && (persistent || previous < start)) {
                    var channel = RitualPreset.s(definition, "channel");
                    // A channel turned off in the settings is skipped without marking, so the cue
                    // is checked again on later ticks.
                    if (channel.equals("music") && !ClientConfig.MUSIC.get()) continue;
                    if (channel.equals("siren") && !ClientConfig.SIREN.get()) continue;
                    triggered.add(i);
                    // A music cue replaces the vanilla background music.
                    if (channel.equals("music")) Minecraft.getInstance().getMusicManager().stopPlaying();
                    var cue = new Cue(i, definition, age);
                    playing.add(cue);
                    Minecraft.getInstance().getSoundManager().play(cue);
                }
            }
        }
        previous = age;
    }

    /** Sound for one preset cue; its volume follows the cue's fades, curve and the listener's distance. */
    private static final class Cue extends AbstractTickableSoundInstance {
        private final JsonObject definition;
        private final double start, end, offset;
        private final String channel;
        private final int index;

        Cue(int index, JsonObject definition, double age) {
            super(SoundEvent.createVariableRangeEvent(ResourceLocation.parse(
                RitualPreset.s(definition, "resource"))), RitualPreset.s(definition, "channel")
                .equals("music") ? SoundSource.RECORDS : SoundSource.AMBIENT, RandomSource.create());
            this.definition = definition;
            this.index = index;
            channel = RitualPreset.s(definition, "channel");
            start = StrikeAudio.start(definition);
            end = StrikeClient.preset().time(RitualPreset.s(definition, "stop"));
            // Persistent cues that start late seek by how late they are; for example, seek 2,
            // start 10 and age 13 begin 5 seconds into the file.
            offset = RitualPreset.n(definition, "seek")
                + (channel.equals("effect") ? 0.0 : Math.max(0.0, age - start));
            looping = definition.get("loop").getAsBoolean();
            pitch = (float) RitualPreset.n(definition, "pitch");
            // No attenuation and a relative position keep the engine from fading the cue by
            // distance; distance is applied in tick instead.
            attenuation = SoundInstance.Attenuation.NONE;
            relative = true;
            volume = 0f;
            // volume starts at 0, and tick fills it in before the sound manager plays the cue.
            tick();
        }

        @Override
        public boolean canStartSilent() {
            // Lets the cue start while its volume is still zero, as it is at the beginning of a
            // fade-in.
            return true;
        }

        @Override
        public void tick() {
            var minecraft = Minecraft.getInstance();
            if (!StrikeClient.present() || minecraft.player == null || !ClientConfig.AUDIO.get()
                || channel.equals("music") && !ClientConfig.MUSIC.get()
                || channel.equals("siren") && !ClientConfig.SIREN.get()) { stop(); return; }
            var age = StrikeClient.seconds(0f);
            if (age >= end) { stop(); return; }
            var fadeIn = RitualPreset.n(definition, "fadeIn");
            var fadeOut = RitualPreset.n(definition, "fadeOut");
            // Each fade multiplies in RitualMath.smooth over its own span; a fade length of zero
            // or less leaves a factor of 1.
            var envelope = (fadeIn <= 0.0 ? 1.0 : RitualMath.smooth(start, start + fadeIn, age))
                * (fadeOut <= 0.0 ? 1.0 : 1.0 - RitualMath.smooth(end - fadeOut, end, age));
            var curve = definition.getAsJsonArray("curve");
            var animAge = StrikeClient.preset().animationTime(age);
            var curveValue = 1.0;
            // Curve points are [time, value] pairs. The first point at or after animAge is blended
            // linearly with the one before it, so (0, 0) and (2, 1) at 1.5 give 0.75. Before the
            // first point that point's value is used, after the last point the last value, and an
            // empty curve gives 1.
            for (int i = 0; i < curve.size(); i++) {
                var point = curve.get(i).getAsJsonArray();
                curveValue = point.get(1).getAsDouble();
                if (animAge <= point.get(0).getAsDouble()) {
                    if (i > 0) {
                        var previousPoint = curve.get(i - 1).getAsJsonArray();
                        var blend = RitualMath.clamp((animAge - previousPoint.get(0).getAsDouble())
                            / (point.get(0).getAsDouble() - previousPoint.get(0).getAsDouble()));
                        curveValue = previousPoint.get(1).getAsDouble() * (1.0 - blend) + curveValue * blend;
                    }
                    break;
                }
            }
            var category = channel.equals("music") ? ClientConfig.MUSIC_VOLUME.get()
                : channel.equals("siren") ? ClientConfig.SIREN_VOLUME.get() : 1.0;
            var preset = StrikeClient.preset();
            var distance = minecraft.player.position().distanceTo(StrikeClient.origin());
            // Multiplies the cue volume, the global and channel volume settings, the envelope, the
            // curve, stopFactor and a distance falloff running from the preset's screen near value
            // to its range.
            volume = (float) (RitualPreset.n(definition, "volume") * ClientConfig.AUDIO_VOLUME.get()
                * category * envelope * curveValue * StrikeClient.stopFactor() * (1.0 - RitualMath.smooth(
                    preset.number("screen", "near"), preset.number("screen", "range"), distance)));
        }

        @Override
        public CompletableFuture<AudioStream> getStream(
            SoundBufferLibrary buffers, Sound sound, boolean preload) {
            var stream = buffers.getStream(sound.getPath(), preload);
            // Offsets under 50 ms play from the start without skipping.
            if (offset < 0.05) return stream;
            return stream.thenApplyAsync(audio -> {
                try {
                    // Skips whole frames: 1.5 s at 44100 Hz with 4-byte frames is 66150 frames, or
                    // 264600 bytes, read in chunks of at most 65536 bytes on the non-critical I/O
                    // pool. An empty read ends the skip early.
                    for (var skip = (long) (offset * audio.getFormat().getSampleRate())
                        * audio.getFormat().getFrameSize(); skip > 0L;) {
                        var bytes = audio.read((int) Math.min(skip, 65536L)).remaining();
                        if (bytes == 0) return audio;
                        skip -= bytes;
                    }
                    return audio;
                } catch (IOException exception) {
                    // On a read failure the stream is closed, and the error surfaces through the
                    // future.
                    try { audio.close(); } catch (IOException ignored) {}
                    throw new CompletionException(exception);
                }
            }, Util.nonCriticalIoPool());
        }
    }
}
