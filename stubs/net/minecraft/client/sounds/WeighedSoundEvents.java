// Stand-in for net.minecraft.client.sounds.WeighedSoundEvents (Minecraft 1.21.1): the sounds of one event, one picked by weight.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents implements Weighted<Sound> {
    private final List<Weighted<Sound>> list = new ArrayList<>();

    /**
     * Location and subtitle are dropped, unlike Minecraft, which keeps the subtitle for
     * getSubtitle.
     */
    public WeighedSoundEvents(ResourceLocation location, String subtitle) {}

    public void addSound(Weighted<Sound> sound) { list.add(sound); }

    @Override public int getWeight() {
        int total = 0;
        for (Weighted<Sound> s : list) total += s.getWeight();
        return total;
    }

    @Override public Sound getSound(RandomSource random) {
        int total = getWeight();
        if (total <= 0) return SoundManager.EMPTY_SOUND;
        int pick = random.nextInt(total);
        for (Weighted<Sound> s : list) if ((pick -= s.getWeight()) < 0) return s.getSound(random);
        return SoundManager.EMPTY_SOUND;
    }
}
