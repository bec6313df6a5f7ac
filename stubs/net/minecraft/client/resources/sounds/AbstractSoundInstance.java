// Stand-in for net.minecraft.client.resources.sounds.AbstractSoundInstance (Minecraft 1.21.1): resolves its event to one weighted Sound; volume and pitch are sampled from it.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Lacks the position and delay fields that Minecraft's AbstractSoundInstance keeps, so nothing
 * here gives a sound a place in the world.
 */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final ResourceLocation location;
    protected float volume = 1f, pitch = 1f;
    protected boolean looping, relative;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected RandomSource random;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event.getLocation(), source, random);
    }
    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location; this.source = source; this.random = random;
    }

    @Override public ResourceLocation getLocation() { return location; }
    @Override public WeighedSoundEvents resolve(SoundManager manager) {
        // Unlike Minecraft, which first returns its intentionally empty sound event when the
        // location names it, this stub always asks the manager and falls back to EMPTY_SOUND only
        // when the event is unknown.
        WeighedSoundEvents events = manager.getSoundEvent(location);
        sound = events == null ? SoundManager.EMPTY_SOUND : events.getSound(random);
        return events;
    }
    @Override public Sound getSound() { return sound; }
    @Override public SoundSource getSource() { return source; }
    @Override public boolean isLooping() { return looping; }
    @Override public boolean isRelative() { return relative; }
    @Override public float getVolume() { return volume * sound.getVolume().sample(random); }
    @Override public float getPitch() { return pitch * sound.getPitch().sample(random); }
    @Override public SoundInstance.Attenuation getAttenuation() { return attenuation; }
}
