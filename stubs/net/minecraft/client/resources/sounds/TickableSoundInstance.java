// Stand-in for net.minecraft.client.resources.sounds.TickableSoundInstance (Minecraft 1.21.1): a sound the manager ticks until it stops.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();
    void tick();
}
