/*
 * Plays strikes in a client host and inspects the sound manager's playing list. It checks that
 * preset cues start, fade and stop at their stages, and that the siren toggle, siren volume and
 * audio toggle act mid-strike. It also checks that a track in the music folder is decoded into a
 * PCM cache, streamed, chosen by hash and feeds the beat pulse. library(), empty() and rescan()
 * manage the music folder and wait for MusicLibrary's background work through idle(). defaults()
 * empties the folder and restores the toggles after each test, so neither tracks nor settings
 * carry over.
 */
package local.thaumicstrike.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import local.thaumicstrike.ClientConfig;
import local.thaumicstrike.ClientHost;
import local.thaumicstrike.TestHost;
import local.thaumicstrike.music.MusicAnalysis;
import local.thaumicstrike.music.MusicTiming;

import net.minecraft.client.resources.sounds.SoundInstance;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 12 and 13: the preset's cues and the local music, heard through the client's sound manager. */
class AudioTest {
    /**
     * The fast timeline with no other changes, lasting 7.5 s; CameraTest uses it as well.
     */
    static final String FAST = TestHost.fast("test:client", "");

    @AfterEach void defaults() throws Exception {
        empty();
        for (var v : List.of(ClientConfig.AUDIO, ClientConfig.SIREN, ClientConfig.MUSIC)) v.set(true);
        ClientConfig.SIREN_VOLUME.set(ClientConfig.SIREN_VOLUME.getDefault());
    }

    static List<SoundInstance> sounds(ClientHost host, String id) {
        // Matches on the exact sound location string, so a cue shows up only while it is actually
        // playing.
        return host.mc.getSoundManager().playing().stream().filter(s -> s.getLocation().toString().equals(id)).toList();
    }
    /**
     * Reads the first matching sound; getFirst throws NoSuchElementException when none is playing.
     */
    static float volume(ClientHost host, String id) { return host.mc.getSoundManager().volume(sounds(host, id).getFirst()); }

    /** Ticks the game until the client's strike is at the given seconds (or over). */
    static void until(ClientHost host, double seconds) { while (StrikeClient.seconds(0) < seconds) host.tick(1); }

    /** The fixture as beat.mp3 and twice over as twice.mp3 in the music folder, scanned; returns the named track. */
    static MusicLibrary.Track library(String name) throws Exception {
        byte[] beat = AudioTest.class.getResourceAsStream("/music/beat.mp3").readAllBytes();
        // Waits for any running library work before the folder's files change.
        idle();
        Files.createDirectories(MusicLibrary.root());
        Files.write(MusicLibrary.root().resolve("beat.mp3"), beat);
        Files.write(MusicLibrary.root().resolve("twice.mp3"), beat);
        // Appending a second copy gives twice.mp3 different bytes from beat.mp3, and so a
        // different hash.
        Files.write(MusicLibrary.root().resolve("twice.mp3"), beat, StandardOpenOption.APPEND);
        rescan();
        return track(name);
    }
    /** Leaves no track to play with the other tests' strikes. */
    static void empty() throws Exception {
        idle();
        // Only .mp3 files are deleted, and the stream from Files.list is closed by the try.
        try (var files = Files.list(MusicLibrary.root())) { for (var f : files.filter(f -> f.toString().endsWith(".mp3")).toList()) Files.delete(f); }
        rescan();
    }
    static MusicLibrary.Track track(String name) { return MusicLibrary.tracks().stream().filter(t -> t.name().equals(name)).findFirst().orElseThrow(); }
    /**
     * Waiting before and after the scan means it starts after earlier work and has finished when
     * this returns.
     */
    static void rescan() throws InterruptedException { idle(); MusicLibrary.scan(); idle(); }
    /**
     * Polls every 5 ms with no time limit.
     */
    static void idle() throws InterruptedException { while (MusicLibrary.busy()) Thread.sleep(5); }

    @Test void aStrikePlaysThePresetCuesAtTheirStagesAlongFadesAndCurveUntilItsStop() {
        try (var host = new ClientHost(2, 320, 240)) {
            host.mc.getConnection().sendCommand("thaumicstrike play " + FAST);
            until(host, 1.55);
            assertTrue(sounds(host, "thaumicstrike:charge").isEmpty());
            // The charge cue starts between 1.55 s and 1.65 s and plays as a single instance.
            until(host, 1.65);
            assertEquals(1, sounds(host, "thaumicstrike:charge").size(), "the charge cue at its stage");
            until(host, 2.8);
            // The level is read at 2.8 s but checked later: between 0.02 and 0.1 means the siren
            // is still fading in.
            float fadingIn = volume(host, "thaumicstrike:siren");
            until(host, 4.5);
            assertTrue(fadingIn > 0.02f && fadingIn < 0.1f);
            // 0.8 × 0.2 = 0.16 is expected once the curve reaches 1.
            assertEquals(0.8 * 0.2, volume(host, "thaumicstrike:siren"), 1e-6, "audio x siren volume x curve 1");
            until(host, 6.8);
            assertTrue(volume(host, "thaumicstrike:siren") < 0.05f, "fading out before its stop");
            until(host, 7.05);
            // By 7.05 s the siren has stopped and exactly one blast cue is playing.
            assertTrue(sounds(host, "thaumicstrike:siren").isEmpty() && sounds(host, "thaumicstrike:blast").size() == 1);
            until(host, 7.5);
            // A few ticks after the 7.5 s end, every sound has stopped.
            host.tick(3);
            assertTrue(host.mc.getSoundManager().playing().isEmpty());
        }
    }

    @Test void theSirenToggleAndVolumeAndTheAudioToggleApply() {
        ClientConfig.SIREN.set(false);
        ClientConfig.SIREN_VOLUME.set(0.5);
        try (var host = new ClientHost(2, 320, 240)) {
            host.mc.getConnection().sendCommand("thaumicstrike play " + FAST);
            until(host, 4);
            assertTrue(sounds(host, "thaumicstrike:siren").isEmpty());
            ClientConfig.SIREN.set(true);
            host.tick(1);
            // 0.8 × 0.5 = 0.4, with the siren volume set above.
            assertEquals(0.8 * 0.5, volume(host, "thaumicstrike:siren"), 1e-6, "a persistent cue joins late");
            ClientConfig.AUDIO.set(false);
            host.tick(1);
            // Turning audio off stops all sounds within one tick.
            assertTrue(host.mc.getSoundManager().playing().isEmpty());
        }
    }

    @Test void thePresetsTrackPlaysWithTheStrikeAndItsBeatReachesThePulse() throws Exception {
        try (var host = new ClientHost(2, 320, 240)) {
            var beat = library("beat");
            var twice = track("twice");
            MusicLibrary.save(beat, MusicTiming.defaults(beat.hash(), 0));
            // The PCM cache holds two bytes per analysed frame.
            assertEquals(twice.analysis().frames() * 2, Files.size(twice.pcm()), "decoded into the PCM cache");
            host.mc.getConnection().sendCommand("thaumicstrike play "
                + TestHost.fast("test:music", "\"externalMusic\":{\"hash\":\"" + twice.hash() + "\",\"clipStart\":3}"));
            until(host, 0.5);
            var music = sounds(host, "thaumicstrike:local_music").getFirst();
            assertInstanceOf(ExternalMusicSound.class, music);
            // Waits up to 400 × 5 ms, ticking the client, for the stream to read its first bytes.
            for (int i = 0; i < 400 && host.mc.getSoundManager().bytesRead(music) == 0; i++) { Thread.sleep(5); host.mc.tick(); }
            assertTrue(host.mc.getSoundManager().bytesRead(music) > 0, "streamed from the PCM cache");
            // 0.8 × 0.65 = 0.52.
            assertEquals(0.8 * 0.65, host.mc.getSoundManager().volume(music), 1e-6);
            double peak = 0;
            // The clip starts at 3 s, so strike second t is track second 3 + t; this finds the
            // strongest pulse over the first 3 s in steps of 0.02 s.
            for (double t = 0; t < 3; t += 0.02) if (twice.analysis().pulse(3 + t) > twice.analysis().pulse(3 + peak)) peak = t;
            assertTrue(StrikeAudio.musicPulse(peak) > 0.3);
            // Exact equality: the strike's pulse is read from the chosen track's analysis at the
            // clip offset.
            assertEquals(twice.analysis().pulse(3 + peak), StrikeAudio.musicPulse(peak), "the preset's track from its clip start");
        }
    }

    @Test void theLibraryReusesItsCacheRejectsAClipWithoutRoomAndChoosesByHash() throws Exception {
        try (var host = new ClientHost(2, 320, 240)) {
            var beat = library("beat");
            // The analysis sits next to the PCM file as the hash's .json.
            var meta = beat.pcm().resolveSibling(beat.hash() + ".json");
            var json = JsonParser.parseString(Files.readString(meta)).getAsJsonObject();
            json.addProperty("suggestedStart", 1.25);
            Files.writeString(meta, json.toString());
            rescan();
            // The edited value survives a rescan, which shows the cache was read instead of
            // decoding again.
            assertEquals(1.25, track("beat").analysis().suggestedStart(), "not decoded again");
            json.addProperty("version", MusicAnalysis.VERSION - 1);
            Files.writeString(meta, json.toString());
            rescan();
            // Dropping the version below the current one forces a fresh decode, and the recomputed
            // value, 0 for this fixture, replaces the edit.
            assertEquals(0, track("beat").analysis().suggestedStart(), "an old analysis is decoded again");

            var timing = new MusicTiming(beat.hash(), 10, 16, 32, 70);
            // The bound is inclusive: a length of 85 returns the same timing object, while 84.9
            // throws.
            assertSame(timing, MusicLibrary.validated(timing, 85));
            assertThrows(IllegalArgumentException.class, () -> MusicLibrary.validated(timing, 84.9));
            // save applies the same check against beat's own length.
            assertThrows(IllegalArgumentException.class, () -> MusicLibrary.save(beat, timing));

            // Saving a timing for twice makes it the selected track.
            MusicLibrary.save(track("twice"), MusicTiming.defaults(track("twice").hash(), 0));
            assertEquals("twice", MusicLibrary.forPreset().name(), "an empty hash: the selected track");
            host.mc.getConnection().sendCommand("thaumicstrike play "
                + TestHost.fast("test:nomusic", "\"externalMusic\":{\"hash\":\"" + "0".repeat(64) + "\"}"));
            host.tick(2);
            assertNull(MusicLibrary.forPreset());
            assertTrue(sounds(host, "thaumicstrike:local_music").isEmpty());
        }
    }
}
