// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (Minecraft 1.21.1): who asks for a collision shape (shapes here do not depend on it).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    boolean isDescending();
    static CollisionContext empty() { return () -> false; }
    static CollisionContext of(Entity entity) { return () -> false; }
}
