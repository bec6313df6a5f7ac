// Stand-in for net.minecraft.world.entity.EntityType (Minecraft 1.21.1): entity kinds with their sizes, registered by id.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", 0.6F, 1.8F);
    /**
     * Mob types here are typed as plain LivingEntity, where the game gives each its own class,
     * such as Pig for pigs.
     */
    public static final EntityType<LivingEntity> PIG = register("pig", 0.9F, 0.9F);
    public static final EntityType<LivingEntity> COW = register("cow", 0.9F, 1.4F);
    public static final EntityType<LivingEntity> SHEEP = register("sheep", 0.9F, 1.3F);
    public static final EntityType<LivingEntity> ZOMBIE = register("zombie", 0.6F, 1.95F);
    public static final EntityType<LivingEntity> SKELETON = register("skeleton", 0.6F, 1.99F);
    public static final EntityType<LivingEntity> VILLAGER = register("villager", 0.6F, 1.95F);
    public static final EntityType<LivingEntity> ARMOR_STAND = register("armor_stand", 0.5F, 1.975F);

    private final float width, height;

    private EntityType(float width, float height) { this.width = width; this.height = height; }
    private static <T extends Entity> EntityType<T> register(String id, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), new EntityType<>(width, height));
    }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    @Override public String toString() { return "entity." + getKey(this).toString().replace(':', '.'); }
}
