// Stand-in for net.minecraft.core.registries.BuiltInRegistries (Minecraft 1.21.1): the static registries (blocks, entity types), filled on first use.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedMappedRegistry<>("minecraft:air", Registries.BLOCK);
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = new DefaultedMappedRegistry<>("minecraft:pig", Registries.ENTITY_TYPE);

    static {
        try { // the bootstrap: the classes whose constants register themselves
            Class.forName("net.minecraft.world.level.block.Blocks");
            Class.forName("net.minecraft.world.entity.EntityType");
        } catch (ClassNotFoundException e) { throw new ExceptionInInitializerError(e); }
    }
    private BuiltInRegistries() {}
}
