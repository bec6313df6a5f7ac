// Stand-in for net.minecraft.world.entity.Entity (Minecraft 1.21.1): type, level, position, box from the type's size, UUID.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements CommandSource {
    private static int nextId;
    private final EntityType<?> type;
    private Level level;
    private Vec3 position = Vec3.ZERO;
    protected UUID uuid = UUID.randomUUID();
    private final int id = ++nextId;
    private float xRot, yRot;
    private RemovalReason removalReason;

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    protected void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    /**
     * Gives the type's registry path as literal text, such as pig, where the game uses the custom
     * name if set and otherwise the translatable type name.
     */
    public Component getName() { return Component.literal(EntityType.getKey(type).getPath()); }
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public void setXRot(float v) { xRot = v; }
    public void setYRot(float v) { yRot = v; }
    public float getEyeHeight() { return type.getHeight() * 0.85F; }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public AABB getBoundingBox() {
        double w = type.getWidth() / 2.0;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + type.getHeight(), position.z + w);
    }
    public boolean hurt(DamageSource source, float amount) { return false; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isSpectator() { return false; }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { removalReason = reason; }

    @Override public void sendSystemMessage(Component message) {}
    @Override public boolean acceptsSuccess() { return false; }
    @Override public boolean acceptsFailure() { return false; }
    @Override public boolean shouldInformAdmins() { return false; }
    /**
     * Coordinates print unrounded and the level is left out, unlike the game's toString.
     */
    @Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]"; }
}
