// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft 1.21.1): an entity with health that damage lowers (concrete here, for mobs).
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health;

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); health = getMaxHealth(); }

    public float getMaxHealth() { return 20; }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }
    public boolean isSleeping() { return false; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }
    /** Lowers health by the amount (dead or removed entities take no damage). */
    @Override public boolean hurt(DamageSource source, float amount) {
        if (!isAlive() || amount <= 0) return false;
        setHealth(health - amount);
        return true;
    }
}
