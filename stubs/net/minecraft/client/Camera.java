// Stand-in for net.minecraft.client.Camera (Minecraft 1.21.1): the eye the level is drawn from.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private boolean detached;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.detached = detached;
        setRotation(entity.getYRot(), entity.getXRot(), 0);
        setPosition(entity.getEyePosition());
        if (detached) {
            if (thirdPersonReverse) setRotation(yRot + 180, -xRot, 0);
            // Backs off a fixed 4 blocks and ignores level and partialTick, while the real camera
            // interpolates the position and shortens the distance against blocks.
            setPosition(position.subtract(Vec3.directionFromRotation(xRot, yRot).scale(4)));
        }
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), -roll * ((float) Math.PI / 180F));
    }

    protected void setPosition(Vec3 position) { this.position = position; }

    public Vec3 getPosition() { return position; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Quaternionf rotation() { return rotation; }
}
