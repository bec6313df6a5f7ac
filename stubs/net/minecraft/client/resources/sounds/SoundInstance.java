// Stand-in for net.minecraft.client.resources.sounds.SoundInstance (Minecraft 1.21.1, with NeoForge 21.1's getStream): a sound to play and how loud.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Lacks the getX, getY, getZ and getDelay methods that Minecraft's SoundInstance declares.
 */
public interface SoundInstance {
    ResourceLocation getLocation();
    WeighedSoundEvents resolve(SoundManager manager);
    Sound getSound();
    SoundSource getSource();
    boolean isLooping();
    boolean isRelative();
    float getVolume();
    float getPitch();
    Attenuation getAttenuation();
    default boolean canStartSilent() { return false; }
    default boolean canPlaySound() { return true; }
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return soundBuffers.getStream(sound.getPath(), looping);
    }

    enum Attenuation { NONE, LINEAR }
}
