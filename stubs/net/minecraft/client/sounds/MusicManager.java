// Stand-in for net.minecraft.client.sounds.MusicManager (Minecraft 1.21.1): the background music; the host starts a track, stopPlaying ends it.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class MusicManager {
    private final Minecraft minecraft;
    private SoundInstance currentMusic;

    public MusicManager(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Host: plays a background track in place of the current one. */
    public void play(SoundInstance music) {
        stopPlaying();
        currentMusic = music;
        minecraft.getSoundManager().play(music);
    }

    public void stopPlaying() {
        if (currentMusic != null) minecraft.getSoundManager().stop(currentMusic);
        currentMusic = null;
    }
}
