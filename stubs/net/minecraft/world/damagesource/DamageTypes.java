// Stand-in for net.minecraft.world.damagesource.DamageTypes (Minecraft 1.21.1): keys of the damage types the stand-in registers.
package net.minecraft.world.damagesource;

import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> GENERIC = key("generic"), MAGIC = key("magic"), INDIRECT_MAGIC = key("indirect_magic"), LIGHTNING_BOLT = key("lightning_bolt"),
            EXPLOSION = key("explosion"), IN_FIRE = key("in_fire"), PLAYER_ATTACK = key("player_attack"), FELL_OUT_OF_WORLD = key("out_of_world");

    private static ResourceKey<DamageType> key(String id) { return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id)); }

    /** host: the data-driven damage type registry of a server (vanilla's message ids). */
    static Registry<DamageType> bootstrap() {
        MappedRegistry<DamageType> r = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        String[][] types = {{"generic", "generic"}, {"magic", "magic"}, {"indirect_magic", "indirectMagic"}, {"lightning_bolt", "lightningBolt"},
                {"explosion", "explosion"}, {"in_fire", "inFire"}, {"player_attack", "player"}, {"out_of_world", "outOfWorld"}};
        // Every type here gets exhaustion 0.1, while the game gives generic, magic, indirect_magic
        // and out_of_world none.
        for (String[] t : types) r.register(key(t[0]), new DamageType(t[1], 0.1F));
        return r;
    }
}
