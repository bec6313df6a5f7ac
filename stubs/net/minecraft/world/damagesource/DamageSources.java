// Stand-in for net.minecraft.world.damagesource.DamageSources (Minecraft 1.21.1): ready-made damage sources of a level.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public class DamageSources {
    private final Registry<DamageType> types;
    public DamageSources(RegistryAccess access) { types = access.registryOrThrow(Registries.DAMAGE_TYPE); }
    /**
     * A new source is made on each call, while the game's DamageSources builds common ones such as
     * generic and magic once.
     */
    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(types.getHolderOrThrow(key)); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
}
